/* Stand-in for the maker's framework class: reads a stored query request (AdhocQueryRequest). */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.xds.util.XdsPidResolver;
import com.lanbelor.xds.util.XdsXml;

import java.util.List;

import org.w3c.dom.Element;

public class XdsQueryRqParser {
	private final QueryRq queryRq;

	public XdsQueryRqParser(Element root) throws SException {
		Element query = root == null ? null : XdsXml.child(root, XdsXml.RIM, "AdhocQuery");
		if (query == null)
			throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRq, "No AdhocQuery in request", "XdsQueryRqParser");
		queryRq = new QueryRq(query);
	}

	/** The stored query and its parameters. */
	public static class QueryRq {
		private final Element query;

		QueryRq(Element query) {
			this.query = query;
		}

		public String getStoredQueryID() {
			return query.getAttribute("id");
		}

		/** The first value of the parameter with its quotes removed, or null when absent or empty. */
		public String param(String name) {
			List<String> values = XdsXml.slotValues(query, name);
			String value = values.isEmpty() ? "" : values.get(0).replace("'", "").trim();
			return value.isEmpty() ? null : value;
		}
	}

	public QueryRq getQueryRq() {
		return queryRq;
	}

	/** The patient id of $XDSDocumentEntryPatientId, or of $patientId (GetAll), or null. */
	public String getPatientID(XdsPidResolver resolver) throws SException {
		String pid = queryRq.param("$XDSDocumentEntryPatientId");
		return pid != null ? pid : queryRq.param("$patientId");
	}
}
