/*
 * Wraps a java.util.logging logger named by the tag, with a lazy debug level and a warning level
 * that carries the throwable.
 */
package com.ralrovio.logger

import java.util.logging.Level

/**
 * Logger is the project's tagged logger, backed by java.util.logging
 *
 * @param tag the name the messages are logged under
 */
class Logger(tag: String) {

    private val julLogger = java.util.logging.Logger.getLogger(tag)

    /**
     * Logs a debug message, the lambda is evaluated only when debug (FINE) logging is on
     *
     * @param message the lambda building the message
     */
    fun d(message: () -> String) {
        // The Kotlin lambda becomes the Supplier overload, so building the message is skipped
        // unless FINE is loggable.
        julLogger.fine(message)
    }

    /**
     * Logs a warning with the throwable
     *
     * @param throwable the throwable to log
     */
    fun w(throwable: Throwable) {
        // throwable.message can be null, in which case the record relies on the attached throwable
        // alone.
        julLogger.log(Level.WARNING, throwable.message, throwable)
    }
}
