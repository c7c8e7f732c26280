/*
 * Adds an on-demand document (ODD) entry to an XDS query response when that entry is not already
 * present. execute drives the flow: createODDEntry builds submission-set and document metadata for
 * the request's patient, and the response status is read. Unless that status is Failed, hasODDInRQ
 * looks for a matching approved document. If none is found, the entry is either submitted through
 * ODDSrcRq or, in virtual mode, given locally created metadata, and addODDEntryToQueryRsp then
 * splices the resulting objects into the response or builds a new response. Three configuration
 * flags, read once in classLoaded, choose among these paths.
 */
package com.lanbelor.odd.handler.query;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.odd.data.ODDSrcRq;
import com.lanbelor.odd.data.ODDSubmitEntry;
import com.lanbelor.odd.handler.ODDBaseHandler;
import com.lanbelor.odd.util.ODDUtil;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.obj.STLContentObjToString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xds.builder.XdsRegistryResponseBuilder;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsContainerBase;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.cfg.XdsObjToStringCfg;
import com.lanbelor.xds.source.metadata.MetadataOnDemandCreator;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base handler for ODD queries: adds the ODD entry to the query response if it is not already there
 */
public class ODDQueryBaseHandler extends ODDBaseHandler 
{
	/**
	 * Both flags default to true when the attribute is missing; with virtualEntryOnly true the
	 * submission is skipped, and createMetadata then decides whether metadata is built locally.
	 */
	private boolean virtualEntryOnly, createMetadata;
	/**
	 * Defaults to true and is passed to ODDUtil.isMyEntry when documents in the request are
	 * matched; it is protected so subclasses can read it directly.
	 */
	protected boolean checkODDType;
	
	@Override
	public void classLoaded() throws CodeSystemException 
	{
		super.classLoaded();
		this.virtualEntryOnly = this.handler().getAttrValBool("virtualEntryOnly", true);
		this.createMetadata = this.handler().getAttrValBool("createMetadata", true);
		this.checkODDType = this.handler().getAttrValBool("checkODDType", true);
	}
	
	public boolean checkODDType() { return this.checkODDType; }
	public boolean virtualOnly() { return this.virtualEntryOnly; }
	public boolean virtualMetaData() { return this.createMetadata; }
	
	protected ODDSubmitEntry createODDEntry(XdsTransactionInstance trans) throws SException 
	{
		// Each method here opens a log part and closes it in finally, so parts stay balanced on
		// exceptions and early returns.
		trans.stl().startPart(this.getClass(), "createODDEntry");
		
		String patID = null;
		String srcRecPatId = null;
		List<String> srcRecPatInfo = null;
			
		try 
		{
			try
			{
				patID = trans.queryRequestParser().getPatientID(null);
				
				if(patID == null)
				{
					// This exception is thrown inside the try, so the catch below rewraps it;
					// callers see UnableToReadMetadataAttribute with this message rather than
					// PatientIdentifierIsNull.
					throw new SException(SExceptionInfo.PatientIdentifierIsNull,"No PatID found in RQ for configured ODDXdsDomain!",handler().buildCfgHierarchyInfo());
				}
			}
			catch(Exception e)
			{
				throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
			}
			
			Element[] assertions = null;
			try
			{
				// A missing or unreadable SAML assertion is not fatal: assertions stays null, the
				// entry is built without one, and only a warning is logged.
				WrappedSAMLAssertion saml = getSamlAssertion(trans);
				if(saml != null)
					assertions = new Element[]{saml.assertionElement()};
			}
			catch(Exception e)
			{
				trans.stl().warn("WrappedSAMLAssertion is null continuing without...",e);
			}
			
			// Create Metadata
			ODDUtil util = new ODDUtil();
			// Keeps the part before the first hyphen of the configured language code, e.g. "de-AT"
			// becomes "de"; a code without a hyphen is used whole.
			String language = this.getDocMetadataMap().get("LanguageCode").split("-")[0];
			SubmissionSetMetadata ssm = util.mapSubSet(trans, this.getSubSetMetadataMap(),
					patID,
					this.getRootUID(),
					language);
			// The source patient id and info are still null at this point, so the document
			// metadata is mapped without them.
			DocumentMetadataIntegrated dm = util.mapDoc(trans, this.getDocMetadataMap(),
					patID,
					srcRecPatId,
					srcRecPatInfo,
					this.getRootUID(),
					this.getOddXdsRepoUIdNN(),
					language);			
			
			// The patient id goes raw into the metadata mapping but is converted through
			// trans.toPID for the entry itself, which GenOddQueryHandler later reads via
			// getPatientID().
			return new ODDSubmitEntry(ssm,dm,this.getXdsRegistry(trans),assertions,trans.toPID(patID));
		}
		finally
		{
			trans.stl().stopActPart();
		}
	}
	
