/* Stand-in for the maker's framework class: reads the registry objects (documents, submission sets,
 * associations) of a submit request or query response, and its status. */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsAssocs;
import com.lanbelor.xds.parser.obj.XdsContainerBase;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.XdsSubSets;
import com.lanbelor.xds.parser.obj.cfg.XdsObjToStringCfg;
import com.lanbelor.xds.util.XdsXml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class XdsSubmitRqQueryRspParser {
	private final Element root;
	private final STL stl;
	private final XdsDocs docs = new XdsDocs();
	private final XdsSubSets subSets = new XdsSubSets();
	private final XdsAssocs assocs = new XdsAssocs();

	/** root may also be the SOAP envelope or body around the request or response. */
	public XdsSubmitRqQueryRspParser(Element root, STL stl) {
		this.root = XdsXml.bodyRoot(root);
		this.stl = stl;
		if (this.root == null)
			return;
		for (Element e : XdsXml.descendants(this.root, XdsXml.RIM, "ExtrinsicObject"))
			docs.add(new XdsDoc(e));
		for (Element e : XdsXml.descendants(this.root, XdsXml.RIM, "RegistryPackage"))
			subSets.add(new XdsSubSet(e));
		for (Element e : XdsXml.descendants(this.root, XdsXml.RIM, "Association"))
			assocs.add(new XdsAssoc(e));
	}

	public Element getBodyRootElem() {
		return root;
	}

	public XdsDocs getDocs() {
		return docs;
	}

	public XdsSubSets getSubSets() {
		return subSets;
	}

	public XdsAssocs getAssocs() {
		return assocs;
	}

	/** The documents that no replace association names as replaced. */
	public List<XdsDoc> getRootDocs() {
		List<XdsDoc> rootDocs = new ArrayList<>(docs);
		for (XdsAssoc assoc : assocs)
			if (XdsXml.RPLC.equals(assoc.getXmlRef().getAttribute("associationType")))
				rootDocs.removeIf(d -> d.getUUID(false).equals(assoc.getXmlRef().getAttribute("targetObject")));
		return rootDocs;
	}

	public XdsStatusParser status() throws SException {
		return new XdsStatusParser(root);
	}

	/** Adds the other parser's objects that this one lacks (by id); the XML is not touched. */
	public void merge(XdsSubmitRqQueryRspParser other) {
		addMissing(docs, other.docs);
		addMissing(subSets, other.subSets);
		addMissing(assocs, other.assocs);
	}

	private static <T extends XdsObjBase> void addMissing(XdsContainerBase<T> own, XdsContainerBase<T> other) {
		for (T obj : other)
			if (!own.containsId(obj.getUUID(false)))
				own.add(obj);
	}

	/** Drops associations whose source or target is not an object of this parser. */
	public void removeAssocsIfEmpty() {
		assocs.removeIf(a -> !isObject(a.getXmlRef().getAttribute("sourceObject")) || !isObject(a.getXmlRef().getAttribute("targetObject")));
	}

	private boolean isObject(String id) {
		return !id.isEmpty() && (docs.containsId(id) || subSets.containsId(id) || assocs.containsId(id));
	}

	public void removeSubSets() {
		subSets.clear();
	}

	/** Removes, from the objects' XML, classifications with an empty code and no slots. */
	public void removeClassificationIfEmpty() {
		List<XdsObjBase> all = new ArrayList<>(docs);
		all.addAll(subSets);
		for (XdsObjBase obj : all)
			for (Element c : XdsXml.children(obj.getXmlRef(), XdsXml.RIM, "Classification"))
				if (c.hasAttribute("nodeRepresentation") && c.getAttribute("nodeRepresentation").trim().isEmpty()
						&& XdsXml.children(c, XdsXml.RIM, "Slot").isEmpty()) {
					if (stl != null)
						stl.debug("removing empty classification " + c.getAttribute("id"));
					obj.getXmlRef().removeChild(c);
				}
	}

	public String toString(XdsObjToStringCfg cfg) {
		return subSets.toString(cfg) + "\n" + docs.toString(cfg) + "\n" + assocs.toString(cfg);
	}

	@Override
	public String toString() {
		return toString(new XdsObjToStringCfg(true, false, false));
	}
}
