/* Stand-in for the maker's framework class: finds the patient id of a document through the
 * metadata cache. */
package com.lanbelor.xds.util;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.xds.cache.XdsMetadataCache;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueString;

public class XdsPidResolver {
	private final XdsMetadataCache cache;
	private final boolean required;
	private final String attribute;
	private final String cfgInfo;

	public XdsPidResolver(XdsMetadataCache cache, boolean required, String attribute, String cfgInfo) {
		this.cache = cache;
		this.required = required;
		this.attribute = attribute;
		this.cfgInfo = cfgInfo;
	}

	/** The cached document's patient id; null, or an error when required, if it is not known. */
	public String resolve(String documentUniqueId) throws SException {
		XdsDoc doc = cache.get(documentUniqueId);
		XdsValueString pid = doc == null ? null : XdsDoc.T_PatId.getXValue(doc);
		if (pid == null && required)
			throw new SException(SExceptionInfo.PatientIdentifierIsNull, "No " + attribute + " cached for document " + documentUniqueId, cfgInfo);
		return pid == null ? null : pid.value();
	}
}
