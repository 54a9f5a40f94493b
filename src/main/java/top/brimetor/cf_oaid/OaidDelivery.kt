package top.brimetor.cf_oaid

import java.util.concurrent.atomic.AtomicBoolean

/** Process-wide: set once a non-empty OAID has been delivered; also the lock around each delivery. */
internal object OaidDelivery {
    val oaidDelivered = AtomicBoolean(false)
}
