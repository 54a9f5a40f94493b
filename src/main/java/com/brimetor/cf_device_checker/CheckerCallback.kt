package com.brimetor.cf_device_checker

/** Receives each message of the native safety check. */
interface CheckerCallback {
    fun call(result: String)
}
