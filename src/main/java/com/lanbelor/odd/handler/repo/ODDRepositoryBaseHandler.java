/*
 * Answers a retrieve request for an on-demand document when the requested repository and document
 * belong to this handler. execute drives the flow: createOddEntry copies the home community,
 * repository and document IDs from the first retrieve item, and addPatIdToEntry resolves the
 * patient. retrieveODDEntryData then lets subclasses fill the entry, a fresh document ID is
 * derived from the root UID, and setODDRsp writes the SOAP response with the entry's bytes as an
 * attachment. The generic entry object is the state passed between these steps, and the flags read
 * in classLoaded steer how it is filled.
 */
package com.lanbelor.odd.handler.repo;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.odd.data.ODDRepEntryBase;
import com.lanbelor.odd.handler.ODDBaseHandler;
import com.lanbelor.odd.util.ODDUtil;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.cache.XdsCacheUtil;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.service.XdsService;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xds.util.XdsPidResolver;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base handler answering retrieve requests for on-demand documents of the repository
 */
public class ODDRepositoryBaseHandler<A extends ODDRepEntryBase> extends ODDBaseHandler
{
   /**
    * Read from the useSnapshot attribute in classLoaded; false when the attribute is absent.
    */
   private boolean useSnapshot;

   /**
    * Controls whether createOddEntry stamps the local community ID on the entry; true when the
    * attribute is absent.
    */
   private boolean addHomeComID;

   private String mergeCfg;

   private String language;

   public ODDRepositoryBaseHandler()
   {
      super();
   }

   /**
    * Add reader for useSnapshot
    */
   @Override
   public void classLoaded() throws CodeSystemException
   {
      super.classLoaded();
      // Both flags fall back to their given defaults (false, true) when the handler has no such
      // attribute, and the two config items below stay null when they do not exist.
      useSnapshot = handler().getAttrValBool("useSnapshot", false);
      addHomeComID = handler().getAttrValBool("addHomeComID", true);
      mergeCfg = handler().ciExists("mergeCfg") ? handler().getCI("mergeCfg").getValue() : null;
      language = handler().ciExists("language") ? handler().getCI("language").getValue() : null;
   }

   public boolean addHomeCommunityID()
   {
      return addHomeComID;
   }

   /**
    * Keep this method in HANDLER Otherwise we need an additional handler for PAP/SYN
    *
    * @param trans STL Transaction
    * @throws SException Throws a SusiException
    */
   protected A createOddEntry(XdsTransactionInstance trans) throws SException
   {
      // Generic fallback that fills a plain base entry; subclasses with their own entry type
      // override this to pass in an instance of that type, as the Pap handler does.
      return createOddEntry(trans, (A)new ODDRepEntryBase());
   }

   protected A createOddEntry(XdsTransactionInstance trans, A oddEntry) throws SException
   {
      // Each startPart is closed by stopActPart in the finally block, so the log part nesting
      // stays balanced even when a step throws.
      trans.stl().startPart(this.getClass(), "createOddEntry");

      try
      {
         if (addHomeCommunityID())
         {
            // When addHomeComID is false the home community ID is left as the entry already holds
            // it, and setODDRsp writes that value into HomeCommunityId.
            oddEntry.setHcId(localCommunityNN().communityID());
         }

         XdsRetrieveRqParser parser = trans.retrieveRequestParser();

         // Only the first item of the retrieve request is used; further requested documents are
         // not looked at, and an empty item list makes get(0) throw.
         XdsRetrieveItem item = parser.items().get(0);

         oddEntry.setDocumentUniqueId(item.docUid());
         oddEntry.setRepositoryUniqueId(item.repoUid());
         // The MIME type comes from the handler's document metadata map, not from the request;
         // setODDRsp uses it both for the mimeType element and as the attachment content type.
         oddEntry.setMimeType(getDocMetadataMap().get("MimeType")); // TODO is this config and not XDS metadata?

         return oddEntry;
      }
      finally
      {
         trans.stl().stopActPart();
      }
   }

