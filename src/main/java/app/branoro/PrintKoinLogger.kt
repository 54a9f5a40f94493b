package app.branoro

import java.io.PrintStream
import org.koin.core.logger.Level

/**
 * Koin Default Logger - Print messages
 * @param level
 */
class PrintKoinLogger(level : Level) : KoinLogger(level) {
    /**
     * Chosen once from the construction threshold, not per message; later changes to level keep
     * this stream.
     */
    private val stream: PrintStream = if(level >= Level.WARNING) System.err else System.out

    /**
     * Print Message on console
     * @param lvl - message level
     * @param msg - message to diplay
     */
    override fun display(lvl: Level, msg: String) {
        stream.println("[$lvl] [Koin] $msg")
    }
}