	protected boolean hasODDInRQ(XdsTransactionInstance trans, ODDSubmitEntry oddEntry) throws SException 
	{	
		trans.stl().startPart(this.getClass(), "hasODDInRQ");
		
		XdsDocs docs = null;
		
		try
		{
			try 
			{
				// Documents are read from the request body root; a null result is turned into an
				// exception, so both cases surface as UnableToParseXDSQueryRq.
				XdsSubmitRqQueryRspParser parser = new XdsSubmitRqQueryRspParser(trans.data().soapRqBodyRootElem(), trans.stl());
				docs = parser.getDocs();
				if(docs == null)
				{
					throw new Exception("Unable to retrieve documents from RQ");
				}
			} 
			catch(Exception e) 
			{
				throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRq,e.getMessage(),handler().buildCfgHierarchyInfo(),e);
			}

			try
			{
				for(XdsDoc doc: docs)
				{
					String status = XdsDoc.T_Status
							.getXValue(doc)
							.<String>value();
					
					// Status matching is a case-insensitive substring test, so any status
					// containing approved passes; all other documents are skipped without a key
					// comparison.
					if(status.toLowerCase().indexOf("approved") == -1)
					{
						trans.stl().debug("Document ("+doc.getId()+") is not approved, ignore...");
						continue;
					}
					
					// Only documents that isMyEntry accepts for the configured repository UID,
					// root UID and type-check flag reach the key comparison.
					if(!ODDUtil.isMyEntry(this.getOddXdsRepoUIdNN(),
							XdsDoc.T_RepositoryUniqueId.getXValue(doc).<String>value(),
							this.getRootUID(),
							XdsDoc.T_UniqueID.getXValue(doc).<String>value(),
							XdsDoc.T_ObjectType.getXValue(doc).<String>value(),
							this.checkODDType(),
							trans.stl()))
					{
						trans.stl().debug((this.checkODDType() ? "Document (" + doc.getId() + ") is not the requested ODD..." : "Skipping ODD checks..."));
						continue;
					}
					// The first document whose key equals the entry's key ends the search with
					// true; if the loop finishes without a match, false is returned and execute
					// will add the entry.
					if(createKeyFromXdsDoc(doc).equals( createKeyFromOddSubmitEntry(oddEntry)))
					{
						trans.stl().info("ODD already available in SOAP, no further processing needed!");
						return true;
					}
				}
			}
			catch(Exception e)
			{
				// Any failure while reading a document's attribute values is reported as
				// UnableToReadMetadataAttribute.
				throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
			}
			
			return false;
		}
		finally
		{
			trans.stl().stopActPart();
		}
	}
	
	protected ODDSubmitEntry submitODDEntry(XdsTransactionInstance trans, ODDSubmitEntry submitEntry) throws SException 
	{
		// Returns the entry produced by ODDSrcRq, which replaces the locally built one in execute.
		return new ODDSrcRq().processODDSubmit(trans.stl(), submitEntry);
	}
	
	protected void addODDEntryToQueryRsp(XdsTransactionInstance trans, ODDSubmitEntry oddSubmitEntry) throws SException {
		trans.stl().startPart(this.getClass(), getName());
		
		try
		{
    		Document oddXml = oddSubmitEntry.getMetadataDocRq();
    		// The metadata document must exist and have at least one child node; either failure is
    		// raised as UnableToSerializeXML.
    		if(oddXml == null)
    			throw new SException(SExceptionInfoXDS.UnableToSerializeXML,"ODDQueryHandlerBase.addODDEntryToQueryRspBase oddSubmitEntry.getMetadataDocRq == NULL",handler().buildCfgHierarchyInfo());
    		if(oddXml.getChildNodes().getLength() == 0)
    			throw new SException(SExceptionInfoXDS.UnableToSerializeXML,"ODDQueryHandlerBase.addODDEntryToQueryRspBase oddSubmitEntry.getMetadataDocRq NO ChildNodes found in XML",handler().buildCfgHierarchyInfo());
    		
    		trans.stl().debug(this.getClass()+" addODDEntryToQueryRspBase parse ODD MetadataDocRq and check if Documents.GetAll then add SubSets, Docs and Assocs - if needed - to the XdsQueryRsp");
    		NodeList nl = null; 
    		try
    		{
    			// A failure to locate the rim 3.0 RegistryObjectList is only logged; nl stays
    			// null, and the else branch then builds a new response.
    			nl = trans.queryResponseParser().getBodyRootElem().getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList");
    		}
    		catch(Exception e)
    		{
    			trans.stl().debug(e.getMessage());
    		}
    		
    		XdsSubmitRqQueryRspParser myDocParser = createMyParser(trans, oddXml);
    		trans.stl().addContent(STLLevel.DEBUG, new STLContentObjToString(myDocParser,"ODDDocumentQRspParser"));
    		// With an existing RegistryObjectList, the ODD objects are appended in place to the
    		// first such list, and the ODD parser is then merged into the response parser so it
    		// matches the edited XML.
    		if(nl != null && nl.getLength() > 0)
    		{
    			trans.stl().debug(this.getClass()+":"+getName()+" :RegistryObjectList found, use it");
    			
    			Element registryObjectList = (Element)nl.item(0);
    			
    			String storedQueryID = trans.queryRequestParser().getQueryRq().getStoredQueryID();
    			// For the stored query that the inline comment labels GetAll, submission sets,
    			// documents and associations are appended in that order; for any other query, or
    			// when no ID is present, only documents are added.
    			if(storedQueryID != null && storedQueryID.equals("urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3")) //Action:GetAll, then  add SubSets, Docs and Assocs to the XdsQueryRsp
    			{
    				addXdsObjToXml(trans, registryObjectList, myDocParser.getSubSets());
    				addXdsObjToXml(trans, registryObjectList, myDocParser.getDocs());
    				addXdsObjToXml(trans, registryObjectList, myDocParser.getAssocs());
    			}
    			else //add Docs to the XdsQueryRsp
        		{
    				addXdsObjToXml(trans, registryObjectList, myDocParser.getDocs());
        		}
    			
    			//DEBUG
    			ByteArrayOutputStream objCdaStream = new ByteArrayOutputStream();
    			new XmlSerializer().serialize(trans.data().soapRspBodyRootElem(), objCdaStream);
    			trans.stl().debug(objCdaStream.toString());
    			
    			
    			trans.stl().debug(this.getClass()+" TransactionParser hasDocs.size="+trans.queryResponseParser().getDocs().size()+" RootDocs.size="+trans.queryResponseParser().getRootDocs().size());
    			trans.queryResponseParser().merge(myDocParser);
    			trans.stl().debug(this.getClass()+" TransactionParser after MERGE hasDocs.size="+trans.queryResponseParser().getDocs().size()+" RootDocs.size="+trans.queryResponseParser().getRootDocs().size());
    			trans.data().forceRspSaveChanges(true);
    		}
    		else
    		{
    			XdsRegistryResponseBuilder responseBuilder = new XdsRegistryResponseBuilder();
    			// Success is the fallback used when the existing response status cannot be read;
    			// the existing objects are merged into the ODD parser, and a new SOAP response
    			// built from that parser replaces the old message.
    			XdsStatusParser.XdsRspStatus status = XdsStatusParser.XdsRspStatus.Success;
    			try
    			{
    				status = trans.queryResponseParser().status().status();
    				responseBuilder.addStatus(status);
    				myDocParser.merge(trans.queryResponseParser());
    			}
    			catch(Exception e)
    			{
    				trans.stl().debug(e.getMessage());
    				responseBuilder.addStatus(status);
    			}
    			trans.data().forceRspSaveChanges(true);
    			SOAPMessage rspMsg = responseBuilder.createQueryResponse(myDocParser, trans);
    			trans.data().soapRspMessage(rspMsg);
    		}
		}
		catch(Exception e)
		{
			throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRsp,e.getMessage(),handler().buildCfgHierarchyInfo(),e);
		}
		finally
		{
			trans.stl().stopActPart();
		}
	}
	
	private XdsSubmitRqQueryRspParser createMyParser(XdsTransactionInstance trans, Document xmlDocument) throws Exception
	{
		trans.stl().startPart(this.getClass(), getName());
		try
		{
			XdsSubmitRqQueryRspParser myDocParser = new XdsSubmitRqQueryRspParser(xmlDocument.getDocumentElement(), trans.stl());
            
            String storedQueryID = trans.queryRequestParser().getQueryRq().getStoredQueryID();
			// For the stored query labelled GetDocuments, empty associations and all submission
			// sets are dropped from the ODD parser; empty classifications are removed for every
			// query.
			if(storedQueryID != null && storedQueryID.equals("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d")) //Action:GetDocuments, then remove empty Assocs and all SubSets
			{
				trans.stl().debug(this.getClass()+" : found '"+storedQueryID+"' action - removing Assocs and Subsets");
				myDocParser.removeAssocsIfEmpty();
				myDocParser.removeSubSets();
			}
			
			// remove empty Classifications
			myDocParser.removeClassificationIfEmpty();
			
			return myDocParser;
		}
		finally
		{
			trans.stl().stopActPart();
		}
	}
	
	private void addXdsObjToXml(XdsTransactionInstance trans, Element registryObjectList, XdsContainerBase<?> container)
	{
		trans.stl().debug(this.getClass()+": "+container.toString(new XdsObjToStringCfg(true, false, true)));
		for(int i = 0 ; i < container.size() ; i++)
		{
			XdsObjBase obj = container.get(i);
			trans.stl().info(this.getClass()+ " addXdsObjToXml :"+obj.getClass().getName()+" ("+obj.getId()+")");
			// importNode with deep set to true copies each object's node into the response
			// document, because these nodes belong to the ODD metadata document and DOM rejects
			// appending a node owned by another document.
			registryObjectList.appendChild(registryObjectList.getOwnerDocument().importNode(obj.getXmlRef(),true));
		}
	}
	
	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException 
	{
		trans.stl().startPart(this.getClass(), getName());
		
		try
		{
			ODDSubmitEntry oddEntry = this.createODDEntry(trans);
			
			XdsStatusParser.XdsRspStatus status = null;
			// If the status cannot be read it stays null, which is treated like a non-failed
			// response, so processing continues.
			try { status = trans.queryResponseParser().status().status(); }
			catch(Exception e) { trans.stl().debug("Unable to retrieve XdsRspStatus!",e.getMessage()); };
			
			if(status != null && status.equals(XdsStatusParser.XdsRspStatus.Failed))
				trans.stl().info("XdsRspStatus Failed, no ODDQuery processing required.");
			else if(!this.hasODDInRQ(trans, oddEntry))
			{
				// When virtualEntryOnly is false, the entry is submitted and replaced by the
				// result; when it is true and createMetadata is also true, metadata is built
				// locally from the entry's document and submission set.
				if(!virtualOnly())
		   			oddEntry = this.submitODDEntry(trans, oddEntry);
		   		else if(virtualMetaData())
		   		{
		   			oddEntry.setMetadataDocRq(new MetadataOnDemandCreator(oddEntry.getDoc(),oddEntry.getSs(),null).create());
		   		}
		   		
		   		this.addODDEntryToQueryRsp(trans,oddEntry);
			}
			else
				trans.stl().info("No ODDQuery processing required.");
		}
		finally
		{
			trans.stl().stopActPart();
		}
	
		// Returns CONTINUE whenever no exception escapes, whether or not an entry was added.
		return HandlerTerminationCondition.CONTINUE;
	}

}
