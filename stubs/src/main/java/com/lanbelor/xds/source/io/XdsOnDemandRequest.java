/* Stand-in for the maker's framework class: Register On-Demand Document Entry (ITI-61). */
package com.lanbelor.xds.source.io;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.xds.io.XdsB12Endpoint;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class XdsOnDemandRequest {
	public SOAPMessage registerOnDemandDocumentEntry(Document metadata, XdsB12Endpoint endpoint, STLSoap stl) throws SException {
		return endpoint.send("urn:ihe:iti:2010:RegisterOnDemandDocumentEntry", metadata.getDocumentElement(), stl);
	}
}
