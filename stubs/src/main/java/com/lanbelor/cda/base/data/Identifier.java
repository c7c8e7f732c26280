/* Stand-in for the maker's framework class: an instance identifier (root OID and extension). */
package com.lanbelor.cda.base.data;

public class Identifier {
	private static final String OID_PREFIX = "urn:oid:";
	private final String root;
	private final String extension;

	public Identifier(String root) {
		this(root, null);
	}

	/** A root given as "urn:oid:1.2.3" is kept as "1.2.3". */
	public Identifier(String root, String extension) {
		this.root = root != null && root.startsWith(OID_PREFIX) ? root.substring(OID_PREFIX.length()) : root;
		this.extension = extension;
	}

	public String getRoot() {
		return root;
	}

	public String getExtension() {
		return extension;
	}

	/** True when root or extension is not empty. */
	public boolean hasValue() {
		return root != null && !root.isEmpty() || extension != null && !extension.isEmpty();
	}

	@Override
	public String toString() {
		return "Identifier[root=" + root + ", extension=" + extension + "]";
	}
}
