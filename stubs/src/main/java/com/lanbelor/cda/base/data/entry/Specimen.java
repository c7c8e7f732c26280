/* Stand-in for the maker's framework class: a specimen (type, collection and receipt times, body site, collector). */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;

import java.util.Date;

public class Specimen {
	private Identifier id;
	private ConceptDescriptor type;
	private Date receivedDateTime;
	private Date collectionDateTime;
	private ConceptDescriptor sourceSite;
	private MedicalPerson specimenCollector;
	private String comment;

	public Identifier getId() {
		return id;
	}

	public void setId(Identifier id) {
		this.id = id;
	}

	public ConceptDescriptor getType() {
		return type;
	}

	public void setType(ConceptDescriptor type) {
		this.type = type;
	}

	public Date getReceivedDateTime() {
		return receivedDateTime;
	}

	public void setReceivedDateTime(Date receivedDateTime) {
		this.receivedDateTime = receivedDateTime;
	}

	public Date getCollectionDateTime() {
		return collectionDateTime;
	}

	public void setCollectionDateTime(Date collectionDateTime) {
		this.collectionDateTime = collectionDateTime;
	}

	public ConceptDescriptor getSourceSite() {
		return sourceSite;
	}

	public void setSourceSite(ConceptDescriptor sourceSite) {
		this.sourceSite = sourceSite;
	}

	public MedicalPerson getSpecimenCollector() {
		return specimenCollector;
	}

	public void setSpecimenCollector(MedicalPerson specimenCollector) {
		this.specimenCollector = specimenCollector;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/** True when an id, type, time, body site, collector or comment is set. */
	public boolean hasValue() {
		return id != null && id.hasValue() || type != null && type.hasValue() || receivedDateTime != null || collectionDateTime != null
				|| sourceSite != null && sourceSite.hasValue() || specimenCollector != null && specimenCollector.hasValue()
				|| comment != null && !comment.isEmpty();
	}

	/** Lists the values that are set. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Specimen[");
		Object[][] fields = { { "id", id }, { "type", type }, { "collectionDateTime", collectionDateTime },
				{ "receivedDateTime", receivedDateTime }, { "sourceSite", sourceSite }, { "specimenCollector", specimenCollector },
				{ "comment", comment } };
		for (Object[] field : fields)
			if (field[1] != null)
				sb.append(sb.length() > 9 ? ", " : "").append(field[0]).append('=').append(field[1]);
		return sb.append("]").toString();
	}
}
