/*
 * Holds helpers for an on-demand document (ODD) handler working against an XDS registry and
 * repository. Static checks decide whether a registry entry belongs to this handler's repository
 * and unique-id root, and find the newest usable snapshot with its MD5 taken from an event code or
 * author speciality. Instance methods turn key/value configuration maps into submission-set and
 * document metadata, resolving codes through the XdsCodes code system. Further static methods
 * query registry entries for a patient, retrieve a document as XML, look up an organization name
 * over FHIR, and test a patient id against a domain pattern.
 */
package com.lanbelor.odd.util;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.parser.IParser;
import ca.uhn.fhir.rest.client.GenericClient;
import ca.uhn.fhir.rest.client.ServerValidationModeEnum;
import ca.uhn.fhir.rest.server.EncodingEnum;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.fhir.client.CustomFhirContext;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.generalpurpose.utils.id.IDGeneratorRandomUUID;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.valueset.model.access.SchemeSetAccess;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentResponse;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.metadata.MimeType;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.cfg.XdsObjToStringCfg;
import com.lanbelor.xds.parser.obj.sorter.XdsObjSorter;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.tags.XdsTagBase;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xds.util.OIDFactory;
import com.lanbelor.xml.creation.XmlCreator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.hl7.fhir.dstu3.model.Bundle;
import org.hl7.fhir.dstu3.model.Organization;
import org.w3c.dom.Document;

