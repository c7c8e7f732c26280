package com.lanbelor.odd;

import com.lanbelor.xds.COBClassModelXDS;

/**
 * ClassInfo class for handling a ClassInfo Model (CIM) object model.
 */
public final class COBClassModelODD {
	static {
		// Loading this class runs COBClassModelXDS.init() once, so calling the empty init() below
		// is enough to trigger it.
		COBClassModelXDS.init();
	}

	// Constructor
	private COBClassModelODD() {
	}

	/**
	 * Init class. This methode should just to initiate the CIM (Class-Info Model).
	 */
	public static void init() {
	}

}
