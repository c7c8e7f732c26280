/* Stand-in for the maker's framework interface: a configured web service endpoint. */
package com.lanbelor.config.interfaces;

import com.lanbelor.config.interfaces.security.SSLConfigType;

import javax.net.ssl.SSLContext;

public interface WSE {
	String url();

	String cfgKey();

	/** The TLS context for an https URL, or null for plain http. */
	SSLContext sslConfig(SSLConfigType type);
}
