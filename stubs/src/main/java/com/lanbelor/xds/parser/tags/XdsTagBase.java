/* Stand-in for the maker's framework class: one metadata attribute of an XDS object and how it is
 * read from the ebXML (attribute, slot, classification, external identifier or localized string). */
package com.lanbelor.xds.parser.tags;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.values.XdsValueBase;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueClassificationList;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.util.XdsXml;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.w3c.dom.Element;

public class XdsTagBase<V extends XdsValueBase> {
	private final String id;
	private final Function<Element, V> reader;

	public XdsTagBase(String id, Function<Element, V> reader) {
		this.id = id;
		this.reader = reader;
	}

	public String getId() {
		return id;
	}

	/** The value, or null (an empty list for list tags) when the object lacks it. */
	public V getXValue(XdsObjBase obj) throws SException {
		return read(obj, false);
	}

	/** Like getXValue, but a missing value is an error when required. */
	public V read(XdsObjBase obj, boolean required) throws SException {
		V value = obj == null ? null : reader.apply(obj.getXmlRef());
		if (required && (value == null || value.isEmpty()))
			throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, id + " not found" + (obj != null ? " in " + obj.getId() : ""), "XdsTag." + id);
		return value;
	}

	private static String emptyToNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	public static XdsTagBase<XdsValueString> attribute(String id, String attr) {
		return new XdsTagBase<>(id, e -> {
			String v = emptyToNull(e.getAttribute(attr));
			return v == null ? null : new XdsValueString(v);
		});
	}

	public static XdsTagBase<XdsValueString> slot(String id, String name) {
		return new XdsTagBase<>(id, e -> {
			List<String> values = XdsXml.slotValues(e, name);
			return values.isEmpty() ? null : new XdsValueString(values.get(0));
		});
	}

	public static XdsTagBase<XdsValueStringList> slotList(String id, String name) {
		return new XdsTagBase<>(id, e -> new XdsValueStringList(new ArrayList<>(XdsXml.slotValues(e, name))));
	}

	public static XdsTagBase<XdsValueString> localized(String id, String localName) {
		return new XdsTagBase<>(id, e -> {
			String v = XdsXml.localized(e, localName);
			return v == null ? null : new XdsValueString(v);
		});
	}

	public static XdsTagBase<XdsValueString> externalId(String id, String scheme) {
		return new XdsTagBase<>(id, e -> {
			for (Element ei : XdsXml.children(e, XdsXml.RIM, "ExternalIdentifier"))
				if (scheme.equals(ei.getAttribute("identificationScheme")))
					return new XdsValueString(ei.getAttribute("value"));
			return null;
		});
	}

	private static ArrayList<XdsValueClassification> classifications(Element e, String scheme) {
		ArrayList<XdsValueClassification> list = new ArrayList<>();
		for (Element c : XdsXml.children(e, XdsXml.RIM, "Classification"))
			if (scheme.equals(c.getAttribute("classificationScheme")))
				list.add(new XdsValueClassification(c.getAttribute("nodeRepresentation"), XdsXml.localized(c, "Name"), XdsXml.slotValues(c, "codingScheme")));
		return list;
	}

	public static XdsTagBase<XdsValueClassification> classification(String id, String scheme) {
		return new XdsTagBase<>(id, e -> {
			List<XdsValueClassification> list = classifications(e, scheme);
			return list.isEmpty() ? null : list.get(0);
		});
	}

	public static XdsTagBase<XdsValueClassificationList> classificationList(String id, String scheme) {
		return new XdsTagBase<>(id, e -> new XdsValueClassificationList(classifications(e, scheme)));
	}

	/** The values of a slot inside the classifications of a scheme, e.g. the authors' specialities. */
	public static XdsTagBase<XdsValueStringList> classificationSlotList(String id, String scheme, String slotName) {
		return new XdsTagBase<>(id, e -> {
			ArrayList<String> values = new ArrayList<>();
			for (Element c : XdsXml.children(e, XdsXml.RIM, "Classification"))
				if (scheme.equals(c.getAttribute("classificationScheme")))
					values.addAll(XdsXml.slotValues(c, slotName));
			return new XdsValueStringList(values);
		});
	}
}
