/* Stand-in for the maker's framework class: one transaction passing through the host: the SOAP
 * request (and, for a query, the registry's response), its SAML assertions, its log and parsers. */
package com.lanbelor.xds.transaction;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.susi.security.saml.SAMLAssertionContainer;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.xds.parser.XdsQueryRqParser;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.util.XdsXml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XdsTransactionInstance {
	private final XdsTransactionData data;
	private final STLSoap stl;
	private final Object service;
	private final SAMLAssertionContainer assertions;
	private CodeObject actHandler;
	private XdsSubmitRqQueryRspParser rspParser;
	private Element rspParserRoot;

	public XdsTransactionInstance(Document request, Document response, STLSoap stl, Object service) {
		this.data = new XdsTransactionData(request, response);
		this.stl = stl;
		this.service = service;
		List<WrappedSAMLAssertion> list = new ArrayList<>();
		Element header = XdsXml.child(request.getDocumentElement(), XdsXml.SOAP12, "Header");
		Element security = header == null ? null : XdsXml.child(header, XdsXml.WSSE, "Security");
		if (security != null)
			for (Element assertion : XdsXml.children(security, WrappedSAMLAssertion.SAML2_NS, "Assertion"))
				list.add(new WrappedSAMLAssertion(assertion));
		this.assertions = new SAMLAssertionContainer(list);
	}

	public STLSoap stl() {
		return stl;
	}

	public XdsTransactionData data() {
		return data;
	}

	/** The host service running the transaction. */
	public Object service() {
		return service;
	}

	/** Set by the host before it executes a handler. */
	public void setActHandler(CodeObject handlerCfg) {
		this.actHandler = handlerCfg;
	}

	/** The configuration of the handler being executed. */
	public CodeObject actHandlerExecuted() {
		return actHandler;
	}

	private String action() {
		Element root = data.soapRqBodyRootElem();
		return root == null ? "" : root.getLocalName();
	}

	public boolean isQueryAction() {
		return "AdhocQueryRequest".equals(action());
	}

	public boolean isRetrieveAction() {
		return "RetrieveDocumentSetRequest".equals(action());
	}

	public XdsQueryRqParser queryRequestParser() throws SException {
		return new XdsQueryRqParser(data.soapRqBodyRootElem());
	}

	/** The parser of the current response; a new one once the response was replaced. */
	public XdsSubmitRqQueryRspParser queryResponseParser() throws SException {
		Element root = data.soapRspBodyRootElem();
		if (root == null)
			throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRsp, "No query response", "XdsTransactionInstance");
		if (rspParser == null || rspParserRoot != root) {
			rspParser = new XdsSubmitRqQueryRspParser(root, stl);
			rspParserRoot = root;
		}
		return rspParser;
	}

	public XdsSubmitRqQueryRspParser newQueryRspParser(Element root) {
		return new XdsSubmitRqQueryRspParser(root, stl);
	}

	public XdsRetrieveRqParser retrieveRequestParser() throws SException {
		if (!isRetrieveAction())
			throw new SException(SExceptionInfoXDS.UnsupportedAction, "Not a retrieve request: " + action(), "XdsTransactionInstance");
		return new XdsRetrieveRqParser(data.soapRqBodyRootElem(), this);
	}

	public SAMLAssertionContainer assertionContainerNN() {
		return assertions;
	}

	/** The assertions to forward to an endpoint: those of the request. */
	public Element[] assertionElements4WSE(WSE wse) {
		List<WrappedSAMLAssertion> list = assertions.assertions();
		Element[] elems = new Element[list.size()];
		for (int i = 0; i < elems.length; i++)
			elems[i] = list.get(i).assertionElement();
		return elems;
	}

	/** Parses "id^^^&oid&ISO". */
	public PatIdImpl toPID(String cx) throws SException {
		try {
			return new PatIdImpl(cx);
		} catch (RuntimeException e) {
			throw new SException(SExceptionInfo.PatientIdentifierIsNull, e.getMessage(), "XdsTransactionInstance", e);
		}
	}
}
