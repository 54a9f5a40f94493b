package app.branoro

import org.koin.core.logger.Level

/**
 * Koin Empty Logger - Does nothing
 */
class EmptyKoinLogger : KoinLogger(Level.NONE){

    /**
     * Do nothing
     * @param lvl
     * @param msg
     */
    override fun display(lvl: Level, msg: String) {

    }
}
