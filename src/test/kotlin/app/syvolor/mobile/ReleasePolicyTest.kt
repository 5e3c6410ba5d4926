/*
 * Checks ReleasePolicy's rules without Android. action compares the installed code with the
 * server's minimum and recommended codes, and isTrustedOrigin accepts only the listed https portal
 * origins.
 */
package app.syvolor.mobile

import app.syvolor.mobile.ReleasePolicy.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReleasePolicyTest {
    @Test
    fun action() {
        // Installed 5 below minimum 6 requires an update. At minimum 5 but below recommended 6 the
        // update is only recommended. Null codes mean continue.
        assertEquals(Action.REQUIRE, ReleasePolicy.action(5, 6, 7))
        assertEquals(Action.RECOMMEND, ReleasePolicy.action(5, 5, 6))
        assertEquals(Action.CONTINUE, ReleasePolicy.action(5, 5, 5))
        assertEquals(Action.CONTINUE, ReleasePolicy.action(5, null, null))
    }

    @Test
    fun trustedOrigins() {
        assertTrue(ReleasePolicy.isTrustedOrigin(ReleasePolicy.DOWNLOAD))
        assertTrue(ReleasePolicy.isTrustedOrigin("https://dashboard.portal.example:443/x"))
        // The rejected cases are another scheme, a non-default port, user info, another host, a
        // look-alike suffix host and a string that does not parse.
        listOf(
            "http://portal.example",
            "https://portal.example:8443",
            "https://user@portal.example",
            "https://evil.example",
            "https://portal.example.evil.example",
            "not a url",
        ).forEach { assertFalse(it, ReleasePolicy.isTrustedOrigin(it)) }
    }
}