public class ODDUtil
{
	public static boolean isMyEntry(String cfgRepUid, String docRepUID, String cfgRootForUIds, String docUId, String objType, boolean checkODDType, STL log)
		throws SException
	{
		// optionally check the ODD object type before the repository and unique id checks
		try
		{
			if (checkODDType)
			{
				if (objType == null)
				{
					throw new Exception("ODDUtil isMyEntry, objType == NULL");
				}
				else if (!"urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248".equals(objType))
				{
					log.debug(
							"ODDUtil isMyODDEntryBase, docUId '" +
							docUId + 
							"' is NO DocumentOnDemand" + 
								" objType return FALSE"
						); 
					return false;
				}									
			}			
			if (docRepUID == null)
			{
				throw new Exception("ODDUtil isMyEntry, RepositoryUniqueId == NULL");
			}
			else if (!cfgRepUid.equals(docRepUID))
			{
				log.debug(
						"ODDUtil isMyODDEntryBase, RepUID '" +
						docRepUID + 
						"' NOT equals handlerCfg.RepUID '" +  
						cfgRepUid + 
						"', this is NOT MyODDEntry, return FALSE"
					); 
				return false;
			}
			else if (docUId == null)
			{
				throw new Exception("ODDUtil isMyEntry, DocumentUniqueId == NULL retrieveRQ");
			}
			else if (!docUId.startsWith(cfgRootForUIds))
			{
				log.debug(
						"ODDUtil isMyEntry, docUId '" +
						docUId + 
						"' NOT startsWith handlerCfg.RootForUIds '" +  
						cfgRootForUIds + 
						"', this is NOT MyODDEntry, return FALSE"
					);
				return false;
			}
			else
			{
				log.info(
						"ODDUtil isMyEntry : \n" +
						"\t\t\t\t\tRepUID '" + docRepUID + "' equals cfgRepUid '" + cfgRepUid + "'\n" + 
						"\t\t\t\t\tAND docUId '" + docUId + "' startsWith cfgRootForUIds '" +  cfgRootForUIds + "'" +
						"  this is MyODDEntry, return T R U E"
					);
				return true;
			}
		}
		catch (Exception e)
		{
			// Every failure in the try block is reported with the same ValidatedValueIsNull info,
			// so the message text is what tells the cases apart.
			throw new SException(SExceptionInfoXDS.ValidatedValueIsNull, e.getMessage(), "ODDUtil.isMyEntry", e);
		}
	}
	
	
	/**
	 * A null or empty root asks OIDFactory for an OID without a root; otherwise the new OID is
	 * built under rootOID.
	 */
	public static String newODD_OID(String rootOID)
	{
		if (rootOID == null || rootOID.length() <=0)
		{
			return OIDFactory.getInstance().newOID();
		}
		else
		{
			return OIDFactory.getInstance().newOID(rootOID);
		}
	}
	
	
	/**
	 * A document counts as a snapshot when three tests pass in turn: its object type is the urn
	 * the log text calls stable, isMyEntry accepts its repository id and unique id, and
	 * getMd5FromSnap finds an MD5 for it. The object type is passed to isMyEntry with checkODDType
	 * false because it was already tested here.
	 */
	public static boolean isSnapShot(XdsDoc doc, String md5EventCodeSchema, String cfgRepUid, String cfgRootForUIds, STL log)
		throws Exception
	{
		String type = XdsDoc.T_ObjectType.getXValue(doc).value();
		if (!"urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1".equals(type))
		{
			log.debug(
					"ODDUtil.isSnapShot NO stable (urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1" + 
						") DOC UUID '" + doc.getId() + "' is :" + type 
					+ ", is NO SnapShot, return false"
				);
			return false;
		}		
		
		boolean isMyODDEntry = 
			isMyEntry(cfgRepUid, XdsDoc.T_RepositoryUniqueId.getXValue(doc).value(), cfgRootForUIds, XdsDoc.T_UniqueID.getXValue(doc).value(), XdsDoc.T_ObjectType.getXValue(doc).value(), false, log);
		
		if (isMyODDEntry)
		{

			String md5 = getMd5FromSnap(log, doc, md5EventCodeSchema);			
			if (md5 != null)
			{
				log.debug(
						"ODDUtil.isSnapShot Found stable SnapShot md5EventCodeSchema <<< M A T C H >>> :" + md5EventCodeSchema +
							", doc :" + doc.getId() + 
							" return TRUE"
					);
				return true;
			}
			else
			{
				log.debug(
					"ODDUtil.isSnapShot Found stable Doc but MD5 is null for schema :" + md5EventCodeSchema +
					", doc :" + doc.getId() +
					" return false"
					);
				return false;
			}
		}
		else
		{
			log.debug("ODDUtil.isSnapShot Found stable Doc but it is not MY ODD DOC return false");
			return false;
		}
	}
	
	
	/**
	 * Returns the first document in sorted creation-time order that passes the same three tests as
	 * isSnapShot and whose status is not Deprecated, or null if none qualifies. Deprecated matches
	 * are skipped and the search goes on. The version is read from the name, for example
	 * "Entry(Version :3)" gives 3, and a name without the marker gives version 0.
	 */
	public static LastSnapShot getLastSnapShot(XdsSubmitRqQueryRspParser parser, String md5EventCodeSchema, String cfgRepUid, String cfgRootForUIds, STL log)
		throws Exception
	{
		XdsDocs docs = parser.getDocs();
		log.debug("ODDUtil.getLastSnapShot XdsDocs.size :" + docs.size());
		
		// Sorts the list returned by getDocs in place, so the creation-time order decides which
		// qualifying snapshot the loop below returns.
		Collections.sort(docs, new XdsObjSorter(XdsDoc.T_CreationTime, true));
		
		// Limits the printed dump to the XdsDoc tags object type, creation time, id and unique id;
		// the dump is written to standard output, not to the STL log.
		HashMap<String, HashMap<String, XdsTagBase>> doOnlyPrintMain = new HashMap<String, HashMap<String, XdsTagBase>>();
		HashMap<String, XdsTagBase> doOnlyPrintDocs = new HashMap<String, XdsTagBase>();
		
		doOnlyPrintMain.put(XdsDoc.class.getName(), doOnlyPrintDocs);
		doOnlyPrintDocs.put(XdsDoc.T_ObjectType.getId(), XdsDoc.T_ObjectType);
		doOnlyPrintDocs.put(XdsDoc.T_CreationTime.getId(), XdsDoc.T_CreationTime);
		doOnlyPrintDocs.put(XdsDoc.T_ID.getId(), XdsDoc.T_ID);
		doOnlyPrintDocs.put(XdsDoc.T_UniqueID.getId(), XdsDoc.T_UniqueID);
		
		System.out.println(parser.toString(new XdsObjToStringCfg(doOnlyPrintMain, true, false, true)));
		

		/*
		 * return the first stable snapshot of this ODD entry in creation time order that is not deprecated
		 */
		XdsDoc lastSnap = null;
		for (int i = 0; i < docs.size(); i++)
		{
			XdsDoc doc = docs.get(i);
			
			String type = XdsDoc.T_ObjectType.getXValue(doc).value();
			if (!"urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1".equals(type))
			{
				log.debug(
						"ODDUtil.getLastSnapShot NO stable (urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1" + 
							") DOC UUID '" + doc.getId() + "' is :" + type 
						+ ", is NO SnapShot, continue searching ..."
					);
			}
			else
			{
				boolean isMyODDEntry = 
					isMyEntry(cfgRepUid, XdsDoc.T_RepositoryUniqueId.getXValue(doc).value(), cfgRootForUIds, XdsDoc.T_UniqueID.getXValue(doc).value(), XdsDoc.T_ObjectType.getXValue(doc).value(), false, log);
				
				if (isMyODDEntry)
				{
					String md5Str = getMd5FromSnap(log, doc, md5EventCodeSchema);
					if (md5Str != null)
					{
						log.debug(
								"ODDUtil.getLastSnapShot Found stable SnapShot with UUID (" + doc.getId() +
								"), creationTime :" + XdsDoc.T_CreationTime.getXValue(doc).value()
								);
						
						String status = XdsDoc.T_Status.getXValue(doc).value();
		
						if (!"urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated".equals(status))
						{
							log.info(
									"ODDUtil.getLastSnapShot found last SnapShot with status '" + status +
									" and ' UUID (" + doc.getId() +
									"), and creationTime :" + XdsDoc.T_CreationTime.getXValue(doc).value()
								);
							
							LastSnapShot snapShot = new LastSnapShot();
							snapShot.setLastSnapShotUniqueId(XdsDoc.T_UniqueID.getXValue(doc).value());
							snapShot.setLastSnapShotUUID(doc.getId().value());
							snapShot.setLastSnapShotDocMd5String(md5Str);
							
							// Appending the empty string turns a null name into "null", so indexOf
							// does not throw.
							String name = XdsDoc.T_Name.getXValue(doc).value() + "";
							int index = name.indexOf("(Version :");
							if (index != -1)
							{
								try
								{
									// Keeps everything from the marker onward, strips the marker
									// and every ")" and trims; "(Version :3)" becomes "3". Any
									// other trailing text, as in "(Version :3) draft", leaves "3
									// draft", which makes parseInt throw.
									String version = name.substring(index,  name.length());
									version = version.replaceAll("\\(Version :", "");
									version = version.replaceAll("\\)", "").trim();
									int v = Integer.parseInt(version);
							
									log.debug("ODDUtil.getLastSnapShot found Version :" + version +", setNewVersion :" + v);
									snapShot.setVersion(v);								
								}
								catch (Exception e)
								{
									// On a parse failure setVersion is not called, and the
									// snapshot is still returned.
									log.error("Error read version string from name :" + e.getMessage(), e);
								}						
							}
							else
							{
								snapShot.setVersion(0);
							}
							
							return snapShot;
						}
						else
						{
							log.debug(
									"ODDUtil.getLastSnapShot SnapShot with UUID (" + doc.getId() +
									"), and creationTime :" + XdsDoc.T_CreationTime.getXValue(doc).value() +
									" is already Deprecated - continue searching active SnapShot"
								);
						}
					}
				}
			}
		}
		
		log.info("ODDUtil.getLastSnapShot NO SnapShot FOUND");
		return null;
	}
	 
	
	/**
	 * Reads the snapshot MD5 in one of two ways. With a configured md5EventCodeSchema it takes the
	 * node representation of an event code that has exactly one scheme equal to that schema.
	 * Without one it takes an author speciality starting with "SnapShotMD5_" and removes that
	 * prefix, so "SnapShotMD5_ab12" gives "ab12". Returns null when nothing matches.
	 */
	private static String getMd5FromSnap(STL log, XdsDoc doc, String md5EventCodeSchema)
		throws Exception
	{
		String md5Str = null;
		if (md5EventCodeSchema != null)
		{
			log.debug(
					"ODDUtil.getMd5FromSnap md5EventCodeSchema CFG NOT NULL use 'EventCode' to identify SnapShot ......"
				);
			
			ArrayList<XdsValueClassification> eventCodes = XdsDoc.T_EventCode.getXValue(doc).value(); 
			// The loop does not stop at a match, so when several event codes match, the last one's
			// value is returned.
			for (int j = 0;eventCodes != null && j < eventCodes.size(); j++)
			{
				// Event codes with zero or several schemes are ignored.
				if (eventCodes.get(j).getSchemas().size() == 1)
				{
					log.debug(
							"ODDUtil.getMd5FromSnap (EventCode) Found stable SnapShot md5EventCodeSchema CFG:" + md5EventCodeSchema +
								", md5EventCodeSchema DOC :" + eventCodes.get(j).getSchemas().get(0) 
						);
					
					if (md5EventCodeSchema.equals(eventCodes.get(j).getSchemas().get(0)))
					{
						log.debug(
								"ODDUtil.getMd5FromSnap (EventCode) Found stable SnapShot md5EventCodeSchema <<< M A T C H >>> :" + md5EventCodeSchema +
									", doc :" + doc.getId() + " MD5Str : " + eventCodes.get(j).getNodeRepresentation()
							);
						md5Str = eventCodes.get(j).getNodeRepresentation();
					}
				}						
			}								
		}
		else
		{
			log.debug(
					"ODDUtil.getMd5FromSnap md5EventCodeSchema CFG IS NULL use 'AuthorSpeciality' to identify SnapShot ......"
				);
			
			ArrayList<String> autSpec = XdsDoc.T_AuthorSpeciality.getXValue(doc).value(); 
			// As with event codes, a later matching speciality overwrites an earlier one.
			for (int j = 0;autSpec != null && j < autSpec.size(); j++)
			{
				log.debug(
						"ODDUtil.getMd5FromSnap Found stable SnapShot, search for authorSpeciality 'SnapShotMD5_', DOC authorSpeciality :" + autSpec.get(j) 
					);
								
				// Appending the empty string keeps a null list element from throwing here.
				if ((autSpec.get(j) + "").startsWith("SnapShotMD5_"))
				{
					md5Str = autSpec.get(j).replaceAll("SnapShotMD5_", "");
					log.debug(
							"ODDUtil.getMd5FromSnap Found stable SnapShot authorSpeciality <<< M A T C H >>>, doc :" + doc.getId() + 
								" MD5Str : " + md5Str
						);
				}						
			}
		}
		if (md5Str == null)
		{
			log.debug(
					"ODDUtil.getMd5FromSnap this is NO SnapShot for ODD :" + doc.getId() +
						", name :" + XdsDoc.T_Name.getXValue(doc) +
						", EventCode :" + XdsDoc.T_EventCode.getXValue(doc) +
						", AuthorSpeciality :" + XdsDoc.T_AuthorSpeciality.getXValue(doc)
				);
		}
		return md5Str;
	}
	

