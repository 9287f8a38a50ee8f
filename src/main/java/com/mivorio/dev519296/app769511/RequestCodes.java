package com.mivorio.dev519296.app769511;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes
{
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    /** A new request code on each call. */
    public static int next() {
        return counter.incrementAndGet();
    }
}
