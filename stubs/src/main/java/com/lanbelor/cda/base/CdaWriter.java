/* Stand-in for the maker's framework class: the common DOM writer of the CDA R2 documents (header, participations, sections, entries). */
package com.lanbelor.cda.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Value;
import com.lanbelor.cda.base.data.ValueInterval;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.entry.Precondition;
import com.lanbelor.cda.base.data.entry.Range;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.IOrganization;
import com.melvitro.cldtouser.IPerson;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the document renderers: a subclass constructor calls the writing methods in CDA element order
 * (header, recordTarget, authors, ..., componentOf, sections); getCda() returns the document.
 */
public abstract class CdaWriter {
	protected static final String LOINC = "2.16.840.1.113883.6.1";
	/** Columns of the narrative table of observations; see observationRow. */
	protected static final String[] OBSERVATION_HEAD = { "Date", "Observation", "Value", "Interpretation", "Reference range" };
	private static final String NS = "urn:hl7-org:v3";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

	private final Document doc;
	private final Element root;
	private final Date now = new Date();
	private Date documentTime;
	private Element body;

	/** Starts an empty ClinicalDocument; the level 2 configuration name is only recorded in a comment. */
	protected CdaWriter(String level2ConfigFile) throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		doc = dbf.newDocumentBuilder().newDocument();
		root = doc.createElementNS(NS, "ClinicalDocument");
		root.setAttributeNS(XMLNS, "xmlns", NS);
		root.setAttributeNS(XMLNS, "xmlns:xsi", XSI);
		doc.appendChild(root);
		if (level2ConfigFile != null)
			root.appendChild(doc.createComment(" level 2 configuration: " + level2ConfigFile + " "));
	}

	/** The document; a document without section gets one saying there are no entries. */
	public Document getCda() throws Exception {
		if (body == null)
			section(null, null, new String[0], OBSERVATION_HEAD, new ArrayList<>());
		return doc;
	}

	/** The document's effective time (now when none was given), valid after header(). */
	protected Date documentTime() {
		return documentTime;
	}

	// ---- header ----

	/** realmCode to versionNumber; a null id gets a fresh 2.25 UUID OID, a null time is now. */
	protected void header(String countryCode, String templateId, Identifier id, String typeCode, String title, Date effectiveTime,
			String confidentialityCode, String languageCode, Identifier setId, Integer versionNumber) {
		documentTime = effectiveTime != null ? effectiveTime : now;
		if (!empty(countryCode))
			add(root, "realmCode", "code", countryCode);
		add(root, "typeId", "root", "2.16.840.1.113883.1.3", "extension", "POCD_HD000040");
		add(root, "templateId", "root", templateId);
		id(root, "id", id != null && id.hasValue() ? id
				: new Identifier("2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16)));
		code(root, "code", documentCode(typeCode, languageCode));
		text(root, "title", title);
		add(root, "effectiveTime", "value", ts(documentTime));
		add(root, "confidentialityCode", "code", empty(confidentialityCode) ? "N" : confidentialityCode, "codeSystem",
				"2.16.840.1.113883.5.25");
		if (!empty(languageCode))
			add(root, "languageCode", "code", languageCode);
		if (setId != null && setId.hasValue())
			id(root, "setId", setId);
		if (versionNumber != null)
			add(root, "versionNumber", "value", versionNumber.toString());
	}

	/** "de" and "DE" give "de-DE"; a language already holding a country is kept. */
	protected static String locale(String language, String countryCode) {
		if (empty(language) || language.contains("-") || empty(countryCode))
			return language;
		return language + "-" + countryCode;
	}

	/** The type code with code system and display from the TypeCodes value set, else LOINC when it looks like one. */
	private static ConceptDescriptor documentCode(String typeCode, String locale) {
		if (empty(typeCode))
			return null;
		try {
			Code code = CdaUtilities.getCode(SchemeSetDefinition.TypeCodes, locale != null ? locale.split("-")[0] : null, typeCode);
			if (code != null)
				return new ConceptDescriptor(typeCode, code.getDisplay(), code.getCodingScheme(),
						code.codeSystem() != null ? code.codeSystem().getDisplay() : null);
		} catch (Exception e) {
			// no code system configured: written without lookup
		}
		return typeCode.matches("\\d+-\\d") ? new ConceptDescriptor(typeCode, null, LOINC, "LOINC") : new ConceptDescriptor(typeCode, null);
	}

	protected void recordTarget(EhrPatientClientDto patient) {
		Element role = add(add(root, "recordTarget"), "patientRole");
		int ids = 0;
		if (patient != null)
			for (EhrPIDClientDto pid : nonNull(patient.getPid())) {
				id(role, "id", pid.getDomain() != null ? pid.getDomain().getAuthUniversalID() : null, pid.getPatientID());
				ids++;
			}
		if (ids == 0)
			add(role, "id", "nullFlavor", "NI");
		if (patient == null)
			return;
		addr(role, patient.getStreetAddress(), patient.getCity(), patient.getZip(), patient.getState(), patient.getCountry());
		telecom(role, "HP", "tel:", patient.getHomePhone());
		telecom(role, "WP", "tel:", patient.getBusinessPhone());
		telecom(role, "HP", "mailto:", patient.getEmailHome());
		telecom(role, "WP", "mailto:", patient.getEmailBusiness());
		Element pat = add(role, "patient");
		name(pat, words(patient.getNamePrefix()), words(patient.getGivenName()),
				empty(patient.getFamilyName()) ? null : new String[] { patient.getFamilyName().trim() }, words(patient.getNameSuffix()), null);
		String sex = patient.getSex();
		if (empty(sex) || "UNK".equals(sex))
			add(pat, "administrativeGenderCode", "nullFlavor", "UNK");
		else
			add(pat, "administrativeGenderCode", "code", sex, "codeSystem", "2.16.840.1.113883.5.1");
		String birth = patient.getBirthdate();
		add(pat, "birthTime", empty(birth) ? "nullFlavor" : "value", empty(birth) ? "UNK" : birth);
	}

	/** One author per person with a value and per device; an author with unknown id when there is none. */
	protected void authors(List<MedicalPerson> persons, List<Device> devices) {
		int written = 0;
		for (MedicalPerson mp : nonNull(persons))
			if (mp.hasValue()) {
				author(mp.getPerson(), mp.getUniversalId());
				written++;
			}
		for (Device device : nonNull(devices)) {
			Element author = add(root, "author");
			add(author, "time", "value", ts(documentTime));
			Element assigned = add(author, "assignedAuthor");
			id(assigned, "id", device.getIdentifier());
			telecom(assigned, "WP", "tel:", device.getTelephoneNumber());
			telecom(assigned, "WP", "mailto:", device.getMailAddress());
			text(add(assigned, "assignedAuthoringDevice"), "manufacturerModelName", device.getManufacturerModelName());
			organization(assigned, "representedOrganization", device.getOrganization(), false);
			written++;
		}
		if (written == 0)
			author(null, null);
	}

	/**
	 * An author at the document's time with its id, name and organization. (A MedicalPerson's own time is not
	 * used: callers share one instance per practitioner and set attestation or participation times on it.)
	 */
	protected void author(IPerson person, String universalId) {
		Element author = add(root, "author");
		add(author, "time", "value", ts(documentTime));
		entity(author, "assignedAuthor", "assignedPerson", "representedOrganization", person, universalId);
	}

	protected void dataEnterer(MedicalPerson mp) {
		if (mp == null || !mp.hasValue())
			return;
		Element enterer = add(root, "dataEnterer");
		if (mp.getEffectiveTime() != null)
			add(enterer, "time", "value", ts(mp.getEffectiveTime()));
		entity(enterer, "assignedEntity", "assignedPerson", "representedOrganization", mp.getPerson(), mp.getUniversalId());
	}

	protected void informants(List<MedicalPerson> informants) {
		for (MedicalPerson mp : nonNull(informants))
			if (mp.hasValue())
				entity(add(root, "informant"), "assignedEntity", "assignedPerson", "representedOrganization", mp.getPerson(),
						mp.getUniversalId());
	}

	/** The custodian organization; its id is written as unknown when it has none. */
	protected void custodian(IOrganization organization) {
		Element custodian = add(add(root, "custodian"), "assignedCustodian");
		if (organization == null)
			add(add(custodian, "representedCustodianOrganization"), "id", "nullFlavor", "NI");
		else
			organization(custodian, "representedCustodianOrganization", organization, true);
	}

	/** Recipients with typeCode TRC stay tracker, all others are primary recipients (PRCP). */
	protected void informationRecipients(List<MedicalPerson> recipients) {
		for (MedicalPerson mp : nonNull(recipients))
			if (mp.hasValue())
				entity(add(root, "informationRecipient", "typeCode", "TRC".equals(mp.getTypeCode()) ? "TRC" : "PRCP"),
						"intendedRecipient", "informationRecipient", "receivedOrganization", mp.getPerson(), mp.getUniversalId());
	}

	/** The legal authenticator and the further authenticators, each signed (S) at its time or the document's. */
	protected void authenticators(MedicalPerson legalAuthenticator, List<MedicalPerson> authenticators) {
		List<MedicalPerson> all = new ArrayList<>();
		all.add(legalAuthenticator);
		all.addAll(nonNull(authenticators));
		for (int i = 0; i < all.size(); i++) {
			MedicalPerson mp = all.get(i);
			if (mp == null || !mp.hasValue())
				continue;
			Element auth = add(root, i == 0 ? "legalAuthenticator" : "authenticator");
			add(auth, "time", "value", ts(mp.getEffectiveTime() != null ? mp.getEffectiveTime() : documentTime));
			add(auth, "signatureCode", "code", "S");
			entity(auth, "assignedEntity", "assignedPerson", "representedOrganization", mp.getPerson(), mp.getUniversalId());
		}
	}

	/** Participants with their type (default IND), time span and role class (default ASSIGNED). */
	protected void participants(List<MedicalPerson> participants) {
		for (MedicalPerson mp : nonNull(participants)) {
			if (!mp.hasValue())
				continue;
			Element part = add(root, "participant", "typeCode", empty(mp.getTypeCode()) ? "IND" : mp.getTypeCode());
			if (mp.getEffectiveTime() != null || mp.getEndTime() != null)
				interval(part, "time", mp.getEffectiveTime(), mp.getEndTime());
			Element entity = entity(part, "associatedEntity", "associatedPerson", "scopingOrganization", mp.getPerson(), mp.getUniversalId());
			entity.setAttribute("classCode", empty(mp.getClassCode()) ? "ASSIGNED" : mp.getClassCode());
		}
	}

	protected void inFulfillmentOf(List<InFulfillmentOf> orders) {
		for (InFulfillmentOf order : nonNull(orders)) {
			Element o = add(add(root, "inFulfillmentOf", "typeCode", "FLFS"), "order", "classCode", "ACT", "moodCode", "RQO");
			for (Identifier id : order.getOrderIdList())
				id(o, "id", id);
			if (order.getOrderIdList().isEmpty())
				add(o, "id", "nullFlavor", "NI");
		}
	}

	protected void documentationOf(List<DocumentationOf> events) {
		for (DocumentationOf event : nonNull(events))
			if (event.hasValue())
				serviceEvent(event.getServiceEventCode(), event.getEffectiveTime(), event.getEndTime());
	}

	/** A documentationOf/serviceEvent with the code (when it has one) and the time span (when one is given). */
	protected void serviceEvent(ConceptDescriptor code, Date low, Date high) {
		Element event = add(add(root, "documentationOf"), "serviceEvent", "classCode", "ACT", "moodCode", "EVN");
		if (has(code))
			code(event, "code", code);
		if (low != null || high != null)
			interval(event, "effectiveTime", low, high);
	}

	/** The documents this one replaces. */
	protected void relatedDocuments(List<Identifier> parents) {
		for (Identifier id : nonNull(parents))
			id(add(add(root, "relatedDocument", "typeCode", "RPLC"), "parentDocument"), "id", id);
	}

	protected void componentOf(EncompassingEncounter encounter) {
		if (encounter == null)
			return;
		Element enc = add(add(root, "componentOf"), "encompassingEncounter");
		for (Identifier id : nonNull(encounter.getEncounterIdList()))
			id(enc, "id", id);
		if (has(encounter.getCode()))
			code(enc, "code", encounter.getCode());
		interval(enc, "effectiveTime", encounter.getAdmitDateTime(), encounter.getDischargeDateTime());
	}

	// ---- body ----

	/** A section of the structured body with code, title and a narrative table (or "No entries."). */
	protected Element section(ConceptDescriptor code, String title, String[] templateIds, String[] head, List<String[]> rows) {
		if (body == null)
			body = add(add(root, "component"), "structuredBody");
		Element section = add(add(body, "component"), "section");
		for (String templateId : templateIds)
			add(section, "templateId", "root", templateId);
		if (has(code))
			code(section, "code", code);
		text(section, "title", title);
		Element text = add(section, "text");
		if (rows.isEmpty())
			text(text, "paragraph", "No entries.");
		else
			table(section, head, rows);
		return section;
	}

	/** Adds a table to the narrative text of the section; nothing when there are no rows. */
	protected void table(Element section, String[] head, List<String[]> rows) {
		if (rows.isEmpty())
			return;
		Element table = add((Element) section.getElementsByTagNameNS(NS, "text").item(0), "table", "border", "1");
		Element tr = add(add(table, "thead"), "tr");
		for (String cell : head)
			text(tr, "th", cell);
		Element tbody = add(table, "tbody");
		for (String[] row : rows) {
			tr = add(tbody, "tr");
			for (String cell : row)
				text(tr, "td", cell);
		}
	}

	/** An entry of the section whose narrative is derived from it. */
	protected Element entry(Element section) {
		return add(section, "entry", "typeCode", "DRIV");
	}

	/** An observation (OBS/EVN); without own time it takes defaultTime. */
	protected Element observation(Element parent, Observation obs, Date defaultTime) {
		Element o = add(parent, "observation", "classCode", "OBS", "moodCode", "EVN");
		for (Identifier templateId : obs.getTemplateIdList())
			if (templateId != null)
				add(o, "templateId", "root", templateId.getRoot(), "extension", templateId.getExtension());
		if (obs.getId() != null && obs.getId().hasValue())
			id(o, "id", obs.getId());
		code(o, "code", obs.getObservationType());
		if (!empty(obs.getComment()))
			text(o, "text", obs.getComment());
		add(o, "statusCode", "code", empty(obs.getStatusCode()) ? "completed" : obs.getStatusCode());
		time(o, "effectiveTime", obs.getEffectiveTime() != null ? obs.getEffectiveTime() : defaultTime, obs.getEndTime());
		for (Value value : obs.getObservationValueList())
			if (value != null && value.hasValue())
				value(o, value);
		for (ConceptDescriptor interpretation : obs.getInterpretationCodeList())
			if (has(interpretation))
				code(o, "interpretationCode", interpretation);
		if (has(obs.getMethodCode()))
			code(o, "methodCode", obs.getMethodCode());
		for (MedicalPerson performer : obs.getPerformerList())
			performer(o, performer);
		Range range = obs.getReferencedRange();
		if (range != null) {
			for (Precondition precondition : range.getPreconditionList())
				if (precondition != null && has(precondition.getCriterion()))
					code(add(add(o, "precondition"), "criterion"), "code", precondition.getCriterion());
			ValueInterval interval = range.getInterval();
			if (interval != null && (hasValue(interval.getLow()) || hasValue(interval.getHigh()))) {
				Element value = add(add(add(o, "referenceRange"), "observationRange"), "value");
				value.setAttributeNS(XSI, "xsi:type", "IVL_PQ");
				if (hasValue(interval.getLow()))
					quantity(add(value, "low"), interval.getLow());
				if (hasValue(interval.getHigh()))
					quantity(add(value, "high"), interval.getHigh());
			}
		}
		return o;
	}

	/** An organizer (CLUSTER or BATTERY) with performers, authors and one component per observation. */
	protected Element organizer(Element parent, String classCode, String templateId, ConceptDescriptor code, String statusCode, Date time,
			List<Observation> observations, List<MedicalPerson> performers, List<MedicalPerson> authors) {
		Element o = add(parent, "organizer", "classCode", classCode, "moodCode", "EVN");
		if (templateId != null)
			add(o, "templateId", "root", templateId);
		if (has(code))
			code(o, "code", code);
		add(o, "statusCode", "code", empty(statusCode) ? "completed" : statusCode);
		if (time != null)
			time(o, "effectiveTime", time, null);
		for (MedicalPerson performer : nonNull(performers))
			performer(o, performer);
		for (MedicalPerson author : nonNull(authors))
			if (author.hasValue()) {
				Element a = add(o, "author");
				add(a, "time", "value", ts(documentTime));
				entity(a, "assignedAuthor", "assignedPerson", "representedOrganization", author.getPerson(), author.getUniversalId());
			}
		for (Observation obs : nonNull(observations))
			observation(add(o, "component"), obs, time);
		return o;
	}

	protected void performer(Element parent, MedicalPerson mp) {
		if (mp == null || !mp.hasValue())
			return;
		Element performer = add(parent, "performer", "typeCode", "PRF");
		entity(performer, "assignedEntity", "assignedPerson", "representedOrganization", mp.getPerson(), mp.getUniversalId());
	}

	/** The narrative row of an observation: date, name, values, interpretations, reference range. */
	protected static String[] observationRow(Observation obs, Date defaultTime) {
		List<String> values = new ArrayList<>();
		for (Value value : obs.getObservationValueList())
			if (value != null && value.hasValue())
				values.add(valueText(value));
		List<String> interpretations = new ArrayList<>();
		for (ConceptDescriptor cd : obs.getInterpretationCodeList())
			if (has(cd))
				interpretations.add(display(cd));
		String range = "";
		if (obs.getReferencedRange() != null) {
			ValueInterval iv = obs.getReferencedRange().getInterval();
			if (iv != null && (hasValue(iv.getLow()) || hasValue(iv.getHigh())))
				range = (hasValue(iv.getLow()) ? valueText(iv.getLow()) : "") + " - " + (hasValue(iv.getHigh()) ? valueText(iv.getHigh()) : "");
			for (Precondition p : obs.getReferencedRange().getPreconditionList())
				if (p != null && has(p.getCriterion()))
					range += " (" + display(p.getCriterion()) + ")";
		}
		Date time = obs.getEffectiveTime() != null ? obs.getEffectiveTime() : defaultTime;
		return new String[] { displayDate(time), display(obs.getObservationType()), String.join(", ", values), String.join(", ", interpretations),
				range.trim() };
	}

	/** A value as text: "120 mm[Hg]", a display name, a text or "true". */
	protected static String valueText(Value value) {
		if (value.getText() != null)
			return value.getText();
		String text = value.getValue() == null ? "" : "PQ".equals(value.getDataType()) || "BL".equals(value.getDataType())
				? value.getValue().getCode() : display(value.getValue());
		String unit = "PQ".equals(value.getDataType()) ? unit(value) : null;
		return unit != null ? text + " " + unit : text;
	}

	/** The display name of a concept, else its code; "" for null. */
	protected static String display(ConceptDescriptor cd) {
		return cd == null ? "" : !empty(cd.getDisplay()) ? cd.getDisplay() : cd.getCode() != null ? cd.getCode() : "";
	}

	protected static String displayDate(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	// ---- elements ----

	/** A child element with attributes given as name/value pairs; empty values are left out. */
	protected Element add(Element parent, String name, String... attrs) {
		Element e = doc.createElementNS(NS, name);
		for (int i = 0; i + 1 < attrs.length; i += 2)
			if (!empty(attrs[i + 1]))
				e.setAttribute(attrs[i], attrs[i + 1]);
		parent.appendChild(e);
		return e;
	}

	/** A child element holding text. */
	protected Element text(Element parent, String name, String text) {
		Element e = add(parent, name);
		e.setTextContent(text != null ? text : "");
		return e;
	}

	/** A coded element; a concept without code gets nullFlavor UNK (and its display as original text). */
	protected Element code(Element parent, String name, ConceptDescriptor cd) {
		if (!has(cd)) {
			Element e = add(parent, name, "nullFlavor", "UNK");
			if (cd != null && !empty(cd.getDisplay()))
				text(e, "originalText", cd.getDisplay());
			return e;
		}
		return add(parent, name, "code", cd.getCode(), "codeSystem", cd.getCodeSystem(), "codeSystemName", cd.getCodeSystemName(),
				"displayName", cd.getDisplay());
	}

	protected Element id(Element parent, String name, Identifier id) {
		return id(parent, name, id != null ? id.getRoot() : null, id != null ? id.getExtension() : null);
	}

	private Element id(Element parent, String name, String root, String extension) {
		if (empty(root) && empty(extension))
			return add(parent, name, "nullFlavor", "NI");
		return add(parent, name, "root", root, "extension", extension);
	}

	/** A point in time, or an interval when an end is given; nullFlavor UNK when neither is known. */
	protected void time(Element parent, String name, Date time, Date end) {
		if (end != null)
			interval(parent, name, time, end);
		else if (time != null)
			add(parent, name, "value", ts(time));
		else
			add(parent, name, "nullFlavor", "UNK");
	}

	protected void interval(Element parent, String name, Date low, Date high) {
		if (low == null && high == null) {
			add(parent, name, "nullFlavor", "UNK");
			return;
		}
		Element e = add(parent, name);
		if (low != null)
			add(e, "low", "value", ts(low));
		if (high != null)
			add(e, "high", "value", ts(high));
	}

	/** HL7 TS of a date: yyyyMMddHHmmss. */
	protected static String ts(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}

	private void value(Element parent, Value value) {
		String type = value.getDataType() == null || value.getValue() == null && !"PQ".equals(value.getDataType()) ? "ST" : value.getDataType();
		Element e = add(parent, "value");
		switch (type) {
		case "PQ":
			quantity(e, value);
			break;
		case "CD":
		case "CE":
		case "CV":
		case "CO":
			ConceptDescriptor cd = value.getValue();
			for (String[] attr : new String[][] { { "code", cd.getCode() }, { "codeSystem", cd.getCodeSystem() },
					{ "codeSystemName", cd.getCodeSystemName() }, { "displayName", cd.getDisplay() } })
				if (!empty(attr[1]))
					e.setAttribute(attr[0], attr[1]);
			break;
		case "BL":
			e.setAttribute("value", valueText(value));
			break;
		default:
			type = "ST";
			e.setTextContent(valueText(value));
		}
		e.setAttributeNS(XSI, "xsi:type", type);
	}

	/** value and unit attributes of a PQ (or IVL_PQ bound); no amount gives nullFlavor UNK. */
	private static void quantity(Element e, Value value) {
		String amount = value.getValue() != null ? value.getValue().getCode() : null;
		if (empty(amount))
			e.setAttribute("nullFlavor", "UNK");
		else
			e.setAttribute("value", amount.trim());
		if (unit(value) != null)
			e.setAttribute("unit", unit(value));
	}

	private static String unit(Value value) {
		ConceptDescriptor unit = value.getUnit();
		if (unit == null)
			return null;
		return !empty(unit.getCode()) ? unit.getCode().trim() : !empty(unit.getDisplay()) ? unit.getDisplay().trim() : null;
	}

	/** A role element (assignedAuthor, assignedEntity, ...) with id, address, contacts, person name and organization. */
	private Element entity(Element parent, String role, String personName, String organizationName, IPerson person, String universalId) {
		Element e = add(parent, role);
		if (person == null) {
			add(e, "id", "nullFlavor", "NI");
			return e;
		}
		String uid = first(person.getUid());
		IOrganization org = person.getLoginOrganisation();
		id(e, "id", !empty(universalId) ? universalId : !empty(uid) && org != null ? org.getOid() : null, uid);
		if (person instanceof SpiritUserClientDto) {
			SpiritUserClientDto user = (SpiritUserClientDto) person;
			addr(e, first(user.getStreet()), first(user.getLocality()), first(user.getPostalCode()), first(user.getState()), null);
			telecoms(e, "WP", "tel:", user.getTelephoneNumber());
			telecoms(e, "HP", "tel:", user.getHomePhone());
			telecoms(e, "MC", "tel:", user.getMobile());
			telecoms(e, "PG", "tel:", user.getPager());
			telecoms(e, "WP", "mailto:", user.getMail());
		}
		Element named = doc.createElementNS(NS, personName);
		if (name(named, person.getTitle(), person.getGivenName(), person.getSurname(), null, person.getDisplayName()))
			e.appendChild(named);
		organization(e, organizationName, org, false);
		return e;
	}

	private void organization(Element parent, String name, IOrganization org, boolean idRequired) {
		if (org == null)
			return;
		Element o = add(parent, name);
		if (idRequired || !empty(org.getOid()) || !empty(org.getOidExt()))
			id(o, "id", org.getOid(), org.getOidExt());
		if (!empty(org.getOrganisationName()))
			text(o, "name", org.getOrganisationName());
		telecoms(o, "WP", "tel:", org.getTelephoneNumber());
		telecoms(o, "WP", "fax:", org.getFacsimileTelephoneNumber());
		telecom(o, "WP", "mailto:", org.getEmail());
		addr(o, first(org.getStreet()), first(org.getLocality()), first(org.getPostalCode()), first(org.getState()), null);
	}

	/** A name from its parts, else from the display text; false when there is neither. */
	private boolean name(Element parent, String[] prefix, String[] given, String[] family, String[] suffix, String text) {
		if (first(prefix) == null && first(given) == null && first(family) == null && first(suffix) == null) {
			if (empty(text))
				return false;
			text(parent, "name", text);
			return true;
		}
		Element name = add(parent, "name");
		String[][] parts = { prefix, given, family, suffix };
		String[] names = { "prefix", "given", "family", "suffix" };
		for (int i = 0; i < parts.length; i++)
			for (String part : parts[i] != null ? parts[i] : new String[0])
				if (!empty(part))
					text(name, names[i], part.trim());
		return true;
	}

	private void addr(Element parent, String street, String city, String postalCode, String state, String country) {
		String[] values = { street, postalCode, city, state, country };
		String[] names = { "streetAddressLine", "postalCode", "city", "state", "country" };
		Element addr = null;
		for (int i = 0; i < values.length; i++)
			if (!empty(values[i]))
				text(addr != null ? addr : (addr = add(parent, "addr")), names[i], values[i].trim());
	}

	private void telecoms(Element parent, String use, String scheme, String[] values) {
		for (String value : values != null ? values : new String[0])
			telecom(parent, use, scheme, value);
	}

	private void telecom(Element parent, String use, String scheme, String value) {
		if (empty(value))
			return;
		String uri = value.trim().matches("[a-z]+:.*") ? value.trim() : scheme + value.trim();
		add(parent, "telecom", "use", use, "value", uri.matches("(tel|fax):.*") ? uri.replaceAll("[\\s/()]", "") : uri);
	}

	private static String[] words(String text) {
		return empty(text) ? null : text.trim().split("\\s+");
	}

	private static String first(String[] values) {
		for (String value : values != null ? values : new String[0])
			if (!empty(value))
				return value;
		return null;
	}

	private static <T> List<T> nonNull(List<T> list) {
		List<T> result = new ArrayList<>();
		if (list != null)
			for (T item : list)
				if (item != null)
					result.add(item);
		return result;
	}

	protected static boolean has(ConceptDescriptor cd) {
		return cd != null && cd.hasValue();
	}

	private static boolean hasValue(Value value) {
		return value != null && value.hasValue();
	}

	protected static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
