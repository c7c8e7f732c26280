/* Stand-in for the maker's framework class: the SAML assertions of a request's WS-Security header. */
package com.lanbelor.susi.security.saml;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;

import java.util.Arrays;
import java.util.List;

public class SAMLAssertionContainer {
	private final List<WrappedSAMLAssertion> assertions;

	public SAMLAssertionContainer(List<WrappedSAMLAssertion> assertions) {
		this.assertions = assertions;
	}

	public List<WrappedSAMLAssertion> assertions() {
		return assertions;
	}

	/** The only assertion; none or several are an error. */
	public WrappedSAMLAssertion singleAssertion() throws SException {
		if (assertions.size() != 1)
			throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, "Expected exactly one SAML assertion, found " + assertions.size(), "SAMLAssertionContainer");
		return assertions.get(0);
	}

	/** The first assertion whose Issuer is one of the given types; none is an error. */
	public WrappedSAMLAssertion assertionNN(String[] types) throws SException {
		List<String> wanted = Arrays.asList(types);
		for (WrappedSAMLAssertion assertion : assertions)
			if (wanted.contains(assertion.issuer()))
				return assertion;
		throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, "No SAML assertion of type " + wanted, "SAMLAssertionContainer");
	}
}
