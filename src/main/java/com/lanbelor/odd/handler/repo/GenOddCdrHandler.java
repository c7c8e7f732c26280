/*
 * Builds a vital-signs CDA document for a patient from Observation resources held on a FHIR DSTU3
 * server. For each transaction, retrieveODDEntryData converts the patient ID. It then has
 * addValuesToOddEntry run one Observation search per code not already covered and store the
 * results in the entry. Finally createAndSetCdaAsByteArray turns the entry's collected vital signs
 * into a CDA document and stores its serialized bytes on that same entry. Settings read once in
 * classLoaded (endpoint, sorting, result count, blood-type labels, observation codes) are shared
 * by every later call, so classLoaded must run first. The static fhirCall and main repeat the
 * query and document steps with fixed values and then end the JVM.
 */
package com.lanbelor.odd.handler.repo;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.parser.IParser;
import ca.uhn.fhir.rest.client.GenericClient;
import ca.uhn.fhir.rest.client.ServerValidationModeEnum;
import ca.uhn.fhir.rest.gclient.TokenClientParam;
import ca.uhn.fhir.rest.server.EncodingEnum;

import com.lanbelor.cda.aok.gen.vital.GenVitalDocument;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.entry.HL7DEVitalSign;
import com.lanbelor.cda.base.data.section.HL7DEVitalSignsSection;
import com.lanbelor.cda.base.data.section.base.EntrySection.EntryCategories;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.base.data.section.base.SimpleEntrySection;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.fhir.client.CustomFhirContext;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.odd.data.CdrObservation;
import com.lanbelor.odd.data.CdrObservation.GenObservationCodes;
import com.lanbelor.odd.data.GenOddCdrEntry;
import com.lanbelor.odd.data.ObservationCodeEntry;
import com.lanbelor.odd.util.CodeSystemCollector;
import com.lanbelor.odd.util.ObservationCollector;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hl7.fhir.dstu3.model.Bundle;
import org.hl7.fhir.dstu3.model.Bundle.BundleEntryComponent;
import org.hl7.fhir.dstu3.model.Coding;
import org.hl7.fhir.dstu3.model.Observation;
import org.hl7.fhir.dstu3.model.Observation.ObservationComponentComponent;
import org.w3c.dom.Document;

/**
 * The GenOddCdrEntry type parameter is the per-request entry that carries the patient ID, the
 * observation code map, the collected observations and, at the end, the document bytes.
 */
public class GenOddCdrHandler extends ODDRepositoryBaseHandler<GenOddCdrEntry>
{
	/**
	 * Endpoint of the FHIR server; its URL and its client SSL settings are used for every search.
	 */
	private WSE cdrUrl;
	private String cdaConfig;
	/**
	 * When true, searches are sorted newest first, so the count limit keeps the latest results
	 * instead of whichever the server returns.
	 */
	private boolean doSort;
	/**
	 * When false, only the first blood-type observation returned for each blood-type code is kept.
	 */
	private boolean allBloodEntries;
	/**
	 * Maximum number of results per search, sent as the count parameter; defaults to 10.
	 */
	private int obsCount;
	/**
	 * Each array's elements 0 and 1 become the last two CdrObservation constructor arguments for
	 * one of the two blood-type codes, so a configured value needs at least two comma-separated
	 * parts.
	 */
	private String[] bloodType = null;
	private String[] bloodTypeRhesus = null;
	/**
	 * Config node whose children list the observation codes to query; null when not configured.
	 */
	private CodeObject cob = null;

