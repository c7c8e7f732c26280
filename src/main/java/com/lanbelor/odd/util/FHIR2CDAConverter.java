/*
 * Turns a FHIR Composition, given as JSON, into the parts of a CDA document and keeps them in
 * fields that callers read through the getters. performFHIR2CDAMapping stores the composition and
 * language code, then runs one map step per header part and finally mapSections. Each "Type/id"
 * reference is split by getQueryArgsFromReference, fetched with an _id search on objFHIRClient,
 * and taken from the returned bundle by getResource, which throws unless exactly one resource of
 * that type comes back. Practitioners, organizations, specimens and the
 * practitioner-to-role-to-organization links are cached by FHIR resource id across all steps, so a
 * resource referenced many times is fetched and built once. Lists and caches are created only in
 * the constructor, so another mapping call on the same instance adds to what is already there.
 */
package com.lanbelor.odd.util;

import com.lanbelor.cda.base.data.Addr;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalOrganization;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Value;
import com.lanbelor.cda.base.data.ValueInterval;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.entry.Precondition;
import com.lanbelor.cda.base.data.entry.Range;
import com.lanbelor.cda.base.data.entry.Specimen;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.lab.data.LaboratoryReportItem;
import com.lanbelor.cda.lab.data.LaboratorySpeciality;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.codesystem.model.COBIteratorFilterGroup;
import com.lanbelor.codesystem.model.COBIteratorFilterIndexed;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domain.DomainType;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.constant.EnumClassCode;
import com.lanbelor.constant.EnumStatusCode;
import com.lanbelor.constant.EnumTypeCode;
import com.lanbelor.generalpurpose.utils.filesystem.exception.FileSystemUtilException;
import com.lanbelor.json.JSONArray;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.http.FHIRRestClient;
import com.lanbelor.susi.http.FHIRRestClient.FHIRRestRsp;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.soap.STLSoapSysOut;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.IOrganization;
import com.melvitro.cldtouser.IPerson;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One instance holds the result of a mapping run plus the caches that run fills; the getters
 * expose the results and the setters replace them wholesale.
 */
public class FHIR2CDAConverter {
	
	/**
	 * Receives every debug, trace and warn message the mapping steps write; it is also handed to
	 * the FHIR client.
	 */
	private STL objSTL;
	/**
	 * Set at the start of performFHIR2CDAMapping; every header map step reads its fields from this
	 * object.
	 */
	private JSONObject jsonComposition;
	/**
	 * Every reference lookup in this class goes through this client, using search with either an
	 * _id or a practitioner parameter.
	 */
	private FHIRRestClient objFHIRClient;
	/**
	 * Passed to each CdaUtilities lookup, so code displays and gender codes are resolved for this
	 * language.
	 */
	private String strLanguageCode;
	
	// Data structures for the CDA document
	private Identifier objId;
	/**
	 * Holds the ConceptDescriptor built from the composition type codings; see mapTypeCode for
	 * which coding wins.
	 */
	private ConceptDescriptor objTypeCode;
	/**
	 * Starts as an empty string and is replaced by the composition title.
	 */
	private String strTitle;
	/**
	 * Parsed from the composition "date" by DateTimeUtilities.getFHIRDateTime.
	 */
	private Date datEffectiveTime;
	/**
	 * Raw FHIR confidentiality value, copied without translation.
	 */
	private String strConfidentialityCode;
	/**
	 * Built by mapPatient from the resolved subject resource; stays null when the composition has
	 * no subject.
	 */
	private EhrPatientClientDto objPatient;
	/**
	 * Set only when an author reference points to a Device; with several device authors the last
	 * one stays.
	 */
	private Device objAuthorDevice;
	/**
	 * Practitioner authors, in the order of the composition author array.
	 */
	private ArrayList<MedicalPerson> objAuthorList;
	/**
	 * Organization resolved from the composition custodian reference.
	 */
	private IOrganization objCustodian;
	/**
	 * Filled by mapEncounter with practitioners whose participant type contains the primary
	 * information recipient code.
	 */
	private ArrayList<MedicalPerson> objInformationRecipientList;
	/**
	 * The first mapped attester; mapAuthenticatorList moves it out of objAuthenticatorList.
	 */
	private MedicalPerson objLegalAuthenticator;
	/**
	 * Attesters after the first one, in attester order.
	 */
	private ArrayList<MedicalPerson> objAuthenticatorList;
	/**
	 * Encounter participants that match neither the encounter class code nor the information
	 * recipient code.
	 */
	private ArrayList<MedicalPerson> objParticipantList;
	/**
	 * Receives at most one InFulfillmentOf per mapping run, holding all matching order
	 * identifiers.
	 */
	private ArrayList<InFulfillmentOf> objInFulfillmentOfList;
	/**
	 * Receives at most one DocumentationOf per mapping run, merged from all composition events.
	 */
	private ArrayList<DocumentationOf> objDocumentationOfList;
	/**
	 * Created only when the encounter has an id, class, start or end.
	 */
	private EncompassingEncounter objEncounter;
	/**
	 * One LaboratorySpeciality per DiagnosticReport entry, in section and entry order.
	 */
	private ArrayList<Section> objSectionList;
	
	// Helper maps for linking resources
	private HashMap<String, MedicalPerson> objPractitionerMap;
	/**
	 * Cache keyed by FHIR Organization resource id; mapOrganization fills it and
	 * mapPractitionerAndOrganization reads it on its fast path.
	 */
	private HashMap<String, MedicalOrganization> objOrganizationMap;
	/**
	 * Cache keyed by FHIR Specimen resource id, so a specimen shared by several reports maps to
	 * one object.
	 */
	private HashMap<String, Specimen> objSpecimenMap;
	/**
	 * Links a Practitioner resource id to the PractitionerRole id found for it, saving the role
	 * search on later calls.
	 */
	private HashMap<String, String> objPractitioner2PractitionerRoleMap;
	/**
	 * Links a PractitionerRole id to its Organization id; together with the map above and
	 * objOrganizationMap it lets a cached practitioner get its organization without any search.
	 */
	private HashMap<String, String> objPractitionerRole2OrganizationMap;
	
	/**
	 * Looked up by patient identifier authority in mapPatient to decide which flags each patient
	 * ID gets.
	 */
	private Domains domains;
	
	/**
	 * Creates empty lists and caches and builds the FHIR client from objCDRUrl; main passes null
	 * here, which only changes the logged text before the client is built.
	 */
	public FHIR2CDAConverter(Domains domains, STL objSTL, WSE objCDRUrl) {
		this.objSTL = objSTL;
		this.jsonComposition = null;
		this.strLanguageCode = null;
		
		this.objId = null;
		this.strTitle = "";
		this.datEffectiveTime = null;
		this.strConfidentialityCode = "";
		this.objPatient = null;
		this.objAuthorDevice = null;
		this.objAuthorList = new ArrayList<MedicalPerson>();
		this.objCustodian = null;
		this.objInformationRecipientList = new ArrayList<MedicalPerson>();
		this.objLegalAuthenticator = null;
		this.objAuthenticatorList = new ArrayList<MedicalPerson>();
		this.objParticipantList = new ArrayList<MedicalPerson>();
		this.objInFulfillmentOfList = new ArrayList<InFulfillmentOf>();
		this.objDocumentationOfList = new ArrayList<DocumentationOf>();
		this.objEncounter = null;
		this.objSectionList = new ArrayList<Section>();
		this.objPractitionerMap = new HashMap<String, MedicalPerson>();
		this.objOrganizationMap = new HashMap<String, MedicalOrganization>();
		this.objSpecimenMap = new HashMap<String, Specimen>();
		this.objPractitioner2PractitionerRoleMap = new HashMap<String, String>();
		this.objPractitionerRole2OrganizationMap = new HashMap<String, String>();
		
		// The ternary guards the log line only; objCDRUrl itself is passed on unchanged to the
		// client.
		this.objSTL.debug("FHIR2CDAConverter: CDR URL="+((objCDRUrl != null) ? objCDRUrl.url() : "NULL"));
		this.objFHIRClient = new FHIRRestClient(objCDRUrl, this.objSTL, "FHIR2CDAConverter", null, true);
		
		this.domains = domains;
	}
	
	/**
	 * Entry point; stores its arguments in fields because every private map step reads them from
	 * there instead of taking parameters.
	 */
	public void performFHIR2CDAMapping(JSONObject jsonComposition, String strLanguageCode) throws Exception {
		this.jsonComposition = jsonComposition;
		this.strLanguageCode = strLanguageCode;
		
		// The steps run in this order; any exception, such as a reference lookup that does not
		// return exactly one resource, stops the run and leaves later fields at their earlier
		// values.
		mapId();
		mapTypeCode();
		mapEffectiveTime();
		mapTitle();
		mapConfidentialityCode();
		mapPatient();
		mapAuthorList();
		mapAuthenticatorList();
		mapCustodian();
		mapInFulfillmentOf();
		mapDocumentationOf();
		mapEncounter();
		// Sections run last, so performers, interpreters and collectors met earlier as authors or
		// attesters come from the caches.
		mapSections();
	}
	
	/**
	 * Reads "identifier" as a single object, not an array; when it is absent mapIdentifier logs a
	 * warning and objId becomes null.
	 */
	private void mapId() throws Exception {
		this.objId = mapIdentifier(this.jsonComposition, false);
	}
	
	/**
	 * Tries the codings of type in array order and keeps the first one that gives a
	 * ConceptDescriptor with a value; if none does, the field keeps the result of the last
	 * attempt.
	 */
	private void mapTypeCode() throws Exception {
		JSONObject objType = (JSONObject)this.jsonComposition.get("type");
		if(objType != null) {
			JSONArray objCodingArray = (JSONArray)objType.get("coding", false);
			if(objCodingArray != null && objCodingArray.length() > 0) {
				for(int i=0; i<objCodingArray.length(); i++) {
					JSONObject objCoding = objCodingArray.getJSONObject(i);
					String strCode = objCoding.optString("code");
					String strDisplay = objCoding.optString("display");
					String strSystem = objCoding.optString("system");
				
					// The field is overwritten on each pass, so the break below is what keeps the
					// first valued coding, e.g. codings [X unknown, Y known] leave the result for
					// Y.
					this.objTypeCode = CdaUtilities.createConceptDescriptorFromFHIRSystem(strCode, strDisplay, strSystem, null, this.strLanguageCode);
					if(this.objTypeCode != null && this.objTypeCode.hasValue()) {
						objSTL.debug("mapTypeCode: TypeCode="+this.objTypeCode);
						break;
					}
				}
			}
		}
	}
	
	private void mapEffectiveTime() throws Exception {
		// Uses getString, unlike the optString calls elsewhere, for the composition date.
		String strDate = this.jsonComposition.getString("date");
		this.datEffectiveTime = DateTimeUtilities.getFHIRDateTime(strDate);
		
		objSTL.debug("mapEffectiveTime: Date (original="+strDate+")="+this.datEffectiveTime);
	}
	
	private void mapTitle() throws Exception {
		this.strTitle = this.jsonComposition.getString("title");
		
		objSTL.debug("mapTitle: Title="+this.strTitle);
	}
	
	private void mapConfidentialityCode() throws Exception {
		// optString is used, so an absent confidentiality is handled by the JSON library instead
		// of this code.
		this.strConfidentialityCode = this.jsonComposition.optString("confidentiality");
		
		objSTL.debug("mapConfidentialityCode: ConfidentialityCode="+this.strConfidentialityCode);
	}
	
