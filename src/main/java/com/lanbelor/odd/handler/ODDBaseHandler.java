/*
 * Handler that loads its settings once when the class is loaded. These are a root UID, an optional
 * repository unique ID, default document and submission-set metadata maps overlaid by the
 * configured dmSet and ssmSet entries, optional registry and repository endpoints, and an optional
 * assertion type list. Its resolver methods prefer the configured value and otherwise fall back to
 * the local community, where exactly one repository is required. Two key builders turn the
 * classification attributes of a submit entry or a parsed XDS document into strings built the same
 * way, so the two can be compared. execute only logs a warning and continues, leaving the actual
 * work to handlers built on top of it.
 */
package com.lanbelor.odd.handler;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.generalpurpose.utils.hl7.PatID;
import com.lanbelor.odd.data.ODDSubmitEntry;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.xds.handler.XdsHandler;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueClassificationList;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ODDBaseHandler extends XdsHandler {
	private String rootODDuids = null;
	private WSE xdsRegistry = null;
	private WSE xdsRepository = null;
	/**
	 * Map for the DocumentMetadataType
	 */
	private HashMap<String, String> dmMap = null; // Document metadata
	/**
	 * Map for the SubmissionSetMetadataType
	 */
	private HashMap<String, String> ssmMap = null; // Submission set metadata
	private PatID patient = null;
	private PatID srcRecTarget = null;
	private String repoUid = null;
	private List<String> srcRecTargetInfo = null;

	private String assertionType = null;


	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		this.rootODDuids = handler().getCI("rootODDUid").getValue();

		CodeItem repoCi = handler().getCI("oddXdsRepoUId");
		if (repoCi != null)
			this.repoUid = repoCi.getValue();

		// Defaults must be written before the configured sets are read, so that dmSet and ssmSet
		// entries with the same key overwrite them instead of the other way round.
		this.setUpDmSsm();
		// read additional DocumentMetadataType and SubmissionSetMetadataType and their information

		if (this.handler().ciExists("ssmSet"))
		{
			IteratorCOB<CodeItem> ssmSet = this.handler().getCI("ssmSet").iteratorCI();
			if (ssmSet != null)
			{
				// Null items are skipped; a key already present, whether a default or an earlier
				// item, is replaced by the later value.
				while (ssmSet.hasNext())
				{
					CodeItem ci = ssmSet.next();
					if (ci != null)
						this.ssmMap.put(ci.getKey(), ci.getValue());
				}
			}
		}

		if (this.handler().ciExists("dmSet"))
		{
			IteratorCOB<CodeItem> dmSet = this.handler().getCI("dmSet").iteratorCI();
			if (dmSet != null)
			{
				while (dmSet.hasNext())
				{
					CodeItem ci = dmSet.next();
					if (ci != null)
						this.dmMap.put(ci.getKey(), ci.getValue());
				}
			}
		}

		// These may end up null or with a blank URL; getXdsRegistry(trans) and
		// getXdsRepository(trans) then fall back to the local community.
		xdsRegistry = handler().filter().wsEndoint("xdsRegistryWSE");
		xdsRepository = handler().filter().wsEndoint("xdsRepositoryWSE");
		
		assertionType = handler().getAttrVal("assertionType");
	}

	public PatID getPatID()
	{
		return this.patient;
	}

	public void setPatID(PatID pat)
	{
		this.patient = pat;
	}

	public PatID getSrcRecTargetID()
	{
		return this.srcRecTarget;
	}

	public void setSrcRecTargetID(PatID recTarget)
	{
		this.srcRecTarget = recTarget;
	}

	public WrappedSAMLAssertion getSamlAssertion(XdsTransactionInstance trans) throws SException
	{
		// With a configured value such as "a,b", the array ["a","b"] is passed to assertionNN;
		// without one, the container's single assertion is used.
		return assertionType != null ? trans.assertionContainerNN().assertionNN( assertionType.split(",") ) : trans.assertionContainerNN().singleAssertion();
	}
	
	/**
	 * When all four arguments are non-empty, builds e.g. ["PID-3|123", "PID-5|Doe^Jane",
	 * "PID-7|19800101"] and caches it, replacing any earlier list. Otherwise it returns the cached
	 * list, so the result depends on earlier calls on this handler instance. The cached field
	 * itself is returned, so a caller's changes carry over into later calls.
	 */
	public List<String> getSrcRecTargetInfo(String srcPatID, String famName, String givenName, String bDate)
	{
		if (srcPatID != null && srcPatID.length() > 0 && famName != null && famName.length() > 0 && 
			givenName != null && givenName.length() > 0 && bDate != null && bDate.length() > 0)
		{
			List<String> patientInfo = new ArrayList<String>();
			patientInfo.add("PID-3|" + srcPatID);
			patientInfo.add("PID-5|" + famName + "^" + givenName);
			patientInfo.add("PID-7|" + bDate);

			srcRecTargetInfo = patientInfo;

			return patientInfo;
		}

		if (srcRecTargetInfo == null)
			srcRecTargetInfo = new ArrayList<>(Arrays.asList(dmMap.get( "SourceRecordTargetInfo" ).split(",")));

		return srcRecTargetInfo;
	}

	/**
	 * Returns the live map, so changes by a caller affect every later use on this handler.
	 */
	public HashMap<String, String> getDocMetadataMap()
	{
		return this.dmMap;
	}

	public HashMap<String, String> getSubSetMetadataMap()
	{
		return this.ssmMap;
	}

	/**
	 * get Root UID
	 * @return root UID
	 */
	public String getRootUID(){
		return this.rootODDuids;
	}

	/**
	 * Retrieve Pattern for Regular Expression to match ODD XDS Repositories
	 * @return pattern ".*" + repository unique ID + ".*" as regular expression
	 * @throws SException if the repository unique ID cannot be determined
	 */
	public String getOddXdsRegEx() throws SException {
		// A whitespace-only UID counts as unset. The UID is inserted without quoting, so its
		// characters keep their regex meaning; for UID 1.2.3 the pattern is ".*1.2.3.*", where
		// each dot matches any character.
		if (this.repoUid != null && this.repoUid.trim().length() > 0)
			return ".*" + this.repoUid + ".*";

		return ".*" + this.getOddXdsRepoUID() + ".*";
	}
	
	/**
	 * Retrieve the XDSRepositoryUniqueID. 
	 * If not configured, it is taken from the single repository of the local community, otherwise an exception is thrown
	 * @return xdsRepositoryUniqueId
	 * @throws SException if the repository unique ID cannot be determined
	 */
	public String getOddXdsRepoUIdNN() throws SException {
		// Checks the trimmed UID for blankness but returns the stored value untrimmed.
		if (this.repoUid != null && this.repoUid.trim().length() != 0)
			return this.repoUid;

		return getOddXdsRepoUID();
	}

	public WSE getXdsRepository(XdsTransactionInstance trans) throws SException
	{
		// A configured endpoint wins only when its URL is non-blank; the trans argument does not
		// affect the choice.
		if (this.xdsRepository != null && this.xdsRepository.url().trim().length() > 0)
			return this.xdsRepository;

		return getXdsRepository();
	}

	public WSE getXdsRegistry(XdsTransactionInstance trans) throws SException
	{
		if (this.xdsRegistry != null && this.xdsRegistry.url().trim().length() > 0)
			return this.xdsRegistry;

		return getXdsRegistry();
	}

	/**
	 * Builds the key in a fixed order of ClassCode, MimeType, FormatCode, HealthcareFacilitycode
	 * and then each event code, each part ending with a comma and missing parts left out. For a
	 * class code X and the mime type text/xml only, the key is "ClassCode:X,MimeType:text/xml,";
	 * with nothing set it is "". getDoc must not be null.
	 */
	protected String createKeyFromOddSubmitEntry(ODDSubmitEntry oddSubmitEntry)
	{
		String key = "";

		if (oddSubmitEntry.getDoc().getClassCode() != null)
			key += "ClassCode:" + oddSubmitEntry.getDoc().getClassCode().getNodeRepresentation() + ",";
		if (oddSubmitEntry.getDoc().getMimeType() != null)
			key += "MimeType:" + oddSubmitEntry.getDoc().getMimeType().getMimeType() + ",";
		if (oddSubmitEntry.getDoc().getFormatCode() != null)
			key += "FormatCode:" + oddSubmitEntry.getDoc().getFormatCode().getNodeRepresentation() + ",";
		if (oddSubmitEntry.getDoc().getHealthcareFacilityCode() != null)
			key += "HealthcareFacilitycode:" + oddSubmitEntry.getDoc().getHealthcareFacilityCode().getNodeRepresentation() + ",";


		List<IHEClassification> eCodes = oddSubmitEntry.getDoc().getEventCode();
		for (int i = 0; eCodes != null && i < eCodes.size(); i++)
			key += "EventCode:" + eCodes.get(i).getNodeRepresentation() + ",";

		return key;
	}

	/**
	 * Must produce the same labels in the same order as createKeyFromOddSubmitEntry for equal
	 * keys. The facility part here comes from the HealthcareFacilityTypeCode slot but still uses
	 * the "HealthcareFacilitycode" label.
	 */
	public String createKeyFromXdsDoc(XdsDoc doc) throws Exception {
		String key = "";

		XdsValueClassification classCode = XdsDoc.T_ClassCode.getXValue(doc);
		if (classCode != null)
			key += "ClassCode:" + classCode.getNodeRepresentation() + ",";

		XdsValueString mimeType = XdsDoc.T_MimeType.getXValue(doc);
		if (mimeType != null)
			key += "MimeType:" + mimeType.value() + ",";

		XdsValueClassification formatCode = XdsDoc.T_FormatCode.getXValue(doc);
		if (formatCode != null)
			key += "FormatCode:" + formatCode.getNodeRepresentation() + ",";

		XdsValueClassification healthTypeCode = XdsDoc.T_HealthcareFacilityTypeCode.getXValue(doc);
		if (healthTypeCode != null)
			key += "HealthcareFacilitycode:" + healthTypeCode.getNodeRepresentation() + ",";

		XdsValueClassificationList eventCode = XdsDoc.T_EventCode.getXValue(doc);
		// Only the list value is null-checked; the eventCode object itself is dereferenced
		// directly.
		if (eventCode.value() != null)
			for (int i = 0; i < eventCode.<List<XdsValueClassification>>value().size(); i++)
				key += "EventCode:" + eventCode.<List<XdsValueClassification>>value().get(i).getNodeRepresentation() + ",";

		return key;
	}

	private String getOddXdsRepoUID () throws SException {
		// Exactly one repository gives its unique ID. Several give NotSupportedOrActivated,
		// because no single choice exists. A null or empty list gives ValueSetIsNull.
		if (this.localCommunityNN().repositories() != null && this.localCommunityNN().repositories().size() == 1)
		{
			return this.localCommunityNN().repositories().get(0).uniqueID();
		}
		else if (this.localCommunityNN().repositories() != null && this.localCommunityNN().repositories().size() != 0)
		{
			throw new SException(SExceptionInfo.NotSupportedOrActivated, handler().buildCfgHierarchyInfo());
		}
		throw new SException(SExceptionInfo.ValueSetIsNull, handler().buildCfgHierarchyInfo());
	}

	/**
	 * Retrieve the XDS Repo WS endpoint for own community (WSEndpoint Object).
	 * If not present, throw standard exception
	 * @return WSEndpoint
	 * @throws SException if the endpoint cannot be determined
	 */
	
	private WSE getXdsRepository() throws SException
	{
		// Unlike the UID getters, any non-null repoUid is used here, even a blank one, to look up
		// the repository by ID. Without it the same one, several or none rules as getOddXdsRepoUID
		// apply, with WSEIsNull for none.
		if (this.repoUid != null && this.localCommunityNN().repositories() != null)
		{
			return this.localCommunityNN().repository(this.repoUid).wse();
		}
		else if (this.localCommunityNN().repositories() != null && this.localCommunityNN().repositories().size() == 1)
		{
			return this.localCommunityNN().repositories().get(0).wse();
		}
		else if (this.localCommunityNN().repositories() != null && this.localCommunityNN().repositories().size() != 0)
		{
			throw new SException(SExceptionInfo.NotSupportedOrActivated, handler().buildCfgHierarchyInfo());
		}

		throw new SException(SExceptionInfo.WSEIsNull, handler().buildCfgHierarchyInfo());
	}

	private WSE getXdsRegistry() throws SException
	{
		return this.localCommunityNN().xdsRegistryWSE();
	}


	/**
	 * Creates the maps if absent and then puts every default unconditionally. Calling it again
	 * would reset configured overrides for these keys. An empty string marks a key with no default
	 * value.
	 */
	private void setUpDmSsm()
	{
		if (this.dmMap == null) {
			this.dmMap = new HashMap<>();
		}

		this.dmMap.put("AuthorDepartment", "");
		this.dmMap.put("AuthorInstitution", "");
		this.dmMap.put("AuthorPerson", "");
		this.dmMap.put("AuthorRole", "");
		this.dmMap.put("AuthorSpeciality", "");
		this.dmMap.put("ClassCode", "");
		this.dmMap.put("TypeCode", "");
		this.dmMap.put("ConfidentialityCode", "N");
		this.dmMap.put("Description", "");
		this.dmMap.put("EventCode", "");
		this.dmMap.put("FormatCode", "");
		// One comma-joined value with three parts.
		this.dmMap.put("HealthcareFacilityCode", "Home Health Care,Home Health Care,Connect-a-thon healthcareFacilityTypeCodes");
		this.dmMap.put("LanguageCode", "en-US");
		this.dmMap.put("LegalAuthenticator", "");
		this.dmMap.put("MimeType", "text/xml");
		this.dmMap.put("Name", "");
		this.dmMap.put("PracticeSettingCode", "");
		this.dmMap.put("SourceRecordTargetID", "PatID^^^&Domain&ISO");
		// Comma-separated PID segments, each written as segment|value; getSrcRecTargetInfo splits
		// this value at the commas.
		this.dmMap.put("SourceRecordTargetInfo", "PID-3|PatID^^^&Domain&ISO,PID-5|FamilyName^GivenName,PID-7|20000101");
		this.dmMap.put("Size", "-1");

		if (this.ssmMap == null) {
			this.ssmMap = new HashMap<>();
		}

		this.ssmMap.put("Department", "");
		this.ssmMap.put("AuthorInstitution", "");
		this.ssmMap.put("AuthorPerson", "");
		this.ssmMap.put("AuthorTelecommunication", "");
		this.ssmMap.put("AuthorRole", "");
		this.ssmMap.put("AuthorSpeciality", "");
		this.ssmMap.put("ContentTypeCode", "");
		this.ssmMap.put("IntendedRecipients", "");
		this.ssmMap.put("Description", "");
		this.ssmMap.put("Name", "");
		this.ssmMap.put("SourceID", "Acme.Src.ODD.ID");
	}

	/**
	 * Does no XDS work; returns NOTHING_EXECUTED_CONTINUE so the handler chain proceeds.
	 */
	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans)
			throws SException {
		trans.stl().warn("Using ODDBaseHandler, this is only a template for ODDQueryHandler and ODDRepositoryHandler!");
		return HandlerTerminationCondition.NOTHING_EXECUTED_CONTINUE;
	}

}
