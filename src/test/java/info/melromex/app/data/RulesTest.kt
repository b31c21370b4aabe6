/*
 * Plain JUnit checks, without Robolectric, of AuthLinks token acceptance, ServerRanking.choose and
 * ServerRanking.stealth.
 */
package info.melromex.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun authTokensAreBareAndBounded() {
        // Surrounding spaces are trimmed. Seven characters is too short, and inner spaces or 2049
        // characters are refused.
        assertEquals("abcdefgh", AuthLinks.token("  abcdefgh ", "verify"))
        assertNull(AuthLinks.token("abcdefg", "verify"))
        assertNull(AuthLinks.token("abcd efgh", "reset"))
        assertNull(AuthLinks.token("x".repeat(2049), "reset"))
        // Links from any other host never yield a token.
        assertNull(AuthLinks.token("https://elsewhere.example/verify-email?token=abcdefgh", "verify"))
        // A plain http link is not parsed either.
        assertNull(AuthLinks.parse("http://portal.example/verify-email?token=abcdefgh"))
    }

    @Test
    fun rankingKeepsAStableServerUntilAnotherIsClearlyBetter() {
        val results = listOf(ProbeResult("a", 200), ProbeResult("b", 150), ProbeResult("c", null))
        // With latencies of 200, 150 and none, a stable current server a is kept, while an
        // unstable one gives way to the faster b.
        assertEquals("a", ServerRanking.choose(results, emptyMap(), emptyMap(), "a", stable = true)?.id)
        assertEquals("b", ServerRanking.choose(results, emptyMap(), emptyMap(), "a", stable = false)?.id)
        // An unreachable current server gives way to the best one.
        assertEquals("b", ServerRanking.choose(results, emptyMap(), emptyMap(), "c", stable = true)?.id)
        // Failures and load push a faster server behind a steady one.
        val records = mapOf("b" to ServerRecord(successes = 2, failures = 8))
        // b succeeding 2 times in 10, or carrying 100.0 of load, ranks behind a even though it is
        // faster.
        assertEquals("a", ServerRanking.choose(results, records, emptyMap(), null, stable = false)?.id)
        assertEquals("a", ServerRanking.choose(results, emptyMap(), mapOf("b" to 100.0), null, stable = false)?.id)
        // When every server is unreachable there is nothing to choose.
        assertNull(ServerRanking.choose(listOf(ProbeResult("c", null)), emptyMap(), emptyMap(), null, true))
    }

    @Test
    fun stealthNeedsTlsOrRealityOn443() {
        // Builds a minimal outbound with the given security and port; the last case is not JSON
        // and must give false rather than throw.
        fun outbound(security: String, port: Int) = Profile("x", "x",
            """{"settings":{"vnext":[{"address":"h","port":$port}]},"streamSettings":{"security":"$security"}}""")
        assertTrue(ServerRanking.stealth(outbound("tls", 443)))
        assertFalse(ServerRanking.stealth(outbound("reality", 8443)))
        assertFalse(ServerRanking.stealth(outbound("none", 443)))
        assertFalse(ServerRanking.stealth(Profile("x", "x", "not json")))
    }
}