	/**
	 * Merges every composition event into a single DocumentationOf; a later event with a code or
	 * period overwrites what an earlier one set, e.g. two events with periods leave the second
	 * event's start and end.
	 */
	private void mapDocumentationOf() throws Exception {
		JSONArray jsonEventArray = (JSONArray)this.jsonComposition.get("event", false);
		if(jsonEventArray != null && jsonEventArray.length() > 0) {
			DocumentationOf objDocumentationOf = new DocumentationOf();
			
			for(int i=0; i<jsonEventArray.length(); i++) {
				JSONObject jsonEvent = jsonEventArray.getJSONObject(i);
				
				JSONArray jsonCodeArray = (JSONArray)jsonEvent.get("code", false);
				if(jsonCodeArray != null && jsonCodeArray.length() > 0) {
					// Within one event, the first code CodeableConcept that yields at least one
					// valued coding supplies the service event code, using its first coding.
					for(int j=0; j<jsonCodeArray.length(); j++) {
						JSONObject jsonCode = jsonCodeArray.getJSONObject(j);
						ArrayList<ConceptDescriptor> objCodeList = mapCodingArray(jsonCode, "coding", false);
						objSTL.trace("mapDocumentationOf: Code="+objCodeList);
						if(objCodeList != null && !objCodeList.isEmpty()) {
							objDocumentationOf.setServiceEventCode(objCodeList.get(0));
							objSTL.debug("mapDocumentationOf: ServiceEventCode="+objDocumentationOf.getServiceEventCode());
							// Stops only the loop over this event's codes; the outer loop still
							// goes on to later events.
							break;
						}
					}
				}
				
				JSONObject jsonPeriod = (JSONObject)jsonEvent.get("period", false);
				if(jsonPeriod != null) {
					String strStartTime = jsonPeriod.optString("start");
					// Start and end are read with optString and parsed separately, so a period
					// with only a start still sets the start.
					objDocumentationOf.setEffectiveTime(DateTimeUtilities.getFHIRDateTime(strStartTime));
					
					String strEndTime = jsonPeriod.optString("end");
					objDocumentationOf.setEndTime(DateTimeUtilities.getFHIRDateTime(strEndTime));
					
					objSTL.debug("mapDocumentationOf: StartTime (original="+strStartTime+")="+objDocumentationOf.getEffectiveTime()+", "
							+ "EndTime (original="+strEndTime+")="+objDocumentationOf.getEndTime());
				}
			}
			
			// Only a DocumentationOf that ended up with a value is added, so events without usable
			// codes or periods leave the list empty.
			if(objDocumentationOf != null && objDocumentationOf.hasValue()) {
				this.objDocumentationOfList.add(objDocumentationOf);
			}
		}
	}
	
	/**
	 * Collects order identifiers from composition extensions and wraps all of them in one
	 * InFulfillmentOf.
	 */
	private void mapInFulfillmentOf() throws Exception {
		JSONArray jsonExtArray = (JSONArray)this.jsonComposition.get("extension", false);
		if(jsonExtArray != null && jsonExtArray.length() > 0) {
			ArrayList<Identifier> objOrderIdList = new ArrayList<Identifier>();
			
			for(int i=0; i<jsonExtArray.length(); i++) {
				JSONObject jsonExt = jsonExtArray.getJSONObject(i);
				
				String strURL = jsonExt.getString("url");
				// Only extensions with the in-fulfillment-of order URL are used; every other
				// extension is skipped.
				if(strURL != null && strURL.equals("http://hl7.org/fhir/StructureDefinition/ccda-in-fulfillment-of-order-extension")) {
					// Reads the identifier from "valueIdentifier" with the required flag set,
					// unlike the default "identifier" name used for the document id.
					Identifier objOrderId = mapIdentifier(jsonExt, true, "valueIdentifier");
					if(objOrderId != null && objOrderId.hasValue()) {
						objOrderIdList.add(objOrderId);
					}
				}
			}
			
			// When no extension matched or none gave a valued identifier, nothing is added to
			// objInFulfillmentOfList.
			if(objOrderIdList != null && !objOrderIdList.isEmpty()) {
				this.objInFulfillmentOfList.add(new InFulfillmentOf(objOrderIdList));
			}
		}
	}
	
	/**
	 * Resolves the composition encounter reference and hands the fetched Encounter to the overload
	 * below.
	 */
	private void mapEncounter() throws Exception {
		JSONObject jsonEncounterRef = (JSONObject)this.jsonComposition.get("encounter", false);
		if(jsonEncounterRef != null) {
			String strEncounterRef = jsonEncounterRef.getString("reference");
			objSTL.debug("mapEncounter: Encounter.reference="+strEncounterRef);
			// Splits e.g. "Encounter/42" into ["Encounter","42"]; index 0 is the resource type
			// used for the search and the bundle filter, index 1 the id.
			String[] strRefArray = getQueryArgsFromReference(strEncounterRef);
			FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
			// Throws unless the bundle holds exactly one resource of the referenced type.
			JSONObject jsonEncounter = getResource(objRsp.jsonData(), strRefArray[0]);
			mapEncounter(jsonEncounter);
		}
	}
	