	@Override
	public void classLoaded() throws CodeSystemException
	{
		super.classLoaded();
		// getCINotNull makes the endpoint mandatory, while the boolean and integer attributes fall
		// back to the defaults given here.
		this.cdrUrl = (WSE) handler().getCINotNull("cdrUrl");
		cdaConfig = handler().getCI("cdaConfig").getValue();
		doSort = handler().getAttrValBool("doSort", true);
		allBloodEntries = handler().getAttrValBool("showAllBloodEntries", false);
		obsCount = handler().getAttrValInt("obsEntryCount", 10);
		cob = handler().resolveHierarchical("observationCodes");
		if (handler().ciExists("bloodType"))
		{
			// Example: "sys,Name" splits into {"sys", "Name"}; a space after the comma would stay
			// part of the second value.
			bloodType = handler().getCI("bloodType").getValue().split(",");
		}
		else
		{
			bloodType = new String[] {"2.16.840.1.113883.2.6.15.22", "BlutgruppeAB0"};
		}
		if (handler().ciExists("bloodTypeRhesus"))
		{
			bloodTypeRhesus = handler().getCI("bloodTypeRhesus").getValue().split(",");
		}
		else
		{
			bloodTypeRhesus = new String[] {"1.2.276.0.76.3.1.254.12.1.5.2.1", "Blutgruppen mit Rhesusfaktor"};
		}
	}

	@Override
	protected GenOddCdrEntry createOddEntry(XdsTransactionInstance trans) throws SException
	{
		// Hands a fresh, empty entry to the base overload, which fills it for this transaction.
		return createOddEntry(trans, new GenOddCdrEntry());
	}

	@Override
	protected void addPatIdToEntry(XdsTransactionInstance trans, GenOddCdrEntry oddEntry) throws SException
	{
		super.addPatIdToEntry(trans, oddEntry);
	}

	@Override
	protected void retrieveODDEntryData(XdsTransactionInstance trans, GenOddCdrEntry oddEntry) throws SException
	{
		// Opens a log part that the finally block closes, so the part ends even when a step
		// throws; the helpers open nested parts of their own.
		trans.stl().startPart(getClass(), getName());
		try
		{
			// Order matters: the observations must be stored in the entry before the CDA step
			// reads them back through getHL7DEVitalSignAsArrayList.
			PatIdImpl hl7PatID = trans.toPID(oddEntry.getPatID());
			addValuesToOddEntry(trans, hl7PatID.getPatID(), oddEntry);
			createAndSetCdaAsByteArray(trans, oddEntry, hl7PatID);
		}
		catch (Exception e)
		{
			// Every failure, including an SException from either helper, is rewrapped here as
			// UnexpectedError with the original as its cause, so callers see this category
			// whatever the inner one was.
			throw new SException(SExceptionInfo.UnexpectedError, e.getMessage(),
					handler().buildCfgHierarchyInfo(), e);
		}
		finally
		{
			trans.stl().stopActPart();
		}
	}

