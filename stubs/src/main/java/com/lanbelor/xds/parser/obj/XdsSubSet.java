/* Stand-in for the maker's framework class: a submission set (rim:RegistryPackage). */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.tags.XdsTagBase;

import java.util.List;

import org.w3c.dom.Element;

public class XdsSubSet extends XdsObjBase {
	public static final XdsTagBase<XdsValueString> T_UniqueID = XdsTagBase.externalId("UniqueID", "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8");
	public static final XdsTagBase<XdsValueString> T_PatId = XdsTagBase.externalId("PatId", "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446");

	public XdsSubSet(Element xml) {
		super(xml);
	}

	@Override
	public List<XdsTagBase<?>> tags() {
		return List.of(XdsDoc.T_ID, T_UniqueID, T_PatId);
	}
}
