package com.stripe.android.exception

/**
 * The base class of the Stripe client's exceptions.
 */
abstract class StripeException(
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
