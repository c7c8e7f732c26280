/* Stand-in for the maker's framework class: a log printed to standard output, from DEBUG up. */
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

public class STLSysOut extends STL {
	public STLSysOut() {
		super(new STLShouldLog(STLLevel.DEBUG), System.out);
	}
}
