/* Stand-in for the maker's framework class: the log of a SOAP transaction. */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLShouldLog;

import java.io.PrintStream;

public class STLSoap extends STL {
	public STLSoap(STLShouldLog shouldLog, PrintStream out) {
		super(shouldLog, out);
	}
}
