/* Stand-in for the maker's framework class: a small FHIR REST client sending
 * GET <url>/<type>?<query> and reading the JSON answer. */
package com.lanbelor.susi.http;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.json.JSONObject;
import com.lanbelor.translog.log.msg.STL;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class FHIRRestClient {
	private final WSE endpoint;
	private final STL stl;
	private final String clientName;
	private final Map<String, String> headers;
	private final boolean json;

	public FHIRRestClient(WSE endpoint, STL stl, String clientName, Map<String, String> headers, boolean json) {
		this.endpoint = endpoint;
		this.stl = stl;
		this.clientName = clientName;
		this.headers = headers;
		this.json = json;
	}

	/** The answer to one search. */
	public static class FHIRRestRsp {
		private final String body;

		FHIRRestRsp(String body) {
			this.body = body;
		}

		public JSONObject jsonData() {
			return new JSONObject(body);
		}
	}

	/** The query is sent as given, so its values must already be URL-encoded. */
	public FHIRRestRsp search(String resourceType, String query) throws SException {
		if (endpoint == null)
			throw new SException(SExceptionInfo.WSEIsNull, "No FHIR endpoint for " + clientName, clientName);
		String url = endpoint.url().replaceAll("/+$", "") + "/" + resourceType + (query == null || query.isEmpty() ? "" : "?" + query);
		stl.debug(clientName + ": GET " + url);
		try {
			HttpClient.Builder builder = HttpClient.newBuilder();
			SSLContext ssl = endpoint.sslConfig(SSLConfigType.Client);
			if (ssl != null)
				builder.sslContext(ssl);
			HttpRequest.Builder rq = HttpRequest.newBuilder(URI.create(url)).GET()
					.header("Accept", json ? "application/fhir+json" : "application/fhir+xml");
			if (headers != null)
				headers.forEach(rq::header);
			HttpResponse<String> rsp = builder.build().send(rq.build(), HttpResponse.BodyHandlers.ofString());
			stl.trace(clientName + ": HTTP " + rsp.statusCode(), rsp.body());
			if (rsp.statusCode() / 100 != 2)
				throw new SException(SExceptionInfo.UnexpectedError, "FHIR search " + url + " answered HTTP " + rsp.statusCode(), clientName);
			return new FHIRRestRsp(rsp.body());
		} catch (SException e) {
			throw e;
		} catch (Exception e) {
			throw new SException(SExceptionInfo.UnexpectedError, "FHIR search " + url + " failed: " + e.getMessage(), clientName, e);
		}
	}
}
