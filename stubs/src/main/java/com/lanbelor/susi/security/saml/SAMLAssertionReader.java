/* Stand-in for the maker's framework class: reads well-known attributes of a SAML assertion. */
package com.lanbelor.susi.security.saml;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;

import java.util.List;

public enum SAMLAssertionReader {
	XSPA_ORG_ID("urn:oasis:names:tc:xspa:1.0:subject:organization-id"),
	XSPA_ORG_NAME("urn:oasis:names:tc:xspa:1.0:subject:organization"),
	RESOURCE_ID("urn:oasis:names:tc:xacml:2.0:resource:resource-id");

	private final String attributeName;

	SAMLAssertionReader(String attributeName) {
		this.attributeName = attributeName;
	}

	public Object read(WrappedSAMLAssertion assertion, boolean required) throws SException {
		return readString(attributeName, assertion, required);
	}

	/** The first non-empty value of the attribute; null, or an error when required, if there is none. */
	public static String readString(String attributeName, WrappedSAMLAssertion assertion, boolean required) throws SException {
		List<String> values = assertion == null ? List.of() : assertion.attributeValues(attributeName);
		for (String value : values)
			if (!value.isEmpty())
				return value;
		if (required)
			throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, "SAML attribute '" + attributeName + "' not found", "SAMLAssertionReader");
		return null;
	}
}
