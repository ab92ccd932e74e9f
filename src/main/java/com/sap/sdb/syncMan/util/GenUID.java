package com.sap.sdb.syncMan.util;

/**
 * Unique IDs for design objects: the time in milliseconds, counted from a seed timestamp (the
 * database's clock where there is one), shifted left by 10 bits plus a counter within that
 * millisecond. IDs only grow within one process.
 */
public class GenUID {

    private static boolean s_init = false;
    private static long s_seed;
    private static long s_localStart;
    private static long s_last;

    private GenUID() {
    }

    public static synchronized boolean getInit() {
        return s_init;
    }

    public static synchronized void init(long seed) {
        s_seed = seed;
        s_localStart = System.currentTimeMillis();
        s_last = 0;
        s_init = true;
    }

    public static synchronized long getNext() {
        if (!s_init) init(System.currentTimeMillis());
        long now = (s_seed + System.currentTimeMillis() - s_localStart) << 10;
        s_last = Math.max(s_last + 1, now);
        return s_last;
    }
}
