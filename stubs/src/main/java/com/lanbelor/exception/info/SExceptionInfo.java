/* Stand-in for the maker's framework class: general error kinds. */
package com.lanbelor.exception.info;

public enum SExceptionInfo implements ISExceptionInfo {
	MandatoryValueToResolveIsNull, NotSupportedOrActivated, PatientIdentifierIsNull,
	UnableToAccessCodeItemOfMappingResource, UnableToGetCodeItemFromCode, UnableToResolveValue,
	UnableToSerializeXML, UnexpectedError, ValueSetIsNull, WSEIsNull
}
