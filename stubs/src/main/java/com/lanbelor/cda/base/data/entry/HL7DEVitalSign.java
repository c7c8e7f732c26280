/* Stand-in for the maker's framework class: a vital signs entry, either one observation or an organizer of several. */
package com.lanbelor.cda.base.data.entry;

public class HL7DEVitalSign {
	private final Observation observation;
	private final ObservationOrganizer observationOrganizer;

	public HL7DEVitalSign(Observation observation) {
		this.observation = observation;
		this.observationOrganizer = null;
	}

	public HL7DEVitalSign(ObservationOrganizer observationOrganizer) {
		this.observation = null;
		this.observationOrganizer = observationOrganizer;
	}

	/** The single observation, or null when this entry is an organizer. */
	public Observation getObservation() {
		return observation;
	}

	/** The organizer, or null when this entry is a single observation. */
	public ObservationOrganizer getObservationOrganizer() {
		return observationOrganizer;
	}

	@Override
	public String toString() {
		return "HL7DEVitalSign[" + (observation != null ? observation : observationOrganizer) + "]";
	}
}
