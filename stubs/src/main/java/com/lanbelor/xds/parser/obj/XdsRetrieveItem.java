/* Stand-in for the maker's framework class: one DocumentRequest of a retrieve request. */
package com.lanbelor.xds.parser.obj;

public class XdsRetrieveItem {
	private final String hcID;
	private final String repoUid;
	private final String docUid;

	public XdsRetrieveItem(String hcID, String repoUid, String docUid) {
		this.hcID = hcID;
		this.repoUid = repoUid;
		this.docUid = docUid;
	}

	public String hcID() {
		return hcID;
	}

	public String repoUid() {
		return repoUid;
	}

	public String docUid() {
		return docUid;
	}

	@Override
	public String toString() {
		return "RetrieveItem[home=" + hcID + ", repository=" + repoUid + ", document=" + docUid + "]";
	}
}