	/**
	 * Splits a comma-separated value without trimming, so "a, b" gives "a" and " b". Split drops
	 * trailing empty parts, so "a,b," gives two entries. A null or blank value returns null, not
	 * an empty list.
	 */
	private static List<String> getStringArr(String val)
	{
		if (val == null || val.trim().length() == 0)
		{
			return null;
		}
		else
		{
			String[] values = val.split(",");
			List<String> sv = new ArrayList<String>();
			for (int i = 0; i < values.length; i++)
			{
				sv.add(values[i]);
			}			
			return sv;
		}
	}
	
	/**
	 * Parses "org,name;org,name" into one IntendedRecipient per semicolon part, passing null as
	 * the third constructor argument. Any part that does not split into exactly two values fails
	 * the whole call with an SException. Null or empty input returns null.
	 */
	private List<IntendedRecipient> getIntendedRecipientsFromStr(XdsTransactionInstance trans, String value)
		throws SException
	{
		if (value == null || value.length() == 0 )	
		{
			return null;
		}
		else
		{
			String[] loop = value.split(";");
			List<IntendedRecipient> rec = new ArrayList<IntendedRecipient>();
			for (int i=0; i < loop.length; i++)
			{
				String[] a = loop[i].split(",");
				if (a.length != 2)
				{
					throw new SException(
							SExceptionInfo.UnexpectedError, 
							"getIntendedRecipientFromStr needs 2 values (organisation, name), given :" + value, 
							trans.actHandlerExecuted().buildCfgHierarchyInfo()
						);
				}
				else
				{
					rec.add(new IntendedRecipient(a[0], a[1], null));
				}								
			}
			return rec;			
		}
	}
	
	
	/**
	 * Splits on ";" and resolves each part through getIheClassificationFromStr, so "A,a,S;B" holds
	 * one literal and one looked-up entry. Null or empty input returns null.
	 */
	private List<IHEClassification> getIheClassificationsFromStr(XdsTransactionInstance trans, SchemeSetDefinition ssDefinition, String value, String lang)
		throws SException
	{
		if (value == null || value.length() == 0)
		{
			return null;
		}
		else
		{
			String[] loop = value.split(";");
			List<IHEClassification> rec = new ArrayList<IHEClassification>();
			for (int i=0; i < loop.length; i++)
			{
				rec.add(getIheClassificationFromStr(trans, ssDefinition, loop[i], lang));
			}
			return rec;			
		}
	}
	
	
	/**
	 * A value with exactly three comma parts is passed to the IHEClassification constructor in
	 * that order, without a lookup. Any other value is used as a key in the XdsCodes code system
	 * for ssDefinition, taking key, display and coding scheme from the found code. If no code is
	 * found, the raw string fills all three fields. A lookup failure becomes an SException.
	 */
	private IHEClassification getIheClassificationFromStr(XdsTransactionInstance trans, SchemeSetDefinition ssDefinition, String iheClass, String lang)
		throws SException
	{
		if (iheClass == null || iheClass.length() == 0)
		{
			return null;
		}
		else
		{
			String[] a = iheClass.split(",");
			if (a.length == 3)
			{
				return new IHEClassification(a[0], a[1], a[2]);
			}
			else
			{
				try 
				{
					Code code = getCodeFromKey(trans, ssDefinition, iheClass, lang);
					if (code != null)
					{
						return new IHEClassification(code.getKey(), code.getDisplay(), code.getCodingScheme());
					}
				} 
				catch (CodeSystemException e) 
				{
					throw new SException(SExceptionInfo.UnableToGetCodeItemFromCode, e.getMessage(), trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
				}				
				return new IHEClassification(iheClass, iheClass, iheClass);
			}			
		}
	}	
	
	
	/**
	 * Same pattern as getIheClassificationFromStr but for two parts: "text/xml,XML" gives a
	 * MimeType from both values without a lookup. Any other value is looked up as a key, and if no
	 * code is found the raw string fills both fields.
	 */
	public MimeType getMimeTypeFromStr(XdsTransactionInstance trans, SchemeSetDefinition ssDefinition, String iheClass, String lang)
			throws SException
		{
			if (iheClass == null || iheClass.length() == 0) 
			{
				return null;
			}
			else
			{
				String[] a = iheClass.split(",");
				if (a.length == 2)
				{
					return new MimeType(a[0], a[1]);
				}
				else
				{
					try 
					{
						Code code = getCodeFromKey(trans, ssDefinition, iheClass, lang);
						if (code != null)
						{
							return new MimeType(code.getKey(), code.getDisplay());
						}
					} 
					catch (CodeSystemException e) 
					{
						throw new SException(SExceptionInfo.UnableToGetCodeItemFromCode, e.getMessage(), trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
					}
					return new MimeType(iheClass, iheClass);
				}				
			}
		}
	
	
	/**
	 * Opens the XdsCodes code system for the given language on each call and looks up key inside
	 * the ssDefinition scheme set. The result, which may be null, is written to the transaction
	 * log before it is returned.
	 */
	public static Code getCodeFromKey(XdsTransactionInstance trans, SchemeSetDefinition ssDefinition, String key, String lang)
		throws CodeSystemException
	{
		SchemeSetSystem sel = (SchemeSetSystem)(new SchemeSetAccess(CodeSystemDef.XdsCodes, lang).cs());
		Code item = sel.code(ssDefinition, key);

		trans.stl().debug("Retrieve from XdsCodes for Key '" + key + "' performed, retrieved the following CodeItem = " + item);
		return item;
	}
	
	
	/**
	 * Overload with no author institution, so the author always comes from the map.
	 */
	public SubmissionSetMetadata mapSubSet(XdsTransactionInstance trans, HashMap<String, String> ssmMap, String patID, 
			String rootUID, String language) 
			throws SException
	{
		return mapSubSet(trans, ssmMap, patID, rootUID, language, null);		
	}
	
	/**
	 * Builds submission-set metadata from configuration keys such as ContentTypeCode,
	 * IntendedRecipients, Description, Name and SourceID. A null or empty map returns null before
	 * anything is logged. Submission time is the current time, and each call generates a new
	 * unique id under rootUID and a new UUID with the "urn:uuid:" prefix.
	 */
	public SubmissionSetMetadata mapSubSet(XdsTransactionInstance trans, HashMap<String, String> ssmMap, String patID, 
			String rootUID, String language, String strAuthorInstitution)
		throws SException
	{
		if (ssmMap == null || ssmMap.size() == 0)
		{
			return null;
		}
		else
		{
			SubmissionSetMetadata ssm = new SubmissionSetMetadata();
			StringBuffer sb = new StringBuffer();
			sb.append("Adding SubmissionSetMetadata: ");
			// Logs every configured key and value before mapping, which helps trace which input
			// produced the metadata.
			for (String key : ssmMap.keySet())
			{
				sb.append(key + ":" + ssmMap.get(key) + " ; ");
			}
			trans.stl().debug(getClass() + " - " + sb.toString());
			
			// a given AuthorInstitution replaces the author from the map
			if(strAuthorInstitution != null && !strAuthorInstitution.equals(""))
			{
				List<AuthorMetadata> objAuthorList = new ArrayList<AuthorMetadata>();
				List<String> objAuthorInstList = new ArrayList<String>();
				objAuthorInstList.add(strAuthorInstitution);
				objAuthorList.add(new AuthorMetadata(objAuthorInstList, null, null));
				ssm.setAuthor(objAuthorList);
			}
			else
			{
				ssm.setAuthor(mapAuthor(ssmMap));				
			}
			
			ssm.setContentTypeCode(getIheClassificationFromStr(trans, SchemeSetDefinition.ContentTypeCodes, ssmMap.get("ContentTypeCode"), language));
			ssm.setIntendedRecipients(getIntendedRecipientsFromStr(trans, ssmMap.get("IntendedRecipients")));
			ssm.setDescription(ssmMap.get("Description"));
			ssm.setName(ssmMap.get("Name"));
			ssm.setSourceID(ssmMap.get("SourceID"));
			ssm.setSubmissionTime(Calendar.getInstance());			
			ssm.setPatientID(patID);			
			ssm.setUniqueID(newODD_OID(rootUID));
			ssm.setUUID(new IDGeneratorRandomUUID("urn:uuid:").generate());
			return ssm;
		}		
	}
	
	
	/**
	 * Always returns a list holding one author, built from the AuthorInstitution, AuthorPerson,
	 * AuthorTelecommunication, AuthorRole and AuthorSpeciality keys. Comma-separated values become
	 * lists through getStringArr, so a missing or blank key leaves that field null.
	 */
	public List<AuthorMetadata> mapAuthor(HashMap<String, String> map)
	{
		List<AuthorMetadata> authors = new ArrayList<AuthorMetadata>();
		AuthorMetadata author = 
			new AuthorMetadata
			(
					getStringArr(map.get("AuthorInstitution")), 
					map.get("AuthorPerson"), 
					getStringArr(map.get("AuthorTelecommunication"))
			);
		author.setAuthorRole(getStringArr(map.get("AuthorRole")));
		author.setAuthorSpeciality(getStringArr(map.get("AuthorSpeciality")));
		authors.add(author);
		return authors;	
	}
	
	
	/**
	 * Overload that passes null for unique id, title, effective date and author institution, so
	 * every value comes from the map or is generated.
	 */
	public DocumentItem mapDoc(XdsTransactionInstance trans, HashMap<String, String> dmMap, String patID, String srcRecTarget, List<String> srcRecTargetInfo, 
		String rootUID, String oddXdsRepoUid, String language)
		throws SException
	{
		return mapDoc(trans, dmMap, patID, srcRecTarget, srcRecTargetInfo, rootUID,  oddXdsRepoUid,  language, null, null, null, null);
			
			
	}
	
	/**
	 * Builds a DocumentItem with a random "urn:uuid:" id from configuration keys. Explicit
	 * arguments take precedence over the map: title over Name, srcRecTarget over
	 * SourceRecordTargetID, srcRecTargetInfo over SourceRecordTargetInfo, and strUniqueID over a
	 * new OID under rootUID. dmMap must not be null because its keys are iterated first. The
	 * status is always set to Approved.
	 */
	public DocumentItem mapDoc(XdsTransactionInstance trans, HashMap<String, String> dmMap, String patID, String srcRecTarget, List<String> srcRecTargetInfo, 
			String rootUID, String oddXdsRepoUid, String language, String strUniqueID, String strTitle, Date datEffectiveDate, String strAuthorInstitution)
		throws SException
	{
		DocumentItem doc = new DocumentItem(new IDGeneratorRandomUUID("urn:uuid:").generate());
		
		StringBuffer sb = new StringBuffer();
		sb.append("Adding DocumentMetaData: ");
		for (String key : dmMap.keySet())
		{
			sb.append(key + ":" + dmMap.get(key) + " ; ");
		}
		sb.append("oddRootUID:" + rootUID + " ; " + "OddXdsRepuUid:" + oddXdsRepoUid + ";");
		trans.stl().debug(getClass() + " - " + sb.toString());
		
		doc.setDescription(dmMap.get("Description"));
		
		// a given AuthorInstitution replaces the author from the map
		if(strAuthorInstitution != null && !strAuthorInstitution.equals(""))
		{
			List<AuthorMetadata> objAuthorList = new ArrayList<AuthorMetadata>();
			List<String> objAuthorInstList = new ArrayList<String>();
			objAuthorInstList.add(strAuthorInstitution);
			objAuthorList.add(new AuthorMetadata(objAuthorInstList, null, null));
			doc.setAuthor(objAuthorList);
		}
		else
		{
			doc.setAuthor(mapAuthor(dmMap));
		}
		doc.setClassCode(getIheClassificationFromStr(trans, SchemeSetDefinition.ClassCodes, dmMap.get("ClassCode"), language));
		// Several confidentiality codes may be given, separated by ";".
		doc.setConfidentialityCode(getIheClassificationsFromStr(trans, SchemeSetDefinition.ConfidentialityCode, dmMap.get("ConfidentialityCode"), language));
		
		// use the effective date as creation time if given
		if(datEffectiveDate == null)
		{
			doc.setCreationTime(Calendar.getInstance());			
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(datEffectiveDate);
			doc.setCreationTime(cal);
		}
		
		doc.setDescription(dmMap.get("Description"));
		doc.setEventCode(getIheClassificationsFromStr(trans, SchemeSetDefinition.EventCodes, dmMap.get("EventCode"), language));
		// A missing EventCode key gives null from the parser, which is replaced by an empty list
		// so later code can add to it.
		if (doc.getEventCode() == null)
		{
			doc.setEventCode(new ArrayList<IHEClassification>());			
		}
		doc.setFormatCode(getIheClassificationFromStr(trans, SchemeSetDefinition.FormatCodes, dmMap.get("FormatCode"), language));
		doc.setHealthcareFacilityCode(getIheClassificationFromStr(trans, SchemeSetDefinition.HealthcareFacilityTypeCode, dmMap.get("HealthcareFacilityCode"), language));
		doc.setLanguageCode(dmMap.get("LanguageCode"));
		doc.setLegalAuthenticator(dmMap.get("LegalAuthenticator"));
		doc.setMimeType(getMimeTypeFromStr(trans, SchemeSetDefinition.MimeTypes, dmMap.get("MimeType"), language));
		
		// a given document title replaces the name from the map
		doc.setName((strTitle != null && !strTitle.equals("")) ? strTitle : dmMap.get("Name"));
		
		doc.setPracticeSettingCode(getIheClassificationFromStr(trans, SchemeSetDefinition.PracticeSettingCode, dmMap.get("PracticeSettingCode"), language));
		doc.setTypeCode(getIheClassificationFromStr(trans, SchemeSetDefinition.TypeCodes, dmMap.get("TypeCode"), language));		
		doc.setPatientID(patID);
		doc.setSourceRecordTargetID(srcRecTarget != null ? srcRecTarget : dmMap.get("SourceRecordTargetID"));
		doc.setSourceRecordTargetInfo(srcRecTargetInfo != null ? srcRecTargetInfo : getStringArr(dmMap.get("SourceRecordTargetInfo")));
		
		// use the given unique id if set, otherwise generate one
		doc.setUniqueID(strUniqueID != null ? strUniqueID : newODD_OID(rootUID));
		
		doc.setRepositoryUniqueID(oddXdsRepoUid);
		
		try
		{
			// A missing Size key makes parseInt(null) throw NumberFormatException, as does a
			// non-numeric value; both are only logged and the size stays unset.
			doc.setSize(Integer.parseInt(dmMap.get("Size")));	
		}
		catch(NumberFormatException e)
		{
			trans.stl().debug(e);
		}
		doc.setDocumentStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"); 
		
		trans.stl().debug(doc);
		return doc;
	}
	
	
	/* builds the PID-3, PID-5 and PID-7 entries of the source record target info,
	 * returns null if all values are empty
	 */
	public List<String> getSrcRecTargetInfo(String srcPatID, String famName, String givenName, String bDate)
	{
		if (	srcPatID != null && srcPatID.length() > 0 ||
				famName != null && famName.length() > 0 ||
				givenName != null && givenName.length() > 0 ||
				bDate != null && bDate.length() > 0
			)
		{
			List<String> patientInfo = new ArrayList<String>();
			
			if (srcPatID != null && srcPatID.length() > 0)
			{
				patientInfo.add("PID-3|" + srcPatID);
			}
			
			if ((famName != null && famName.length() > 0) || (givenName != null && givenName.length() > 0))
			{
				patientInfo.add("PID-5|" + (famName != null ? famName : "") + "^" + (givenName != null ? givenName : ""));
			}
			
			if (bDate != null && bDate.length() > 0)
			{
				patientInfo.add("PID-7|" + bDate);
			}
			
			return patientInfo;
		}
		else
		{
			return null;
		}		
	}
	
	
	/**
	 * Runs a find-documents query for the patient in which only the event code parameter and the
	 * status array are set; every other filter is null. The unparsed SOAP response body goes
	 * through the transaction's query response parser, and its documents are returned.
	 */
	public static XdsDocs queryDocsGetAll(XdsTransactionInstance trans, WSE wseReg, String patID, CodeQueryParameter ec, String[] status)
		throws SException
	{
		trans.stl().debug("query Approved Documents from :" + wseReg);
		XdsQualifiedQuery query = new XdsQualifiedQuery(new XdsB12Endpoint(wseReg, trans.assertionElements4WSE(wseReg)), trans.stl());
		
		// The audit parameters carry only the log's device name.
		XdsAuditParameter ap = new XdsAuditParameter(trans.stl().getDevice().toString(), null, null, null);
		SOAPMessage soapRsp = 
			query.getDocumentsForPatientUnparsed(
				ap, 
				patID, 
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				ec,
				null,
				null,
				null,
				status,
				null,
				null,
				null
			);
		return trans.newQueryRspParser(trans.data().soapBody(soapRsp)).getDocs();
	}
	
	
	/**
	 * Retrieves one document from the repository endpoint, addressed by the entry's UUID, unique
	 * id, repository id and, if present, home community id, and parses the bytes into a DOM
	 * Document. A copy failure or an empty response raises SException. Bytes that are not XML
	 * raise InternalExternalException wrapping the parse error.
	 */
	public static Document  retrieveDocument(XdsTransactionInstance trans, XdsDoc doc, WSE wseRepo)
		throws SException
	{
		trans.stl().debug( 
			"xRetrieveDoc used " +wseRepo.toString()  + " - " + wseRepo.cfgKey() + " doc :" + XdsDoc.T_UniqueID.read(doc, true).value()
			);	
		
		XdsB12Endpoint endpoint = new XdsB12Endpoint(wseRepo, trans.assertionElements4WSE(wseRepo));
		XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, trans.stl()); 
		DocumentItem item = new DocumentItem(doc.getId().value());
		item.setUniqueID(XdsDoc.T_UniqueID.read(doc, true).value());
		item.setRepositoryUniqueID(XdsDoc.T_RepositoryUniqueId.read(doc, true).value());
		
		// Reading with false tolerates a missing home community id, which then stays null on the
		// request item.
		XdsValueString home = XdsDoc.T_Home.read(doc, false);
		item.setHomeCommunityID((home != null ?home.value() : null));
		 
		DocumentResponse docRsp = query.retrieveDocument(item);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            FileSystemUtil.copyInOut(docRsp.getDocumentStream(), out);
        }
        catch (IOException e)
        {
            throw new SException(SExceptionInfoSoap.UnableToCreateXml, e.getMessage(), " from handler :" + trans.actHandlerExecuted().buildCfgHierarchyInfo() , e);			
        }
		byte[] bytes = out.toByteArray();
		if (bytes != null && bytes.length > 0)
		{
			// The raw bytes are added to the log at DEBUG level before parsing, so they can be
			// seen even if parsing fails.
			trans.stl().addContent(STLLevel.DEBUG, new STLContentByteArray(bytes, "Retrieved bytes of Document"));
			try
			{
				return XmlCreator.createDocument(bytes);
			}
			catch(Exception e)
			{
				throw new InternalExternalException(
						new SException(SExceptionInfoSoap.UnableToCreateXml, e.getMessage(), trans.actHandlerExecuted().buildCfgHierarchyInfo(), e), 
						SExceptionInfoSoap.UnableToProcessSoapRq
					);				
			}			
		}
		else
		{
			throw new SException(SExceptionInfoSoap.UnableToCreateXml , trans.actHandlerExecuted().buildCfgHierarchyInfo());
		}				
	}
		
	
	/**
	 * Searches the FHIR DSTU3 endpoint for Organization resources whose identifier exactly matches
	 * xspaOrgID and returns the name of the first entry in the bundle. An empty result raises a
	 * plain Exception.
	 */
	public static String queryHpdForOrgName(String xspaOrgID, WSE hpdEndpoint, STL log) throws Exception
	{
		CustomFhirContext ctx = new CustomFhirContext(FhirVersionEnum.DSTU3);
		// The client's SSL context comes from the endpoint's client-side SSL configuration, so it
		// is set before any client is created.
		ctx.setSSLContext(hpdEndpoint.sslConfig(SSLConfigType.Client));
		
		// NEVER makes the HAPI client skip fetching the server's capability statement before the
		// request.
		ctx.getRestfulClientFactory().setServerValidationMode(ServerValidationModeEnum.NEVER);
		IParser xmlParser = ctx.newXmlParser(); 
		xmlParser.setPrettyPrint(true);

		
		//Use the fluid client API for queries
		GenericClient iclient = (GenericClient) ctx.newRestfulGenericClient(hpdEndpoint.url());
		iclient.setEncoding(EncodingEnum.XML);
		iclient.setPrettyPrint(true);
		iclient.setLogRequestAndResponse(true);
		
		//Query for organization by identifier
		Bundle organizationBundle = iclient.search()
				.forResource(Organization.class)
				.where(Organization.IDENTIFIER.exactly().code(xspaOrgID))
				.returnBundle(Bundle.class)
				.execute();


		if(organizationBundle.getEntry() != null && !organizationBundle.getEntry().isEmpty())
		{
			log.debug("Query successful, found '" + organizationBundle.getEntry().size() + "' entries. Return first entry!");
			Organization fhirOrganization = (Organization) organizationBundle.getEntryFirstRep().getResource();
			return fhirOrganization.getName();
		}
		else
		{
			throw new Exception("No Organization with ID=" + xspaOrgID + "' found in HPD!");
		}

	}
 
