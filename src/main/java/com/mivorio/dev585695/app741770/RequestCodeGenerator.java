package com.mivorio.dev585695.app741770;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one on every call. */
public class RequestCodeGenerator
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
