/*
 * Wraps one thread-safe AtomicInteger counter that starts at zero.
 */
package top.brimetor.cf_base_log;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdCounter {
    public final AtomicInteger counter = new AtomicInteger(0);
}
