// Stand-in for the Kingdee Cosmic platform: a named lock, here within this process.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the lock if no one holds it; never waits. */
    public synchronized boolean tryLock() {
        if (!locked) locked = HELD.add(key);
        return locked;
    }

    /** Releases the lock if this instance holds it; otherwise nothing. */
    public synchronized void unlock() {
        if (locked) HELD.remove(key);
        locked = false;
    }

    public void close() {
        unlock();
    }
}
