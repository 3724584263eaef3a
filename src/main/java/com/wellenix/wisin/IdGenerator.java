package com.wellenix.wisin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique PendingIntent request codes: positive, never 0 and never AudioService's fixed negative ones.
 */
public final class IdGenerator {
	private static final AtomicInteger NEXT=new AtomicInteger((int)(System.currentTimeMillis()&0x3fffffff));

	private IdGenerator() {
	}

	public static int nextId() {
		int id=NEXT.incrementAndGet()&0x3fffffff;
		return((id==0) ? nextId() : id);
	}
}