	private void addValuesToOddEntry(XdsTransactionInstance trans, String patID, GenOddCdrEntry oddEntry)
			throws SException
	{
		trans.stl().startPart(getClass(), getName());
		try
		{
			// The configured code list replaces the entry's code map only when it exists and is
			// not marked active=false; otherwise the entry's own observation codes are queried.
			if (cob != null && cob.getAttrValBool("active", true))
			{
				trans.stl().debug("New CodeElements for ObservationQuery found, adding...");
				CodeSystemCollector<ObservationCodeEntry> collector = new ObservationCollector();
				collector.extractFromIterator(cob.iteratorCI());
				trans.stl().info(getClass() + " : Adding the following ObservationCodes = " + collector.toString());
				oddEntry.setObservationCodeMap(collector.createMap());
			}
			// A new FHIR context and client are built on every call, so no client state is shared
			// between transactions.
			CustomFhirContext ctx = new CustomFhirContext(FhirVersionEnum.DSTU3);
			ctx.setSSLContext(cdrUrl.sslConfig(SSLConfigType.Client));
			// NEVER stops the client from fetching the server's capability statement before its
			// first request.
			ctx.getRestfulClientFactory().setServerValidationMode(ServerValidationModeEnum.NEVER);
			// This parser is only used to render skipped observations into warning messages.
			IParser xmlParser = ctx.newXmlParser();
			xmlParser.setPrettyPrint(true);
			GenericClient iclient = (GenericClient) ctx.newRestfulGenericClient(cdrUrl.url());
			iclient.setEncoding(EncodingEnum.XML);
			iclient.setPrettyPrint(true);
			iclient.setLogRequestAndResponse(true);
			// Takes the language part of the metadata, so "de-DE" gives "de"; a missing
			// LanguageCode key fails here and is reported through the catch below.
			String language = getDocMetadataMap().get("LanguageCode").split("-")[0];
			// codes already delivered as components of an earlier observation are not queried again
			List<String> containedInCCode = new ArrayList<>();
			for (String genCode : oddEntry.getObservationCodes())
			{
				// The skip only helps codes later in the list: if composite code X comes before A
				// and X's components carry A, A is not searched; in the reverse order A is
				// searched and also collected again from X.
				if (containedInCCode.contains(genCode))
				{
					continue;
				}
				Bundle observationBundle = null;
				// Both searches filter by patient, by the code under the search parameter the
				// entry maps it to, and by a date before now; only this one sorts by date
				// descending, so with obsCount 10 it returns the ten newest.
				if (doSort)
				{
					observationBundle = iclient.search().forResource(Observation.class).where(Observation.PATIENT.hasId(patID))
							.and(new TokenClientParam(oddEntry.getFhirQueryParameter(genCode)).exactly().code(genCode)).and(Observation.DATE.before().now()).sort()
							.descending(Observation.DATE).count(obsCount).returnBundle(Bundle.class).execute();
				}
				else
				{
					observationBundle = iclient.search().forResource(Observation.class).where(Observation.PATIENT.hasId(patID))
							.and(new TokenClientParam(oddEntry.getFhirQueryParameter(genCode)).exactly().code(genCode)).and(Observation.DATE.before().now()).count(obsCount)
							.returnBundle(Bundle.class).execute();
				}
				for (BundleEntryComponent component : observationBundle.getEntry())
				{
					// Bundle entries of any other resource type are ignored.
					if (component.getResource() instanceof Observation)
					{
						Observation observation = (Observation) component.getResource();
						trans.stl().debug("ObserverationEntry from CDR", observation);
						// Blood-type codes carry a coded value rather than a quantity: the first
						// coding of valueCodeableConcept supplies code and display, and the
						// configured pair supplies the last two arguments. With sorting on, the
						// single kept entry is the newest.
						if (CdrObservation.GenObservationCodes.BlutgruppeAB0.getCode().equals(genCode)
								|| CdrObservation.GenObservationCodes.BlutgruppeAB0Rhesusfaktor.getCode().equals(genCode))
						{
							Date effectiveDate = observation.getEffectiveDateTimeType().getValue();
							Coding coding = observation.getValueCodeableConcept().getCodingFirstRep();
							String obsCode = coding.getCode();
							String obsDisplay = coding.getDisplay();
							if (CdrObservation.GenObservationCodes.BlutgruppeAB0.getCode().equals(genCode))
							{
								oddEntry.addObservationEntry(trans.stl(), effectiveDate, new CdrObservation(CdrObservation.GenObservationCodes.BlutgruppeAB0, language,
										obsCode, obsDisplay, bloodType[0], bloodType[1]));
							}
							else if (CdrObservation.GenObservationCodes.BlutgruppeAB0Rhesusfaktor.getCode().equals(genCode))
							{
								oddEntry.addObservationEntry(trans.stl(), effectiveDate, new CdrObservation(CdrObservation.GenObservationCodes.BlutgruppeAB0Rhesusfaktor, language,
										obsCode, obsDisplay, bloodTypeRhesus[0], bloodTypeRhesus[1]));
							}
							// only the first blood type entry is taken unless all are requested
							if (!allBloodEntries)
							{
								break;
							}
						}
						else
						{
							// All other codes are read as quantities: an observation with
							// components becomes one organizer entry, and one without becomes a
							// single observation entry.
							Date effectiveDate = observation.getEffectiveDateTimeType().getValue();
							if (observation.hasComponent())
							{
								List<CdrObservation> cdrObsList = new ArrayList<>();
								List<String> obsCodeList = oddEntry.getObservationCodes();
								for (ObservationComponentComponent obsComponent : observation.getComponent())
								{
									for (Coding coding : obsComponent.getCode().getCoding())
									{
										// Only component codings whose code is in the entry's code
										// list are kept; null codings and other codes are passed
										// over.
										if (coding == null || !obsCodeList.contains(coding.getCode()))
										{
											continue;
										}
										String obsDisplay = coding.getDisplay();
										String obsCodeSystem = coding.getSystem();
										if (obsComponent.getValueQuantity() != null)
										{
											String value = obsComponent.getValueQuantity().getValue().toString();
											String unit = obsComponent.getValueQuantity().getUnit();
											String system = obsComponent.getValueQuantity().getSystem();
											String systemName = obsComponent.getValueQuantity().getCode();
											cdrObsList.add(new CdrObservation(coding.getCode(), obsDisplay, obsCodeSystem, language, value, unit, system, systemName));
											// Recording the code makes the outer loop skip a later
											// separate search for it.
											if (!containedInCCode.contains(coding.getCode()))
											{
												containedInCCode.add(coding.getCode());
											}
										}
										else
										{
											// The whole observation is logged as pretty-printed
											// XML so the skipped component can be traced.
											trans.stl()
													.warn("No ValueQuantity found in ObservationComponent! Skipping Component of Observation:\n"
															+ xmlParser.encodeResourceToString(observation));
										}
									}
								}
								// Called once per observation with every matching component, keyed
								// by the searched code; the list is empty if no component matched.
								oddEntry.addObsOrganizerEntry(trans.stl(), genCode, effectiveDate, cdrObsList);
							}
							else
							{
								if (observation.getValueQuantity() != null)
								{
									String value = observation.getValueQuantity().getValue().toString();
									String unit = observation.getValueQuantity().getUnit();
									String system = observation.getValueQuantity().getSystem();
									String systemName = observation.getValueQuantity().getCode();
									String obsDisplay = null;
									String obsCodeSystem = null;
									// If several codings match the searched code, the display and
									// system of the last one are kept.
									for (Coding coding : observation.getCode().getCoding())
									{
										if (coding != null && genCode.equals(coding.getCode()))
										{
											obsDisplay = coding.getDisplay();
											obsCodeSystem = coding.getSystem();
										}
									}
									if (obsDisplay != null)
									{
										oddEntry.addObservationEntry(trans.stl(), effectiveDate, new CdrObservation(genCode, obsDisplay, obsCodeSystem, language, value, unit,
												system, systemName));
									}
									else
									{
										// With no matching display, the shorter constructor is
										// used, so the entry carries neither display nor code
										// system.
										oddEntry.addObservationEntry(trans.stl(), effectiveDate, new CdrObservation(genCode, language, value, unit, system, systemName));
									}
								}
								else
								{
									// Such an observation adds nothing to the entry; the search
									// continues with the next bundle entry.
									trans.stl().warn("No ValueQuantity found in Observation! Skipping...\n" + xmlParser.encodeResourceToString(observation));
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new SException(SExceptionInfo.UnexpectedError, e.getMessage(),
					handler().buildCfgHierarchyInfo(), e);
		}
		finally
		{
			trans.stl().stopActPart();
		}
	}

	private void createAndSetCdaAsByteArray(XdsTransactionInstance trans, GenOddCdrEntry oddEntry, PatIdImpl patID)
			throws SException
	{
		trans.stl().startPart(getClass(), getName());
		try
		{
			// The document gets one section holding the vital signs collected earlier; an entry
			// with no observations gives an empty section.
			List<Section> sectionList = new ArrayList<Section>();
			SimpleEntrySection<HL7DEVitalSign> section = new SimpleEntrySection<>(new HL7DEVitalSignsSection(),
					EntryCategories.GenVitalSignsDocument);
			trans.stl().info(getClass() + ":" + getName() + " - Creating CDA retrieve for '" + oddEntry.getHL7DEVitalSignAsArrayList().size()
							+ "' Observation entries with Patient : " + patID + " and oddEntry data=" + oddEntry);
			section.setEntryList(oddEntry.getHL7DEVitalSignAsArrayList());
			trans.stl().debug("Found" + section.getEntryList().size() + " entries in EntryList of Section.");
			sectionList.add(section);
			// The patient block is built from the converted patient ID: the ID, its assigning
			// authority and authority type, and the ID type.
			EhrPatientClientDto patToInsert = new EhrPatientClientDto();
			ArrayList<EhrPIDClientDto> pids = new ArrayList<EhrPIDClientDto>();
			EhrPIDClientDto pid = new EhrPIDClientDto();
			pid.setPatientID(patID.getPatID());
			EhrDomainClientDto domain = new EhrDomainClientDto();
			domain.setAuthUniversalID(patID.getAssigningAuthority());
			domain.setAuthUniversalIDType(patID.getAssigningAuthorityType());
			pid.setDomain(domain);
			pid.setPatientIDType(patID.getPatIDType());
			pid.setFlagLocalXDS();
			pids.add(pid);
			patToInsert.setAllowRemoteSubmit(true);
			patToInsert.setSubsetPatIdBehavior(2);
			patToInsert.setPid(pids);
			List<MedicalPerson> objAuthorList = new ArrayList<MedicalPerson>();
			// The author is built from the same identity: its uid is the patient ID and its login
			// organisation is the assigning authority.
			SpiritUserClientDto objUser = new SpiritUserClientDto();
			objUser.setUid(new String[] {patID.getPatID()});
			SpiritOrganisationClientDto objOrg = new SpiritOrganisationClientDto();
			objOrg.setOid(patID.getAssigningAuthority());
			objUser.setLoginOrganisation(objOrg);
			MedicalPerson objMedicalPerson = new MedicalPerson();
			objMedicalPerson.setPerson(objUser);
			objAuthorList.add(objMedicalPerson);
			SpiritOrganisationClientDto objCustodian = null;
			try
			{
				// expected format: "<name>^^^^^^^^^<oid>"
				String authInst = getDocMetadataMap().get("AuthorInstitution");
				// For "Org^^^^^^^^^1.2.3", removing carets gives "Org1.2.3" and the first caret
				// index 3 cuts off the name, leaving "1.2.3"; the name is the text before that
				// caret, "Org". This holds for any number of carets.
				String xspaOrgID = authInst.replace("^", "").substring(authInst.indexOf("^"));
				String xspaOrgName = authInst.substring(0, authInst.indexOf("^"));
				objCustodian = new SpiritOrganisationClientDto();
				objCustodian.setOid(xspaOrgID);
				objCustodian.setOrganisationName(xspaOrgName);
			}
			catch (Exception e1)
			{
				// A null value, or one without any caret (indexOf gives -1 and substring fails),
				// ends up here as UnableToResolveValue; retrieveODDEntryData then rewraps it as
				// UnexpectedError.
				throw new SException(SExceptionInfo.UnableToResolveValue,
						"AuthorInstitution is not conform with defined standard! Expected: 'Versicherten Portal^^^^^^^^^1.2.276.0.76.3.1.254.12.${Stage.value}.2.8'",
						handler().buildCfgHierarchyInfo(), e1);
			}
			try
			{
				String[] locale = getDocMetadataMap().get("LanguageCode").split("-");
				// "de-DE" yields "DE", passed as the first argument, and "de", passed later; a
				// value such as "de" or "de-DE-x" is rejected.
				if (locale.length != 2)
				{
					throw new Exception("Format of Locale(" + getDocMetadataMap().get("LanguageCode")
							+ ") is incorrect! Please use the following format : 'de-DE'");
				}
				// TypeCode, Name and ConfidentialityCode are passed from the metadata as they
				// stand; when cdaConfig is null, the file name "level2_config-cda.xml" is used.
				GenVitalDocument gvd = new GenVitalDocument(locale[1], null, getDocMetadataMap().get("TypeCode"), getDocMetadataMap().get("Name"), null,
						getDocMetadataMap().get("ConfidentialityCode"), locale[0], patToInsert, null, null, objAuthorList, null, objCustodian, null, null, null, null, null, null,
						null, cdaConfig != null ? cdaConfig : "level2_config-cda.xml", sectionList);
				Document xmlDocument = gvd.getCda();
				ByteArrayOutputStream objCdaStream = new ByteArrayOutputStream();
				// The serialized bytes become the entry's binary document, and the same bytes are
				// logged as text at debug level.
				new XmlSerializer().serialize(xmlDocument, objCdaStream);
				trans.stl().debug("Cda.Vitaldaten : " + objCdaStream.toString());
				oddEntry.setBinaryDoc(objCdaStream.toByteArray());
			}
			catch (IOException e)
			{
				// At this level, IO failures during serialization are told apart from other
				// errors, though the caller rewraps both.
				throw new SException(SExceptionInfo.UnableToSerializeXML, e.getMessage(), handler().buildCfgHierarchyInfo(),
						e);
			}
			catch (Exception e)
			{
				throw new SException(SExceptionInfo.UnexpectedError, e.getMessage(),
						handler().buildCfgHierarchyInfo(), e);
			}
		}
		finally
		{
			trans.stl().stopActPart();
		}
	}

	@Override
	protected void setODDRsp(XdsTransactionInstance trans, GenOddCdrEntry oddEntry) throws SException
	{
		super.setODDRsp(trans, oddEntry);
	}

	/**
	 * get FHIR Observations/DiagnostikObservations
	 */
	public static void fhirCall(WSE cdrUrl, String patID, Domain cdrDomain, STL stl) throws Exception
	{
		// Runs the same steps outside the handler: it searches every GenObservationCodes value
		// instead of configured codes, always sorts newest first with a limit of 10, uses language
		// "de", keeps only the first blood-type result, and builds the document from fixed values
		// instead of the queried patient.
		GenOddCdrEntry oddEntry = new GenOddCdrEntry();
		oddEntry.setPatID(patID);
		CustomFhirContext ctx = new CustomFhirContext(FhirVersionEnum.DSTU3);
		ctx.setSSLContext(cdrUrl.sslConfig(SSLConfigType.Client));
		ctx.getRestfulClientFactory().setServerValidationMode(ServerValidationModeEnum.NEVER);
		IParser xmlParser = ctx.newXmlParser();
		xmlParser.setPrettyPrint(true);
		GenericClient iclient = (GenericClient) ctx.newRestfulGenericClient(cdrUrl.url());
		iclient.setEncoding(EncodingEnum.XML);
		iclient.setPrettyPrint(true);
		iclient.setLogRequestAndResponse(true);
		// Same skip list as in addValuesToOddEntry, filled from component codings; which codes
		// benefit follows the enum's declaration order.
		List<String> containedInCCode = new ArrayList<>();
		for (GenObservationCodes genCode : GenObservationCodes.values())
		{
			if (containedInCCode.contains(genCode.getCode()))
			{
				continue;
			}
			Bundle observationBundle = iclient.search().forResource(Observation.class).where(Observation.PATIENT.hasId(patID))
					.and(new TokenClientParam(genCode.getFhirQueryParameter()).exactly().code(genCode.getCode())).and(Observation.DATE.before().now()).sort()
					.descending(Observation.DATE).count(10).returnBundle(Bundle.class).execute();
			for (BundleEntryComponent component : observationBundle.getEntry())
			{
				if (component.getResource() instanceof Observation)
				{
					Observation observation = (Observation) component.getResource();
					if (CdrObservation.GenObservationCodes.BlutgruppeAB0.getCode().equals(genCode.getCode())
							|| CdrObservation.GenObservationCodes.BlutgruppeAB0Rhesusfaktor.getCode().equals(genCode.getCode()))
					{
						Date effectiveDate = observation.getEffectiveDateTimeType().getValue();
						Coding coding = observation.getValueCodeableConcept().getCodingFirstRep();
						String obsCode = coding.getCode();
						String obsDisplay = coding.getDisplay();
						if (CdrObservation.GenObservationCodes.BlutgruppeAB0.getCode().equals(genCode.getCode()))
						{
							oddEntry.addObservationEntry(stl, effectiveDate,
									new CdrObservation(CdrObservation.GenObservationCodes.BlutgruppeAB0, "de", obsCode, obsDisplay, "2.16.840.1.113883.2.6.15.22", "BlutgruppeAB0"));
							// Unlike the handler path, the break here is unconditional, so at most
							// one blood-type entry is added per code.
							break;
						}
						else if (CdrObservation.GenObservationCodes.BlutgruppeAB0Rhesusfaktor.getCode().equals(genCode.getCode()))
						{
							oddEntry.addObservationEntry(stl, effectiveDate, new CdrObservation(CdrObservation.GenObservationCodes.BlutgruppeAB0Rhesusfaktor, "de", obsCode,
									obsDisplay, "1.2.276.0.76.3.1.254.12.1.5.2.1", "Blutgruppen mit Rhesusfaktor"));
							break;
						}
					}
					else
					{
						Date effectiveDate = observation.getEffectiveDateTimeType().getValue();
						if (observation.hasComponent())
						{
							List<CdrObservation> cdrObsList = new ArrayList<>();
							List<String> obsCodeList = oddEntry.getObservationCodes();
							for (ObservationComponentComponent obsComponent : observation.getComponent())
							{
								for (Coding coding : obsComponent.getCode().getCoding())
								{
									if (coding != null && obsCodeList.contains(coding.getCode()))
									{
										String obsDisplay = coding.getDisplay();
										String obsCodeSystem = coding.getSystem();
										String value = obsComponent.getValueQuantity().getValue().toString();
										String unit = obsComponent.getValueQuantity().getUnit();
										String system = obsComponent.getValueQuantity().getSystem();
										String systemName = obsComponent.getValueQuantity().getCode();
										CdrObservation cdrObs = new CdrObservation(coding.getCode(), obsDisplay, obsCodeSystem, "de", value, unit, system, systemName);
										stl.debug("Adding for Organizer: " + cdrObs);
										cdrObsList.add(cdrObs);
										if (!containedInCCode.contains(coding.getCode()))
										{
											containedInCCode.add(coding.getCode());
										}
									}
								}
							}
							// One organizer entry per observation, holding the matching components
							// gathered above.
							oddEntry.addObsOrganizerEntry(stl, genCode.getCode(), effectiveDate, cdrObsList);
						}
						else
						{
							String value = observation.getValueQuantity().getValue().toString();
							String unit = observation.getValueQuantity().getUnit();
							String system = observation.getValueQuantity().getSystem();
							String systemName = observation.getValueQuantity().getCode();
							String obsDisplay = null;
							String obsCodeSystem = null;
							for (Coding coding : observation.getCode().getCoding())
							{
								if (coding != null && genCode.getCode().equals(coding.getCode()))
								{
									obsDisplay = coding.getDisplay();
									obsCodeSystem = coding.getSystem();
								}
							}
							CdrObservation cdrObs = null;
							if (obsDisplay != null)
							{
								cdrObs = new CdrObservation(genCode.getCode(), obsDisplay, obsCodeSystem, "de", value, unit, system, systemName);
							}
							else
							{
								cdrObs = new CdrObservation(genCode.getCode(), "de", value, unit, system, systemName);
							}
							stl.debug("Adding for Observation: " + cdrObs);
							oddEntry.addObservationEntry(stl, effectiveDate, cdrObs);
						}
					}
				}
			}
		}
		// From here on, the document is built from the collected entries, as in
		// createAndSetCdaAsByteArray.
		stl.info("Done creating observations");
		stl.info("Creating CDA retrive for '" + oddEntry.getHL7DEVitalSignAsArrayList().size() + "' Observation entries.");
		List<Section> sectionList = new ArrayList<Section>();
		SimpleEntrySection<HL7DEVitalSign> section = new SimpleEntrySection<>(new HL7DEVitalSignsSection(), EntryCategories.GenVitalSignsDocument);
		section.setEntryList(oddEntry.getHL7DEVitalSignAsArrayList());
		sectionList.add(section);
		EhrPatientClientDto patToInsert = new EhrPatientClientDto();
		ArrayList<EhrPIDClientDto> pids = new ArrayList<EhrPIDClientDto>();
		EhrPIDClientDto pid = new EhrPIDClientDto();
		// The patient, author and custodian below are fixed literals, so the document's identity
		// does not depend on the patID that was searched.
		pid.setPatientID("887874");
		EhrDomainClientDto domain = new EhrDomainClientDto();
		domain.setAuthUniversalID("2.16.850.1.113213.2.10.1.99.3.1");
		domain.setAuthUniversalIDType("ISO");
		pid.setDomain(domain);
		pid.setPatientIDType("PI");
		pid.setFlagLocalXDS();
		pids.add(pid);
		patToInsert.setAllowRemoteSubmit(true);
		patToInsert.setSubsetPatIdBehavior(2);
		patToInsert.setPid(pids);
		List<MedicalPerson> objAuthorList = new ArrayList<MedicalPerson>();
		SpiritUserClientDto objUser = new SpiritUserClientDto();
		objUser.setUid(new String[] {"887874"});
		SpiritOrganisationClientDto objOrg = new SpiritOrganisationClientDto();
		objOrg.setOid("2.16.850.1.113213.2.10.1.99.3.1");
		objUser.setLoginOrganisation(objOrg);
		MedicalPerson objMedicalPerson = new MedicalPerson();
		objMedicalPerson.setPerson(objUser);
		objAuthorList.add(objMedicalPerson);
		String xspaOrgID = "1.2.276.0.76.3.1.254.12.3.2.8";
		String xspaOrgName = "Versicherten Portal";
		SpiritOrganisationClientDto objCustodian = new SpiritOrganisationClientDto();
		objCustodian.setOid(xspaOrgID);
		objCustodian.setOrganisationName(xspaOrgName);
		stl.debug("creating Document...");
		try
		{
			// The resulting document is only logged, not returned or stored.
			GenVitalDocument gvd = new GenVitalDocument("DE", null, "PATD", "Vitaldatenmonitoring", null, "N", "de", patToInsert, null, null, objAuthorList, null, objCustodian, null, null,
					null, null, null, null, null, "level2_config-cda.xml", sectionList);
			Document xmlDocument = gvd.getCda();
			ByteArrayOutputStream objCdaStream = new ByteArrayOutputStream();
			new XmlSerializer().serialize(xmlDocument, objCdaStream);
			stl.debug("creating document done! CDA : " + objCdaStream.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// System.exit in this finally ends the JVM after the document step whether it
			// succeeded or not; exceptions thrown earlier, during the searches, propagate to the
			// caller instead.
			System.exit(0);
		}
	}

	/**
	 * Runs fhirCall from the command line against a fixed endpoint and patient ID, logging to
	 * standard output; exceptions raised before the document step are printed here.
	 */
	public static void main(String[] args)
	{
		try
		{
			fhirCall(new WSEImpl("http://cdr.example:8081/SpiritCDR/REST"), "NyN7IGDbsIEQ9pwTw1Jkk/NzR2pLt9ZMVBHHtfTKFPE=", null, new STLSysOut());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
