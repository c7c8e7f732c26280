/* Stand-in for the maker's framework class: a document entry with its entry UUID, status, logical
 * id and home community. */
package com.lanbelor.xds.query.metadata;

import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;

public class DocumentItem extends DocumentMetadataIntegrated {
	private final String entryUUID;
	private String documentStatus;
	private String logicalID;
	private String homeCommunityID;

	public DocumentItem(String entryUUID) {
		this.entryUUID = entryUUID;
	}

	public String getEntryUUID() { return entryUUID; }
	public String getDocumentStatus() { return documentStatus; }
	public void setDocumentStatus(String documentStatus) { this.documentStatus = documentStatus; }
	public String getLogicalID() { return logicalID; }
	public void setLogicalID(String logicalID) { this.logicalID = logicalID; }
	public String getHomeCommunityID() { return homeCommunityID; }
	public void setHomeCommunityID(String homeCommunityID) { this.homeCommunityID = homeCommunityID; }

	@Override
	public String toString() {
		return super.toString() + "[entryUUID=" + entryUUID + ", status=" + documentStatus + ", logicalID=" + logicalID + "]";
	}
}
