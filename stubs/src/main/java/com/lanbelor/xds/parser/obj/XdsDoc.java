/* Stand-in for the maker's framework class: a document entry (rim:ExtrinsicObject) and its
 * metadata attributes. */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueClassificationList;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.parser.tags.XdsTagBase;

import java.util.List;

import org.w3c.dom.Element;

public class XdsDoc extends XdsObjBase {
	public static final String SCHEME_UNIQUE_ID = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
	public static final String SCHEME_PATIENT_ID = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
	public static final String SCHEME_AUTHOR = "urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d";

	public static final XdsTagBase<XdsValueString> T_ID = XdsTagBase.attribute("ID", "id");
	public static final XdsTagBase<XdsValueString> T_ObjectType = XdsTagBase.attribute("ObjectType", "objectType");
	public static final XdsTagBase<XdsValueString> T_Status = XdsTagBase.attribute("Status", "status");
	public static final XdsTagBase<XdsValueString> T_MimeType = XdsTagBase.attribute("MimeType", "mimeType");
	public static final XdsTagBase<XdsValueString> T_Home = XdsTagBase.attribute("Home", "home");
	public static final XdsTagBase<XdsValueString> T_LogicalID = XdsTagBase.attribute("LogicalID", "lid");
	public static final XdsTagBase<XdsValueString> T_Name = XdsTagBase.localized("Name", "Name");
	public static final XdsTagBase<XdsValueString> T_Description = XdsTagBase.localized("Description", "Description");
	public static final XdsTagBase<XdsValueString> T_UniqueID = XdsTagBase.externalId("UniqueID", SCHEME_UNIQUE_ID);
	public static final XdsTagBase<XdsValueString> T_PatId = XdsTagBase.externalId("PatId", SCHEME_PATIENT_ID);
	public static final XdsTagBase<XdsValueString> T_RepositoryUniqueId = XdsTagBase.slot("RepositoryUniqueId", "repositoryUniqueId");
	public static final XdsTagBase<XdsValueString> T_CreationTime = XdsTagBase.slot("CreationTime", "creationTime");
	public static final XdsTagBase<XdsValueStringList> T_SourcePatientInfo = XdsTagBase.slotList("SourcePatientInfo", "sourcePatientInfo");
	public static final XdsTagBase<XdsValueClassification> T_ClassCode = XdsTagBase.classification("ClassCode", "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a");
	public static final XdsTagBase<XdsValueClassification> T_TypeCode = XdsTagBase.classification("TypeCode", "urn:uuid:f0306f51-975f-434e-a61c-c59651d33983");
	public static final XdsTagBase<XdsValueClassification> T_FormatCode = XdsTagBase.classification("FormatCode", "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d");
	public static final XdsTagBase<XdsValueClassification> T_HealthcareFacilityTypeCode = XdsTagBase.classification("HealthcareFacilityTypeCode", "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1");
	public static final XdsTagBase<XdsValueClassificationList> T_EventCode = XdsTagBase.classificationList("EventCode", "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4");
	public static final XdsTagBase<XdsValueStringList> T_AuthorSpeciality = XdsTagBase.classificationSlotList("AuthorSpeciality", SCHEME_AUTHOR, "authorSpecialty");

	private static final List<XdsTagBase<?>> TAGS = List.of(T_ID, T_ObjectType, T_Status, T_UniqueID, T_PatId, T_RepositoryUniqueId,
			T_CreationTime, T_Name, T_MimeType, T_ClassCode, T_TypeCode, T_FormatCode, T_EventCode);

	public XdsDoc(Element xml) {
		super(xml);
	}

	public String getUniqueId(boolean required) {
		try {
			XdsValueString uid = T_UniqueID.read(this, required);
			return uid == null ? null : uid.value();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public List<XdsTagBase<?>> tags() {
		return TAGS;
	}
}
