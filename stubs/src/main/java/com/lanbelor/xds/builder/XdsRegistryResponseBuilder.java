/* Stand-in for the maker's framework class: builds registry responses (query responses holding given
 * registry objects, and empty success responses). */
package com.lanbelor.xds.builder;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.xds.parser.XdsStatusParser.XdsRspStatus;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xds.util.SoapUtil;
import com.lanbelor.xds.util.XdsXml;
import com.lanbelor.xml.creation.XmlCreator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XdsRegistryResponseBuilder {
	private XdsRspStatus status = XdsRspStatus.Success;

	public void addStatus(XdsRspStatus status) {
		this.status = status;
	}

	public static String statusUrn(XdsRspStatus status) {
		switch (status) {
		case Failed:
			return XdsXml.STATUS_FAILURE;
		case PartialSuccess:
			return XdsXml.STATUS_PARTIAL;
		default:
			return XdsXml.STATUS_SUCCESS;
		}
	}

	/** An AdhocQueryResponse with the status set and the parser's submission sets, documents and associations. */
	public SOAPMessage createQueryResponse(XdsSubmitRqQueryRspParser parser, XdsTransactionInstance trans) throws SException {
		try {
			Element rsp = queryResponse(statusUrn(status));
			List<XdsObjBase> objs = new ArrayList<>(parser.getSubSets());
			objs.addAll(parser.getDocs());
			objs.addAll(parser.getAssocs());
			Element list = XdsXml.firstElement(rsp);
			for (XdsObjBase obj : objs)
				list.appendChild(rsp.getOwnerDocument().importNode(obj.getXmlRef(), true));
			trans.stl().debug("Query response built with " + objs.size() + " registry objects");
			return SoapUtil.toMessage(SoapUtil.envelope(null, rsp));
		} catch (Exception e) {
			throw new SException(SExceptionInfoSoap.UnableToCreateXml, e.getMessage(), "XdsRegistryResponseBuilder", e);
		}
	}

	/** For a query an empty successful AdhocQueryResponse, else a successful RegistryResponse. */
	public Element createXdsRegistrySuccessElem(XdsTransactionInstance trans) throws SException {
		try {
			if (trans.isQueryAction())
				return queryResponse(XdsXml.STATUS_SUCCESS);
			Document doc = XmlCreator.createDocument();
			Element rr = doc.createElementNS(XdsXml.RS, "rs:RegistryResponse");
			rr.setAttribute("status", XdsXml.STATUS_SUCCESS);
			doc.appendChild(rr);
			return rr;
		} catch (Exception e) {
			throw new SException(SExceptionInfoSoap.UnableToCreateXml, e.getMessage(), "XdsRegistryResponseBuilder", e);
		}
	}

	private static Element queryResponse(String status) throws Exception {
		Document doc = XmlCreator.createDocument();
		Element rsp = doc.createElementNS(XdsXml.QUERY, "query:AdhocQueryResponse");
		rsp.setAttribute("status", status);
		rsp.appendChild(doc.createElementNS(XdsXml.RIM, "rim:RegistryObjectList"));
		doc.appendChild(rsp);
		return rsp;
	}
}
