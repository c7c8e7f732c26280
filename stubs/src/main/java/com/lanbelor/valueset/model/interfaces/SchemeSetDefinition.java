/* Stand-in for the maker's framework class: the value sets of a code system, by key. */
package com.lanbelor.valueset.model.interfaces;

public enum SchemeSetDefinition {
	ClassCodes, ConfidentialityCode, ContentTypeCodes, EventCodes, FormatCodes, Gender, HealthcareFacilityTypeCode,
	MimeTypes, PracticeSettingCode, TypeCodes
}
