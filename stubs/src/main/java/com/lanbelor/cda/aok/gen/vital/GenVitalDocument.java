/* Stand-in for the maker's framework class: renders a CDA vital signs document from vital signs sections. */
package com.lanbelor.cda.aok.gen.vital;

import com.lanbelor.cda.base.CdaWriter;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.entry.HL7DEVitalSign;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.section.base.EntrySection;
import com.lanbelor.cda.base.data.section.base.EntrySection.EntryCategories;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.base.data.section.base.SimpleEntrySection;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.IOrganization;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class GenVitalDocument extends CdaWriter {
	/** Vital signs section and coded vital signs section. */
	private static final String[] VITAL_SECTION_TEMPLATES = { "1.3.6.1.4.1.19376.1.5.3.1.3.25", "1.3.6.1.4.1.19376.1.5.3.1.1.5.3.2" };

	/** Writes the document at once; languageCode is e.g. "de", level2ConfigFile is only recorded. */
	public GenVitalDocument(String countryCode, Identifier id, String typeCode, String title, Date effectiveTime, String confidentialityCode,
			String languageCode, EhrPatientClientDto patient, Identifier setId, Integer versionNumber, List<MedicalPerson> authors,
			MedicalPerson dataEnterer, IOrganization custodian, ArrayList<MedicalPerson> informationRecipients,
			MedicalPerson legalAuthenticator, ArrayList<MedicalPerson> authenticators, ArrayList<MedicalPerson> participants,
			ArrayList<InFulfillmentOf> inFulfillmentOf, ArrayList<DocumentationOf> documentationOf, EncompassingEncounter encounter,
			String level2ConfigFile, List<Section> sections) throws Exception {
		super(level2ConfigFile);
		header(countryCode, "1.3.6.1.4.1.19376.1.5.3.1.1.1", id, typeCode, title, effectiveTime, confidentialityCode,
				locale(languageCode, countryCode), setId, versionNumber);
		recordTarget(patient);
		authors(authors, null);
		dataEnterer(dataEnterer);
		custodian(custodian);
		informationRecipients(informationRecipients);
		authenticators(legalAuthenticator, authenticators);
		participants(participants);
		inFulfillmentOf(inFulfillmentOf);
		documentationOf(documentationOf);
		componentOf(encounter);
		if (sections != null)
			for (Section section : sections)
				if (section != null)
					vitalSignsSection(section);
	}

	/** One entry per vital sign: an organizer (CLUSTER, one component per observation) or a single observation. */
	private void vitalSignsSection(Section section) {
		List<HL7DEVitalSign> signs = new ArrayList<>();
		if (section instanceof SimpleEntrySection)
			for (Object entry : ((SimpleEntrySection<?>) section).getEntryList())
				if (entry instanceof HL7DEVitalSign)
					signs.add((HL7DEVitalSign) entry);
		List<String[]> rows = new ArrayList<>();
		for (HL7DEVitalSign sign : signs) {
			ObservationOrganizer organizer = sign.getObservationOrganizer();
			if (organizer != null)
				for (Observation obs : organizer.getObservationList())
					rows.add(observationRow(obs, organizer.getEffectiveTime()));
			else if (sign.getObservation() != null)
				rows.add(observationRow(sign.getObservation(), null));
		}
		boolean vital = section instanceof EntrySection
				&& ((EntrySection) section).getEntryCategory() == EntryCategories.GenVitalSignsDocument;
		Element s = section(section.getCode(), section.getTitle(), vital ? VITAL_SECTION_TEMPLATES : new String[0], OBSERVATION_HEAD, rows);
		for (HL7DEVitalSign sign : signs) {
			ObservationOrganizer organizer = sign.getObservationOrganizer();
			if (organizer != null)
				organizer(entry(s), "CLUSTER", "1.3.6.1.4.1.19376.1.5.3.1.4.13.1", organizer.getType(),
						organizer.getStatusCode() != null ? organizer.getStatusCode().toString() : null, organizer.getEffectiveTime(),
						organizer.getObservationList(), organizer.getPerformerList(), organizer.getAuthorList());
			else if (sign.getObservation() != null)
				observation(entry(s), sign.getObservation(), null);
		}
	}
}
