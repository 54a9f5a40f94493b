package app.widget.bridge

/** A widget-bridge handler, keyed by its [type] in BridgeHandlerRegistry. */
interface BridgeHandler {
    val type: Int
}
