/* Stand-in for the maker's framework class: an ebXML registry object read from its element. */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.tags.XdsTagBase;

import java.util.List;

import org.w3c.dom.Element;

public abstract class XdsObjBase {
	private final Element xml;

	protected XdsObjBase(Element xml) {
		this.xml = xml;
	}

	public Element getXmlRef() {
		return xml;
	}

	public XdsValueString getId() {
		return new XdsValueString(xml.getAttribute("id"));
	}

	public String getUUID(boolean required) {
		return xml.getAttribute("id");
	}

	/** The tags printed by toString(XdsObjToStringCfg) when the configuration names none. */
	public abstract List<XdsTagBase<?>> tags();
}
