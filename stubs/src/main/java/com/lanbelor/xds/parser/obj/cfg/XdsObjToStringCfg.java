/* Stand-in for the maker's framework class: what toString of XDS objects prints: their tags
 * (limited per class name when a map is given), their XML, on one line each or spread out. */
package com.lanbelor.xds.parser.obj.cfg;

import com.lanbelor.xds.parser.tags.XdsTagBase;

import java.util.HashMap;

public class XdsObjToStringCfg {
	private final HashMap<String, HashMap<String, XdsTagBase>> only;
	private final boolean printTags;
	private final boolean printXml;
	private final boolean multiLine;

	public XdsObjToStringCfg(boolean printTags, boolean printXml, boolean multiLine) {
		this(null, printTags, printXml, multiLine);
	}

	public XdsObjToStringCfg(HashMap<String, HashMap<String, XdsTagBase>> only, boolean printTags, boolean printXml, boolean multiLine) {
		this.only = only;
		this.printTags = printTags;
		this.printXml = printXml;
		this.multiLine = multiLine;
	}

	/** The tags to print for objects of this class, or null for all. */
	public HashMap<String, XdsTagBase> only(Class<?> cls) {
		return only == null ? null : only.get(cls.getName());
	}

	public boolean printTags() {
		return printTags;
	}

	public boolean printXml() {
		return printXml;
	}

	public boolean multiLine() {
		return multiLine;
	}
}
