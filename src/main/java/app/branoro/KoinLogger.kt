package app.branoro

import org.koin.core.logger.Level

/**
 * Messages pass when this threshold is at or below their level, so a lower threshold lets more
 * through.
 */
abstract class KoinLogger(var level: Level) {

    /**
     * Display Message Level
     * @param lvl - level
     * @param msg - message to display
     */
    abstract fun display(lvl: Level, msg: String)

    /**
     * Log message at Debug level
     * @param msg - message to display
     */
    fun debug(msg: String) {
        log(Level.DEBUG,msg)
    }

    /**
     * Log message at Error level
     * @param msg - message to display
     */
    fun error(msg: String) {
        log(Level.ERROR,msg)
    }

    /**
     * Log message at Info level
     * @param msg - message to display
     */
    fun info(msg: String){
        log(Level.INFO,msg)
    }

    /**
     * Is Level enabled
     * @param lvl - level
     */
    fun isEnabled(lvl: Level)  = level <= lvl

    /**
     * Log message at given level
     * @param lvl - level
     * @param msg - message to display
     */
    fun log(lvl: Level, msg: String) {
        // Subclasses receive in display only messages that passed the level check here.
        if (isEnabled(lvl)) display(lvl, msg)
    }

    /**
     * Log lazy message at given level
     * @param lvl - level
     * @param msg - lambda function to provide lazy message
     */
    fun logLazy(lvl: Level, msg: () -> String) {
        // The supplier is invoked only when the level is enabled, so disabled levels never build
        // the message.
        if (isEnabled(lvl)) display(lvl, msg.invoke())
    }

    /**
     * Log message at Warn level
     * @param msg - message to display
     */
    fun warn(msg: String) {
        log(Level.WARNING,msg)
    }
}
