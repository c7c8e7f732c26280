/* Stand-in for the maker's framework class: a SOAP transaction log printed to standard output. */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.obj.STLShouldLog;

public class STLSoapSysOut extends STLSoap {
	public STLSoapSysOut(STLShouldLog shouldLog) {
		super(shouldLog, System.out);
	}
}
