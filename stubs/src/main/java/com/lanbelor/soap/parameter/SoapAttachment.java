/* Stand-in for the maker's framework class: a document attached to a SOAP response, as an XOP
 * attachment or inline base64 text of the named element. */
package com.lanbelor.soap.parameter;

import javax.activation.DataHandler;

public class SoapAttachment {
	private final DataHandler dataHandler;
	private final String contentType;
	private final String contentId;
	private final String namespace;
	private final String elementName;
	private final boolean inline;
	private final String parentElementName;

	public SoapAttachment(DataHandler dataHandler, String contentType, String contentId, String namespace, String elementName,
			boolean inline, String parentElementName) {
		this.dataHandler = dataHandler;
		this.contentType = contentType;
		this.contentId = contentId;
		this.namespace = namespace;
		this.elementName = elementName;
		this.inline = inline;
		this.parentElementName = parentElementName;
	}

	public DataHandler getDataHandler() {
		return dataHandler;
	}

	public String getContentType() {
		return contentType;
	}

	public String getContentId() {
		return contentId;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getElementName() {
		return elementName;
	}

	/** True: the content is written as base64 text; false: as an XOP attachment. */
	public boolean isInline() {
		return inline;
	}

	public String getParentElementName() {
		return parentElementName;
	}
}
