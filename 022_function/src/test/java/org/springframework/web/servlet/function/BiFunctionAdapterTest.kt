/*
 * Checks that a BiFunctionAdapter built from a Kotlin lambda returns the lambda's result through
 * apply and rethrows the exact exception object it throws.
 */
package org.springframework.web.servlet.function

import java.util.function.BiFunction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BiFunctionAdapterTest {

    @Test
    fun lambdaResultAndExceptionPassThrough() {
        val concat: BiFunction<String, Int, String> = BiFunctionAdapter { s, n -> s.repeat(n) }
        // "ab" repeated 2 times gives "abab".
        assertEquals("abab", concat.apply("ab", 2))

        val failure = IllegalStateException("boom")
        val failing: BiFunction<String, Int, String> = BiFunctionAdapter { _, _ -> throw failure }
        // assertSame proves the adapter neither wraps nor replaces the exception.
        assertSame(failure, assertThrows<IllegalStateException> { failing.apply("x", 1) })
    }
}
