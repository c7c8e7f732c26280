/* Stand-in for the maker's framework class: the content of a document to provide, under the entry
 * UUID of its document entry. */
package com.lanbelor.xds.metadata;

public class SourceDocumentItem {
	private final String entryUUID;
	private final byte[] content;

	public SourceDocumentItem(String entryUUID, byte[] content) {
		this.entryUUID = entryUUID;
		this.content = content;
	}

	public String getEntryUUID() {
		return entryUUID;
	}

	public byte[] getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "SourceDocumentItem[" + entryUUID + ", " + (content == null ? 0 : content.length) + " bytes]";
	}
}
