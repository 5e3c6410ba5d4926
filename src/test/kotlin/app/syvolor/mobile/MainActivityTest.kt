/*
 * Robolectric tests that launch MainActivity against the local PortalServer and check what it
 * shows or starts. They cover the release check request, the no-connection page and its retry, the
 * required-update page, the recommended-update dialog and the choice it stores, and opening the
 * portal as a Trusted Web Activity when a Custom Tabs browser is installed or as a plain view
 * otherwise. Each test calls launch(), which idles the main looper until a page, dialog or started
 * activity appears, then reads the outcome through the shared helpers screen, dialog and views.
 */
package app.syvolor.mobile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.TrustedWebUtils
import androidx.browser.trusted.TrustedWebActivityIntentBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Every path that lets the user continue is expected to start an activity whose data is this
     * URI.
     */
    private val portal = Uri.parse("https://portal.example")

    // installedVersionCode is the manifest's android:versionCode.
    private val check = "/api/ClientReleases/android/check?installedVersionCode=1"

    /**
     * Unlike peek, nextStartedActivity removes the intent from Robolectric's queue, so a second
     * call returns the following start or null.
     */
    private fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * single() fails the test if the page shows no button or more than one.
     */
    private fun button(activity: Activity) = views(activity).filterIsInstance<Button>().single()

    @Test
    fun checkCarriesInstalledVersionCode() {
        PortalServer(null, null).use { server ->
            launch()
            assertEquals(listOf(check), server.requests)
        }
    }

    @Test
    fun noConnectionPageRetriesTheCheck() {
        // No PortalServer is running yet, so the check cannot reach the server and the
        // no-connection page is expected.
        val activity = launch().get()
        assertEquals("page: اتصال اینترنت یا دسترسی به سرور برقرار نیست. [تلاش مجدد]", screen(activity))
        PortalServer(null, null).use { server ->
            button(activity).performClick()
            // The click starts a new check, and awaitCheck idles until the activity starts the
            // portal.
            awaitCheck(activity)
            assertEquals(listOf(check), server.requests)
            assertEquals(portal, started(activity)!!.data)
        }
    }

    @Test
    fun requiredUpdateOpensDownloadPage() {
        // The installed code 1 is below the minimum 2, so the update is required.
        PortalServer(2, 3).use {
            val activity = launch().get()
            assertEquals("page: برای ادامه، نسخه جدید ویتن را نصب کنید. [دریافت نسخه جدید]", screen(activity))
            assertNotNull((views(activity)[0] as ImageView).drawable)
            button(activity).performClick()
            assertEquals(Uri.parse("https://portal.example/download"), started(activity)!!.data)
        }
    }

    @Test
    fun recommendedUpdateLaterIsStoredAndNotOfferedAgain() {
        // There is no minimum, and the recommended code 2 is above the installed 1, so the dialog
        // offers the update without forcing it.
        PortalServer(null, 2).use {
            val first = launch().get()
            assertEquals("dialog: نسخه جدید ویتن آماده دریافت است. [دریافت] [بعداً]", screen(first))
            dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Choosing later stores the recommended code 2 under "seen", and the portal still
            // opens.
            assertEquals(2, first.getSharedPreferences("release-notice", 0).getInt("seen", 0))
            assertEquals(portal, started(first)!!.data)
            // The second launch reads the same preferences, where seen 2 is not below the
            // recommended 2, so no dialog appears.
            val second = launch().get()
            assertNull(dialog())
            assertEquals(portal, started(second)!!.data)
        }
    }

    @Test
    fun opensTrustedWebActivityInCustomTabsBrowser() {
        StandInBrowser.install(RuntimeEnvironment.getApplication())
        PortalServer(null, null).use {
            val intent = started(launch().get())!!
            assertEquals(StandInBrowser.PACKAGE, intent.`package`)
            assertEquals(portal, intent.data)
            assertNotNull(intent.extras!!.getBinder(CustomTabsIntent.EXTRA_SESSION))
            assertTrue(intent.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false))
            assertEquals(
                listOf("https://dashboard.portal.example"),
                intent.getStringArrayListExtra(TrustedWebActivityIntentBuilder.EXTRA_ADDITIONAL_TRUSTED_ORIGINS),
            )
        }
    }

    @Test
    fun withoutCustomTabsOpensPortalOnceInBrowser() {
        PortalServer(null, null).use {
            val activity = launch().get()
            val intent = started(activity)!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(portal, intent.data)
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
            // The queue is empty now, so the portal was started exactly once.
            assertNull(started(activity))
        }
    }

    @Test
    fun returningAfterLaunchFinishes() {
        PortalServer(null, null).use {
            val controller = launch()
            // Pausing and resuming stands for the user coming back from the browser, and the
            // activity is expected to finish then.
            controller.pause().resume()
            assertTrue(controller.get().isFinishing)
        }
    }
}
