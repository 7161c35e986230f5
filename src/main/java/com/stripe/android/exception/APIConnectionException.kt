/*
 * Turns a network IOException into the SDK's connection exception. The original exception is kept
 * as the cause, and the message names the request target.
 */
package com.stripe.android.exception

import java.io.IOException

/**
 * `APIConnectionException` is thrown in the event that the SDK can't
 * connect to Stripe's servers.
 */
class APIConnectionException(
    message: String? = null,
    cause: Throwable? = null
) : StripeException(message = message, cause = cause) {

    companion object {
        internal fun create(
            e: IOException,
            url: String? = null
        ): APIConnectionException {
            // Builds the target label. A url of "x" gives "Stripe (x)", while a null or blank url
            // drops the parenthesized part and leaves "Stripe".
            val requestString = listOfNotNull("Stripe", "($url)".takeUnless { url.isNullOrBlank() })
                .joinToString(" ")

            return APIConnectionException(
                message = "IOException during API request to $requestString: ${e.message}. " +
                    "Please check your internet connection and try again. " +
                    "If this problem persists, you should check Stripe's service status at " +
                    "https://twitter.com/stripestatus, or let us know at support@stripe.com.",
                cause = e
            )
        }
    }
}
