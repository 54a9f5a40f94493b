package galderen.ali

import logging.Logger

object AliLogger {

    /**
     * Prefixes every message with the Ali pay tag so its lines can be filtered in the shared log.
     */
    internal fun log(message: String) {
        Logger.forest.info("[GaldeRen:ali]=>$message")
    }

}
