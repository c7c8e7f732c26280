/* Stand-in for the maker's framework class: an endpoint, configured as a WSE element with a url
 * attribute, or built from a URL. */
package com.lanbelor.susi.core.resource.endpoint;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.SSLConfigType;

import java.util.Map;

import javax.net.ssl.SSLContext;

public class WSEImpl extends CodeItem implements WSE {

	public WSEImpl() {
	}

	public WSEImpl(String url) {
		init(null, null, null, Map.of("url", url), null);
	}

	@Override
	public String url() {
		String url = getAttrVal("url");
		return url != null ? url : getValue();
	}

	@Override
	public String cfgKey() {
		return getKey();
	}

	@Override
	public SSLContext sslConfig(SSLConfigType type) {
		if (!url().toLowerCase().startsWith("https:"))
			return null;
		try {
			return SSLContext.getDefault();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "WSE[" + cfgKey() + "=" + url() + "]";
	}
}