	/**
	 * Treats domainID as a regular expression that must match the whole patient id, as
	 * String.matches requires; the pattern "123.*" accepts "12345" but not "x12345". A null patID
	 * returns false without a match attempt.
	 */
	public static boolean isPatIdDomainMatching(String patID, String domainID, STL log)
	{
		log.info("ODDQueryHandlerBase " +
				"isPatIDDomainMatching" +
				" in progress, patID :" + patID +
				", xdsDomainIDRegEx" +
				" :" + domainID
			);

		if (patID == null)
		{
			return false;
		}
		else if (patID.matches(domainID))
		{
			log.info("ODDQueryHandlerBase " +
				"isPatIDDomainMatching" + 
				" == TRUE, patID :" + patID + 
				", xdsDomainIDRegEx" + 
				" :" + domainID
			);
			return true;
		}
		else
		{
			log.info("ODDQueryHandlerBase " +
				"isPatIDDomainMatching" + 
				" == FALSE, patID :" + patID + 
				", xdsDomainIDRegEx" +  
				" :" + domainID
		    );

			return false;
		}
	}
	
	
	/**
	 * Runs the version parsing used in getLastSnapShot on a fixed name and prints the next
	 * version; "(Version :1)" gives 1, so it prints 2.
	 */
	public static void main(String[] args)
	{
		String name = "Sample XML GetAll Test ODD Entry(Version :1)";
		int index = name.indexOf("(Version :");
		if (index != -1)
		{
			String version = name.substring(index,  name.length());
			version = version.replaceAll("\\(Version :", "");
			version = version.replaceAll("\\)", "").trim();																									
			int v = Integer.parseInt(version) + 1;
			System.out.println("new verison " + v);								
		}
	}
}
