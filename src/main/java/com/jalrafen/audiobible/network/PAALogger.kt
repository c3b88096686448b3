/*
 * Offers error and info logging calls, where the one-argument error forwards to the two-argument
 * form with a null exception.
 */
package com.jalrafen.audiobible.network

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object PAALogger {

    private val logger: Logger = LoggerFactory.getLogger(PAALogger::class.java)

    fun error(msg: String) = error(msg, null)

    fun error(msg: String, exception: Exception?) {
    }

    fun info(msg: String) {
    }
}
