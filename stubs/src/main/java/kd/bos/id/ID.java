// Stand-in for the Kingdee Cosmic platform: unique long ids.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 20);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
