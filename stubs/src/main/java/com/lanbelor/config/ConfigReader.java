/* Stand-in for the maker's framework class: reads the XML configuration into a tree of CodeObject
 * nodes. Each element becomes a node of the class registered for its name (CodeItem when none is):
 * key from the "key" attribute (else the element name), value from "value" (else the text of an
 * element without children), display from "display", and all attributes. The configuration file is
 * config/susi-config.xml, or the file named by the system property "susi.config". */
package com.lanbelor.config;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class ConfigReader {
	public static final String CONFIG_PROPERTY = "susi.config";
	private static final Map<String, Class<? extends CodeObject>> CLASSES = new HashMap<>();
	private static CodeObject global;

	static {
		register("CodeSystem", SpiritCodeSystem.class);
		register("Domains", Domains.class);
		register("Domain", Domain.class);
	}

	private ConfigReader() {
	}

	/** Maps configuration elements of this name to the given class. */
	public static void register(String elementName, Class<? extends CodeObject> cls) {
		CLASSES.put(elementName, cls);
	}

	/** The configuration, read once on first use. */
	public static synchronized CodeObject global() throws CodeSystemException {
		if (global == null)
			global = read(new File(System.getProperty(CONFIG_PROPERTY, "config/susi-config.xml")));
		return global;
	}

	/** Drops the configuration read so far, so that the next global() reads it again. */
	public static synchronized void reset() {
		global = null;
	}

	public static CodeObject read(File file) throws CodeSystemException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element root = dbf.newDocumentBuilder().parse(file).getDocumentElement();
			return toNode(root, null);
		} catch (CodeSystemException e) {
			throw e;
		} catch (Exception e) {
			throw new CodeSystemException("Unable to read configuration " + file + ": " + e.getMessage(), e);
		}
	}

	private static CodeObject toNode(Element elem, CodeObject parent) throws Exception {
		String name = elem.getLocalName();
		Class<? extends CodeObject> cls = CLASSES.getOrDefault(name, parent == null ? CodeObject.class : CodeItem.class);
		CodeObject node = cls.getDeclaredConstructor().newInstance();
		Map<String, String> attrs = new LinkedHashMap<>();
		NamedNodeMap map = elem.getAttributes();
		for (int i = 0; i < map.getLength(); i++)
			attrs.put(map.item(i).getLocalName() != null ? map.item(i).getLocalName() : map.item(i).getNodeName(), map.item(i).getNodeValue());
		boolean hasChildElems = false;
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
			hasChildElems |= n.getNodeType() == Node.ELEMENT_NODE;
		String value = elem.hasAttribute("value") ? elem.getAttribute("value") : hasChildElems ? null : elem.getTextContent().trim();
		node.init(elem.hasAttribute("key") ? elem.getAttribute("key") : name, value,
				elem.hasAttribute("display") ? elem.getAttribute("display") : null, attrs, parent);
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				toNode((Element) n, node);
		return node;
	}
}
