/* Stand-in for the maker's framework class: SOAP error kinds. */
package com.lanbelor.exception.info;

public enum SExceptionInfoSoap implements ISExceptionInfo {
	UnableToCreateXml, UnableToProcessSoapRq
}
