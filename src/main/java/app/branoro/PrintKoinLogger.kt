package app.branoro

import java.io.PrintStream
import org.koin.core.logger.Level

/**
 * Koin Default Logger - Print messages
 * @param level
 */
class PrintKoinLogger(level : Level) : KoinLogger(level) {
    /**
     * Chosen per message from its own level, not from the threshold.
     */
    private fun stream(lvl: Level): PrintStream = if(lvl >= Level.WARNING) System.err else System.out

    /**
     * Print Message on console
     * @param lvl - message level
     * @param msg - message to diplay
     */
    override fun display(lvl: Level, msg: String) {
        stream(lvl).println("[$lvl] [Koin] $msg")
    }
}
