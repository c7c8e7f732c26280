/*
 * Serves XDS on-demand queries and retrieves for laboratory reports by reading FHIR resources from
 * a configured server. On a query, it finds the patient's Composition resources through the KVNR
 * taken from the SAML assertion. Each composition becomes document and submission-set metadata,
 * and the generated registry objects are appended to the existing query response. On a retrieve,
 * it fetches each requested Composition by id, converts it to a CDA laboratory document and
 * returns all documents as SOAP attachments. classLoaded must run first, because it fills the
 * server endpoint, repository id, both metadata maps and the domains that execute and its helpers
 * read.
 */
package com.lanbelor.odd.handler.query;

import com.lanbelor.cda.base.data.Authorization;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.lab.LabDocument;
import com.lanbelor.cda.lab.data.LaboratorySpeciality;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.codesystem.model.COBIteratorFilterGroup;
import com.lanbelor.codesystem.model.COBIteratorFilterIndexed;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.json.JSONArray;
import com.lanbelor.json.JSONException;
import com.lanbelor.json.JSONObject;
import com.lanbelor.odd.data.CompositionAbstract;
import com.lanbelor.odd.util.FHIR2CDAConverter;
import com.lanbelor.odd.util.ODDUtil;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.FHIRRestClient;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translation.Translation;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentDescriptions;
import com.lanbelor.translog.log.obj.STLContentObjToString;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.xds.builder.XdsRegistryResponseBuilder;
import com.lanbelor.xds.handler.XdsHandler;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.parser.XdsQueryRqParser;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsContainerBase;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.parser.obj.cfg.XdsObjToStringCfg;
import com.lanbelor.xds.source.metadata.MetadataOnDemandCreator;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.IOrganization;
import com.melvitro.cldtouser.IPerson;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Class XDLabOddHandler.
 */
public class XDLabOddHandler extends XdsHandler {
    /** The cdr resource url. */
    private WSE objCDRUrl = null;

    /** The Document Metadata map. */
    private HashMap<String, String> dmMap = new HashMap<>();

    /** The Sub Set Metadata map. */
    private HashMap<String, String> ssmMap = new HashMap<>();

    /** The repository unique id */
    private String strRepositoryUniqueId = null;

    /** The Domains */
    private Domains domains;

    /*
     * (non-Javadoc)
     * @see com.lanbelor.xds.handler.XdsHandler#classLoaded()
     */
    @Override
    public void classLoaded() throws CodeSystemException {
        // The base class setup runs before any of this handler's own configuration is read.
        super.classLoaded();

        // Get the CDR url
        objCDRUrl = (WSE) handler().getCINotNull("cdrUrl");
        // The endpoint and the repository unique id are read once here and reused for every
        // transaction this instance handles. The endpoint uses getCINotNull, while the repository
        // id reads the value of getCI directly.
        strRepositoryUniqueId = handler().getCI("RepositoryUniqueId").getValue();

        // initialize the ODD Metadata Maps (Query Filters)
        if (handler().ciExists("ssmSet")) {
            // Each code item in the optional ssmSet configuration becomes one key/value pair of
            // ssmMap. A repeated key keeps the last value read, because HashMap.put replaces it.
            // The whole map is later handed to ODDUtil.mapSubSet for every returned composition.
            IteratorCOB<CodeItem> ssmSet = handler().getCI("ssmSet").iteratorCI();
            if (ssmSet != null) {
                while (ssmSet.hasNext()) {
                    CodeItem ci = ssmSet.next();
                    if (ci != null) {
                        ssmMap.put(ci.getKey(), ci.getValue());
                    }
                }
            }
        }
        // dmMap is filled the same way from the optional dmSet. execute reads its LanguageCode and
        // MimeType entries and passes the whole map to ODDUtil.mapDoc.
        if (handler().ciExists("dmSet")) {
            IteratorCOB<CodeItem> dmSet = handler().getCI("dmSet").iteratorCI();
            if (dmSet != null) {
                while (dmSet.hasNext()) {
                    CodeItem ci = dmSet.next();
                    if (ci != null) {
                        dmMap.put(ci.getKey(), ci.getValue());
                    }
                }
            }
        }

        // hierarchical resolve domains
        domains = (Domains) handler().resolveHierarchical(new COBIteratorFilterGroup(new COBIteratorFilter[] {
                new COBIteratorFilterIndexed("Domains"), new COBIteratorFilterClass(Domains.class) }));
    }

