/*
 * Keeps one BridgeHandler per integer type for lookup; registering a type again replaces the
 * earlier handler.
 */
package app.widget.bridge

import android.util.SparseArray

object BridgeHandlerRegistry {
    val handlers = SparseArray<BridgeHandler>()

    fun getHandler(type: Int): BridgeHandler? {
        return handlers.get(type)
    }

    fun register(handler: BridgeHandler) {
        handlers.append(handler.type, handler)
    }
}
