/* Stand-in for the maker's framework class: makes new unique OIDs, under a root or under 2.25. */
package com.lanbelor.xds.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class OIDFactory {
	private static final OIDFactory INSTANCE = new OIDFactory();
	private final AtomicLong last = new AtomicLong();

	private OIDFactory() {
	}

	public static OIDFactory getInstance() {
		return INSTANCE;
	}

	/** An OID under 2.25 made from a random UUID. */
	public String newOID() {
		UUID uuid = UUID.randomUUID();
		byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, bytes);
	}

	/** root + "." + a number that grows with each call (the current time in microseconds or more). */
	public String newOID(String root) {
		long now = System.currentTimeMillis() * 1000;
		return root + "." + last.updateAndGet(prev -> Math.max(prev + 1, now));
	}
}
