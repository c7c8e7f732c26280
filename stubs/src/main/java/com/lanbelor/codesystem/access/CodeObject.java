/* Stand-in for the maker's framework class: a node of the configuration tree (a handler, a code
 * list, a code system, an endpoint, ...) with key, value, display, attributes and child nodes. */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.COBIteratorFilterIndexed;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.config.interfaces.WSE;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CodeObject {
	private String key;
	private String value;
	private String display;
	private final Map<String, String> attrs = new LinkedHashMap<>();
	private final List<CodeObject> childs = new ArrayList<>();
	private CodeObject parent;

	/** Called by the configuration reader for each node it creates. */
	public void init(String key, String value, String display, Map<String, String> attrs, CodeObject parent) {
		this.key = key;
		this.value = value;
		this.display = display;
		this.attrs.putAll(attrs);
		this.parent = parent;
		if (parent != null)
			parent.childs.add(this);
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getDisplay() {
		return display != null ? display : value;
	}

	/** The code system identifier (OID) of a code list or code system node. */
	public String code() {
		return getAttrVal("code");
	}

	public CodeObject getParent() {
		return parent;
	}

	public String getAttrVal(String name) {
		return attrs.get(name);
	}

	public boolean getAttrValBool(String name, boolean def) {
		String val = attrs.get(name);
		return val == null || val.trim().isEmpty() ? def : Boolean.parseBoolean(val.trim());
	}

	public int getAttrValInt(String name, int def) {
		String val = attrs.get(name);
		return val == null || val.trim().isEmpty() ? def : Integer.parseInt(val.trim());
	}

	public List<CodeObject> getChilds() {
		return childs;
	}

	public IteratorCOB<CodeItem> iteratorCI() {
		List<CodeItem> items = new ArrayList<>();
		for (CodeObject child : childs)
			if (child instanceof CodeItem)
				items.add((CodeItem) child);
		return new IteratorCOB<>(items);
	}

	public boolean ciExists(String key) {
		return getCI(key) != null;
	}

	/** The direct child item with this key, or null. */
	public CodeItem getCI(String key) {
		for (CodeObject child : childs)
			if (child instanceof CodeItem && key.equals(child.getKey()))
				return (CodeItem) child;
		return null;
	}

	public CodeItem getCINotNull(String key) throws CodeSystemException {
		CodeItem ci = getCI(key);
		if (ci == null)
			throw new CodeSystemException("Item '" + key + "' not found in " + buildCfgHierarchyInfo());
		return ci;
	}

	public CodeObject getCLNotNull(String key) throws CodeSystemException {
		return getCINotNull(key);
	}

	public CodeObject resolveHierarchical(String key) {
		return resolveHierarchical(new COBIteratorFilterIndexed(key));
	}

	/**
	 * The first child accepted by the filter, looking at this node's children first, then at those
	 * of each parent up to the root, and last at the general code system.
	 */
	public CodeObject resolveHierarchical(COBIteratorFilter filter) {
		CodeObject root = this;
		for (CodeObject node = this; node != null; node = node.parent) {
			for (CodeObject child : node.childs)
				if (filter.accept(child))
					return child;
			root = node;
		}
		for (CodeObject cs : root.childs)
			if (cs instanceof SpiritCodeSystem && "general".equals(cs.getKey()) && cs != this)
				return cs.resolveHierarchical(filter);
		return null;
	}

	public Filter filter() {
		return new Filter();
	}

	/** Typed lookups among the children. */
	public class Filter {
		/** The endpoint child with this key, or null. */
		public WSE wsEndoint(String key) {
			CodeItem ci = getCI(key);
			return ci instanceof WSE ? (WSE) ci : null;
		}
	}

	/** The path of this node in the configuration, e.g. "SusiConfig/Handlers/Handler[PapOdd]". */
	public String buildCfgHierarchyInfo() {
		String own = getClass().getSimpleName() + "[" + key + "]";
		return parent == null ? own : parent.buildCfgHierarchyInfo() + "/" + own;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("[key=").append(key);
		if (value != null)
			sb.append(", value=").append(value);
		if (!attrs.isEmpty())
			sb.append(", ").append(attrs);
		if (!childs.isEmpty())
			sb.append(", childs=").append(childs);
		return sb.append("]").toString();
	}
}
