/*
 * Decides whether an installed version must, should or need not update, and accepts only HTTPS
 * URLs on two known hosts.
 */
package app.syvolor.mobile

import java.net.URI

object ReleasePolicy {
    enum class Action { CONTINUE, RECOMMEND, REQUIRE }

    const val LANDING = "https://portal.example"
    const val DOWNLOAD = "https://portal.example/download"

    private val trusted = setOf("portal.example", "dashboard.portal.example")

    /**
     * The minimum wins, so with installed 5 and recommended 9, minimum 6 gives REQUIRE and minimum
     * 5 gives RECOMMEND.
     */
    fun action(installed: Int, minimum: Int?, recommended: Int?): Action = when {
        minimum != null && minimum > installed -> Action.REQUIRE
        recommended != null && recommended > installed -> Action.RECOMMEND
        else -> Action.CONTINUE
    }

    /**
     * A malformed URL yields false, and the port must be absent or 443.
     */
    fun isTrustedOrigin(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" && uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443) && uri.host in trusted
    }.getOrDefault(false)
}
