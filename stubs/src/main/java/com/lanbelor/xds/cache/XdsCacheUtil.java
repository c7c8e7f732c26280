/* Stand-in for the maker's framework class: reads document entries from the host's metadata cache. */
package com.lanbelor.xds.cache;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.service.XdsService;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

public final class XdsCacheUtil {
	private XdsCacheUtil() {
	}

	/** The cached entry with this uniqueId; a null cache means the host's. Not cached is an error. */
	public static XdsDoc docFromCache(XdsMetadataCache cache, XdsTransactionInstance trans, String cfgInfo, String documentUniqueId,
			String homeCommunityId) throws SException {
		XdsMetadataCache c = cache != null ? cache : ((XdsService) trans.service()).metadataCacheNN(trans.stl());
		XdsDoc doc = c.get(documentUniqueId);
		if (doc == null)
			throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, "Document " + documentUniqueId + " not in metadata cache", cfgInfo);
		return doc;
	}
}
