/* Stand-in for the maker's framework class: reads the status of a registry response. */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;

import org.w3c.dom.Element;

public class XdsStatusParser {
	public enum XdsRspStatus {
		Success, PartialSuccess, Failed
	}

	private final XdsRspStatus status;

	/** The response element must carry a status attribute. */
	public XdsStatusParser(Element response) throws SException {
		String value = response == null ? "" : response.getAttribute("status");
		if (value.endsWith(":Success"))
			status = XdsRspStatus.Success;
		else if (value.endsWith(":PartialSuccess"))
			status = XdsRspStatus.PartialSuccess;
		else if (value.endsWith(":Failure"))
			status = XdsRspStatus.Failed;
		else
			throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRsp, "No response status in " + (response == null ? null : response.getLocalName()), "XdsStatusParser");
	}

	public XdsRspStatus status() {
		return status;
	}
}
