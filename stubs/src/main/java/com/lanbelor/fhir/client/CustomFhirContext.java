/* Stand-in for the maker's framework class: a HAPI FhirContext whose REST clients can use a given
 * TLS context. */
package com.lanbelor.fhir.client;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.client.apache.ApacheRestfulClientFactory;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.HttpClients;

public class CustomFhirContext extends FhirContext {

	public CustomFhirContext(FhirVersionEnum version) {
		super(version);
	}

	/** A null context (plain http) keeps HAPI's default HTTP client. */
	public void setSSLContext(SSLContext sslContext) {
		if (sslContext != null && getRestfulClientFactory() instanceof ApacheRestfulClientFactory)
			((ApacheRestfulClientFactory) getRestfulClientFactory()).setHttpClient(HttpClients.custom().setSSLContext(sslContext).build());
	}
}