   /**
    * Resolves the patient ID in up to three steps, each tried only while the ID is still null:
    * directly from the request, through the metadata cache via a PID resolver, then from the
    * cached document metadata keyed by the entry's document unique ID. Failures of the two
    * fallbacks are only logged at debug level, so a later step still runs.
    */
   protected void addPatIdToEntry(XdsTransactionInstance trans, A oddEntry) throws SException
   {
      trans.stl().startPart(this.getClass(), "addPatIdToEntry");

      try
      {
         XdsRetrieveRqParser parser = trans.retrieveRequestParser();
         String patID = parser.getPatientID(null);

         try
         {
            if(patID == null)
            {
               // resolve the patient ID through the metadata cache
               patID = parser.getPatientID(new XdsPidResolver(((XdsService)trans.service()).metadataCacheNN(parser.stl()), false, "PatientID",
                  handler().buildCfgHierarchyInfo()));
            }
         }
         catch(Exception e)
         {
            trans.stl().debug("No Patient found with SAMLAssertionContainer.PATIENT_ID trying to cache as XdsDoc", e);
         }

         try
         {
            if(patID == null)
            {
               // fall back to the cached document metadata
               XdsDoc cachedXdsDoc = XdsCacheUtil.docFromCache(null, trans, handler().buildCfgHierarchyInfo(), oddEntry.getDocumentUniqueId(), null);
               patID = XdsDoc.T_PatId.read(cachedXdsDoc, true).value();
            }
         }
         catch(Exception e) // just no metadata in cache (PatId null)
         {
            trans.stl().debug(e);
         }

         // A null or blank result after all steps is an error; for example "  " trims to length 0
         // and is rejected.
         if (patID == null || patID.trim().length() == 0)
         {
            throw new SException(SExceptionInfo.PatientIdentifierIsNull, "Unable to extract PatientID from Request", handler().buildCfgHierarchyInfo());
         }

         oddEntry.setPatID(patID);
      }
      catch (SException e)
      {
         // SExceptions pass through unchanged so the PatientIdentifierIsNull code reaches the
         // caller; any other exception is wrapped as UnexpectedError.
         throw e;
      }
      catch (Exception e)
      {
         throw new SException(SExceptionInfo.UnexpectedError, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
      }
      finally
      {
         trans.stl().stopActPart();
      }
   }

   /**
    * Hook called by execute after the patient ID is set and before the new document ID and
    * response; subclasses fill the entry here (the Pap handler sets the binary document), while
    * the base leaves it as is.
    */
   protected void retrieveODDEntryData(XdsTransactionInstance trans, A oddEntry) throws SException
   {
      // does nothing here
   }

   /**
    * Builds a RetrieveDocumentSetResponse root in the XDS-b namespace holding a RegistryResponse
    * with Success status followed by one DocumentResponse, and hands it with the document bytes as
    * a single attachment to the transaction's SOAP response.
    */
   protected void setODDRsp(XdsTransactionInstance trans, A oddEntry) throws SException
   {
      trans.stl().startPart(this.getClass(), "setODDRsp");

      try
      {
         Document doc = null;

         try
         {
            // Only the DOM creation is guarded here; a parser configuration failure becomes
            // UnexpectedError.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);
         }
         catch (Exception e)
         {
            throw new SException(SExceptionInfo.UnexpectedError, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
         }

         // createDocumentNode
         Element documentResponse = doc.getDocumentElement().getOwnerDocument().createElementNS("urn:ihe:iti:xds-b:2007", "DocumentResponse");
         Element homeCommunityId = doc.getDocumentElement().getOwnerDocument().createElementNS("urn:ihe:iti:xds-b:2007", "HomeCommunityId");
         Element repositoryUniqueId = doc.getDocumentElement().getOwnerDocument().createElementNS("urn:ihe:iti:xds-b:2007", "RepositoryUniqueId");
         Element documentUniqueId = doc.getDocumentElement().getOwnerDocument().createElementNS("urn:ihe:iti:xds-b:2007", "DocumentUniqueId");
         Element mimeType = doc.getDocumentElement().getOwnerDocument().createElementNS("urn:ihe:iti:xds-b:2007", "mimeType");

         documentResponse.appendChild(homeCommunityId);
         documentResponse.appendChild(repositoryUniqueId);
         documentResponse.appendChild(documentUniqueId);
         documentResponse.appendChild(mimeType);

         homeCommunityId.setTextContent(oddEntry.getHcId());
         repositoryUniqueId.setTextContent(oddEntry.getRepositoryUniqueId());
         documentUniqueId.setTextContent(oddEntry.getDocumentUniqueId());
         mimeType.setTextContent(oddEntry.getMimeType());

         // insert Node into document
         doc.getDocumentElement().appendChild(documentResponse);

         // The attachment carries the entry's binary document under its MIME type, and the
         // DataHandler reports its content type from this data source.
         ByteArrayDataSource ds = new ByteArrayDataSource(oddEntry.getBinaryDoc(), oddEntry.getMimeType());
         DataHandler datahandl = new DataHandler(ds);

         // The flag passed is the negation of useXOP, read on every call with default true, so it
         // is false unless useXOP is configured false; the attachment is bound to a Document
         // element under DocumentResponse.
         SoapAttachment myAttachment = new SoapAttachment(datahandl, datahandl.getContentType(), null, "urn:ihe:iti:xds-b:2007", "Document", !this.handler().getAttrValBool("useXOP", true), "DocumentResponse");

         List<SoapAttachment> listAttachs = new ArrayList<SoapAttachment>();
         listAttachs.add(myAttachment);

         Element registryResponse = doc.getDocumentElement().getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryResponse");
         registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");

         // insertBefore puts RegistryResponse ahead of the already appended DocumentResponse, so
         // the status comes first under the root.
         doc.getDocumentElement().insertBefore(registryResponse, documentResponse);

         trans.data().createSetSoapRsp(doc.getDocumentElement(), trans.stl(),listAttachs);
      }
      finally
      {
         trans.stl().stopActPart();
      }
   }

   @Override
   public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException
   {
      // Returns CONTINUE for non-retrieve actions and for requests not addressed to this handler,
      // leaving them to later handlers; a handled request returns
      // STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE once the response is set.
      trans.stl().startPart(this.getClass(), getName());

      try
      {
         if (!trans.isRetrieveAction())
         {
            trans.stl().debug(this.getClass() + ": found wrong action, ignore...");
         }
         else
         {
            // The entry is matched against the configured ODD repository UID, the root UID and a
            // fixed urn:uuid value before any patient lookup or cache access runs.
            A oddEntry = createOddEntry(trans);

            // ignore other repositories
            if (oddEntry != null && ODDUtil.isMyEntry(getOddXdsRepoUIdNN(), oddEntry.getRepositoryUniqueId(), getRootUID(), oddEntry.getDocumentUniqueId(),
                  "urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248", true, trans.stl()))
            {
               addPatIdToEntry(trans, oddEntry);

               retrieveODDEntryData(trans, oddEntry);

               // The new document unique ID is set after the data step and before setODDRsp, so
               // the response step sees it on the entry.
               oddEntry.setNewDocumentUniqueId(ODDUtil.newODD_OID(getRootUID()));

               setODDRsp(trans, oddEntry);

               return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE;
            }
         }
      }
      finally
      {
         trans.stl().stopActPart();
      }
      // Reached after the finally block whenever the action or the entry did not match.
      return HandlerTerminationCondition.CONTINUE;
   }
}
