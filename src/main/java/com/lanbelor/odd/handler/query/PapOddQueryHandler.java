package com.lanbelor.odd.handler.query;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoPAP;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.id.IDGeneratorRandomUUID;
import com.lanbelor.odd.data.ODDSubmitEntry;
import com.lanbelor.odd.util.ODDUtil;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.translog.log.obj.STLContentObjToString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Builds the ODD entry for a patient's policy registry: the author institution comes from the
 * caller's organization, and the event codes are the use cases that the patient's policy document
 * grants to that organization.
 */
public class PapOddQueryHandler extends ODDQueryBaseHandler {
    private String customUsedCase;
    private WSE hpdEndpoint;
    private CodeObject policyCodeSystem;
    // Flag is used to indicate an old HaffNet Policy
    private boolean hasOldHaffNetPolicy = false;

    /**
     * The policy value set and the custom use-case code system are mandatory and fail loading when
     * absent; the HPD endpoint is optional, and when it is null the HPD name lookup is skipped.
     */
    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();

        policyCodeSystem = handler().getCLNotNull("policyValueSet");
        customUsedCase = handler().getCINotNull("customUsedCaseCodeSystem").getValue();
        hpdEndpoint = (WSE) handler().getCI("hpdEndpoint");
    }

    /**
     * 1. Queries the PAP registry for all approved documents of the patient
     * 2. The XACML document is retrieved from the repository, BPPC event codes are collected
     * 3. The PolicySets valid for the LE are extracted from the XACML document in order to find the corresponding Classification
     * 4. Create ODDEntry with an own EventCode for every valid UseCase.
     *
     * @param trans
     * @return The generated ODD entry with the EventCodes of the valid usecases of the given LE.
     * @throws SException
     */
    @Override
    protected ODDSubmitEntry createODDEntry(XdsTransactionInstance trans) throws SException {
        // Every startPart is paired with stopActPart in the finally block, so the log part is
        // closed even when an exception is thrown.
        trans.stl().startPart(getClass(), "createODDEntry");
        try {
            if (getXdsRegistry(trans) == null || getXdsRepository(trans) == null)
                throw new SException(SExceptionInfo.WSEIsNull, handler().buildCfgHierarchyInfo());

            String xspaOrgID = (String) SAMLAssertionReader.XSPA_ORG_ID.read(getSamlAssertion(trans), true);
            String authInst = getDocMetadataMap().get("AuthorInstitution");
            // Rejects an AuthorInstitution that is empty or only whitespace.
            if ((authInst.trim().length() == 0) || (authInst.equals(""))) {
                throw new SException(
                        SExceptionInfo.MandatoryValueToResolveIsNull,
                        "AuthorInstitution must be available in Metadata-Config!",
                        handler().buildCfgHierarchyInfo());
            }
            // Guarantees that indexOf("^") below is at least 0, so the substring cannot throw.
            if (!authInst.contains("^"))
                throw new SException(
                        SExceptionInfo.NotSupportedOrActivated,
                        "AuthorInstitution is not correctly split using '^' ",
                        handler().buildCfgHierarchyInfo());

            // Set organization name from metadata config as default
            // Extract it from assertion
            String xspaOrgName = authInst.substring(0, authInst.indexOf("^"));

            try {
                // Reading with true makes a missing name throw, which leads to the HPD lookup and
                // then to the config default.
                xspaOrgName = (String) SAMLAssertionReader.XSPA_ORG_NAME.read(getSamlAssertion(trans), true);
            } catch (Exception e) {
                // ..no organization name in assertion, try it from HPD!
                if (hpdEndpoint != null) {
                    trans.stl().debug("OrganizationName for ID='" + xspaOrgID + "' not in Assertion, trying to retrieve OrganizationName from HPD...", e);
                    try {
                        xspaOrgName = ODDUtil.queryHpdForOrgName(xspaOrgID, hpdEndpoint, trans.stl());
                    } catch (Exception ex) {
                        // keep default
                        trans.stl().warn("Unable to retrieve OrganizationName from HPD, using default from config...", ex.getMessage());
                    }
                } else
                    trans.stl().debug("Unable to retrieve OrgName from Assertion and no HPD Endpoint set!", e.getMessage());
            }

            // Set the author institution to hospital id of owner, overwriting value from metadata-config
            getDocMetadataMap().put("AuthorInstitution", xspaOrgName + "^^^^^^^^^" + xspaOrgID);
            // Nine carets put the organization ID in the tenth XON component, for example
            // "Clinic^^^^^^^^^1.2.3". Document and submission set must carry the same value.
            getSubSetMetadataMap().put("AuthorInstitution", xspaOrgName + "^^^^^^^^^" + xspaOrgID);

            // This must run after the AuthorInstitution overrides so that the entry is built with
            // the caller's organization.
            ODDSubmitEntry entry = super.createODDEntry(trans);

            // Set status to "Approved" for correct aggregation
            ((DocumentItem) entry.getDoc()).setDocumentStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
            // set a NEW logical id for generated ODD
            ((DocumentItem) entry.getDoc()).setLogicalID(new IDGeneratorRandomUUID("urn:uuid:").generate());
            trans.stl().addContent(STLLevel.DEBUG, new STLContentObjToString(policyCodeSystem, "PolicyCodeSystem"));

            ArrayList<IHEClassification> eventCodeList = new ArrayList<IHEClassification>();
            ArrayList<String> srcRecordTargetInfo = new ArrayList<String>();

            // Only the primary language subtag is passed on: "de-CH" gives "de", and a code
            // without '-' is used whole.
            String language = getDocMetadataMap().get("LanguageCode").split("-")[0];
            try {
                // The event codes and record target info are filled into these lists in place; the
                // returned document is not used here.
                retrieveUCs(trans, getXdsRegistry(trans), getXdsRepository(trans), entry.getPatientID().getXdsCX(), xspaOrgID, eventCodeList, srcRecordTargetInfo, language);
            } catch (Exception e) {
                throw new SException(SExceptionInfo.UnexpectedError, handler().buildCfgHierarchyInfo(), e);
            }

            trans.stl().info("Adding retrieved EventCodes: " + eventCodeList);
            // add EventCodes to generated ODD entry (as representations of UseCases)
            entry.getDoc().getEventCode().addAll(eventCodeList);

            // add source patient info for used OID patIds sections in PAP-Policy
            entry.getDoc().setSourceRecordTargetInfo(srcRecordTargetInfo);

            // If no policy or no valid use case was found, the entry is still returned, just
            // without added event codes.
            return entry;
        } finally {
            trans.stl().stopActPart();
        }
    }

    /**
     * Queries the insurance's PAP for all approved XDSDocuments. Filters the bppc's
     * for the allowed usecase list of LE and adds the matching event codes
     * to the result list.
     *
     * @param trans                 Trans instance
     * @param wseReg                Registry WSE
     * @param wseRepo               Repo WSE for retrieve
     * @param patID                 PatientID for XDS-Query
     * @param xspaOrgID             organization id of the requesting LE
     * @param eventCodes            return list for filtered bppc usecases
     * @param srcRecordTargetInfo   return list
     * @param lang                  current document language
     * @return Returns the retrieved XACML document, or null if none or no valid policies were found
     */
    private org.w3c.dom.Document retrieveUCs(XdsTransactionInstance trans, WSE wseReg, WSE wseRepo, String patID, String xspaOrgID,
                                             List<IHEClassification> eventCodes, List<String> srcRecordTargetInfo, String lang) throws SException {
        trans.stl().startPart(getClass(), "retrieveUCs");
        try {
            CodeQueryParameter ec = null;

            // Should get only all APPROVED docs
            XdsDocs docs = ODDUtil.queryDocsGetAll(trans, wseReg, patID, ec, new String[]{"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"});

            // No documents means no policy, so both output lists stay empty.
            if (docs.size() == 0) {
                trans.stl().warn("No Document returned from PAP!");
                return null;
            }

            org.w3c.dom.Document xacml = null;
            boolean addSrcRecTargetInfo = true;

            Iterator<XdsDoc> iter = docs.iterator();
            // retrieve all approved documents from PAP
            HashMap<String, XdsValueClassification> bppcMap = new HashMap<String, XdsValueClassification>();
            while (iter.hasNext()) {
                XdsDoc doc = iter.next();
                XdsValueClassification formatCode;
                try {
                    formatCode = XdsDoc.T_FormatCode.getXValue(doc);
                } catch (Exception e) {
                    throw new SException(
                            SExceptionInfoXDS.UnableToReadMetadataAttribute,
                            XdsDoc.T_FormatCode.getId() + ", " + e.getMessage(),
                            trans.actHandlerExecuted().buildCfgHierarchyInfo(),
                            e);
                }

                trans.stl().debug(
                        "Checking document: UUID=" + doc.getUUID(false) +
                                " : UniqueID=" + doc.getUniqueId(false) +
                                " : FormatCode=" + formatCode.getNodeRepresentation());

                // check for XACML document
                if ("urn:ts:acs:xacml".equalsIgnoreCase(formatCode.getNodeRepresentation())) {
                    trans.stl().debug("Is a XACML 'urn:ts:acs:xacml'");
                    // XACML and APPC consent documents share the single policy slot, so a second
                    // policy of either kind fails the whole query.
                    if (xacml != null)
                        throw new SException(
                                SExceptionInfoPAP.InvalidXACMLPolicySet,
                                "Multiple XACML Documents found!",
                                trans.actHandlerExecuted().buildCfgHierarchyInfo());

                    xacml = ODDUtil.retrieveDocument(trans, doc, wseRepo);
                } else if ("urn:ihe:iti:appc:2016:consent".equalsIgnoreCase(formatCode.getNodeRepresentation())) {
                    if (xacml != null)
                        throw new SException(
                                SExceptionInfoPAP.InvalidXACMLPolicySet,
                                "Multiple XACML Documents found!",
                                trans.actHandlerExecuted().buildCfgHierarchyInfo());

                    xacml = ODDUtil.retrieveDocument(trans, doc, wseRepo);
                }
                // check for BPPC documents
                else if ("urn:ihe:iti:bppc:2007".equalsIgnoreCase(formatCode.getNodeRepresentation())) {
                    trans.stl().debug("Is a BPPC");

                    ArrayList<XdsValueClassification> evCodes = null;
                    try {
                        evCodes = XdsDoc.T_EventCode.getXValue(doc).value();
                    } catch (Exception e) {
                        throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute,
                                XdsDoc.T_EventCode.getId() + ", " + e.getMessage(),
                                trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
                    }
                    if (evCodes != null) {
                        // We'll check every single one
                        for (XdsValueClassification classification : evCodes) {
                            // but only for custom usedcases where schema is configured
                            for (String schema : classification.getSchemas()) {
                                // Only the first classification per node representation is kept,
                                // so an earlier document wins. The break stops after the first
                                // matching schema.
                                if (schema.equalsIgnoreCase(customUsedCase)) {
                                    // and is not yet in map
                                    if (!bppcMap.containsKey(classification.getNodeRepresentation()))
                                        bppcMap.put(classification.getNodeRepresentation(), classification);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    trans.stl().debug("Is not a XACML or BPPC");
                }

                // The policy is set in the same iteration it is retrieved, so doc here is the
                // policy document. The flag limits this read to once.
                if (xacml != null && addSrcRecTargetInfo) {
                    addSrcRecTargetInfo = false;

                    // read additional data for record target, needed for IID-Template filtering
                    try {
                        XdsValueStringList srcPatInfo = XdsDoc.T_SourcePatientInfo.read(doc, true);
                        // fill the caller's list, a reassignment would not reach the caller
                        List<String> srcPatInfoValues = srcPatInfo.value();
                        // The list belongs to the caller, so it is cleared and refilled rather
                        // than replaced.
                        srcRecordTargetInfo.clear();
                        if (srcPatInfoValues != null)
                            srcRecordTargetInfo.addAll(srcPatInfoValues);
                    } catch (SException e) {
                        trans.stl().warn("Unable to load SourcePatientInfo from XACML!", e.getMessage());
                        // create a dummy - at least PID-3
                        String pid3 = "PID-3|" + patID;
                        trans.stl().debug("Setting only PID-3 = '" + pid3 + "' in PatientInfo.");
                        srcRecordTargetInfo.clear(); // should be empty, but to be sure
                        srcRecordTargetInfo.add(pid3);
                    }
                }
            }

            // find all correct use cases for this insurance
            ArrayList<String> policySetIdList = new ArrayList<String>();

            // reset flag, needed (might be, must not!) if multiple generated within one PAPOddQueryHandler run
            hasOldHaffNetPolicy = false;

            // hasValidUseCases sets also the useCaseslist... (Verbesserungskandidat)
            if (!hasValidUseCases(trans, xspaOrgID, xacml, policySetIdList)) {
                trans.stl().warn("No valid policies for LE='" + xspaOrgID + "' found!");
                return null;
            } else {
                trans.stl().debug("Found '" + policySetIdList.size() + "' valid policies for LE='" + xspaOrgID + "'");
            }

            // we have a possible old haffnet UC, add it first once
            HashMap<String, IHEClassification> staticEventCodes = new HashMap<String, IHEClassification>();
            try {
                for (String policyId : policySetIdList) {
                    // A code-system match for the policy ID takes precedence over a BPPC
                    // classification. Entries in staticEventCodes are keyed by policy ID, so
                    // repeats of an ID collapse to one.
                    IHEClassification scenario = getClassificationForPapScenario(trans, policyId, lang);
                    if (scenario != null) {
                        if (!staticEventCodes.containsKey(policyId))
                            staticEventCodes.put(policyId, scenario);
                    } else {
                        XdsValueClassification classification = bppcMap.get(policyId);
                        if (classification != null) {
                            // use bccp representation in eventCode AND in Template
                            eventCodes.add(new IHEClassification(classification.getNodeRepresentation(), classification.getValue(), classification.getSchemas()));
                        } else if (hasOldHaffNetPolicy) {
                            IHEClassification haffnetScenario = getClassificationForHaffNetScenario(trans);
                            if (haffnetScenario != null) {
                                if (!staticEventCodes.containsKey(policyId))
                                    staticEventCodes.put(policyId, haffnetScenario);
                            } else {
                                trans.stl().error("Unable to add old HaffNet UC with PolicyID='" + policyId + "', no HaffNet entry configured!");
                            }
                        } else
                            trans.stl().error("Unable to locate BPPC with PolicyID='" + policyId + "'!");
                    }
                }
            } catch (CodeSystemException ex) {
                // Should be checked once in CL-Block...
                throw new SException(
                        SExceptionInfo.UnableToAccessCodeItemOfMappingResource,
                        trans.actHandlerExecuted().buildCfgHierarchyInfo(), ex);
            }

            // Code-system classifications come after the BPPC ones. Their order among themselves
            // follows HashMap iteration and is not defined.
            eventCodes.addAll(staticEventCodes.values());

            if (eventCodes.isEmpty())
                trans.stl().debug("The LE='" + xspaOrgID + "' is not assigned any valid UsedCases.");

            return xacml;
        } finally {
            trans.stl().stopActPart();
        }
    }

    /**
     * Extract the valid PSets for this organization out of the xdsdocument and adds them to the given list.
     *
     * @param xspaOrgID      - the organization id of the requesting organization
     * @param xmlDocument    -the xdsdocument in which the possible PSets are present
     * @param polIdList      - list the valid PSets are added to
     * @return true if at least one valid PSet was found
     */
    private boolean hasValidUseCases(XdsTransactionInstance trans, String xspaOrgID, Document xmlDocument, ArrayList<String> polIdList) throws SException {
        // Returns false for a null document. The list of IDs is filled in policy-set document
        // order, and hasOldHaffNetPolicy is set as a side effect.
        trans.stl().startPart(getClass(), "hasValidUseCases");
        try {
            if (xmlDocument == null)
                return false;

            boolean hasValid = false;
            // Iterate over Policy Sets and retrieve valid usecases.
            ArrayList<String> objPolicySetIdList;
            try {
                objPolicySetIdList = getInsurantUseCaseIDs(xmlDocument);
            } catch (Exception e) {
                throw new SException(
                        SExceptionInfo.UnableToSerializeXML,
                        trans.actHandlerExecuted().buildCfgHierarchyInfo(),
                        e);
            }
            // Nothing is caught below, so an invalid regular expression in an organization ID
            // propagates as PatternSyntaxException.
            for (String strPolicySetId : objPolicySetIdList) {
                // retrieve SubjectValues of a specific UseCase-PolicySet
                ArrayList<String> objOrganizationIdList;
                try {
                    objOrganizationIdList = getPermittedOrganizationForUseCase(xmlDocument, strPolicySetId);
                } catch (Exception e) {
                    throw new SException(
                            SExceptionInfo.UnableToSerializeXML,
                            trans.actHandlerExecuted().buildCfgHierarchyInfo(),
                            e);
                }
                // usecase is valid for this organization?
                if (objOrganizationIdList.contains(xspaOrgID)) {
                    // An exact ID match skips the pattern check, so only non-matching lists are
                    // treated as regular expressions.
                    polIdList.add(strPolicySetId);
                    hasValid = true;
                } else {
                    for (String orgId : objOrganizationIdList) {
                        // old HaffNet policies contain regular expressions as organization ids
                        if (xspaOrgID.matches(orgId)) {
                            trans.stl().debug("Old HaffNet RegEx found, adding PolicySetId='" + strPolicySetId + "'");
                            polIdList.add(strPolicySetId);
                            hasOldHaffNetPolicy = true;
                            hasValid = true;
                            break;
                        }
                    }
                }
            }
            return hasValid;
        } finally {
            trans.stl().stopActPart();
        }
    }

    /**
     * Extracts the PSets out of the xml document
     *
     * @param xmlInsurantPolicy - the xml
     * @return - the extracted PSet list
     * @throws Exception
     */
    public static ArrayList<String> getInsurantUseCaseIDs(Document xmlInsurantPolicy) throws Exception {
        ArrayList<String> objPolicySetIdList = new ArrayList<String>(0); // default

        // Only PolicySets at the depth of this path count as use cases. Their PolicySetId values
        // are collected in document order.
        String cPath = "PolicySet/PolicySet/PolicySet";
        CNode objNode = new CNode(new CExpression(cPath));

        ArrayList<Node> objPolicySetList = new ArrayList<Node>(); // an empty list
        XmlInspector.compareNodes(objPolicySetList,
                xmlInsurantPolicy.getDocumentElement(), objNode); // PolicySet

        for (Node objPolicySetNode : objPolicySetList) {
            String strPolicySetId = XmlInspector.getAttributeValue(objPolicySetNode, "PolicySetId");

            // use case found, store id in list
            objPolicySetIdList.add(strPolicySetId);
        }

        return objPolicySetIdList;
    }

    /**
     * Extracts a list of SubjectIDs out of an policy and a PSetID
     *
     * @param xmlInsurantPolicy the xml
     * @param strPolicySetId    the pset
     * @return the list of subjectIDs
     * @throws Exception thrown if error occured
     */
    public static ArrayList<String> getPermittedOrganizationForUseCase(Document xmlInsurantPolicy, String strPolicySetId) throws Exception {
        ArrayList<String> objOrganizationIdList = new ArrayList<String>(0);

        // The ID is placed between single quotes in the expression, so it must not itself contain
        // one.
        String cPath = "PolicySet/PolicySet/PolicySet[@PolicySetId='" + strPolicySetId + "']/" + "PolicySet/Policy/Target/Subjects/Subject/SubjectMatch/AttributeValue";
        CNode objNode = new CNode(new CExpression(cPath));

        ArrayList<Node> objNodeResultList = new ArrayList<Node>(); // an empty list
        XmlInspector.compareNodes(objNodeResultList, xmlInsurantPolicy.getDocumentElement(), objNode);

        // Each AttributeValue contributes its text content as one organization ID; an empty list
        // means no organization is permitted.
        for (Node objSubject : objNodeResultList) {
            // Subject found, store organization id in list
            objOrganizationIdList.add(objSubject.getTextContent());
        }

        return objOrganizationIdList;
    }

    /**
     * Returns a restored classification for old haffnet usage
     *
     * @param trans Current XdsTransaction
     * @return Predefined classification for old HaffNet UCs
     * @throws com.lanbelor.codesystem.exception.CodeSystemException
     */
    public IHEClassification getClassificationForHaffNetScenario(XdsTransactionInstance trans) throws CodeSystemException {
        // A configured haffnetRef item wins. Otherwise the first code whose display contains
        // "haffnet", in any case, is used, and null is returned if there is none.
        if (handler().ciExists("haffnetRef")) {
            CodeObject haffnet = handler().getCI("haffnetRef");
            return new IHEClassification(haffnet.getAttrVal("code"), haffnet.getDisplay(), haffnet.getAttrVal("codeSystem"));
        } else if (policyCodeSystem != null) {
            List<CodeObject> childs = policyCodeSystem.getChilds();
            for (CodeObject child : childs) {
                if (child.getDisplay().toLowerCase().contains("haffnet"))
                    return new IHEClassification(child.getAttrVal("code"), child.getDisplay(), child.getAttrVal("codeSystem"));
            }

            return null;
        } else
            throw new CodeSystemException("Policy-CodeSystem not set!");
    }

    public IHEClassification getClassificationForPapScenario(XdsTransactionInstance trans, String policyId, String lang) throws CodeSystemException {
        if (policyCodeSystem != null) {
            // find dedicate required eventcode
            List<CodeObject> childs = policyCodeSystem.getChilds();

            for (CodeObject child : childs) {
                // This is a prefix match in child order, so the first key that prefixes the ID
                // wins. With keys "A" then "AB", the ID "AB1" resolves to "A".
                if (policyId.startsWith(child.getKey())) {
                    return new IHEClassification(child.getAttrVal("code"), child.getDisplay(), child.getAttrVal("codeSystem"));
                }
            }

            // A null result makes the caller fall back to the BPPC classification or the HaffNet
            // code.
            return null;
        } else
            throw new CodeSystemException("Policy-CodeSystem not set!");
    }

}
