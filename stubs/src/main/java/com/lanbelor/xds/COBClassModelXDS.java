/* Stand-in for the maker's framework class: registers the XDS configuration classes (endpoints,
 * communities, repositories) with the configuration reader. */
package com.lanbelor.xds;

import com.lanbelor.config.ConfigReader;
import com.lanbelor.config.interfaces.xds.XdsCommunityResource;
import com.lanbelor.config.interfaces.xds.XdsRepositoryResource;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;

public final class COBClassModelXDS {
	private static boolean done;

	private COBClassModelXDS() {
	}

	public static synchronized void init() {
		if (done)
			return;
		ConfigReader.register("WSE", WSEImpl.class);
		ConfigReader.register("Community", XdsCommunityResource.class);
		ConfigReader.register("Repository", XdsRepositoryResource.class);
		done = true;
	}
}