    /*
     * (non-Javadoc)
     * @see com.lanbelor.xds.handler.XdsHandler#execute(com.lanbelor.xds.transaction.
     * XdsTransactionInstance)
     */
    @Override
    public HandlerTerminationCondition execute(XdsTransactionInstance objTrans) throws SException {
        // Query actions are checked first. Anything that is neither a query nor a retrieve ends in
        // an UnsupportedAction exception, and both handled paths return CONTINUE.
        if (objTrans.isQueryAction()) {
            // ----------------------------------------------------------------------
            // if action is XDS ODD QueryRequest
            // ----------------------------------------------------------------------
            // Start a new part in STL for a better tracing
            objTrans.stl().startPart(getClass(), getName() + ".QueryXDLabDocuments");

            // The try/finally closes the STL part opened above even when metadata creation throws.
            try {
                // resolve patient's CPID from QueryRequest
                XdsQueryRqParser parser = objTrans.queryRequestParser();
                // The patient id from the query request becomes the XDS patient id of the
                // submission set and the document entries. The FHIR search, by contrast, is keyed
                // by the KVNR from the assertion.
                String strPatientCPID = parser.getPatientID(null);
                objTrans.stl().debug(getClass() + ":" + getName() + ": Patient's CPID=" + strPatientCPID);

                // resolve KVNR from Assertion
                WrappedSAMLAssertion saml = objTrans.assertionContainerNN().singleAssertion();
                // The full assertion value, including anything after the first caret, is kept
                // here. It later becomes the source patient info of every document entry.
                String strAssertionKVNR = SAMLAssertionReader.readString("urn:aok:ats:2017:aok-vnr", saml, true);

                // Only the part before the first caret is used for the FHIR patient search; for
                // example, "X123^abc" gives "X123".
                String strKVNR = strAssertionKVNR.substring(0, strAssertionKVNR.indexOf("^"));
                objTrans.stl().debug(getClass() + ":" + getName() + ": Assertion KVNR=" + strAssertionKVNR + ", KVNR=" + strKVNR);
                // All compositions of every FHIR Patient that matches this KVNR are collected into
                // one list. A null or empty list leads to a success response without metadata.
                List<CompositionAbstract> objCompositionAbstractList = getCompositionList(objTrans, strKVNR);

                if ((objCompositionAbstractList != null) && (!objCompositionAbstractList.isEmpty())) {
                    objTrans.stl().debug(getClass() + ":" + getName() + ": Found " + objCompositionAbstractList.size() + " FHIR Compositions. Return ODD metadata in XDS response.");

                    // Add XDS SUCCESS status to the response.
                    objTrans.data().createSetSoapRsp(new XdsRegistryResponseBuilder().createXdsRegistrySuccessElem(objTrans), objTrans.stl());

                    // Create the single ODD Document Entries and return as metadata information with the XDS response.
                    for (CompositionAbstract objCompositionAbstract : objCompositionAbstractList) {

                        // Create ODD Metadata for the single FHIR composition and return it in one XDS response
                        ODDUtil util = new ODDUtil();
                        // The source patient info is built from the untruncated assertion value
                        // alone, so it is a single entry such as "PID-3|X123^abc". The name and
                        // birthdate arguments are null here.
                        List<String> srcRecPatInfo = getSrcRecTargetInfo(strAssertionKVNR, null, null, null);
                        // Only the part of the configured LanguageCode before the first hyphen is
                        // used; for example, "en-US" becomes "en", and a value without a hyphen is
                        // used unchanged.
                        String language = getDocMetadataMap().get("LanguageCode").split("-")[0];

                        // The submission set gets the composition's author institution. This is
                        // the custodian organisation in XON form, or null when the composition had
                        // no custodian.
                        SubmissionSetMetadata ssm = util.mapSubSet(objTrans, getSubSetMetadataMap(), strPatientCPID, null, language, objCompositionAbstract.getAuthorInstitution());
                        // The document entry carries the composition id as its identifier, and a
                        // later retrieve uses that same id to search the Composition by _id. The
                        // query's patient id is passed for both of the first two id arguments.
                        DocumentMetadataIntegrated dm = util.mapDoc(objTrans, getDocMetadataMap(), strPatientCPID, strPatientCPID, srcRecPatInfo, null, strRepositoryUniqueId, language, objCompositionAbstract.getIdentifier(),
                                objCompositionAbstract.getTitle(), objCompositionAbstract.getEffectiveDate(), objCompositionAbstract.getAuthorInstitution());

                        // Get the element "RegistryObjectList" from the query response
                        NodeList objNodeList = null;
                        try {
                            // The generated registry objects are appended to this element of the
                            // current query response. A failure here only logs and leaves
                            // objNodeList null, and the check further down turns that into an
                            // exception.
                            objNodeList = objTrans.queryResponseParser().getBodyRootElem().getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList");

                        } catch (Exception e) {
                            objTrans.stl().debug(getClass() + ":" + getName() + ": No element 'RegistryObjectList' found in query response. " + e.getMessage());
                        }

                        // The creator builds a complete metadata document from the document-entry
                        // and submission-set metadata mapped above.
                        MetadataOnDemandCreator objODDCreator = new MetadataOnDemandCreator(dm, ssm, null);
                        XdsSubmitRqQueryRspParser objODDRspParser = null;

                        try {
                            // Parsing the created document gives access to the generated document
                            // entries, submission sets and associations. Any failure here is
                            // reported as UnableToParseXDSQueryRsp with the cause attached.
                            objODDRspParser = createODDRspParser(objTrans, objODDCreator.create());
                        } catch (Exception e) {
                            throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRsp, "Unable to parse ODD document and SubmissionSet with ODDRspParser.", handler().buildCfgHierarchyInfo(), e);
                        }
                        objTrans.stl().addContent(STLLevel.DEBUG, new STLContentObjToString(objODDRspParser, "ODDDocumentQRspParser"));

                        // Generated objects are added only when the existing response already has
                        // a RegistryObjectList. Otherwise the whole query fails for this
                        // composition.
                        if (objNodeList != null && objNodeList.getLength() > 0) {
                            objTrans.stl().debug(getClass() + ":" + getName() + " : RegistryObjectList found.");

                            // Only the first RegistryObjectList found is extended, even if the
                            // response contains more than one.
                            Element registryObjectList = (Element) objNodeList.item(0);
                            String storedQueryID = objTrans.queryRequestParser().getQueryRq().getStoredQueryID();
                            // For the stored query id compared here, submission sets, document
                            // entries and associations are all appended. For any other stored
                            // query, or when no id is set, only the document entries are added.
                            if ((storedQueryID != null) && (storedQueryID.equals("urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3"))) {
                                // If GetAll add the SubSets and Assocs to the response
                                objTrans.stl().debug(getClass() + ":" + getName() + ": GetAll Query. Set SubSets, Docs and Assocs to the response.");
                                // Submission sets are appended before documents and associations,
                                // so the XML order in the response follows this call order.
                                addXdsObjToXml(objTrans, registryObjectList, objODDRspParser.getSubSets());
                                addXdsObjToXml(objTrans, registryObjectList, objODDRspParser.getDocs());
                                addXdsObjToXml(objTrans, registryObjectList, objODDRspParser.getAssocs());
                            } else {
                                addXdsObjToXml(objTrans, registryObjectList, objODDRspParser.getDocs());
                            }

                            objTrans.stl().addContent(STLLevel.DEBUG, new STLXmlElemContent(objTrans.data().soapRspBodyRootElem(), "SoapResponse"));
                            // prepare the Trans Instance to save the changes in the response
                            objTrans.stl().debug(getClass() + ":" + getName() + ": TransactionParser hasDocs.size=" + objTrans.queryResponseParser().getDocs().size() + " RootDocs.size=" + objTrans.queryResponseParser().getRootDocs().size());
                            // Merging registers the ODD objects with the transaction's query
                            // response parser, so its document lists match the XML changed above.
                            // The debug lines before and after log the counts for comparison.
                            objTrans.queryResponseParser().merge(objODDRspParser);
                            objTrans.stl().debug(getClass() + ":" + getName() + ": TransactionParser after MERGE hasDocs.size=" + objTrans.queryResponseParser().getDocs().size() + " RootDocs.size=" + objTrans.queryResponseParser().getRootDocs().size());
                            objTrans.data().forceRspSaveChanges(true);

                        } else {    // throw Exception if response has no RegistryObjectList Element
                            throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRsp, "No element 'RegistryObjectList' found in the XDSQ response.", handler().buildCfgHierarchyInfo());
                        }
                    }
                } else {
                    // An empty list also covers a KVNR without any matching FHIR Patient, because
                    // getCompositionList then returns an empty list.
                    objTrans.stl().debug(getClass() + ":" + getName() + ": No FHIR Composition found - return empty XDS success response.");

                    // Add XDS SUCCESS status to the response - but without any ODD Metadata information.
                    objTrans.data().createSetSoapRsp(new XdsRegistryResponseBuilder().createXdsRegistrySuccessElem(objTrans), objTrans.stl());
                }
            } finally {
                // Stop Handling
                objTrans.stl().stopActPart();
            }
        } else {
            // ----------------------------------------------------------------------
            // if action is IHE Retrieve Request
            // ----------------------------------------------------------------------
            if (objTrans.isRetrieveAction()) {

                // Start a new part in STL for a better tracing
                objTrans.stl().startPart(getClass(), getName() + ".RetrieveXDLabDocument");

                // Every requested item is converted in turn. If any item fails, the exception
                // leaves the loop and no retrieve response is created for the other items.
                try {
                    // Get a list from the request
                    List<XdsRetrieveItem> items = objTrans.retrieveRequestParser().items();
                    // The CDA of each item; all of them are returned in one response.
                    List<byte[]> objDocumentList = new ArrayList<>();

                    for (XdsRetrieveItem item : items) {
                        // The document unique id of each item is the Composition id produced by
                        // the query path. The repository and home community ids are only logged
                        // here and echoed later in the response.
                        objTrans.stl().debug(getClass() + ":" + getName() + ": UniqueID (CompositionID)=" + item.docUid() + ", RepoUID=" + item.repoUid() + ", HCID=" + item.hcID());

                        // Get FHIRComposition with the given uniqueID(CompositionID)
                        FHIR2CDAConverter objConverter = new FHIR2CDAConverter(domains, objTrans.stl(), objCDRUrl);
                        JSONObject jsonResource = null;
                        String strL2TemplateFilename;
                        try {
                            // The Composition is searched by _id after URL encoding, and
                            // performFHIRSearch appends the _count parameter.
                            FHIRRestClient.FHIRRestRsp objRsp = performFHIRSearch(objTrans, "Composition", "_id=" + URLEncoder.encode(item.docUid(), "UTF-8"));

                            // getResource picks the Composition out of the returned bundle. Any
                            // search or extraction error becomes IHE_XDSDocumentUniqueIdError
                            // naming this item's id.
                            jsonResource = objConverter.getResource(objRsp.jsonData(), "Composition");
                        } catch (Exception e) {
                            throw new SException(SExceptionInfoXDS.IHE_XDSDocumentUniqueIdError, "Unable to convert query FHIR Composition with UniqueID=" + item.docUid(), handler().buildCfgHierarchyInfo(), e);
                        }

                        try {
                            // The CDA level 2 configuration name falls back to the built-in
                            // default when the code item cannot be read, with a warning instead of
                            // a failure.
                            strL2TemplateFilename = handler().getCI("CdaLevel2Config").getValue();
                        } catch (Exception e) {
                            objTrans.stl().warn("Unable to load 'CdaLevel2Config' from configuration. Set default value 'level2_config-11502-2'.", e);
                            strL2TemplateFilename = "level2_config-11502-2";
                        }

                        // read locale from configuration
                        String strLocale = null;
                        String strLanguage = null;
                        String strCountryCode = null;
                        try {
                            // Unlike the level 2 setting, Locale is mandatory. Its language drives
                            // the FHIR to CDA mapping, and both the locale and the country code
                            // are passed to the CDA document.
                            strLocale = handler().getCI("Locale").getValue();
                            strLanguage = Translation.getLanguageFromLocale(strLocale);
                            strCountryCode = Translation.getCountryFromLocale(strLocale);
                        } catch (Exception e) {
                            throw new SException(SExceptionInfoXDS.UnableToGetCodeItemFromCode, "Unable to load 'Locale' from configuration.", handler().buildCfgHierarchyInfo(), e);
                        }

                        // The mapping runs in its own nested STL part, which the finally block
                        // closes whether or not the conversion fails.
                        objTrans.stl().startPart(getClass(), getName() + ".performFHIR2CDAMapping");
                        try {
                            // After this call the converter holds the mapped patient, authors,
                            // custodian, recipients, sections and other header data. The getters
                            // used below return that data, so this call must come first.
                            objConverter.performFHIR2CDAMapping(jsonResource, strLanguage);
                        } catch (Exception e) {
                            throw new SException(SExceptionInfoXDS.FHIRConversionError, "Unable to convert FHIR Composition to CDA.", handler().buildCfgHierarchyInfo(), e);
                        } finally {
                            objTrans.stl().stopActPart();
                        }

                        // Create a CDA object from the converted FHIR Composition and serialize it for the retrieve response
                        ByteArrayOutputStream objCdaStream = null;
                        // Every exception in this block is caught below and rethrown as
                        // FHIRConversionError with the CDA creation message. This includes the
                        // SException raised for an unexpected section type.
                        try {
                            // AUTHORING Device
                            ArrayList<Device> objAuthoringDeviceList = null;

                            ArrayList<MedicalPerson> objInformantList = null;
                            ArrayList<Authorization> objAuthorizationList = null;

                            LaboratorySpeciality objSpeciality = null;

                            // LabDocument takes a list of authoring devices, so the converter's
                            // single device is wrapped in a one-element list. Without a device the
                            // list stays null.
                            if (objConverter.getAuthorDevice() != null) {
                                objAuthoringDeviceList = new ArrayList<>();
                                objAuthoringDeviceList.add(objConverter.getAuthorDevice());
                            }

                            ArrayList<Section> objSectionList = objConverter.getSectionList();
                            // A speciality is set only when the converter returns exactly one
                            // section. With no sections or with two or more, objSpeciality stays
                            // null and no section type is checked.
                            if ((objSectionList != null) && (objSectionList.size() == 1)) {
                                // a single section is expected to be the laboratory speciality
                                Section objSection = objSectionList.get(0);
                                // A single section of any other type aborts the item through the
                                // exception below.
                                if (objSection instanceof LaboratorySpeciality) {
                                    objSpeciality = (LaboratorySpeciality) objSection;
                                    objTrans.stl().debug(getClass() + ":" + getName() + ": LaboratorySpeciality section found.");
                                } else {
                                    throw new SException(SExceptionInfoXDS.FHIRConversionError, "Unknown section type. Cannot find LaboratorySpeciality section.", handler().buildCfgHierarchyInfo());
                                }
                            }

                            // This only writes a debug dump of the header values; nothing the CDA
                            // creation below uses is built here.
                            printLaboratory(objTrans.stl(), strCountryCode, objConverter.getId(), objConverter.getTypeCodeString(), objConverter.getTitle(), objConverter.getEffectiveTime(), objConverter.getConfidentialityCode(),
                                    strLocale, objConverter.getPatient(), objConverter.getAuthorDevice(), objConverter.getAuthorList(), null, objConverter.getCustodian(), objConverter.getInformationRecipientList(),
                                    objConverter.getParticipantList(), objConverter.getLegalAuthenticator(), objConverter.getInFulfillmentOfList(), objConverter.getDocumentationOf(), objConverter.getEncounter(), objSpeciality);

                            // CREATE CDA
                            LabDocument objLabDocument = null;
                            objTrans.stl().startPart(getClass(), getName() + ".createCDALaboratoryDocument");
                            try {
                                // The informant and authorization lists passed here are always
                                // null in this method, and several other arguments are literal
                                // nulls. strL2TemplateFilename, resolved above, is the last
                                // argument.
                                objLabDocument = new LabDocument(
                                        strCountryCode, objConverter.getId(), objConverter.getTypeCodeString(), objConverter.getTitle(), objConverter.getEffectiveTime(), objConverter.getConfidentialityCode(),
                                        strLocale, null, null, objConverter.getPatient(), objAuthoringDeviceList, objConverter.getAuthorList(), null, objInformantList, objConverter.getCustodian(),
                                        objConverter.getInformationRecipientList(), objConverter.getLegalAuthenticator(), objConverter.getAuthenticatorList(), objConverter.getParticipantList(),
                                        objConverter.getInFulfillmentOfList(), objConverter.getDocumentationOfList(), null, objAuthorizationList, objConverter.getEncounter(), objSpeciality, strL2TemplateFilename);
                            } finally {
                                objTrans.stl().stopActPart();
                            }

                            // Serialize XML
                            objCdaStream = new ByteArrayOutputStream();
                            // The CDA of the lab document is written into memory so it can be
                            // logged and then attached as bytes.
                            new XmlSerializer().serialize(objLabDocument.getCda(), objCdaStream);

                            // Converting the whole stream to a string is skipped unless debug
                            // logging is enabled.
                            if (objTrans.stl().shouldLog().debug()) {
                                objTrans.stl().addContent(STLLevel.DEBUG, new STLContentString(objCdaStream.toString(), "CDALaboratoryReport"));
                            }
                        } catch (Exception e) {
                            throw new SException(SExceptionInfoXDS.FHIRConversionError, "Unable to create CDA from FHIR Composition information.", handler().buildCfgHierarchyInfo(), e);
                        }

                        // objDocumentList grows in the same order as items. createODDRetrieveRsp
                        // relies on this order to pair each response entry with its document.
                        objDocumentList.add(objCdaStream.toByteArray());
                    }
                    // Every attachment gets the single MimeType entry from dmMap, whatever the
                    // item.
                    createODDRetrieveRsp(objTrans, items, getDocMetadataMap().get("MimeType"), objDocumentList);
                } finally {
                    // stop handling
                    objTrans.stl().stopActPart();
                }
            } else {
                // The empty message leaves only the exception info and the configuration hierarchy
                // to describe the rejected action.
                throw new SException(SExceptionInfoXDS.UnsupportedAction, "", handler().buildCfgHierarchyInfo());
            }
        }

        // Reached only when the query or retrieve path finished without an exception.
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * Print laboratory.
     *
     * @param objSTL                        the STL object
     * @param strCountryCode                the country code
     * @param objId                         the object Identifier
     * @param strTypeCode                   the string type code
     * @param strTitle                      the string title
     * @param datEffectiveTime              the dat effective time
     * @param strConfidentialityCode        the string confidentiality code
     * @param strLocale                     the string locale
     * @param objPatient                    the patient object
     * @param objAuthoringDevice            the authoring device object
     * @param objAuthorList                 the authorList
     * @param objDataEnterer                the data enterer object
     * @param objCustodian                  the custodian
     * @param objInformationRecipientList   the information recipient list
     * @param objParticipantList            the participant list
     * @param objLegalAuthenticator         the legal authenticator object
     * @param objInFulfillmentOfList        the in fulfillment of list
     * @param objDocumentationOf            the documentation of object
     * @param objEncompassingEncounter      the encompassing encounter object
     * @param objSpeciality                 the laboratory speciality object
     *
     * @throws Exception the exception
     */
    protected void printLaboratory(STL objSTL, String strCountryCode, Identifier objId, String strTypeCode, String strTitle, Date datEffectiveTime, String strConfidentialityCode, String strLocale, EhrPatientClientDto objPatient,
            Device objAuthoringDevice, ArrayList<MedicalPerson> objAuthorList, MedicalPerson objDataEnterer, IOrganization objCustodian, ArrayList<MedicalPerson> objInformationRecipientList, ArrayList<MedicalPerson> objParticipantList,
            MedicalPerson objLegalAuthenticator, ArrayList<InFulfillmentOf> objInFulfillmentOfList, DocumentationOf objDocumentationOf, EncompassingEncounter objEncompassingEncounter, LaboratorySpeciality objSpeciality) throws Exception {
        // The guard keeps any string building from happening when debug logging is off.
        if (objSTL.shouldLog().debug()) {
            String strAuthorList = "";
            String strRecipientList = "";
            String strParticipantList = "";
            String strInFulfillmentOfList = "";

            // Each list is joined with one person or item per line. A null or empty list is shown
            // as NULL/EMPTY rather than as an empty string.
            if ((objAuthorList != null) && !objAuthorList.isEmpty()) {
                for (MedicalPerson objPerson : objAuthorList) {
                    strAuthorList += printMedicalPerson(objPerson) + "\n";
                }
            } else {
                strAuthorList = "NULL/EMPTY";
            }

            if ((objInformationRecipientList != null) && !objInformationRecipientList.isEmpty()) {
                for (MedicalPerson objPerson : objInformationRecipientList) {
                    strRecipientList += printMedicalPerson(objPerson) + "\n";
                }
            } else {
                strRecipientList = "NULL/EMPTY";
            }
            if ((objParticipantList != null) && !objParticipantList.isEmpty()) {
                for (MedicalPerson objPerson : objParticipantList) {
                    strParticipantList += printMedicalPerson(objPerson) + "\n";
                }
            } else {
                strParticipantList = "NULL/EMPTY";
            }
            if ((objInFulfillmentOfList != null) && !objInFulfillmentOfList.isEmpty()) {
                for (InFulfillmentOf objInFulfillmentOf : objInFulfillmentOfList) {
                    strInFulfillmentOfList += objInFulfillmentOf.toString() + "\n";
                }
            } else {
                strInFulfillmentOfList = "NULL/EMPTY";
            }

            // Each header value gets its own line, and objects are appended through their string
            // conversion. Data enterer and legal authenticator go through printMedicalPerson, so a
            // null there appears as an empty value.
            StringBuffer objBuffer = new StringBuffer();
            objBuffer.append("CountryCode=" + strCountryCode + "\n");
            objBuffer.append("Identifier=" + objId + "\n");
            objBuffer.append("TypeCode=" + strTypeCode + "\n");
            objBuffer.append("EffectiveTime=" + datEffectiveTime + "\n");
            objBuffer.append("ConfidentialityCode=" + strConfidentialityCode + "\n");
            objBuffer.append("Locale=" + strLocale + "\n");
            objBuffer.append("Patient=" + objPatient + "\n");
            objBuffer.append("AuthoringDevice=" + objAuthoringDevice + "\n");
            objBuffer.append("AuthorList=" + strAuthorList + "\n");
            objBuffer.append("DataEnterer=" + printMedicalPerson(objDataEnterer) + "\n");
            objBuffer.append("LegalAuthenticator=" + printMedicalPerson(objLegalAuthenticator) + "\n");
            objBuffer.append("Custodian=" + objCustodian + "\n");
            objBuffer.append("InformationRecipientList=" + strRecipientList + "\n");
            objBuffer.append("ParticipantList=" + strParticipantList + "\n");
            objBuffer.append("InFulfillmentOfList=" + strInFulfillmentOfList + "\n");
            objBuffer.append("DocumentationOf=" + objDocumentationOf + "\n");
            objBuffer.append("EncompassingEncounter=" + objEncompassingEncounter + "\n");
            objBuffer.append("Speciality=" + objSpeciality + "\n");

            // The whole dump is added as one STL content labelled with the handler name.
            objSTL.addContent(STLLevel.DEBUG, new STLContentString(objBuffer.toString(), getName() + ".printLaboratory"));
        }
    }

    /**
     * Prints the medical person.
     *
     * @param objMedicalPerson
     *            the medical person
     * @return the medical person string
     * @throws Exception
     *             the exception
     */
    private String printMedicalPerson(MedicalPerson objMedicalPerson) throws Exception {
        // Returns an empty string rather than null, so callers can concatenate the result
        // directly. This also applies when the wrapper exists but holds no person.
        if ((objMedicalPerson == null) || (objMedicalPerson.getPerson() == null)) {
            return "";
        }

        IPerson objPerson = objMedicalPerson.getPerson();

        // Array-valued name parts, titles and uids are rendered with Arrays.toString; for example,
        // a one-element surname array appears as "[X]".
        String strPerson = "Person: Surname=" + Arrays.toString(objPerson.getSurname()) + ", Given=" + Arrays.toString(objPerson.getGivenName()) + ", Title=" + Arrays.toString(objPerson.getTitle()) + ", Display="
                + objPerson.getDisplayName() + ", UID=" + Arrays.toString(objPerson.getUid())
                + ", User Root ID=" + objMedicalPerson.getUniversalId()
                + ", ClassCode=" + objMedicalPerson.getClassCode() + ", TypeCode=" + objMedicalPerson.getTypeCode()
                + ", Time=" + objMedicalPerson.getEffectiveTime();

        // The organisation line is appended only when a login organisation is present.
        if (objPerson.getLoginOrganisation() != null) {
            strPerson += "\nOrganization: Root OID=" + objPerson.getLoginOrganisation().getOid() + ", Ext OID=" + objPerson.getLoginOrganisation().getOidExt() + ", Name=" + objPerson.getLoginOrganisation().getOrganisationName();
        }

        return strPerson;
    }

    /**
     * Performs FHIR queries for the patient's Composition resources and returns a list of composition abstracts.
     *
     * @param objTrans
     *            the trans
     * @param strPatientID
     *            the patient id (KVNR)
     * @return the list of composition abstracts
     * @throws SException
     *             the exception
     */
    private List<CompositionAbstract> getCompositionList(XdsTransactionInstance objTrans, String strPatientID) throws SException {
        // The list is created empty up front, so a search without any patient or composition
        // returns an empty list, never null.
        List<CompositionAbstract> objCompositionAbstractList = new ArrayList<>();

        objTrans.stl().startPart(getClass(), getName() + ".getCompositionList");

        // The inner catch converts any failure into an SException with UnexpectedError and the
        // original message. The outer finally closes the STL part on both the normal and the error
        // path.
        try {
            try {

                // 1. Query the Patient resources by identifier
                // -> Returns a list of patient references
                long start = System.currentTimeMillis();

                // The first search asks only for patient ids via _elements=id. Several Patient
                // resources may share the identifier, and each is queried separately below.
                FHIRRestClient.FHIRRestRsp objFHIRRsp = performFHIRSearch(objTrans, "Patient", "identifier=" + URLEncoder.encode(strPatientID, "UTF-8") + "&_elements=id");

                objTrans.stl().debug(getClass() + ":" + getName() + ": Performed FHIR patient query for patientID '" + strPatientID + "' in " + (System.currentTimeMillis() - start) + " millis.");

                // Only entries whose resourceType is Patient and whose id is non-empty end up in
                // this list.
                ArrayList<String> objPatientIDList = getResourceIDList(objTrans, objFHIRRsp.jsonData(), "Patient");
                objTrans.stl().debug(getClass() + ":" + getName() + ": Count of returned patient references=" + objPatientIDList.size());

                // loop over the found/returned reference patientID's and retrieve the related compositions
                for (String strPatID : objPatientIDList) {
                    objTrans.stl().debug(getClass() + ":" + getName() + ": Perform FHIR composition query for patient with reference id '" + strPatID + "'.");

                    // 2. Query the Composition resources of the patient
                    // -> Returns a list of compositions
                    long startC = System.currentTimeMillis();
                    // Each patient's Composition search reuses objFHIRRsp, and compositions of all
                    // patients are appended to the same result list. A composition returned for
                    // two patients therefore appears twice.
                    objFHIRRsp = performFHIRSearch(objTrans, "Composition", "patient=" + URLEncoder.encode(strPatID, "UTF-8"));

                    objTrans.stl().debug(getClass() + ":" + getName() + ": Performed FHIR composition query for patient '" + strPatID + "' in " + (System.currentTimeMillis() - startC) + " millis.");

                    ArrayList<JSONObject> jsonCompositionList = getResourceList(objTrans, objFHIRRsp.jsonData(), "Composition");

                    if ((jsonCompositionList != null) && !jsonCompositionList.isEmpty()) {
                        // loop over each found composition
                        for (JSONObject jsonComposition : jsonCompositionList) {
                            // The id becomes the document entry identifier in the query path and
                            // the lookup key in the retrieve path.
                            String strResourceID = jsonComposition.getString("id");

                            // get title from Composition
                            String strTitle = jsonComposition.getString("title");

                            // get the authorInstitution from related Organisation custodian
                            String strAuthorInstitution = null;
                            // The null check lets a composition without a custodian pass, and its
                            // author institution then stays null.
                            JSONObject jsonCustodianRef = (JSONObject) jsonComposition.get("custodian", false);
                            if (jsonCustodianRef != null) {
                                String strCustodianRef = jsonCustodianRef.getString("reference");
                                objTrans.stl().debug(getClass() + ":" + getName() + ": Custodian.reference=" + strCustodianRef);
                                // The reference must be a relative "Type/id" pair; for example,
                                // "Organization/42" gives the resource type searched next and the
                                // id used for _id. Any other number of parts throws, and the outer
                                // catch fails the whole composition list.
                                String[] strRefArray = strCustodianRef.split("/");
                                if ((strRefArray != null) && (strRefArray.length == 2)) {
                                    objTrans.stl().debug(getClass() + ":" + getName() + ": Reference=" + Arrays.toString(strRefArray));

                                    // make new query check to get custodian data
                                    FHIRRestClient.FHIRRestRsp objRsp = performFHIRSearch(objTrans, strRefArray[0], "_id=" + URLEncoder.encode(strRefArray[1], "UTF-8"));
                                    // The result is filtered to the resource type named in the
                                    // reference, and only its first entry is used.
                                    ArrayList<JSONObject> jsonResourceList = getResourceList(objTrans, objRsp.jsonData(), strRefArray[0]);
                                    if ((jsonResourceList != null) && !jsonResourceList.isEmpty()) {
                                        JSONObject jsonCustodian = jsonResourceList.get(0);
                                        String strCustodianOID = "";
                                        // The extension of the organisation's first identifier
                                        // that has a value serves as the OID part of the XON
                                        // string. Without such an identifier the OID stays empty.
                                        ArrayList<Identifier> objOrgIdList = mapIdentifierArray(objTrans, jsonCustodian, false);
                                        if ((objOrgIdList != null) && !objOrgIdList.isEmpty()) {
                                            strCustodianOID = objOrgIdList.get(0).getExtension();
                                            objTrans.stl().debug(getClass() + ":" + getName() + ": Custodian Name=" + strCustodianOID);
                                        }
                                        // optString is used here where the composition fields
                                        // above use getString. With an empty name, getXONFormat
                                        // returns an empty string.
                                        String strOrgName = jsonCustodian.optString("name");

                                        objTrans.stl().debug(getClass() + ":" + getName() + ": Custodian Name=" + strOrgName);
                                        // No OID extension is passed, so the result is at most the
                                        // name-plus-OID form.
                                        strAuthorInstitution = getXONFormat(strOrgName, strCustodianOID, null);
                                        objTrans.stl().debug(getClass() + ":" + getName() + ": Custodian XON Format=" + strAuthorInstitution);
                                    }
                                } else {
                                    throw new Exception(getClass() + ":" + getName() + ": Cannot split reference to resourceType and referenceID. Reference=" + ((strRefArray == null) ? "NULL" : Arrays.toString(strRefArray)));
                                }
                            }

                            // get date from Composition
                            String strDate = jsonComposition.getString("date");
                            // The converted date becomes the effective date of the document entry
                            // built in execute.
                            Date datEffectiveDate = DateTimeUtilities.getFHIRDateTime(strDate);
                            objTrans.stl().trace("getCompositionList: Date (original=" + strDate + ")=" + datEffectiveDate);

                            // The third constructor argument is null for every composition built
                            // here.
                            CompositionAbstract objCompositionAbstract = new CompositionAbstract(strResourceID, strTitle, null, datEffectiveDate, strAuthorInstitution);
                            objCompositionAbstractList.add(objCompositionAbstract);
                        }
                    }
                }
                return objCompositionAbstractList;
            } catch (Exception e) {
                throw new SException(SExceptionInfo.UnexpectedError, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
            }
        } finally {
            objTrans.stl().stopActPart();
        }
    }

    /**
     * Methode to build HL7 XON format string for organisation name, OID, and extension.
     *
     * @param strOrgName
     *            the organisation name
     * @param strOrgId
     *            the organisation oid
     * @param strOrgIdExt
     *            the organisation oid extension
     * @return the XON format string
     * @throws Exception
     *             the exception
     */
    private String getXONFormat(String strOrgName, String strOrgId, String strOrgIdExt) throws Exception {
        String strOrganizationXON = "";

        // The cases are tried from the most complete down. With name "Lab A", OID "1.2.3" and
        // extension "X9" the result is "Lab A^^^^^1.2.3&ISO^^^^X9". Without the extension it is
        // "Lab A^^^^^^^^^1.2.3", and with only a name it is "Lab A". An OID or extension without a
        // name yields an empty string.
        if ((strOrgName != null) && !strOrgName.equals("") && (strOrgId != null) && !strOrgId.equals("") && (strOrgIdExt != null) && !strOrgIdExt.equals("")) {
            // XON with all organisation data
            strOrganizationXON = strOrgName + "^^^^^" + strOrgId + "&ISO^^^^" + strOrgIdExt;
        } else
            if ((strOrgName != null) && !strOrgName.equals("") && (strOrgId != null) && !strOrgId.equals("")) {
                // XON with organisation name and oid
                strOrganizationXON = strOrgName + "^^^^^^^^^" + strOrgId;
            } else
                if ((strOrgName != null) && !strOrgName.equals("")) {
                    // XON with organisation name
                    strOrganizationXON = strOrgName;
                }

        return strOrganizationXON;
    }

    /**
     * Map identifier array.
     *
     * @param objTrans
     *            the trans object
     * @param jsonParent
     *            the json parent object
     * @param bolIsRequired
     *            is required flag
     * @return the array list
     * @throws Exception
     *             the exception
     */
    private ArrayList<Identifier> mapIdentifierArray(XdsTransactionInstance objTrans, JSONObject jsonParent, boolean bolIsRequired) throws Exception {
        // The result stays null, not empty, when the identifier array is missing or has no
        // elements, so callers must check for null.
        ArrayList<Identifier> objIdentifierList = null;

        // bolIsRequired is passed through as the second argument of get; getCompositionList calls
        // this with false.
        JSONArray jsonIdentifierArray = (JSONArray) jsonParent.get("identifier", bolIsRequired);

        if (jsonIdentifierArray != null && jsonIdentifierArray.length() > 0) {
            objIdentifierList = new ArrayList<>();

            for (int i = 0; i < jsonIdentifierArray.length(); i++) {
                JSONObject jsonID = jsonIdentifierArray.getJSONObject(i);

                // optString lets identifiers without a value or system still be built. Those
                // without a value are then dropped by the hasValue check, so the list may be empty
                // but not null.
                String strIdValue = jsonID.optString("value");
                String strIdSystem = jsonID.optString("system");
                Identifier objIdentifier = new Identifier(strIdSystem, strIdValue);
                objTrans.stl().debug("mapIdentifierArray: Identifier=" + objIdentifier);

                if ((objIdentifier != null) && objIdentifier.hasValue()) {
                    objIdentifierList.add(objIdentifier);
                }
            }
        }

        return objIdentifierList;
    }

    /**
     * Gets the resource id list.
     *
     * @param objTrans
     *            the transaction instance
     * @param jsonBundle
     *            the FHIR bundle in JSONObject
     * @param strResourceType
     *            the resource type
     * @return the resource id list
     * @throws Exception
     *             the exception
     */
    private ArrayList<String> getResourceIDList(XdsTransactionInstance objTrans, JSONObject jsonBundle, String strResourceType) throws Exception {
        // Each call opens and closes its own STL part, nested inside the caller's part.
        objTrans.stl().startPart(getClass(), getName() + ".getResourceIDList");

        try {
            ArrayList<String> objResourceIDList = new ArrayList<>();

            // A bundle without an entry array yields an empty list and a warning.
            JSONArray jsonEntryArray = (JSONArray) jsonBundle.get("entry");
            if (jsonEntryArray != null) {
                objTrans.stl().debug(getClass() + ":" + getName() + ": Entry count from FHIR query=" + jsonEntryArray.length());

                // loop over found resources
                for (int i = 0; i < jsonEntryArray.length(); i++) {
                    JSONObject jsonEntry = jsonEntryArray.getJSONObject(i);

                    if (jsonEntry != null) {
                        JSONObject jsonResource = (JSONObject) jsonEntry.get("resource");

                        if (jsonResource != null) {
                            String strRsrcType = jsonResource.getString("resourceType");
                            objTrans.stl().debug(getClass() + ":" + getName() + ": ResourceType=" + strRsrcType);

                            // Entries of any other resource type in the bundle are skipped without
                            // a log line.
                            if ((strRsrcType != null) && strRsrcType.equals(strResourceType)) {
                                String strResourceID = jsonResource.getString("id");
                                objTrans.stl().debug(getClass() + ":" + getName() + ": " + strResourceType + ".id=" + strResourceID);

                                // An entry with an empty id is logged together with the whole
                                // bundle and left out, so the list holds only usable ids.
                                if ((strResourceID == null) || strResourceID.equals("")) {
                                    objTrans.stl().error(getClass() + ":" + getName() + ": " + strResourceType + " id is null or empty. \n" + jsonBundle.toString());
                                } else {
                                    objResourceIDList.add(strResourceID);
                                }
                            }
                        } else {
                            objTrans.stl().warn(getClass() + ":" + getName() + ": Resource is NULL.");
                        }
                    } else {
                        objTrans.stl().warn(getClass() + ":" + getName() + ": Entry is NULL. No single entry from composition query returned.");
                    }
                }
            } else {
                objTrans.stl().warn(getClass() + ":" + getName() + ": Entry Array is NULL. No single entry from composition query returned.");
            }

            return objResourceIDList;
        } finally {
            objTrans.stl().stopActPart();
        }
    }

    /**
     * Gets a list of resources from FHIR Bundle depending on given strResourceType param.
     *
     * @param objTrans
     *            the transaction instance
     * @param jsonBundle
     *            the FHIR bundle in JSONObject
     * @param strResourceType
     *            the resource type
     * @return the resource list
     * @throws Exception
     *             the exception
     */
    private ArrayList<JSONObject> getResourceList(XdsTransactionInstance objTrans, JSONObject jsonBundle, String strResourceType) throws Exception {
        objTrans.stl().startPart(getClass(), getName() + ".getResourceList");

        try {
            // Works like getResourceIDList but keeps the whole resource object and does not drop
            // resources whose id is empty.
            ArrayList<JSONObject> objResourceList = new ArrayList<>();

            JSONArray jsonEntryArray = (JSONArray) jsonBundle.get("entry");
            if (jsonEntryArray != null) {
                objTrans.stl().debug(getClass() + ":" + getName() + ": Entry count from FHIR query=" + jsonEntryArray.length());

                // loop over found resources
                for (int i = 0; i < jsonEntryArray.length(); i++) {
                    JSONObject jsonEntry = jsonEntryArray.getJSONObject(i);

                    if (jsonEntry != null) {
                        JSONObject jsonResource = (JSONObject) jsonEntry.get("resource");

                        if (jsonResource != null) {
                            String strRsrcType = jsonResource.getString("resourceType");
                            objTrans.stl().debug(getClass() + ":" + getName() + ": ResourceType=" + strRsrcType);

                            if ((strRsrcType != null) && strRsrcType.equals(strResourceType)) {
                                String strResourceID = jsonResource.getString("id");
                                objTrans.stl().debug(getClass() + ":" + getName() + ": Found " + strResourceType + " with id=" + strResourceID);

                                objResourceList.add(jsonResource);
                            }
                        } else {
                            objTrans.stl().warn(getClass() + ":" + getName() + ": Resource is NULL.");
                        }
                    } else {
                        objTrans.stl().warn(getClass() + ":" + getName() + ": Entry is NULL. No single entry from composition query returned.");
                    }
                }
            } else {
                objTrans.stl().warn(getClass() + ":" + getName() + ": Entry Array is NULL. No single entry from composition query returned.");
            }

            return objResourceList;
        } finally {
            objTrans.stl().stopActPart();
        }
    }

    /**
     * Performs a FHIR Search request and returns the response.
     *
     * @param objTrans
     *            the transaction instance
     * @param strResource
     *            the FHIR resource to be searched
     * @param strQuery
     *            the FHIR query for the search request
     * @return the FHIR REST Response
     * @throws SException
     *             the exception
     * @throws JSONException
     *             the JSON exception
     */
    private FHIRRestClient.FHIRRestRsp performFHIRSearch(XdsTransactionInstance objTrans, String strResource, String strQuery) throws SException, JSONException {
        objTrans.stl().startPart(getClass(), getName() + ".performFHIRSearch");

        try {
            objTrans.stl().debug(getClass() + ":" + getName() + ": CDR URL=" + objCDRUrl.url());
            // A new REST client is built from the configured endpoint for every search. The client
            // name and the last two arguments are fixed.
            FHIRRestClient objFHIRClient = new FHIRRestClient(objCDRUrl, objTrans.stl(), "XDLabOddHandler", null, true);

            // The page size parameter is appended with the fitting separator. "_id=abc" becomes
            // "_id=abc&_count=999", and an empty query becomes "?_count=999".
            return objFHIRClient.search(strResource, strQuery + ((strQuery == null) || strQuery.equals("") ? "?_count=999" : "&_count=999"));
        } finally {
            objTrans.stl().stopActPart();
        }
    }

    /**
     * Adds the XDS obj to xml.
     *
     * @param objTrans
     *            the trans
     * @param registryObjectList
     *            the registry object list
     * @param container
     *            the container with the XDS objects
     */
    private void addXdsObjToXml(XdsTransactionInstance objTrans, Element registryObjectList, XdsContainerBase<?> container) {
        // The whole container is logged as XML text before its nodes are copied.
        objTrans.stl().addContent(STLLevel.DEBUG, new STLContentString(container.toString(new XdsObjToStringCfg(true, false, true)), STLContentDescriptions.XmlAsText));

        for (int i = 0; i < container.size(); i++) {
            XdsObjBase obj = container.get(i);
            objTrans.stl().info(getClass() + ":" + getName() + ": addXdsObjToXml :" + obj.getClass().getName() + " (" + obj.getId() + ")");
            // import the node into the target document before appending it
            registryObjectList.appendChild(registryObjectList.getOwnerDocument().importNode(obj.getXmlRef(), true));
        }
    }

    /**
     * Creates the ODD rsp parser.
     *
     * @param objTrans
     *            the transaction instance
     * @param xmlDocument
     *            the xml document
     * @return the ODD rsp parser
     * @throws Exception
     *             the exception
     */
    private XdsSubmitRqQueryRspParser createODDRspParser(XdsTransactionInstance objTrans, Document xmlDocument) throws Exception {
        objTrans.stl().startPart(getClass(), getName() + ".createODDRspParser");
        try {
            // The parser works on the root element of the document produced by
            // MetadataOnDemandCreator, not on the transaction's response.
            XdsSubmitRqQueryRspParser objODDRspParser = new XdsSubmitRqQueryRspParser(xmlDocument.getDocumentElement(), objTrans.stl());

            String storedQueryID = objTrans.queryRequestParser().getQueryRq().getStoredQueryID();
            // Only for the stored query id compared here are empty associations and all submission
            // sets stripped. This happens before execute copies the objects into the response.
            if ((storedQueryID != null) && (storedQueryID.equals("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d"))) {
                // For this stored query remove the empty Assocs and the SubSets
                objTrans.stl().debug(getClass() + ":" + getName() + ": found '" + storedQueryID + "' action - removing Assocs and Subsets");
                objODDRspParser.removeAssocsIfEmpty();
                objODDRspParser.removeSubSets();
            }

            // remove empty classifications
            objODDRspParser.removeClassificationIfEmpty();

            // Empty classifications have been removed for every stored query by the time the
            // parser is returned.
            return objODDRspParser;

        } finally {
            objTrans.stl().stopActPart();
        }
    }

    /**
     * Create the document response for an odd request, with one document response per retrieve item.
     *
     * @param objTrans
     *            The transaction instance.
     * @param items
     *            The retrieve items (home community id, repository and document unique id).
     * @param strMimeType
     *            The mime type string.
     * @param documentList
     *            The document of each item.
     * @throws SException
     *             the exception
     */
    protected void createODDRetrieveRsp(XdsTransactionInstance objTrans, List<XdsRetrieveItem> items, String strMimeType, List<byte[]> documentList) throws SException {
        objTrans.stl().startPart(getClass(), getName() + ".createODDRetrieveRsp");
        try {
            Document doc;
            try {
                // A fresh DOM document with RetrieveDocumentSetResponse as its root is built for
                // the response. A parser configuration failure becomes UnexpectedError.
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);
            } catch (Exception e) {
                throw new SException(SExceptionInfo.UnexpectedError, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
            }

            List<SoapAttachment> listAttachs = new ArrayList<>();
            // items and documentList are index-aligned. Entry i of the response echoes the ids of
            // item i, and its attachment carries documentList.get(i), so both lists must share the
            // same order.
            for (int i = 0; i < items.size(); i++) {
                // getOwnerDocument on the root returns doc itself, so every element here is
                // created in the response document.
                Element documentResponse = doc.getDocumentElement().getOwnerDocument().createElementNS("urn:ihe:iti:xds-b:2007", "DocumentResponse");

                Element homeCommunityId = doc.getDocumentElement().getOwnerDocument().createElementNS("urn:ihe:iti:xds-b:2007", "HomeCommunityId");
                Element repositoryUniqueId = doc.getDocumentElement().getOwnerDocument().createElementNS("urn:ihe:iti:xds-b:2007", "RepositoryUniqueId");
                Element documentUniqueId = doc.getDocumentElement().getOwnerDocument().createElementNS("urn:ihe:iti:xds-b:2007", "DocumentUniqueId");
                Element mimeType = doc.getDocumentElement().getOwnerDocument().createElementNS("urn:ihe:iti:xds-b:2007", "mimeType");

                documentResponse.appendChild(homeCommunityId);
                documentResponse.appendChild(repositoryUniqueId);
                documentResponse.appendChild(documentUniqueId);
                documentResponse.appendChild(mimeType);

                // The ids are echoed unchanged from the request item, so each document can be
                // matched to what was requested.
                homeCommunityId.setTextContent(items.get(i).hcID());
                repositoryUniqueId.setTextContent(items.get(i).repoUid());
                documentUniqueId.setTextContent(items.get(i).docUid());
                mimeType.setTextContent(strMimeType);

                doc.getDocumentElement().appendChild(documentResponse);

                // SoapAttachment with document content
                ByteArrayDataSource ds = new ByteArrayDataSource(documentList.get(i), strMimeType);
                DataHandler datahandl = new DataHandler(ds);

                // The useXOP attribute, which defaults to true, is passed negated as the sixth
                // argument. That argument is therefore false unless useXOP is configured as false.
                SoapAttachment myAttachment = new SoapAttachment(datahandl, datahandl.getContentType(), null, "urn:ihe:iti:xds-b:2007", "Document",
                        !handler().getAttrValBool("useXOP", true), "DocumentResponse");

                listAttachs.add(myAttachment);
            }

            // RegistryResponse is created after the loop but inserted before the first child, so
            // it precedes all DocumentResponse elements. With no items the first child is null,
            // and insertBefore then appends it as the only child.
            Element registryResponse = doc.getDocumentElement().getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryResponse");
            registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
            doc.getDocumentElement().insertBefore(registryResponse, doc.getDocumentElement().getFirstChild());

            // The root element and all attachments are set as the transaction's SOAP response in
            // one call.
            objTrans.data().createSetSoapRsp(doc.getDocumentElement(), objTrans.stl(), listAttachs);
        } finally {
            objTrans.stl().stopActPart();
        }

    }

    /**
     * Gets the source record target info.
     *
     * @param strPatientID
     *            the patient id
     * @param strFamilyName
     *            the family name
     * @param strGivenName
     *            the given name
     * @param strBirthdate
     *            the birthdate
     * @return the source record target info
     * @throws SException
     *             the exception
     */
    public List<String> getSrcRecTargetInfo(String strPatientID, String strFamilyName, String strGivenName, String strBirthdate) throws SException {
        // Each part counts as present only when it is non-null and non-empty.
        boolean bolHasPatientID = ((strPatientID != null) && (strPatientID.length() > 0));
        boolean bolHasFamilyName = ((strFamilyName != null) && (strFamilyName.length() > 0));
        boolean bolHasGivenName = ((strGivenName != null) && (strGivenName.length() > 0));
        boolean bolHasBirthdate = ((strBirthdate != null) && (strBirthdate.length() > 0));

        // At least one part must be present; otherwise MetadataCreationException is thrown before
        // any list is built.
        if (!bolHasPatientID && !bolHasFamilyName && !bolHasGivenName && !bolHasBirthdate) {
            throw new SException(SExceptionInfoXDS.MetadataCreationException, "Unable to create SourcePatientInfo. No information available.", handler().buildCfgHierarchyInfo());
        }

        List<String> objPatientInfoList = new ArrayList<>();

        // Entries follow field order: id as PID-3, name as PID-5 and birthdate as PID-7. For
        // example, family "F" without a given name gives "PID-5|F^", and given "G" alone gives
        // "PID-5|^G".
        if (bolHasPatientID) {
            objPatientInfoList.add("PID-3|" + strPatientID);
        }
        if (bolHasFamilyName || bolHasGivenName) {
            objPatientInfoList.add("PID-5|" + (bolHasFamilyName ? strFamilyName : "") + "^" + (bolHasGivenName ? strGivenName : ""));
        }
        if (bolHasBirthdate) {
            objPatientInfoList.add("PID-7|" + strBirthdate);
        }

        return objPatientInfoList;
    }

    /**
     * Returns the Document Mapping map.
     *
     * @return the dmMap
     */
    public HashMap<String, String> getDocMetadataMap() {
        // The live map filled in classLoaded is returned, not a copy, so callers share the
        // handler's state.
        return dmMap;
    }

    /**
     * Returns the Submission Mapping map.
     *
     * @return the ssmMap
     */
    public HashMap<String, String> getSubSetMetadataMap() {
        // Like getDocMetadataMap, this returns the map filled in classLoaded itself.
        return ssmMap;
    }
}