	/**
	 * Fills objEncounter from the Encounter fields and sorts its practitioner participants into
	 * the recipient or participant lists.
	 */
	private void mapEncounter(JSONObject jsonEncounter) throws Exception {
		if(jsonEncounter != null) {
			ArrayList<Identifier> objIdList = mapIdentifierArray(jsonEncounter, false);
			// Encounter "class" is read as one Coding object, not a CodeableConcept.
			ConceptDescriptor objPatientClass = mapCoding(jsonEncounter, "class", false);
			Date datStartTime = null;
			Date datEndTime = null;
			JSONObject jsonPeriod = (JSONObject)jsonEncounter.get("period", false);
			if(jsonPeriod != null) {
				datStartTime = DateTimeUtilities.getFHIRDateTime(jsonPeriod.optString("start"));
				datEndTime = DateTimeUtilities.getFHIRDateTime(jsonPeriod.optString("end"));
			}
			// The encounter object is created only if at least one of id list, class, start or end
			// is present; otherwise objEncounter stays null but participants are still processed.
			if((objIdList != null && !objIdList.isEmpty())
					|| (objPatientClass != null && objPatientClass.hasValue())
					|| (datStartTime != null) || (datEndTime != null)) {
				this.objEncounter = new EncompassingEncounter();
				this.objEncounter.setAdmitDateTime(datStartTime);
				this.objEncounter.setDischargeDateTime(datEndTime);
				this.objEncounter.setCode(objPatientClass);
				this.objEncounter.setEncounterIdList(objIdList);
			}
			
			JSONArray jsonParticipantArray = (JSONArray)jsonEncounter.get("participant", false);
			if(jsonParticipantArray != null && jsonParticipantArray.length() > 0) {
				for(int i=0; i<jsonParticipantArray.length(); i++) {
					JSONObject jsonParticipant = jsonParticipantArray.getJSONObject(i);
					// Gathers the codings of every type CodeableConcept of this participant into
					// one flat list used for typeCode, classCode and routing.
					ArrayList<ConceptDescriptor> objTypeList = new ArrayList<ConceptDescriptor>();
					
					JSONArray jsonTypeArray = jsonParticipant.getJSONArray("type", false);
					if(jsonTypeArray != null) {
						for(int j=0; j<jsonTypeArray.length(); j++) {
							JSONObject jsonType = jsonTypeArray.getJSONObject(j);
							ArrayList<ConceptDescriptor> objCodeList = mapCodingArray(jsonType, "coding", false);
							objSTL.debug("mapEncounter: Code List Count="+((objCodeList != null) ? objCodeList.size() : "NULL"));
							if(objCodeList != null && !objCodeList.isEmpty()) {
								objTypeList.addAll(objCodeList);
							}
						}
					}
					
					// Participant period is optional; without it both times stay null.
					Date datParticipantStartTime = null;
					Date datParticipantEndTime = null;
					JSONObject jsonParticipantPeriod = (JSONObject)jsonParticipant.get("period", false);
					if(jsonParticipantPeriod != null) {
						datParticipantStartTime = DateTimeUtilities.getFHIRDateTime(jsonParticipantPeriod.optString("start"));
						datParticipantEndTime = DateTimeUtilities.getFHIRDateTime(jsonParticipantPeriod.optString("end"));
					}
					
					JSONObject jsonIndividualRef = (JSONObject)jsonParticipant.get("individual", false);
					// individual is optional; a participant without it is not mapped
					if(jsonIndividualRef == null) {
						continue;
					}
					String strIndividualRef = jsonIndividualRef.getString("reference");
					objSTL.debug("mapEncounter: Participant.reference="+strIndividualRef);
					// Each participant with an individual costs one search; a reference that does
					// not split into two parts or does not resolve to exactly one resource throws
					// and ends the whole mapping.
					String[] strIndividualRefArray = getQueryArgsFromReference(strIndividualRef);
					FHIRRestRsp objIndividualRsp = this.objFHIRClient.search(strIndividualRefArray[0], "_id="+strIndividualRefArray[1]);
					JSONObject jsonIndividual = getResource(objIndividualRsp.jsonData(), strIndividualRefArray[0]);
					
					ArrayList<MedicalPerson> objEncounterParticipantList = new ArrayList<MedicalPerson>();
					
					// Only Practitioner individuals are mapped; other referenced types are fetched
					// but produce nothing.
					if(jsonIndividual != null && strIndividualRefArray[0].equals("Practitioner")) {
						MedicalPerson objParticipant = mapPractitionerAndOrganization(jsonIndividual);
						objParticipant.setEffectiveTime(datParticipantStartTime);
						objParticipant.setEndTime(datParticipantEndTime);
						// typeCode and classCode come from the first code in the list that the
						// respective enum recognises, or null when none does.
						objParticipant.setTypeCode(getCdaTypeCode(objTypeList));
						objParticipant.setClassCode(getCdaClassCode(objTypeList));
						if(objParticipant != null && objParticipant.hasValue()) {
							// Routing follows the order of these checks, so a participant whose
							// types contain both the encounter class code and the primary
							// information recipient code takes the first branch.
							if(CdaUtilities.containsSpecificConceptDescriptor(objTypeList, EnumClassCode.Encounter.toString())) {
								objEncounterParticipantList.add(objParticipant);
							}
							else if(CdaUtilities.containsSpecificConceptDescriptor(objTypeList, EnumTypeCode.PrimaryInformationRecipient.toString())) {
								// Primary information recipients are kept separate from the
								// general participant list.
								this.objInformationRecipientList.add(objParticipant);
							}
							else {
								this.objParticipantList.add(objParticipant);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the CDA typeCode text for the first code that EnumTypeCode.getTypeCode maps,
	 * skipping null entries; an empty or null list, or no match, gives null.
	 */
	private String getCdaTypeCode(ArrayList<ConceptDescriptor> objCodeList) throws Exception {
		String strCdaTypeCode = null;
		if(objCodeList != null && !objCodeList.isEmpty()) {
			for(ConceptDescriptor objCode : objCodeList) {
				if(objCode != null) {
					objSTL.trace("getCdaTypeCode: Try to map FHIR type="+objCode.getCode());
					EnumTypeCode objTypeCode = EnumTypeCode.getTypeCode(objCode.getCode());
					if(objTypeCode != null) {
						strCdaTypeCode = objTypeCode.toString();
						objSTL.trace("getCdaTypeCode: Mapped FHIR type '"+objCode.getCode()+"' to CDA typeCode '"+strCdaTypeCode+"'.");
						break;
					}
				}
			}
		}
		return strCdaTypeCode;
	}
	
	/**
	 * Same search as getCdaTypeCode but against EnumClassCode, so one participant can get both a
	 * typeCode and a classCode from different codings.
	 */
	private String getCdaClassCode(ArrayList<ConceptDescriptor> objCodeList) throws Exception {
		String strCdaClassCode = null;
		if(objCodeList != null && !objCodeList.isEmpty()) {
			for(ConceptDescriptor objCode : objCodeList) {
				if(objCode != null) {
					objSTL.trace("getCdaClassCode: Try to map FHIR type="+objCode.getCode());
					EnumClassCode objClassCode = EnumClassCode.getClassCode(objCode.getCode());
					if(objClassCode != null) {
						strCdaClassCode = objClassCode.toString();
						objSTL.trace("getCdaClassCode: Mapped FHIR type '"+objCode.getCode()+"' to CDA classCode '"+strCdaClassCode+"'.");
						break;
					}
				}
			}
		}
		return strCdaClassCode;
	}
	
	/**
	 * Resolves the composition subject and copies identifiers, birth date, name, address, gender
	 * and telecoms into a new EhrPatientClientDto.
	 */
	private void mapPatient() throws Exception {
		// Uses the one-argument get for "subject", then checks the result for null before
		// resolving it.
		JSONObject jsonSubjectRef = (JSONObject)this.jsonComposition.get("subject");
		if(jsonSubjectRef != null) {
			String strSubjectRef = jsonSubjectRef.getString("reference");
			objSTL.debug("mapPatient: Patient.reference="+strSubjectRef);
			String[] strRefArray = getQueryArgsFromReference(strSubjectRef);
			FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
			// getResource throws unless exactly one resource of the referenced type is returned,
			// so jsonPatient is not null below.
			JSONObject jsonPatient = getResource(objRsp.jsonData(), strRefArray[0]);
			
			// These fixed settings are applied before any identifier data so every patient object
			// starts with the same behaviour values.
			this.objPatient = new EhrPatientClientDto();
			this.objPatient.setSubsetPatIdBehavior(2);
			this.objPatient.setAllowRemoteSubmit(true);
			
			ArrayList<Identifier> objPatIdList = mapIdentifierArray(jsonPatient, false);
			ArrayList<EhrPIDClientDto> objPIDList = new ArrayList<EhrPIDClientDto>();
			// Each identifier becomes one PID: the identifier extension is the patient id and its
			// root becomes an ISO-typed authority universal id.
			for(Identifier objId : objPatIdList) {
				EhrPIDClientDto objPID = new EhrPIDClientDto();
				objPID.setPatientID(objId.getExtension());
				EhrDomainClientDto objDomain = new EhrDomainClientDto();
				objDomain.setAuthUniversalID(objId.getRoot());
				objDomain.setAuthUniversalIDType("ISO");
				objPID.setDomain(objDomain);
				
				// The domain entry for the authority is looked up and each of its types sets its
				// own flag, so an authority with both XDS and PI types gets both flags.
				List<DomainType> types = domains.domain(objDomain.getAuthUniversalID()).types();
				if (types.contains(DomainType.XDS)) {
					objPID.setFlagLocalXDS();
				}
                if (types.contains(DomainType.PI)) {
                	objPID.setFlagLocalPI();
                }
                if (types.contains(DomainType.HC_ID)) {
                	objPID.setFlagHC();
                }
                if (types.contains(DomainType.LG_ID)) {
                	objPID.setFlagREG();
                }
				objPIDList.add(objPID);
			}
			this.objPatient.setPid(objPIDList);
			
			// FHIR birthDate is reformatted to yyyyMMdd, with the source pattern chosen by
			// getFHIRTimeFormat from the string itself; a full date 1980-05-17 in ISO form ends up
			// as 19800517.
			String strBirthdate = jsonPatient.optString("birthDate");
			objSTL.debug("mapPatient: FHIR Birthdate="+strBirthdate);
			strBirthdate = DateTimeUtilities.getDate(strBirthdate, DateTimeUtilities.getFHIRTimeFormat(strBirthdate), "yyyyMMdd");
			objSTL.debug("mapPatient: CDA Birthdate="+strBirthdate);
			this.objPatient.setBirthdate(strBirthdate);
			
			// Uses the EhrPatientClientDto overload, which joins given names, prefixes and
			// suffixes into single strings.
			mapHumanName(jsonPatient, this.objPatient, false);
			
			// Only the first address is read; when there is no address array the patient address
			// fields are left untouched.
			Addr objAddr = mapAddr(jsonPatient, false);
			if(objAddr != null) {
				this.objPatient.setStreetAddress(objAddr.getStreetAddress());
				this.objPatient.setCity(objAddr.getCity());
				this.objPatient.setZip(objAddr.getPostalCode());
				this.objPatient.setCountry(objAddr.getCountry());
				this.objPatient.setState(objAddr.getState());
			}
			
			String strGender = jsonPatient.optString("gender");
			// The FHIR gender code is looked up in the Gender scheme and its cdaGender attribute
			// is stored as the patient sex.
			if(strGender != null && !strGender.equals("")) {
				Code objGenderCode = CdaUtilities.getCode(SchemeSetDefinition.Gender, this.strLanguageCode, strGender);
				strGender = objGenderCode.getAttrVal("cdaGender"); // Map FHIR administrative gender to CDA administrative gender
				this.objPatient.setSex(strGender);
			}
			else {
				// Check extension for gender
				JSONObject objGenderExt = (JSONObject)jsonPatient.get("_gender", false);
				if(objGenderExt != null) {
					JSONArray jsonExtArray = (JSONArray)objGenderExt.get("extension");
					if(jsonExtArray != null && jsonExtArray.length() > 0) {
						for(int i=0; i<jsonExtArray.length(); i++) {
							JSONObject jsonExt = jsonExtArray.getJSONObject(i);
							String strURL = jsonExt.getString("url");
							if(strURL != null && strURL.equals("http://fhir.de/StructureDefinition/gender-amtlich-de/0.2")) {
								// The extension's valueCoding is read with the required flag, and
								// only a non-empty code is translated through the same Gender
								// scheme lookup.
								ConceptDescriptor objGenderExtCode = mapCoding(jsonExt, "valueCoding", true);
								if(objGenderExtCode != null && objGenderExtCode.getCode() != null && !objGenderExtCode.getCode().equals("")) {
									Code objGenderCode = CdaUtilities.getCode(SchemeSetDefinition.Gender, this.strLanguageCode, objGenderExtCode.getCode());
									strGender = objGenderCode.getAttrVal("cdaGender"); // Map FHIR administrative gender to CDA administrative gender
									this.objPatient.setSex(strGender);
								}
							}
						}
					}
				}
			}
			
			JSONArray jsonTelecomArray = (JSONArray)jsonPatient.get("telecom", false);
			if(jsonTelecomArray != null && jsonTelecomArray.length() > 0) {
				for(int i=0; i<jsonTelecomArray.length(); i++) {
					JSONObject jsonTelecom = jsonTelecomArray.getJSONObject(i);
					String strUse = jsonTelecom.optString("use");
					String strValue = jsonTelecom.optString("value");
					String strSystem = jsonTelecom.optString("system");
					
					// Only four combinations are mapped: home or work use with phone or email
					// system; any other use or system, such as mobile, is skipped and a later
					// match of the same kind overwrites an earlier one.
					if(strUse != null && strUse.equals("home") && strSystem != null && strSystem.equals("phone") && strValue != null && !strValue.equals("")) {
						this.objPatient.setHomePhone(strValue);
					}
					else if(strUse != null && strUse.equals("work") && strSystem != null && strSystem.equals("phone") && strValue != null && !strValue.equals("")) {
						this.objPatient.setBusinessPhone(strValue);
					}
					else if(strUse != null && strUse.equals("home") && strSystem != null && strSystem.equals("email") && strValue != null && !strValue.equals("")) {
						this.objPatient.setEmailHome(strValue);
					}
					else if(strUse != null && strUse.equals("work") && strSystem != null && strSystem.equals("email") && strValue != null && !strValue.equals("")) {
						this.objPatient.setEmailBusiness(strValue);
					}
				}
			}
			
		}
	}
	
	/**
	 * Walks every author reference; Practitioner authors go to objAuthorList, Device authors to
	 * objAuthorDevice, and other resource types are fetched but not used.
	 */
	private void mapAuthorList() throws Exception {
		JSONArray jsonAuthorRefArray = (JSONArray)this.jsonComposition.get("author");
		if(jsonAuthorRefArray != null && jsonAuthorRefArray.length() > 0) {
			for(int i=0; i<jsonAuthorRefArray.length(); i++) {
				JSONObject jsonAuthorRef = jsonAuthorRefArray.getJSONObject(i);
				String strAuthorRef = jsonAuthorRef.getString("reference");
				objSTL.debug("mapAuthorList: Author.reference="+strAuthorRef);
				String[] strRefArray = getQueryArgsFromReference(strAuthorRef);
				// One search per author; a bad reference or a result other than exactly one
				// resource throws.
				FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
				JSONObject jsonAuthor = getResource(objRsp.jsonData(), strRefArray[0]);
				
				if(jsonAuthor != null && strRefArray[0].equals("Practitioner")) {
					// Goes through the shared cache, so an author who is also an attester or
					// performer is the same MedicalPerson object.
					MedicalPerson objAuthor = mapPractitionerAndOrganization(jsonAuthor);
					if(objAuthor != null && objAuthor.hasValue()) {
						this.objAuthorList.add(objAuthor);
					}
				}
				
				if(jsonAuthor != null && strRefArray[0].equals("Device")) {
					// Each Device author replaces the previous one, so with two device authors the
					// second remains.
					this.objAuthorDevice = mapDevice(jsonAuthor);
				}
			}
		}
	}
	
	/**
	 * Maps each attester that points to a Practitioner, stamps it with the attestation time, then
	 * splits off the first as legal authenticator.
	 */
	private void mapAuthenticatorList() throws Exception {
		JSONArray jsonAttesterArray = (JSONArray)this.jsonComposition.get("attester", false);
		if(jsonAttesterArray != null && jsonAttesterArray.length() > 0) {
			for(int i=0; i<jsonAttesterArray.length(); i++) {
				JSONObject jsonAttester = jsonAttesterArray.getJSONObject(i);
			
				// Modes are read with the required flag set; they are collected only for the debug
				// line below.
				JSONArray jsonModeArray = jsonAttester.getJSONArray("mode", true);
				List<String> objModeList = new ArrayList<String>();
				if(jsonModeArray != null) {
					for(int j=0; j<jsonModeArray.length(); j++) {
						objModeList.add(jsonModeArray.getString(j));
					}
				}
				objSTL.debug("mapAuthenticatorList: Mode="+objModeList);
				
				String strDateTime = jsonAttester.optString("time");
				// The attestation time is parsed once per attester and set as effective time on
				// the mapped person.
				Date datDateTime = DateTimeUtilities.getFHIRDateTime(strDateTime);
				objSTL.debug("mapAuthenticator: DateTime (original="+strDateTime+")="+datDateTime);
				
				// The party is fetched with the one-argument get and used directly, without a null
				// check.
				JSONObject jsonParty = (JSONObject)jsonAttester.get("party");
				String strAttesterRef = jsonParty.getString("reference");
				objSTL.debug("mapAuthenticatorList: Authenticator.reference="+strAttesterRef);
				String[] strRefArray = getQueryArgsFromReference(strAttesterRef);
				FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
				JSONObject jsonAuthenticator = getResource(objRsp.jsonData(), strRefArray[0]);
				
				if(jsonAuthenticator != null && strRefArray[0].equals("Practitioner")) {
					MedicalPerson objAuthenticator = mapPractitionerAndOrganization(jsonAuthenticator);
					if(objAuthenticator != null && objAuthenticator.hasValue()) {
						// The MedicalPerson comes from the practitioner cache, so this effective
						// time is set on the shared object and is seen wherever that practitioner
						// appears.
						objAuthenticator.setEffectiveTime(datDateTime);
						this.objAuthenticatorList.add(objAuthenticator);
					}
				}
			}
		}
		
		// The first authenticator becomes the legal authenticator
		if(this.objAuthenticatorList != null && !this.objAuthenticatorList.isEmpty()) {
			this.objLegalAuthenticator = this.objAuthenticatorList.get(0);
			// Example: attesters A, B and C leave A as legal authenticator and [B, C] in the list;
			// one attester leaves an empty list.
			this.objAuthenticatorList.remove(0);
		}
	}
	
	/**
	 * Builds a Device from the first identifier, the model, the owner organization and work phone
	 * or email contacts.
	 */
	private Device mapDevice(JSONObject jsonDevice) throws Exception {
		Device objDevice = new Device();
		
		ArrayList<Identifier> objIdList = mapIdentifierArray(jsonDevice, false);
		if(objIdList != null && !objIdList.isEmpty()) {
			// Only the first valued identifier is used; further identifiers are ignored.
			objDevice.setIdentifier(objIdList.get(0));
		}
		
		String strManufacturerModelName = jsonDevice.optString("model");
		objSTL.debug("mapDevice: ManufacturerModelName="+strManufacturerModelName);
		objDevice.setManufacturerModelName(strManufacturerModelName);
		
		JSONObject jsonOwner = (JSONObject)jsonDevice.get("owner", false);
		if(jsonOwner != null) {
			String strOwnerRef = jsonOwner.getString("reference");
			String[] strRefArray = getQueryArgsFromReference(strOwnerRef);
			FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
			JSONObject jsonOrganization = getResource(objRsp.jsonData(), strRefArray[0]);
			// The owner goes through mapOrganization, so it shares the organization cache with
			// custodians and practitioner organizations.
			IOrganization objOrganization = mapOrganization(jsonOrganization);
			objDevice.setOrganization(objOrganization);
		}
		
		JSONArray jsonContactArray = (JSONArray)jsonDevice.get("contact", false);
		if(jsonContactArray != null && jsonContactArray.length() > 0) {
			for(int i=0; i<jsonContactArray.length(); i++) {
				JSONObject jsonTelecom = jsonContactArray.getJSONObject(i);
				String strUse = jsonTelecom.optString("use");
				String strValue = jsonTelecom.optString("value");
				String strSystem = jsonTelecom.optString("system");
				
				// Only work phone and work email contacts are taken; a later one of the same kind
				// overwrites the earlier.
				if(strUse != null && strUse.equals("work") && strSystem != null && strSystem.equals("phone") && strValue != null && !strValue.equals("")) {
					objDevice.setTelephoneNumber(strValue);
					objSTL.debug("mapDevice: Phone="+objDevice.getTelephoneNumber());
				}
				else if(strUse != null && strUse.equals("work") && strSystem != null && strSystem.equals("email") && strValue != null && !strValue.equals("")) {
					objDevice.setMailAddress(strValue);
					objSTL.debug("mapDevice: Mailaddress="+objDevice.getMailAddress());
				}
			}
		}
		
		return objDevice;
	}
	
	
	/**
	 * Maps a practitioner and attaches its organization, found through a PractitionerRole; returns
	 * null only for a null input.
	 */
	private MedicalPerson mapPractitionerAndOrganization(JSONObject jsonPractitioner) throws Exception {
		MedicalPerson objMedicalPerson = null;
		if(jsonPractitioner != null) {
			// Map practitioner
			objMedicalPerson = mapPractitioner(jsonPractitioner);
			
			// Get practitioner role
			String strPractitionerResourceID = jsonPractitioner.getString("id"); 
			String strPracititonerRoleResourceID = this.objPractitioner2PractitionerRoleMap.get(strPractitionerResourceID);
			objSTL.trace("mapPractitionerAndOrganization: Found existing resourceID for practitionerRole="+strPracititonerRoleResourceID);
			// Fast path: practitioner id to role id to organization id to a cached organization;
			// only when all three are known and the person exists does it return without a search.
			if(strPracititonerRoleResourceID != null && !strPracititonerRoleResourceID.equals("")) {
				String strOrganizationResourceID = this.objPractitionerRole2OrganizationMap.get(strPracititonerRoleResourceID);
				objSTL.trace("mapPractitionerAndOrganization: Found existing resourceID for organization="+strOrganizationResourceID);
				if(strOrganizationResourceID != null && !strOrganizationResourceID.equals("")) {
					MedicalOrganization objMedicalOrganization = this.objOrganizationMap.get(strOrganizationResourceID);
					if(objMedicalOrganization != null && objMedicalOrganization.getOrganization() != null) {
						if(objMedicalPerson != null && objMedicalPerson.getPerson() != null) {
							objSTL.debug("mapPractitionerAndOrganization: Set organization '"+objMedicalOrganization.getOrganization().getOrganisationName()+"' for medical person '"+objMedicalPerson.getPerson().getDisplayName()+" '.");
							objMedicalPerson.getPerson().setLoginOrganisation((SpiritOrganisationClientDto)objMedicalOrganization.getOrganization());
							// Returns early so the role and organization searches below run only
							// the first time a practitioner is seen or when the chain is
							// incomplete.
							return objMedicalPerson;
						}
					}
				}
			}
			
			objSTL.debug("mapPractitionerAndOrganization: Perform PractitionerRole query for practitioner with ResourceID="+strPractitionerResourceID);
			// Searches PractitionerRole by the practitioner search parameter rather than by _id,
			// so zero or several roles can come back.
			FHIRRestRsp objRsp = this.objFHIRClient.search("PractitionerRole", "practitioner="+strPractitionerResourceID);
			if(objRsp.jsonData() != null) {
				JSONObject jsonPractitionerRole = null;
				// A result other than exactly one role makes getResource throw; the exception is
				// caught and logged, and the person is returned without an organization.
				try {
					jsonPractitionerRole = getResource(objRsp.jsonData(), "PractitionerRole");
				}
				catch(Exception e) {
					this.objSTL.warn("No PractitionerRole available for practitioner with reference ID '"+strPractitionerResourceID+"'. "+e.getMessage());
				}
				
				if(jsonPractitionerRole != null) {
					// Map practitioner role
					String strPractitionerRoleResourceID = jsonPractitionerRole.getString("id");
					// Recording the role id here lets the next call for this practitioner skip the
					// role search.
					this.objPractitioner2PractitionerRoleMap.put(strPractitionerResourceID, strPractitionerRoleResourceID);
					objSTL.trace("mapPractitionerAndOrganization: Put relation Practitioner / PractitionerRole to map="+strPractitionerResourceID+" / "+strPractitionerRoleResourceID);
					
					// Get organization
					JSONObject jsonOrganizationRef = (JSONObject)jsonPractitionerRole.get("organization", false);
					if(jsonOrganizationRef != null) {
						String strReference = jsonOrganizationRef.getString("reference");
						objSTL.debug("mapPractitionerAndOrganization: Organization.reference="+strReference);
						String[] strRefArray = getQueryArgsFromReference(strReference);
						// The organization lookup is not wrapped in a try, so a missing or
						// duplicated organization ends the whole mapping.
						objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
						JSONObject jsonOrganization = getResource(objRsp.jsonData(), strRefArray[0]);
						if(jsonOrganization != null) {
							// Map organization
							String strOrganizationResourceID = jsonOrganization.getString("id");
							// Recording the organization id completes the chain that the fast path
							// above follows on later calls.
							this.objPractitionerRole2OrganizationMap.put(strPractitionerRoleResourceID, strOrganizationResourceID);
							objSTL.trace("mapPractitionerAndOrganization: Put relation PractitionerRole / Organization to map="+strPractitionerRoleResourceID+" / "+strOrganizationResourceID);
							// mapOrganization also caches the organization, which the fast path
							// needs as the last link.
							IOrganization objOrg = mapOrganization(jsonOrganization);
							
							// Set organization for medical person
							if(objMedicalPerson != null && objMedicalPerson.getPerson() != null && objOrg != null) {
								objSTL.debug("mapPractitionerAndOrganization: Set organization '"+objOrg.getOrganisationName()+"' for medical person '"+objMedicalPerson.getPerson().getDisplayName()+" '.");
								// The cast holds for organizations built here because
								// mapOrganization creates SpiritOrganisationClientDto objects.
								objMedicalPerson.getPerson().setLoginOrganisation((SpiritOrganisationClientDto)objOrg);
							}
						}
					}
				}
			}
		}
		return objMedicalPerson;
	}
	
	/**
	 * Builds a MedicalPerson with a SpiritUserClientDto from a Practitioner resource, or returns
	 * the cached one for the same resource id.
	 */
	private MedicalPerson mapPractitioner(JSONObject jsonPractitioner) throws Exception {
		MedicalPerson objMedicalPerson = null;
		if(jsonPractitioner != null) {
			String strResourceID = jsonPractitioner.getString("id");
			objSTL.debug("mapPractitioner: ResourceID="+strResourceID);
			objMedicalPerson = this.objPractitionerMap.get(strResourceID);
			
			// Every caller gets the same cached instance, so values a caller sets on it, such as
			// type codes or times, are visible to every other holder.
			if(objMedicalPerson != null) {
				objSTL.trace("mapPractitioner: Pracitioner already loaded with resourceID="+strResourceID);
				return objMedicalPerson;
			}
			
			objMedicalPerson = new MedicalPerson();
			SpiritUserClientDto objPerson = new SpiritUserClientDto();
			objMedicalPerson.setPerson(objPerson);
			
			ArrayList<Identifier> objAuthorIdList = mapIdentifierArray(jsonPractitioner, false);
			// Only the first valued identifier is used: its root as universal id and its extension
			// as the single uid.
			if(objAuthorIdList != null && !objAuthorIdList.isEmpty()) {
				objMedicalPerson.setUniversalId(objAuthorIdList.get(0).getRoot());
				objPerson.setUid(new String[] {objAuthorIdList.get(0).getExtension()});
			}
			
			mapHumanName(jsonPractitioner, objPerson, false);
			
			JSONArray jsonTelecomArray = (JSONArray)jsonPractitioner.get("telecom", false);
			if(jsonTelecomArray != null && jsonTelecomArray.length() > 0) {
				for(int i=0; i<jsonTelecomArray.length(); i++) {
					JSONObject jsonTelecom = jsonTelecomArray.getJSONObject(i);
					String strUse = jsonTelecom.optString("use");
					String strValue = jsonTelecom.optString("value");
					String strSystem = jsonTelecom.optString("system");
					
					// Mapped pairs are home phone, work phone, work mobile, work email and work
					// pager; each match replaces the field with a one-element array, so the last
					// matching entry wins.
					if(strUse != null && strUse.equals("home") && strSystem != null && strSystem.equals("phone") && strValue != null && !strValue.equals("")) {
						objPerson.setHomePhone(new String[] {strValue});
					}
					else if(strUse != null && strUse.equals("work") && strSystem != null && strSystem.equals("phone") && strValue != null && !strValue.equals("")) {
						objPerson.setTelephoneNumber(new String[] {strValue});
					}
					else if(strUse != null && strUse.equals("work") && strSystem != null && strSystem.equals("mobile") && strValue != null && !strValue.equals("")) {
						objPerson.setMobile(new String[] {strValue});
					}
					else if(strUse != null && strUse.equals("work") && strSystem != null && strSystem.equals("email") && strValue != null && !strValue.equals("")) {
						objPerson.setMail(new String[] {strValue});
					}
					else if(strUse != null && strUse.equals("work") && strSystem != null && strSystem.equals("pager") && strValue != null && !strValue.equals("")) {
						objPerson.setPager(new String[] {strValue});
					}
				}
			}
			
			Addr objAddr = mapAddr(jsonPractitioner, false);
			if(objAddr != null) {
				// Each address part is copied only when non-empty, leaving the person field
				// untouched otherwise.
				if(objAddr.getStreetAddress() != null && !objAddr.getStreetAddress().equals("")) {
					objPerson.setStreet(new String[] {objAddr.getStreetAddress()});
				}
				if(objAddr.getCity() != null && !objAddr.getCity().equals("")) {
					objPerson.setLocality(new String[] {objAddr.getCity()});
				}
				if(objAddr.getPostalCode() != null && !objAddr.getPostalCode().equals("")) {
					objPerson.setPostalCode(new String[] {objAddr.getPostalCode()});
				}
				if(objAddr.getState() != null && !objAddr.getState().equals("")) {
					objPerson.setState(new String[] {objAddr.getState()});
				}
			}
			
			objSTL.trace("mapPractitioner: Add Pracitioner to map with resourceID="+strResourceID);
			// The person is cached only after it is fully built, so a failure above leaves no
			// partial entry.
			this.objPractitionerMap.put(strResourceID, objMedicalPerson);
		}
		return objMedicalPerson;
	}
	
	/**
	 * Resolves the custodian reference and maps it with mapOrganization; no custodian leaves
	 * objCustodian null.
	 */
	private void mapCustodian() throws Exception {
		JSONObject jsonCustodianRef = (JSONObject)this.jsonComposition.get("custodian", false);
		if(jsonCustodianRef != null) {
			String strCustodianRef = jsonCustodianRef.getString("reference");
			objSTL.debug("mapCustodian: Custodian.reference="+strCustodianRef);
			String[] strRefArray = getQueryArgsFromReference(strCustodianRef);
			FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
			JSONObject jsonCustodian = getResource(objRsp.jsonData(), strRefArray[0]);
			this.objCustodian = mapOrganization(jsonCustodian);
		}
	}
	
	/**
	 * Builds a SpiritOrganisationClientDto from an Organization resource, or returns the cached
	 * one for the same resource id.
	 */
	private IOrganization mapOrganization(JSONObject jsonOrganization) throws Exception {
		IOrganization objOrganization = null;
		if(jsonOrganization != null) {
			String strResourceID = jsonOrganization.getString("id");
			objSTL.debug("mapOrganization: ResourceID="+strResourceID);
			MedicalOrganization objMedicalOrganization = this.objOrganizationMap.get(strResourceID);
			
			// The cached organization is returned as is, so its fields reflect the first resource
			// mapped under this id.
			if(objMedicalOrganization != null && objMedicalOrganization.getOrganization() != null) {
				objSTL.trace("mapOrganization: Organization already loaded with resourceID="+strResourceID);
				return objMedicalOrganization.getOrganization();
			}
			
			objOrganization = new SpiritOrganisationClientDto();
			
			ArrayList<Identifier> objOrgIdList = mapIdentifierArray(jsonOrganization, false);
			// Only the first valued identifier is used, its root as OID and its extension as OID
			// extension.
			if(objOrgIdList != null && !objOrgIdList.isEmpty()) {
				objOrganization.setOid(objOrgIdList.get(0).getRoot());
				objOrganization.setOidExt(objOrgIdList.get(0).getExtension());
			}
			
			String strOrgName = jsonOrganization.optString("name");
			objOrganization.setOrganisationName(strOrgName);
			objSTL.debug("mapOrganization: Name="+strOrgName);
						
			JSONArray jsonTelecomArray = (JSONArray)jsonOrganization.get("telecom", false);
			if(jsonTelecomArray != null && jsonTelecomArray.length() > 0) {
				ArrayList<String> strPhoneList = new ArrayList<String>();
				ArrayList<String> strFaxList = new ArrayList<String>();
				
				for(int i=0; i<jsonTelecomArray.length(); i++) {
					JSONObject jsonTelecom = jsonTelecomArray.getJSONObject(i);
					String strUse = jsonTelecom.optString("use");
					String strValue = jsonTelecom.optString("value");
					String strSystem = jsonTelecom.optString("system");
					
					// Phone is tested in its own if while fax and email form one chain; example:
					// work phone 1, work fax 2, work phone 3 give phones [1, 3] and fax [2].
					if(strUse != null && strUse.equals("work") && strSystem != null && strSystem.equals("phone") && strValue != null && !strValue.equals("")) {
						// Add all work phones to the CDA native organization phone list  
						strPhoneList.add(strValue);
					}
					
					if(strUse != null && strUse.equals("work") && strSystem != null && strSystem.equals("fax") && strValue != null && !strValue.equals("")) {
						// Add all work faxes to the CDA native organization facsimile list
						strFaxList.add(strValue);
					}
					else if(strUse != null && strUse.equals("work") && strSystem != null && strSystem.equals("email") && strValue != null && !strValue.equals("")) {
						// Email keeps a single value, so the last work email wins.
						objOrganization.setEmail(strValue);
					}
				}
				
				// Copy the ArrayList to a simple String array
				objOrganization.setTelephoneNumber(copyListToArray(strPhoneList));
				objOrganization.setFacsimileTelephoneNumber(copyListToArray(strFaxList));
			}
			
			Addr objAddr = mapAddr(jsonOrganization, false);
			if(objAddr != null) {
				// Address parts are copied only when non-empty, as in mapPractitioner.
				if(objAddr.getStreetAddress() != null && !objAddr.getStreetAddress().equals("")) {
					objOrganization.setStreet(new String[] {objAddr.getStreetAddress()});
				}
				if(objAddr.getCity() != null && !objAddr.getCity().equals("")) {
					objOrganization.setLocality(new String[] {objAddr.getCity()});
				}
				if(objAddr.getPostalCode() != null && !objAddr.getPostalCode().equals("")) {
					objOrganization.setPostalCode(new String[] {objAddr.getPostalCode()});
				}
				if(objAddr.getState() != null && !objAddr.getState().equals("")) {
					objOrganization.setState(new String[] {objAddr.getState()});
				}
			}
			
			objSTL.trace("mapOrganization: Add Organization to map with resourceID="+strResourceID);
			// The cache entry wraps the organization with its resource id, which is what
			// mapPractitionerAndOrganization later looks up.
			this.objOrganizationMap.put(strResourceID, new MedicalOrganization(strResourceID, objOrganization));
		}
		return objOrganization;
	}
	
	/**
	 * Copies the list into a new array of the same size; a null or empty list yields null rather
	 * than a zero-length array.
	 */
	private String[] copyListToArray(ArrayList<String> objList) throws Exception {
		if(objList != null && !objList.isEmpty()) {
			String[] strArray = new String[objList.size()];
			for(int i=0; i<objList.size(); i++) {
				strArray[i] = objList.get(i);
			}
			return strArray;
		}
		return null;
	}
	
	/**
	 * Walks each composition section and turns every DiagnosticReport entry into its own
	 * LaboratorySpeciality carrying the section's code.
	 */
	private void mapSections() throws Exception {
		JSONArray jsonSectionArray = (JSONArray)this.jsonComposition.get("section", false);
		if(jsonSectionArray != null && jsonSectionArray.length() > 0) {
			for(int i=0; i<jsonSectionArray.length(); i++) {
				JSONObject jsonSection = jsonSectionArray.getJSONObject(i);
				
				// Get section code 
				ArrayList<ConceptDescriptor> objCodeList = mapCodeableConcept(jsonSection, "code", false);
				objSTL.debug("mapSections: Code List Count="+((objCodeList != null) ? objCodeList.size() : "NULL"));
				ConceptDescriptor objSectionCode = null;
				if(objCodeList != null && !objCodeList.isEmpty()) {
					objSectionCode = objCodeList.get(0);
				}
				
				// Iterate over all section entries
				JSONArray jsonEntryArray = (JSONArray)jsonSection.get("entry", false);
				if(jsonEntryArray != null && jsonEntryArray.length() > 0) {
					for(int j=0; j<jsonEntryArray.length(); j++) {
						JSONObject jsonEntry = jsonEntryArray.getJSONObject(j);
						String strEntryRef = jsonEntry.getString("reference");
						objSTL.debug("mapSections: Found entry reference="+strEntryRef);
						String[] strRefArray = getQueryArgsFromReference(strEntryRef);
						// Every entry is fetched before its type is checked, so an entry of
						// another type still needs to resolve to exactly one resource or the
						// mapping stops.
						FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
						JSONObject jsonEntryObject = getResource(objRsp.jsonData(), strRefArray[0]);
							
						if(strRefArray[0].equals("DiagnosticReport")) {
							LaboratoryReportItem objLabReportItem = mapDiagnosticReport(jsonEntryObject);
							
							if(objLabReportItem != null) {
								// Each report gets its own speciality, so a section with three
								// DiagnosticReport entries adds three sections, all with the same
								// code.
								LaboratorySpeciality objLabSpeciality = new LaboratorySpeciality();
								objLabSpeciality.getEntryList().add(objLabReportItem);
								objLabSpeciality.setCode(objSectionCode);
								this.objSectionList.add(objLabSpeciality);
							}
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Builds a LaboratoryReportItem with one ObservationOrganizer that collects performers,
	 * interpreters and observations, while specimens go on the report item itself.
	 */
	private LaboratoryReportItem mapDiagnosticReport(JSONObject jsonDiagnosticReport) throws Exception {
		LaboratoryReportItem objLabReportItem = new LaboratoryReportItem();
		
		String strFHIRStatus = jsonDiagnosticReport.getString("status"); // Attribute "status" is 1..1, no check needed for existing				
		// The FHIR status is translated through CdaUtilities for this language, and the same CDA
		// status string feeds both the item and the organizer.
		String strStatusCode = CdaUtilities.getCDALaboratoryReportItemStatusCode(strFHIRStatus, this.strLanguageCode);
		objSTL.debug("mapDiagnosticReport: Mapped FHIR status '"+strFHIRStatus+"' to CDA status="+strStatusCode);
		objLabReportItem.setStatusCode(strStatusCode);
		
		// Code is read with the required flag; the first valued coding becomes the report item
		// code.
		ArrayList<ConceptDescriptor> objCodeList = mapCodeableConcept(jsonDiagnosticReport, "code", true);
		if(objCodeList != null && !objCodeList.isEmpty()) {
			objLabReportItem.setReportItemCode(objCodeList.get(0));
		}
		
		ObservationOrganizer objOrganizer = new ObservationOrganizer();
		// Converts the mapped status string to the enum the organizer expects.
		objOrganizer.setStatusCode(EnumStatusCode.getStatusCode(strStatusCode));
		objLabReportItem.getObservationOrganizerList().add(objOrganizer);
				
		// Each performer reference is resolved and mapped as a practitioner; one that does not
		// resolve to exactly one resource throws.
		JSONArray jsonPerformerArray = jsonDiagnosticReport.getJSONArray("performer", false);
		if(jsonPerformerArray != null) {
			for(int i=0; i<jsonPerformerArray.length(); i++) {
				JSONObject jsonPerformer = (JSONObject)jsonPerformerArray.get(i);
				String strResultRef = jsonPerformer.getString("reference");
				String[] strRefArray = getQueryArgsFromReference(strResultRef);
				FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
				JSONObject jsonPractitioner = getResource(objRsp.jsonData(), strRefArray[0]);
				MedicalPerson objPerformer =  mapPractitionerAndOrganization(jsonPractitioner);
				if(objPerformer != null && objPerformer.hasValue()) {
					objOrganizer.getPerformerList().add(objPerformer);
				}
			}
		}
		
		// resultsInterpreter practitioners become authors of the organizer, not performers.
		JSONArray jsonInterpreterArray = jsonDiagnosticReport.getJSONArray("resultsInterpreter", false);
		if(jsonInterpreterArray != null) {
			for(int i=0; i<jsonInterpreterArray.length(); i++) {
				JSONObject jsonInterpreter = (JSONObject)jsonInterpreterArray.get(i);
				String strInterpreterRef = jsonInterpreter.getString("reference");
				String[] strRefArray = getQueryArgsFromReference(strInterpreterRef);
				FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
				JSONObject jsonPractitioner = getResource(objRsp.jsonData(), strRefArray[0]);
				MedicalPerson objInterpreter =  mapPractitionerAndOrganization(jsonPractitioner);
				if(objInterpreter != null && objInterpreter.hasValue()) {
					objOrganizer.getAuthorList().add(objInterpreter);
				}
			}
		}
		
		// Specimens pass through mapSpecimen, so two reports pointing to one specimen share one
		// Specimen object.
		JSONArray jsonSpecimenArray = jsonDiagnosticReport.getJSONArray("specimen", false);
		if(jsonSpecimenArray != null) {
			for(int i=0; i<jsonSpecimenArray.length(); i++) {
				JSONObject jsonSpecimenRef = (JSONObject)jsonSpecimenArray.get(i);
				String strSpecimenRef = jsonSpecimenRef.getString("reference");
				String[] strRefArray = getQueryArgsFromReference(strSpecimenRef);
				FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
				JSONObject jsonSpecimen = getResource(objRsp.jsonData(), strRefArray[0]);
				Specimen objSpecimen = mapSpecimen(jsonSpecimen);
				if(objSpecimen != null && objSpecimen.hasValue()) {
					objLabReportItem.getSpecimenList().add(objSpecimen);
				}
			}
		}
		
		// Add referenced Observation resources to the single ObservationOrganizer
		JSONArray jsonResultArray = jsonDiagnosticReport.getJSONArray("result", false);
		if(jsonResultArray != null) {
			for(int i=0; i<jsonResultArray.length(); i++) {
				JSONObject jsonResult = jsonResultArray.getJSONObject(i);
				// The result reference is read with optString; the split below throws if it is not
				// exactly "Type/id".
				String strResultRef = jsonResult.optString("reference");
				
				String[] strRefArray = getQueryArgsFromReference(strResultRef);
				objSTL.debug("mapDiagnosticReport: Reference"+Arrays.toString(strRefArray));
				FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
				JSONObject jsonObservation = getResource(objRsp.jsonData(), strRefArray[0]);
				// Each result is mapped in full, and only observations with a value are added to
				// the single organizer.
				Observation objObservation =  mapObservation(jsonObservation);
				if(objObservation != null && objObservation.hasValue()) {
					objOrganizer.getObservationList().add(objObservation);
				}
			}
		}
		
		return objLabReportItem;
	}
	

	/**
	 * Builds an Observation from id, status, code, time, performers, value, interpretation,
	 * comment, method and the first usable reference range.
	 */
	private Observation mapObservation(JSONObject jsonObservation) throws Exception {
		Observation objObservation = new Observation();
		
		ArrayList<Identifier> objIdList = mapIdentifierArray(jsonObservation, false);
		if(objIdList != null && !objIdList.isEmpty()) {
			objObservation.setId(objIdList.get(0));
		}
		
		String strFHIRStatus = jsonObservation.getString("status"); // Attribute "status" is 1..1, no check needed for existing				
		// FHIR observation status is translated through CdaUtilities for this language.
		String strStatusCode = CdaUtilities.getCDAObservationStatusCode(strFHIRStatus, this.strLanguageCode);
		objSTL.debug("mapObservation: Mapped FHIR status '"+strFHIRStatus+"' to CDA status="+strStatusCode);
		objObservation.setStatusCode(strStatusCode);
		
		// Code is read with the required flag; only its first valued coding is used.
		ArrayList<ConceptDescriptor> objCodeList = mapCodeableConcept(jsonObservation, "code", true);
		if(objCodeList != null && !objCodeList.isEmpty()) {
			objObservation.setObservationType(objCodeList.get(0)); // Fill with first available 
		}
		
		String strEffectiveDateTime = jsonObservation.optString("effectiveDateTime");
		// effectiveDateTime wins; effectivePeriod is read only when effectiveDateTime is absent or
		// empty, and then supplies both start and end.
		if(strEffectiveDateTime != null && !strEffectiveDateTime.equals("")) {
			objObservation.setEffectiveTime(DateTimeUtilities.getFHIRDateTime(strEffectiveDateTime));
		}
		else {
			JSONObject jsonEffectivePeriod = (JSONObject)jsonObservation.get("effectivePeriod", false);
			if(jsonEffectivePeriod != null) {
				objObservation.setEffectiveTime(DateTimeUtilities.getFHIRDateTime(jsonEffectivePeriod.optString("start")));
				objObservation.setEndTime(DateTimeUtilities.getFHIRDateTime(jsonEffectivePeriod.optString("end")));
			}
		}
		
		// Performers are resolved the same way as in mapDiagnosticReport and share the
		// practitioner cache.
		JSONArray jsonPerformerArray = jsonObservation.getJSONArray("performer", false);
		if(jsonPerformerArray != null) {
			for(int i=0; i<jsonPerformerArray.length(); i++) {
				JSONObject jsonPerformer = (JSONObject)jsonPerformerArray.get(i);
				String strResultRef = jsonPerformer.getString("reference");
				String[] strRefArray = getQueryArgsFromReference(strResultRef);
				FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
				JSONObject jsonPractitioner = getResource(objRsp.jsonData(), strRefArray[0]);
				MedicalPerson objPerformer =  mapPractitionerAndOrganization(jsonPractitioner);
				if(objPerformer != null && objPerformer.hasValue()) {
					objObservation.getPerformerList().add(objPerformer);
				}
			}
		}
		
		// mapValueX tries quantity, codeable concept, string and boolean in that order.
		Value objValue = mapValueX(jsonObservation);
		objSTL.debug("mapObservation: Value="+objValue);
		objObservation.getObservationValueList().add(objValue);
		
		ArrayList<ConceptDescriptor> objInterpretationList = mapCodeableConcept(jsonObservation, "interpretation", false);
		// Interpretation keeps every valued coding of the CodeableConcept, not only the first.
		objObservation.setInterpretationCodeList(objInterpretationList);
		
		String strComment = jsonObservation.optString("comment");
		objSTL.debug("mapObservation: Comment="+strComment);
		objObservation.setComment(strComment);
		
		ArrayList<ConceptDescriptor> objMethodList = mapCodeableConcept(jsonObservation, "method", false);
		if(objMethodList != null && !objMethodList.isEmpty()) {
			objObservation.setMethodCode(objMethodList.get(0)); // Fill with first available
		}
		
		JSONArray jsonRangeArray = (JSONArray)jsonObservation.get("referenceRange", false);
		if(jsonRangeArray != null && jsonRangeArray.length() > 0) {
			for(int j=0; j<jsonRangeArray.length(); j++) {
				JSONObject jsonRange = jsonRangeArray.getJSONObject(j);
				// Low and high are read as Quantity objects through mapQuantity, each null when
				// absent or empty.
				Value objLow = mapQuantity(jsonRange, "low", false);
				Value objHigh = mapQuantity(jsonRange, "high", false);
				ArrayList<Precondition> objPreconditionList = null;
				
				// Each valued coding of the range type becomes its own Precondition on the range.
				JSONObject jsonType = (JSONObject)jsonRange.get("type", false);
				if(jsonType != null) {
					objPreconditionList = new ArrayList<Precondition>();
					ArrayList<ConceptDescriptor> objTypeList = mapCodingArray(jsonType, "coding", false);
					objSTL.trace("mapObservation: Precondition.type="+objTypeList);
					if(objTypeList != null && !objTypeList.isEmpty()) {
						for(ConceptDescriptor objType : objTypeList) {
							Precondition objPrecondition = new Precondition(objType);
							objPreconditionList.add(objPrecondition);
						}
					}
				}
				// The first range with a low, a high or a precondition is used; example: ranges
				// [text only, low 3.5 and high 5.0] use the second range.
				if((objLow != null && objLow.hasValue()) || (objHigh != null && objHigh.hasValue()) 
						|| (objPreconditionList != null && !objPreconditionList.isEmpty())) {
					objObservation.setReferencedRange(new Range(new ValueInterval(objLow, objHigh), objPreconditionList));
					
					// Map only first relevant range
					break;
				}
			}
		}
		
		objSTL.debug("mapObservation: Observation="+objObservation);
		return objObservation;
	}
	

	/**
	 * Builds a Specimen from id, type, received time, collection details and notes, or returns the
	 * cached one for the same resource id.
	 */
	private Specimen mapSpecimen(JSONObject jsonSpecimen) throws Exception {
		Specimen objSpecimen = null;

		if(jsonSpecimen != null) {
			String strResourceID = jsonSpecimen.getString("id");
			objSTL.debug("mapSpecimen: ResourceID="+strResourceID);
			objSpecimen = this.objSpecimenMap.get(strResourceID);
			
			if(objSpecimen != null) {
				objSTL.trace("mapSpecimen: Specimen already loaded with resourceID="+strResourceID);
				return objSpecimen;
			}
			
			objSpecimen = new Specimen();
						
			ArrayList<Identifier> objIDList = mapIdentifierArray(jsonSpecimen, false);
			if(objIDList != null && !objIDList.isEmpty()) {
				// Only the first valued identifier is used.
				objSpecimen.setId(objIDList.get(0));
			}
			
			ArrayList<ConceptDescriptor> objTypeList = mapCodeableConcept(jsonSpecimen, "type", false);
			if(objTypeList != null && !objTypeList.isEmpty()) {
				objSpecimen.setType(objTypeList.get(0));
			}
			
			String strReceivedTime = jsonSpecimen.optString("receivedTime");
			// receivedTime is read with optString and always handed to the parser, present or not.
			objSpecimen.setReceivedDateTime(DateTimeUtilities.getFHIRDateTime(strReceivedTime));
			
			JSONObject jsonCollection = (JSONObject)jsonSpecimen.get("collection", false);
			if(jsonCollection != null) {
									
				String strCollectedDateTime = jsonCollection.optString("collectedDateTime");
				// collectedDateTime wins; otherwise only the start of collectedPeriod is used as
				// collection time.
				if(strCollectedDateTime != null && !strCollectedDateTime.equals("")) {
					objSpecimen.setCollectionDateTime(DateTimeUtilities.getFHIRDateTime(strCollectedDateTime));
				}
				else {
					JSONObject jsonCollectedPeriod = (JSONObject)jsonCollection.get("collectedPeriod", false);
					if(jsonCollectedPeriod != null) {
						String strCollectedStartTime = jsonCollectedPeriod.optString("start");
						objSpecimen.setCollectionDateTime(DateTimeUtilities.getFHIRDateTime(strCollectedStartTime));
					}
				}
				
				ArrayList<ConceptDescriptor> objBodySiteList = mapCodeableConcept(jsonCollection, "bodySite", false);
				if(objBodySiteList != null && !objBodySiteList.isEmpty()) {
					// Only the first valued body site coding becomes the source site.
					objSpecimen.setSourceSite(objBodySiteList.get(0));
				}
				
				JSONObject jsonCollectorRef = (JSONObject)jsonCollection.get("collector", false);
				if(jsonCollectorRef != null) {
					String strCollectorRef = jsonCollectorRef.getString("reference");
					String[] strRefArray = getQueryArgsFromReference(strCollectorRef);
					FHIRRestRsp objRsp = this.objFHIRClient.search(strRefArray[0], "_id="+strRefArray[1]);
					JSONObject jsonCollector = getResource(objRsp.jsonData(), strRefArray[0]);
					// The collector goes through mapPractitionerAndOrganization, so the same
					// practitioner elsewhere is the same object.
					MedicalPerson objCollector = mapPractitionerAndOrganization(jsonCollector);
					if(objCollector != null && objCollector.hasValue()) {
						objSpecimen.setSpecimenCollector(objCollector);
					}
				}
			}
			
			JSONArray jsonNoteArray = jsonSpecimen.getJSONArray("note", false);
			List<String> objNoteList = null;
			if(jsonNoteArray != null) {
				objNoteList = new ArrayList<String>();
				for(int i=0; i<jsonNoteArray.length(); i++) {
					JSONObject jsonNote = (JSONObject)jsonNoteArray.get(i);
					// Every note contributes its text, and the comment is the List.toString form,
					// e.g. notes "a" and "b" give "[a, b]".
					objNoteList.add(jsonNote.optString("text"));
				}
				
				if(objNoteList != null && !objNoteList.isEmpty()) {
					objSpecimen.setComment(objNoteList.toString());
				}
			}
			
			// Writes the whole mapped specimen as TRACE content before caching it.
			objSTL.addContent(STLLevel.TRACE, new STLContentString(objSpecimen.toString(), "mapSpecimen"));
			
			objSTL.trace("mapSpecimen: Add Specimen to map with resourceID="+strResourceID);
			// Cached after building, so main's second call with the same JSON returns this object
			// without mapping again.
			this.objSpecimenMap.put(strResourceID, objSpecimen);
		}
		return objSpecimen;
	}
	
	
	/**
	 * Picks the first present value type: Quantity as PQ, CodeableConcept as CD with its first
	 * coding, non-empty string as ST, then boolean as BL; none present gives null.
	 */
	private Value mapValueX(JSONObject jsonParent) throws Exception {
		Value objValue = mapQuantity(jsonParent, "valueQuantity", false);
		if(objValue != null && objValue.hasValue()) {
			return objValue;
		}
		ArrayList<ConceptDescriptor> objCodeableConceptList = mapCodeableConcept(jsonParent, "valueCodeableConcept", false);
		if(objCodeableConceptList != null && !objCodeableConceptList.isEmpty()) {
			return new Value("CD", objCodeableConceptList.get(0)); // Fill only first entry
		}
		String strValue = jsonParent.optString("valueString");
		if(strValue != null && !strValue.equals("")) {
			return new Value("ST", strValue);
		}
		try {
			// getBoolean is expected to throw when valueBoolean is missing or not boolean; the
			// catch turns any exception into a null value.
			boolean bolValue = jsonParent.getBoolean("valueBoolean");
			return new Value("BL", new ConceptDescriptor(Boolean.toString(bolValue), Boolean.toString(bolValue)));
		}
		catch(Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Returns a PQ value when any of value, code, unit or system is non-empty; the value string
	 * becomes code and display, while code, unit and system form the unit concept.
	 */
	private Value mapQuantity(JSONObject jsonParent, String strQuantityName, boolean bolIsRequired) throws Exception {
		JSONObject jsonQuantity = (JSONObject)jsonParent.get(strQuantityName, bolIsRequired);
		if(jsonQuantity != null) {
			String strValue = jsonQuantity.optString("value");
			String strCode = jsonQuantity.optString("code");
			String strUnit = jsonQuantity.optString("unit");
			String strSystem = jsonQuantity.optString("system");
			
			// Example: value 5.2 with unit mg/dL and no code still yields a PQ because one field
			// is enough.
			if((strValue != null && !strValue.equals("")) || (strCode != null && !strCode.equals("")) 
					|| (strUnit != null && !strUnit.equals("")) || (strSystem != null && !strSystem.equals(""))) {	
				return new Value("PQ", new ConceptDescriptor(strValue, strValue), 
						CdaUtilities.createConceptDescriptorFromFHIRSystem(strCode, strUnit, strSystem, null, this.strLanguageCode));
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the valued codings of the named CodeableConcept; null when the element is absent, an
	 * empty list when it has no coding array entries with a value.
	 */
	private ArrayList<ConceptDescriptor> mapCodeableConcept(JSONObject jsonParent, String strCodableConceptName, boolean bolIsRequired) throws Exception {
		ArrayList<ConceptDescriptor> objCodeableConceptList = null;
		JSONObject jsonCodeableConcept = (JSONObject)jsonParent.get(strCodableConceptName, bolIsRequired);
		if(jsonCodeableConcept != null) {
			objCodeableConceptList = mapCodingArray(jsonCodeableConcept, "coding", false);
		}
		return objCodeableConceptList;
	}
	
	/**
	 * Reads a single Coding object, including its version, into one ConceptDescriptor; null when
	 * the element is absent.
	 */
	private ConceptDescriptor mapCoding(JSONObject jsonParent, String strCodingName, boolean bolIsRequired) throws Exception {
		JSONObject jsonCode = (JSONObject)jsonParent.get(strCodingName, bolIsRequired);
		if(jsonCode != null) {
			String strCode = jsonCode.optString("code");
			String strSystem = jsonCode.optString("system");
			String strVersion = jsonCode.optString("version");
			String strDisplay = jsonCode.optString("display");
			ConceptDescriptor objCode = CdaUtilities.createConceptDescriptorFromFHIRSystem(strCode, strDisplay, strSystem, strVersion, this.strLanguageCode);
			objSTL.debug("mapCoding: ConceptDescriptor="+objCode);
			return objCode;
		}
		return null;
	}
	
	/**
	 * Converts each coding of the array and drops those without a value, so a list can be empty
	 * even when the array is not.
	 */
	private ArrayList<ConceptDescriptor> mapCodingArray(JSONObject jsonParent, String strCodingName, boolean bolIsRequired) throws Exception {
		ArrayList<ConceptDescriptor> objCodingList = null;
		JSONArray jsonCodeArray = (JSONArray)jsonParent.get(strCodingName, bolIsRequired);
		if(jsonCodeArray != null) {
			objCodingList = new ArrayList<ConceptDescriptor>();
			for(int i=0; i<jsonCodeArray.length(); i++) {
				JSONObject jsonCode = jsonCodeArray.getJSONObject(i);
				String strCode = jsonCode.optString("code");
				String strSystem = jsonCode.optString("system");
				String strVersion = jsonCode.optString("version");
				String strDisplay = jsonCode.optString("display");
				ConceptDescriptor objCode = CdaUtilities.createConceptDescriptorFromFHIRSystem(strCode, strDisplay, strSystem, strVersion, this.strLanguageCode);
				objSTL.debug("mapCodingList: ConceptDescriptor="+objCode);
				if(objCode != null && objCode.hasValue()) {
					objCodingList.add(objCode);
				}
			}
		}
		return objCodingList;
	}
	
	
	/**
	 * Shortcut for the default element name "identifier".
	 */
	private Identifier mapIdentifier(JSONObject jsonParent, boolean bolIsRequired) throws Exception {
		return mapIdentifier(jsonParent, bolIsRequired, "identifier");
	}
	
	/**
	 * Reads one Identifier object into an Identifier built from system and value; warns and
	 * returns null when the element is absent.
	 */
	private Identifier mapIdentifier(JSONObject jsonParent, boolean bolIsRequired, String strIdentifierName) throws Exception {
		JSONObject jsonIdentifier = (JSONObject)jsonParent.get(strIdentifierName, bolIsRequired);
		if(jsonIdentifier != null) {
			String strIdValue = jsonIdentifier.optString("value");
			String strIdSystem = jsonIdentifier.optString("system");
			objSTL.debug("mapIdentifier: Value="+strIdValue+", System="+strIdSystem);
			Identifier objIdentifier = new Identifier(strIdSystem, strIdValue);
			objSTL.debug("mapIdentifier: Identifier="+objIdentifier);
			return objIdentifier;
		}
		objSTL.warn("mapIdentifier: Cannot find identifier for parent.");
		return null;
	}
	
	
	/**
	 * Reads the identifier array; returns null when it is absent or empty and drops entries
	 * without a value, so callers take index 0 as the first usable id.
	 */
	private ArrayList<Identifier> mapIdentifierArray(JSONObject jsonParent, boolean bolIsRequired) throws Exception {
		ArrayList<Identifier> objIdentifierList = null;
		JSONArray jsonIdentifierArray = (JSONArray)jsonParent.get("identifier", bolIsRequired);
		if(jsonIdentifierArray != null && jsonIdentifierArray.length() > 0) {
			objIdentifierList = new ArrayList<Identifier>();
			
			for(int i=0; i<jsonIdentifierArray.length(); i++) {
				JSONObject jsonID = jsonIdentifierArray.getJSONObject(i);
				String strIdValue = jsonID.optString("value");
				String strIdSystem = jsonID.optString("system");
				Identifier objIdentifier = new Identifier(strIdSystem, strIdValue);
				objSTL.debug("mapIdentifierArray: Identifier="+objIdentifier);
				if(objIdentifier != null && objIdentifier.hasValue()) {
					objIdentifierList.add(objIdentifier);
				}
			}
		}
		return objIdentifierList;
	}
	
	
	/**
	 * Copies the first name of a patient into single strings for family, given, prefix and suffix.
	 */
	private void mapHumanName(JSONObject jsonParent, EhrPatientClientDto objPatient, boolean bolIsRequired) throws Exception {
		JSONArray jsonNameArray = (JSONArray)jsonParent.get("name", bolIsRequired);
		if(jsonNameArray != null && jsonNameArray.length() > 0) {
			JSONObject jsonName = jsonNameArray.getJSONObject(0);
			String strFamily = jsonName.optString("family");
			JSONArray jsonGivenArray = jsonName.getJSONArray("given", false);
			List<String> objGivenList = null;
			if(jsonGivenArray != null) {
				objGivenList = new ArrayList<String>();
				for(int i=0; i<jsonGivenArray.length(); i++) {
					objGivenList.add(jsonGivenArray.optString(i));
				}
			}
			JSONArray jsonPrefixArray = jsonName.getJSONArray("prefix", false);
			List<String> objPrefixList = null;
			if(jsonPrefixArray != null) {
				objPrefixList = new ArrayList<String>();
				for(int i=0; i<jsonPrefixArray.length(); i++) {
					objPrefixList.add(jsonPrefixArray.optString(i));
				}
			}
			JSONArray jsonSuffixArray = jsonName.getJSONArray("suffix", false);
			List<String> objSuffixList = null;
			if(jsonSuffixArray != null) {
				objSuffixList = new ArrayList<String>();
				for(int i=0; i<jsonSuffixArray.length(); i++) {
					objSuffixList.add(jsonSuffixArray.optString(i));
				}
			}
			// Several given names are joined with a space after each, e.g. ["G1","G2"] gives "G1
			// G2 " while one name gives "G1" and none gives an empty string; prefixes and suffixes
			// follow the same rule.
			String strGivenNames = "";
			if(objGivenList != null && objGivenList.size() > 1) {
				for(String strGiven : objGivenList) {
					strGivenNames = strGivenNames+strGiven+" ";
				}
			}
			else if(objGivenList != null && objGivenList.size() == 1) {
				strGivenNames = objGivenList.get(0);
			}
			String strPrefixes = "";
			if(objPrefixList != null && objPrefixList.size() > 1) {
				for(String strPrefix : objPrefixList) {
					strPrefixes = strPrefixes+strPrefix+" ";
				}
			}
			else if(objPrefixList != null && objPrefixList.size() == 1) {
				strPrefixes = objPrefixList.get(0);
			}
			String strSuffixes = "";
			if(objSuffixList != null && objSuffixList.size() > 1) {
				for(String strSuffix : objSuffixList) {
					strSuffixes = strSuffixes+strSuffix+" ";
				}
			}
			else if(objSuffixList != null && objSuffixList.size() == 1) {
				strSuffixes = objSuffixList.get(0);
			}
			
			objSTL.debug("mapHumanName: FamilyName="+strFamily+", GivenName=["+strGivenNames+"], Prefix=["+strPrefixes+"], Suffix=["+strSuffixes+"]");
			objPatient.setFamilyName(strFamily);
			objPatient.setGivenName(strGivenNames);
			objPatient.setNamePrefix(strPrefixes);
			objPatient.setNameSuffix(strSuffixes);
		}
	}
	
	/**
	 * Copies the first name onto an IPerson: text as display name, family as a one-element surname
	 * array, given names and prefixes as arrays kept in order.
	 */
	private void mapHumanName(JSONObject jsonParent, IPerson objPerson, boolean bolIsRequired) throws Exception {
		JSONArray jsonNameArray = (JSONArray)jsonParent.get("name", bolIsRequired);
		if(jsonNameArray != null && jsonNameArray.length() > 0) {
			JSONObject jsonName = jsonNameArray.getJSONObject(0);
			String strText = jsonName.optString("text");
			String strFamily = jsonName.optString("family");
			JSONArray jsonGivenArray = jsonName.getJSONArray("given", false);
			String[] strGivenArray = null;
			if(jsonGivenArray != null) {
				strGivenArray = new String[jsonGivenArray.length()];
				for(int i=0; i<jsonGivenArray.length(); i++) {
					strGivenArray[i] = jsonGivenArray.optString(i);
				}
			}
			JSONArray jsonPrefixArray = jsonName.getJSONArray("prefix", false);
			String[] strPrefixArray = null;
			if(jsonPrefixArray != null) {
				strPrefixArray = new String[jsonPrefixArray.length()];
				for(int i=0; i<jsonPrefixArray.length(); i++) {
					strPrefixArray[i] = jsonPrefixArray.optString(i);
				}
			}
			JSONArray jsonSuffixArray = jsonName.getJSONArray("suffix", false);
			String[] strSuffixArray = null;
			if(jsonSuffixArray != null) {
				strSuffixArray = new String[jsonSuffixArray.length()];
				for(int i=0; i<jsonSuffixArray.length(); i++) {
					strSuffixArray[i] = jsonSuffixArray.optString(i);
				}
			}
			
			objSTL.debug("mapHumanName: Text="+strText+", FamilyName="+strFamily+", GivenName=["+((strGivenArray != null) ? Arrays.toString(strGivenArray) : "NULL")+"], "
					+ "Prefix="+((strPrefixArray != null) ? Arrays.toString(strPrefixArray) : "NULL")+", Suffix="+((strSuffixArray != null) ? Arrays.toString(strSuffixArray) : "NULL"));
			
			objPerson.setDisplayName(strText);
			// Surname is set only for a non-empty family name, while given names and title are set
			// even when they are null.
			if(strFamily != null && !strFamily.equals("")) {
				objPerson.setSurname(new String[] {strFamily});
			}
			objPerson.setGivenName(strGivenArray);
			objPerson.setTitle(strPrefixArray);
		}
	}
	
	
	/**
	 * Reads the first address into an Addr; street lines are joined like given names, and the
	 * other parts are copied with optString.
	 */
	private Addr mapAddr(JSONObject jsonParent, boolean bolIsRequired) throws Exception {
		Addr objAddr = null;
		JSONArray jsonAddrArray = (JSONArray)jsonParent.get("address", bolIsRequired);
		if(jsonAddrArray != null && jsonAddrArray.length() > 0) {
			JSONObject jsonAddr = jsonAddrArray.getJSONObject(0);
			
			objAddr = new Addr();
			JSONArray jsonLineArray = jsonAddr.getJSONArray("line", false);
			List<String> strLineList = new ArrayList<String>();
			if(jsonLineArray != null) {
				for(int i=0; i<jsonLineArray.length(); i++) {
					strLineList.add(jsonLineArray.optString(i));
				}
			}
			String strStreetAddress = "";
			if(strLineList != null && strLineList.size() > 1) {
				for(String strLine : strLineList) {
					strStreetAddress = strStreetAddress+strLine+" ";
				}
			}
			else if(strLineList != null && strLineList.size() == 1) {
				strStreetAddress = strLineList.get(0);
			}
			objAddr.setStreetAddress(strStreetAddress);
			objAddr.setCity(jsonAddr.optString("city"));
			objAddr.setPostalCode(jsonAddr.optString("postalCode"));
			objAddr.setState(jsonAddr.optString("state"));
			objAddr.setCountry(jsonAddr.optString("country"));
			objSTL.debug("mapAddr: Address data="+objAddr);
		}
		return objAddr;
	}
	
	/**
	 * Splits "Type/id" into exactly two parts, e.g. "Patient/123" gives ["Patient","123"]; an
	 * absolute URL or "Patient/123/_history/2" has more parts and a bare "Patient" has one, and
	 * each throws.
	 */
	private String[] getQueryArgsFromReference(String strReference) throws Exception {
		// Split reference to resource type and resource ID: format is resourcetype/resourceid
		String[] strRefArray = strReference.split("/");
		if(strRefArray == null || strRefArray.length != 2) {
			throw new Exception("getQueryArgsFromReference: Cannot split reference to resourceType and referenceID. Reference="+((strRefArray == null) ? "NULL" : Arrays.toString(strRefArray)));
		}
		objSTL.debug("getQueryArgsFromReference: Reference="+Arrays.toString(strRefArray));
		return strRefArray;
	}
	
	
	
	
	public Identifier getId() {
		return objId;
	}

	public void setId(Identifier objId) {
		this.objId = objId;
	}

	public ConceptDescriptor getTypeCode() {
		return objTypeCode;
	}
	
	/**
	 * Returns only the code string of the type, or null when no type was mapped.
	 */
	public String getTypeCodeString() {
		return ((objTypeCode != null) ? objTypeCode.getCode() : null );
	}

	public void setTypeCode(ConceptDescriptor objTypeCode) {
		this.objTypeCode = objTypeCode;
	}

	public String getTitle() {
		return strTitle;
	}

	public void setTitle(String strTitle) {
		this.strTitle = strTitle;
	}

	public Date getEffectiveTime() {
		return datEffectiveTime;
	}

	public void setEffectiveTime(Date datEffectiveTime) {
		this.datEffectiveTime = datEffectiveTime;
	}

	public String getConfidentialityCode() {
		return strConfidentialityCode;
	}

	public void setConfidentialityCode(String strConfidentialityCode) {
		this.strConfidentialityCode = strConfidentialityCode;
	}

	public EhrPatientClientDto getPatient() {
		return objPatient;
	}

	public void setPatient(EhrPatientClientDto objPatient) {
		this.objPatient = objPatient;
	}

	public ArrayList<MedicalPerson> getAuthorList() {
		return objAuthorList;
	}

	public void setAuthorList(ArrayList<MedicalPerson> objAuthorList) {
		this.objAuthorList = objAuthorList;
	}

	public IOrganization getCustodian() {
		return objCustodian;
	}

	public void setCustodian(IOrganization objCustodian) {
		this.objCustodian = objCustodian;
	}

	public Device getAuthorDevice() {
		return objAuthorDevice;
	}

	public void setAuthorDevice(Device objAuthorDevice) {
		this.objAuthorDevice = objAuthorDevice;
	}

	public ArrayList<MedicalPerson> getParticipantList() {
		return objParticipantList;
	}

	public void setParticipantList(ArrayList<MedicalPerson> objParticipantList) {
		this.objParticipantList = objParticipantList;
	}

	public EncompassingEncounter getEncounter() {
		return objEncounter;
	}

	public void setEncounter(EncompassingEncounter objEncounter) {
		this.objEncounter = objEncounter;
	}

	public MedicalPerson getLegalAuthenticator() {
		return objLegalAuthenticator;
	}

	public void setLegalAuthenticator(MedicalPerson objLegalAuthenticator) {
		this.objLegalAuthenticator = objLegalAuthenticator;
	}

	public ArrayList<MedicalPerson> getAuthenticatorList() {
		return objAuthenticatorList;
	}

	public void setAuthenticatorList(ArrayList<MedicalPerson> objAuthenticatorList) {
		this.objAuthenticatorList = objAuthenticatorList;
	}

	public ArrayList<MedicalPerson> getInformationRecipientList() {
		return objInformationRecipientList;
	}

	public void setInformationRecipientList(ArrayList<MedicalPerson> objInformationRecipientList) {
		this.objInformationRecipientList = objInformationRecipientList;
	}

	public ArrayList<InFulfillmentOf> getInFulfillmentOfList() {
		return objInFulfillmentOfList;
	}

	public void setInFulfillmentOfList(ArrayList<InFulfillmentOf> objInFulfillmentOfList) {
		this.objInFulfillmentOfList = objInFulfillmentOfList;
	}

	public ArrayList<DocumentationOf> getDocumentationOfList() {
		return objDocumentationOfList;
	}
	
	/**
	 * Returns the first DocumentationOf, which is the only one mapDocumentationOf ever adds, or
	 * null when none was mapped.
	 */
	public DocumentationOf getDocumentationOf() {
		if(objDocumentationOfList != null && !objDocumentationOfList.isEmpty()) {
			return objDocumentationOfList.get(0);
		}
		return null;
	}

	public void setDocumentationOfList(ArrayList<DocumentationOf> objDocumentationOfList) {
		this.objDocumentationOfList = objDocumentationOfList;
	}

	public ArrayList<Section> getSectionList() {
		return objSectionList;
	}

	public void setSectionList(ArrayList<Section> objSectionList) {
		this.objSectionList = objSectionList;
	}

	/**
	 * Returns the single resource of the given type from a search bundle; zero or several matches
	 * throw, while entries of other types are ignored in the count.
	 */
	public JSONObject getResource(JSONObject jsonBundle, String strResourceType) throws Exception {
		ArrayList<JSONObject> jsonResourceList = getResourceList(jsonBundle, strResourceType);
		if(jsonResourceList != null && jsonResourceList.size() == 1) {
			return jsonResourceList.get(0);
		}
		throw new Exception("getResource: Invalid "+strResourceType+" count="+((jsonResourceList == null) ? "NULL" : jsonResourceList.size())+". Exactly one resource shall be returned.");
	}
	
	/**
	 * Filters bundle entries by resourceType and returns them in bundle order; a bundle without
	 * entries gives an empty list after a warning.
	 */
	public ArrayList<JSONObject> getResourceList(JSONObject jsonBundle, String strResourceType) throws Exception {
		ArrayList<JSONObject> objResourceList = new ArrayList<JSONObject>();
		JSONArray objEntryArray = (JSONArray)jsonBundle.get("entry");
		if(objEntryArray != null) {
			objSTL.debug("getResourceList: Entry count from FHIR query="+objEntryArray.length());
			for(int i=0; i<objEntryArray.length(); i++) {
				JSONObject objEntry = objEntryArray.getJSONObject(i);
				
				if(objEntry != null) {
					JSONObject objResource = (JSONObject)objEntry.get("resource");
					if(objResource != null) {
						String strRsrcType = objResource.getString("resourceType");
						objSTL.debug("getResourceList: ResourceType="+strRsrcType);
						if(strRsrcType != null && strRsrcType.equals(strResourceType)) {
							objSTL.debug("getResourceList: "+strResourceType+" found. Add to list.");
							objResourceList.add(objResource);
						}
					}
					else {
						objSTL.warn("getResourceList: Resource is NULL.");
					}
				}
				else {
					objSTL.warn("getResourceList: Entry is NULL. No single entry from composition query returned.");
				}
			}
			
		}
		else {
			objSTL.warn("getResourceList: Entry Array is NULL. No single entry from composition query returned.");
		}
		objSTL.debug("getResourceList: "+((objResourceList != null) ? objResourceList.size() : "NULL")+" "+strResourceType+" resource(s) found.");
		return objResourceList;
	}
	
	
	
	
	/**
	 * Test harness: builds Domains from the general code system, creates a converter with a null
	 * server URL and maps a specimen file twice, the second call hitting the specimen cache.
	 */
	public static void main(String[] args) throws Exception {
		STL objSTL = new STLSoapSysOut(new STLShouldLog(STLLevel.TRACE));
		SpiritCodeSystem objGeneral = new CSAccess(CodeSystemDef.general, null).cs();
		Domains domains = (Domains) objGeneral.resolveHierarchical(new COBIteratorFilterGroup(new COBIteratorFilter[] {new COBIteratorFilterIndexed("Domains"), new COBIteratorFilterClass(Domains.class)}));
		FHIR2CDAConverter objConverter = new FHIR2CDAConverter(domains, objSTL, null);
		
		// Reads the test specimen from a path relative to the working directory.
		byte[] objBytes = readFromFile(new File("."+File.separator+"testdata"+File.separator+"Specimen.json"));
	
		String strJson = new String(objBytes);
		System.out.println(strJson);
		JSONObject json = new JSONObject(strJson);
		
		objConverter.mapSpecimen(json);
		objConverter.mapSpecimen(json);
	}
	
	
	/**
	 * Reads a whole file into one byte array sized from the file length.
	 */
	public static byte[] readFromFile(File f) throws FileSystemUtilException, IOException {
		FileInputStream in = new FileInputStream(f);
        long len = f.length();
        // Array sizes are int, so files longer than Integer.MAX_VALUE bytes are refused before
        // allocation.
        if (len > Integer.MAX_VALUE) {
        	 throw new FileSystemUtilException("File to large");
        }
        byte[] bytes = new byte[(int) len];
        // A single read call fills the array; the stream is closed in finally and a close failure
        // is only printed.
        try { in.read(bytes);
        } finally {
        	try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return bytes;
    }

}
