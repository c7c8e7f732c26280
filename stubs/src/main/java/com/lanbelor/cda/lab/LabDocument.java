/* Stand-in for the maker's framework class: renders a CDA laboratory report (one laboratory speciality section). */
package com.lanbelor.cda.lab;

import com.lanbelor.cda.base.CdaWriter;
import com.lanbelor.cda.base.data.Authorization;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.entry.Specimen;
import com.lanbelor.cda.lab.data.LaboratoryReportItem;
import com.lanbelor.cda.lab.data.LaboratorySpeciality;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.IOrganization;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class LabDocument extends CdaWriter {
	private static final String[] SPECIMEN_HEAD = { "Specimen", "Collected", "Received", "Body site", "Comment" };

	/** Writes the document at once; locale is e.g. "de-DE", level2ConfigFile is only recorded. */
	public LabDocument(String countryCode, Identifier id, String typeCode, String title, Date effectiveTime, String confidentialityCode,
			String locale, Identifier setId, Integer versionNumber, EhrPatientClientDto patient, ArrayList<Device> authoringDevices,
			ArrayList<MedicalPerson> authors, MedicalPerson dataEnterer, ArrayList<MedicalPerson> informants, IOrganization custodian,
			ArrayList<MedicalPerson> informationRecipients, MedicalPerson legalAuthenticator, ArrayList<MedicalPerson> authenticators,
			ArrayList<MedicalPerson> participants, ArrayList<InFulfillmentOf> inFulfillmentOf, ArrayList<DocumentationOf> documentationOf,
			ArrayList<Identifier> relatedDocuments, ArrayList<Authorization> authorizations, EncompassingEncounter encounter,
			LaboratorySpeciality speciality, String level2ConfigFile) throws Exception {
		super(level2ConfigFile);
		header(countryCode, "1.3.6.1.4.1.19376.1.3.3", id, typeCode, title, effectiveTime, confidentialityCode, locale(locale, countryCode),
				setId, versionNumber);
		recordTarget(patient);
		authors(authors, authoringDevices);
		dataEnterer(dataEnterer);
		informants(informants);
		custodian(custodian);
		informationRecipients(informationRecipients);
		authenticators(legalAuthenticator, authenticators);
		participants(participants);
		inFulfillmentOf(inFulfillmentOf);
		documentationOf(documentationOf);
		relatedDocuments(relatedDocuments);
		componentOf(encounter);
		if (speciality != null)
			laboratorySection(speciality);
	}

	/**
	 * The speciality's section: per report item an entry with an act carrying the report code and status, a
	 * specimen collection procedure per specimen and a BATTERY organizer per result organizer.
	 */
	private void laboratorySection(LaboratorySpeciality speciality) {
		List<String[]> rows = new ArrayList<>();
		List<String[]> specimenRows = new ArrayList<>();
		for (LaboratoryReportItem item : speciality.getEntryList()) {
			for (ObservationOrganizer organizer : item.getObservationOrganizerList())
				for (Observation obs : organizer.getObservationList())
					rows.add(observationRow(obs, organizer.getEffectiveTime()));
			for (Specimen specimen : item.getSpecimenList())
				specimenRows.add(new String[] { display(specimen.getType()), displayDate(specimen.getCollectionDateTime()),
						displayDate(specimen.getReceivedDateTime()), display(specimen.getSourceSite()),
						specimen.getComment() != null ? specimen.getComment() : "" });
		}
		String title = speciality.getTitle() != null ? speciality.getTitle() : "Laboratory";
		Element section = section(speciality.getCode(), title, new String[] { "1.3.6.1.4.1.19376.1.3.3.2.1" }, OBSERVATION_HEAD, rows);
		table(section, SPECIMEN_HEAD, specimenRows);
		for (LaboratoryReportItem item : speciality.getEntryList()) {
			Element entry = entry(section);
			add(entry, "templateId", "root", "1.3.6.1.4.1.19376.1.3.1");
			Element act = add(entry, "act", "classCode", "ACT", "moodCode", "EVN");
			code(act, "code", item.getReportItemCode());
			add(act, "statusCode", "code", empty(item.getStatusCode()) ? "completed" : item.getStatusCode());
			for (Specimen specimen : item.getSpecimenList())
				specimen(act, specimen);
			for (ObservationOrganizer organizer : item.getObservationOrganizerList()) {
				ConceptDescriptor code = has(organizer.getType()) ? organizer.getType() : item.getReportItemCode();
				String status = organizer.getStatusCode() != null ? organizer.getStatusCode().toString() : item.getStatusCode();
				organizer(add(act, "entryRelationship", "typeCode", "COMP"), "BATTERY", "1.3.6.1.4.1.19376.1.3.1.4", code, status,
						organizer.getEffectiveTime(), organizer.getObservationList(), organizer.getPerformerList(), organizer.getAuthorList());
			}
		}
	}

	/** The specimen collection procedure: time, body site, collector, the specimen itself, receipt time and comment. */
	private void specimen(Element act, Specimen specimen) {
		Element proc = add(add(act, "entryRelationship", "typeCode", "COMP"), "procedure", "classCode", "PROC", "moodCode", "EVN");
		add(proc, "templateId", "root", "1.3.6.1.4.1.19376.1.3.1.2");
		add(proc, "code", "code", "33882-2", "codeSystem", LOINC, "codeSystemName", "LOINC", "displayName",
				"Collection date of Unspecified specimen");
		time(proc, "effectiveTime", specimen.getCollectionDateTime(), null);
		if (has(specimen.getSourceSite()))
			code(proc, "targetSiteCode", specimen.getSourceSite());
		performer(proc, specimen.getSpecimenCollector());
		Element role = add(add(proc, "participant", "typeCode", "PRD"), "participantRole", "classCode", "SPEC");
		if (specimen.getId() != null && specimen.getId().hasValue())
			id(role, "id", specimen.getId());
		code(add(role, "playingEntity"), "code", specimen.getType());
		if (specimen.getReceivedDateTime() != null) {
			Element received = add(add(proc, "entryRelationship", "typeCode", "COMP"), "act", "classCode", "ACT", "moodCode", "EVN");
			add(received, "templateId", "root", "1.3.6.1.4.1.19376.1.3.1.3");
			add(received, "code", "code", "SPRECEIVE", "codeSystem", "1.3.6.1.4.1.19376.1.5.3.2", "displayName", "Receive Time");
			time(received, "effectiveTime", specimen.getReceivedDateTime(), null);
		}
		if (!empty(specimen.getComment())) {
			Element note = add(add(proc, "entryRelationship", "typeCode", "SUBJ", "inversionInd", "true"), "act", "classCode", "ACT",
					"moodCode", "EVN");
			add(note, "code", "code", "48767-8", "codeSystem", LOINC, "codeSystemName", "LOINC", "displayName", "Annotation comment");
			text(note, "text", specimen.getComment());
		}
	}
}
