// Stands in for a browser with Custom Tabs: a CustomTabsService that accepts warmup and new
// sessions and refuses the rest, and install(), which registers it and a browser activity with
// Robolectric's package manager as an installed browser.
package app.syvolor.mobile

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Unlike a browser with Custom Tabs, which accepts validateRelationship and reports the Digital
 * Asset Links result later, this stub refuses it and every call after warmup and newSession.
 * install() gives bindService the binder of a service Robolectric creates in the test's own
 * process.
 */
class StandInBrowser : CustomTabsService() {
    override fun warmup(flags: Long) = true

    override fun newSession(sessionToken: CustomTabsSessionToken) = true

    override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: List<Bundle>?) = false

    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null

    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = false

    override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false

    override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = RESULT_FAILURE_DISALLOWED

    override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false

    override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false

    companion object {
        const val PACKAGE = "stand.in.browser"

        fun install(application: Application) {
            val packages = shadowOf(application.packageManager)
            val activity = ComponentName(PACKAGE, "$PACKAGE.BrowserActivity")
            packages.addActivityIfNotPresent(activity)
            packages.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
                addDataScheme("https")
            })
            val service = ComponentName(PACKAGE, StandInBrowser::class.java.name)
            packages.addServiceIfNotPresent(service)
            packages.addIntentFilterForService(service, IntentFilter(ACTION_CUSTOM_TABS_CONNECTION))
            val binder = Robolectric.setupService(StandInBrowser::class.java).onBind(Intent(ACTION_CUSTOM_TABS_CONNECTION))
            shadowOf(application).setComponentNameAndServiceForBindService(service, binder)
        }
    }
}
