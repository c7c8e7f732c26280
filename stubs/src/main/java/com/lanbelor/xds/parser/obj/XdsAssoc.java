/* Stand-in for the maker's framework class: an association between two registry objects. */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.tags.XdsTagBase;

import java.util.List;

import org.w3c.dom.Element;

public class XdsAssoc extends XdsObjBase {
	public static final XdsTagBase<XdsValueString> T_Type = XdsTagBase.attribute("AssociationType", "associationType");
	public static final XdsTagBase<XdsValueString> T_Source = XdsTagBase.attribute("SourceObject", "sourceObject");
	public static final XdsTagBase<XdsValueString> T_Target = XdsTagBase.attribute("TargetObject", "targetObject");

	public XdsAssoc(Element xml) {
		super(xml);
	}

	@Override
	public List<XdsTagBase<?>> tags() {
		return List.of(XdsDoc.T_ID, T_Type, T_Source, T_Target);
	}
}
