/*
 * Specialises the on-demand retrieve handler to answer with a generated BPPC consent CDA.
 * classLoaded reads the CDA config, the null policy and an HPD endpoint, and createOddEntry
 * supplies a PapOddEntry to the base flow. retrieveODDEntryData copies the event codes of the
 * cached document onto the entry and calls createAndSetCdaAsByteArray. That method turns the
 * codes, or the null policy when there are none, into consent policies and builds the patient and
 * author organisation from the patient ID, SAML assertion, HPD and metadata config. It stores the
 * serialized CDA as the entry's binary document, which the base class attaches to the response.
 */
package com.lanbelor.odd.handler.repo;

import com.lanbelor.cda.bppc.BPPCDocument;
import com.lanbelor.cda.bppc.data.BPPCPolicy;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.odd.data.PapOddEntry;
import com.lanbelor.odd.util.ODDUtil;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.xds.cache.XdsCacheUtil;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueClassificationList;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Repository handler answering retrieve requests with an on-demand BPPC consent document
 */
public class PapOddRepositoryHandler extends ODDRepositoryBaseHandler<PapOddEntry>
{
   /**
    * Optional CDA configuration name; null selects the built-in default file name when the BPPC
    * document is built.
    */
   private String cdaConfig = null;

   /**
    * HPD endpoint asked for the organisation name when the SAML assertion gives the ID but not the
    * name; null disables that lookup.
    */
   private WSE hpdEndpoint = null;

   /**
    * Caret-separated policy used when the cached document has no event codes; read with
    * getCINotNull in classLoaded.
    */
   private String nullPolicy = null;

   public PapOddRepositoryHandler()
   {
      super();
   }

   /**
    * Reads the CDA config, the null policy and the HPD endpoint
    */
   @Override
   public void classLoaded() throws CodeSystemException
   {
      super.classLoaded();
      if (handler().ciExists("cdaConfig"))
      {
         cdaConfig = handler().getCINotNull("cdaConfig").getValue();
      }
      nullPolicy = handler().getCINotNull("nullPolicy").getValue();
      hpdEndpoint = (WSE)handler().getCI("hpdEndpoint");
   }

   /**
    * Keep this method in HANDLER Otherwise we need an additional handler for PAP/SYN
    *
    * @param trans STL Transaction
    * @throws SException Throws a SusiException
    */
   @Override
   protected PapOddEntry createOddEntry(XdsTransactionInstance trans) throws SException
   {
      // Passing a PapOddEntry lets the base class fill the subclass type directly instead of its
      // generic base-entry fallback.
      return createOddEntry(trans, new PapOddEntry());
   }

   /**
    * Copies the event codes of the cached document onto the entry and builds the consent CDA from
    * them. Any failure, including in the CDA build, is thrown as UnexpectedError, so no response
    * is built.
    */
   @Override
   protected void retrieveODDEntryData(XdsTransactionInstance trans, PapOddEntry oddEntry) throws SException
   {
      trans.stl().startPart(this.getClass(), "retrieveODDEntryData");
      try
      {
         // The patient ID conversion sits outside the inner try, so its SException reaches the
         // caller unwrapped, while cache and CDA failures below become UnexpectedError.
         PatIdImpl hl7PatID = trans.toPID(oddEntry.getPatID());

         // Collect all EventCodes from cached Document
         try
         {
            XdsDoc cachedXdsDoc = XdsCacheUtil.docFromCache(null, trans, handler().buildCfgHierarchyInfo(), oddEntry.getDocumentUniqueId(), null);
            XdsValueClassificationList eventCodeList = XdsDoc.T_EventCode.getXValue(cachedXdsDoc);
            for (XdsValueClassification evCode : eventCodeList.<List<XdsValueClassification>>value())
            {
               // Each event code is appended with all its schemas; createAndSetCdaAsByteArray
               // later uses only the first schema.
               oddEntry.getEventCodes().add(new IHEClassification(evCode.getNodeRepresentation(), evCode.getValue(), evCode.getSchemas()));
            }
            createAndSetCdaAsByteArray(trans, oddEntry, hl7PatID);
         }
         catch (Exception e)
         {
            throw new SException(SExceptionInfo.UnexpectedError, "Unable to retrieve EventCodes from Cache...", handler().buildCfgHierarchyInfo(), e);
         }
      }
      finally
      {
         trans.stl().stopActPart();
      }
   }

