/* Stand-in for the maker's framework class: XDS error kinds. */
package com.lanbelor.exception.info;

public enum SExceptionInfoXDS implements ISExceptionInfo {
	FHIRConversionError, IHE_XDSDocumentUniqueIdError, MetadataCreationException, UnableToGetCodeItemFromCode,
	UnableToParseXDSQueryRq, UnableToParseXDSQueryRsp, UnableToReadMetadataAttribute, UnableToSerializeXML,
	UnsupportedAction, ValidatedValueIsNull
}
