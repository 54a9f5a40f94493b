/*
 * Outcomes of sending a message to the logic side, each mapped to a fixed string used as the
 * channel reply.
 */
package com.brimetor.cf_background_service

enum class LogicMessageSendResult {
    ACCEPTED,
    QUEUED,
    NOT_RUNNING,
    QUEUE_FULL,
    CHANNEL_FAILED;

    val channelValue: String
        get() = when (this) {
            ACCEPTED -> "accepted"
            QUEUED -> "queued"
            NOT_RUNNING -> "notRunning"
            QUEUE_FULL -> "queueFull"
            CHANNEL_FAILED -> "channelFailed"
        }
}