   /**
    * Produces the consent CDA bytes; any exception, including the SExceptions thrown inside this
    * method, is caught at the end and rethrown wrapped as UnexpectedError.
    */
   private void createAndSetCdaAsByteArray(XdsTransactionInstance trans, PapOddEntry oddEntry, PatIdImpl patID) throws SException
   {
      trans.stl().startPart(this.getClass(), "createAndSetCdaAsByteArray");
      
      try
      {
         ArrayList<BPPCPolicy> policies = new ArrayList<BPPCPolicy>();
         
         if(!oddEntry.getEventCodes().isEmpty())
         {
            for(IHEClassification evCode : oddEntry.getEventCodes())
            {
               // One policy per event code: node representation, value, first schema and an empty
               // fourth field; a code without schemas makes get(0) throw.
               policies.add(new BPPCPolicy(evCode.getNodeRepresentation(), evCode.getValue(), evCode.getSchema().get(0), ""));
            }
         }
         else
         {
            // The null policy needs at least four caret-separated parts, e.g. A^B^C^D gives the
            // fields A, B, C, D; fewer parts make the index access throw.
            String[] pol = nullPolicy.split("\\^");
            policies.add(new BPPCPolicy(pol[0], pol[1], pol[2], pol[3]));
         }

         // Set TargetPatient
         EhrPatientClientDto patToInsert = new EhrPatientClientDto();
         ArrayList<EhrPIDClientDto> pids = new ArrayList<EhrPIDClientDto>();
         EhrPIDClientDto pid = new EhrPIDClientDto();
         pid.setPatientID(patID.getPatID());
         EhrDomainClientDto domain = new EhrDomainClientDto();
         domain.setAuthUniversalID(patID.getAssigningAuthority());
         domain.setAuthUniversalIDType(patID.getAssigningAuthorityType());
         pid.setDomain(domain);
         pid.setPatientIDType(patID.getPatIDType());
         // The PID carries the patient ID, assigning authority with its type, and the ID type from
         // the converted patient ID, and is flagged as local XDS.
         pid.setFlagLocalXDS();
         pids.add(pid);

         patToInsert.setAllowRemoteSubmit(true);
         patToInsert.setSubsetPatIdBehavior(2);
         patToInsert.setPid(pids);

         // Author organisation: taken from the SAML assertion, the configured AuthorInstitution is the fallback
         String authInst = getDocMetadataMap().get("AuthorInstitution");

         // A blank AuthorInstitution is rejected; a missing map entry makes trim throw, which also
         // ends as UnexpectedError.
         if (authInst.trim().length() == 0 || authInst.equals(""))
         {
            throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, "AuthorInstitution must be available in Metadata-Config!", handler().buildCfgHierarchyInfo());
         }

         if (!authInst.contains("^"))
         {
            throw new SException(SExceptionInfo.NotSupportedOrActivated, "AuthorInstitution is not correctly split using '^' ", handler().buildCfgHierarchyInfo());
         }

         // Config defaults: the name is the text before the first caret, the ID is the rest with
         // all carets removed; e.g. Clinic^1.2.3 has its caret at index 6, and Clinic1.2.3 from
         // index 6 gives 1.2.3.
         String xspaOrgName = authInst.substring(0, authInst.indexOf("^"));
         String xspaOrgID = authInst.replace("^", "").substring(authInst.indexOf("^"));

         try
         {
            // The ID is read before the name, so if only the name read fails the ID already holds
            // the assertion value and the HPD lookup can apply.
            xspaOrgID = (String)SAMLAssertionReader.XSPA_ORG_ID.read(getSamlAssertion(trans), true);
            xspaOrgName = (String)SAMLAssertionReader.XSPA_ORG_NAME.read(getSamlAssertion(trans), true);
         }
         catch (Exception e1)
         {
            // the org ID came from the assertion but the name did not: ask the HPD
            if (hpdEndpoint != null && !xspaOrgID.equals(authInst.replace("^", "").substring(authInst.indexOf("^"))))
            {
               trans.stl().debug("OrganizationName for ID='" + xspaOrgID + "' not in Assertion, trying to retrieve OrganizationName from HPD...", e1);

               try
               {
                  xspaOrgName = ODDUtil.queryHpdForOrgName(xspaOrgID, hpdEndpoint, trans.stl());
               }
               catch (Exception e)
               {
                  // On HPD failure the name keeps its config default.
                  trans.stl().warn("Unable to retrieve OrganizationName from HPD, using default from config...", e.getMessage());
               }
            }
            else
            {
               // Both values keep what they hold: the config defaults, or the assertion ID when
               // only the name read failed and no endpoint is set.
               trans.stl().debug("Unable to retrieve OrgName from Assertion and no HPD Endpoint set!", e1.getMessage());
            }
         }

         // The same ID and name are used for the user and for its login organisation.
         SpiritUserClientDto objUser = new SpiritUserClientDto();
         objUser.setDisplayName(xspaOrgName);
         objUser.setUid(new String[] { xspaOrgID });
         SpiritOrganisationClientDto objOrg = new SpiritOrganisationClientDto();
         objOrg.setOid(xspaOrgID);
         objOrg.setOrganisationName(xspaOrgName);

         objUser.setLoginOrganisation(objOrg);

         // LanguageCode must split on '-' into exactly two parts, e.g. de-DE gives language de and
         // country DE; de or de-DE-x is rejected.
         String[] locale = getDocMetadataMap().get("LanguageCode").split("-");
         if (locale.length != 2)
         {
            throw new Exception("Format of Locale(" + getDocMetadataMap().get("LanguageCode") + ") is incorrect! Please use the following format : 'de-DE'");
         }

         // The country (second part) is passed before the language (first part); type code, name
         // and confidentiality code come from the metadata map.
         Document xmlDocument = new BPPCDocument(objUser, patToInsert, locale[1], locale[0], getDocMetadataMap().get("TypeCode"), getDocMetadataMap().get("Name"),
            getDocMetadataMap().get("ConfidentialityCode"), policies, cdaConfig != null ? cdaConfig : "level2_config-57016-8.xml").getCda();

         ByteArrayOutputStream objCdaStream = new ByteArrayOutputStream();
         new XmlSerializer().serialize(xmlDocument, objCdaStream);
         // The generated CDA is also logged at DEBUG level under ODD_BPPC_Document.
         trans.stl().addContent(STLLevel.DEBUG, new STLXmlElemContent(xmlDocument.getDocumentElement(), "ODD_BPPC_Document"));

         // These bytes become the attachment that setODDRsp in the base class sends.
         oddEntry.setBinaryDoc(objCdaStream.toByteArray());
      }
      catch (Exception e)
      {
         throw new SException(SExceptionInfo.UnexpectedError, handler().buildCfgHierarchyInfo(), e);
      }
      finally
      {
         trans.stl().stopActPart();
      }
   }
}
