/* Stand-in for the maker's framework class: an XDS community, configured as a Community element
 * with a communityID attribute, the registry endpoint "xdsRegistryWSE" and its repositories. */
package com.lanbelor.config.interfaces.xds;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.WSE;

import java.util.ArrayList;
import java.util.List;

public class XdsCommunityResource extends CodeItem {

	public String communityID() {
		return getAttrVal("communityID");
	}

	public WSE xdsRegistryWSE() {
		return filter().wsEndoint("xdsRegistryWSE");
	}

	public List<XdsRepositoryResource> repositories() {
		List<XdsRepositoryResource> repos = new ArrayList<>();
		for (CodeObject child : getChilds())
			if (child instanceof XdsRepositoryResource)
				repos.add((XdsRepositoryResource) child);
		return repos;
	}

	/** The repository with this unique id, or null. */
	public XdsRepositoryResource repository(String uniqueID) {
		for (XdsRepositoryResource repo : repositories())
			if (uniqueID.equals(repo.uniqueID()))
				return repo;
		return null;
	}
}
