/* Stand-in for the maker's framework class: policy error kinds. */
package com.lanbelor.exception.info;

public enum SExceptionInfoPAP implements ISExceptionInfo {
	InvalidXACMLPolicySet
}
