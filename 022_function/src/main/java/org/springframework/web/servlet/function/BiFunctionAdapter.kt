package org.springframework.web.servlet.function

import java.util.function.BiFunction

/**
 * Adapter to use a Kotlin lambda as a `java.util.function.BiFunction`.
 */
class BiFunctionAdapter<T, U, R>(private val function: (t: T, u: U) -> R) : BiFunction<T, U, R> {
    /**
     * Delegates directly, so nulls and exceptions from the lambda pass through unchanged.
     */
    override fun apply(t: T, u: U): R = function(t, u)
}
