/* Stand-in for the maker's framework class: the side of a TLS connection. */
package com.lanbelor.config.interfaces.security;

public enum SSLConfigType {
	Client
}
