package app.syvolor.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.TrustedWebUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as a phone would: the stand-ins first, then MainActivity. Run it with
 * `mvn -q test -Dtest=LaunchApp [-Dminimum=N] [-Drecommended=N]`; it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun startApp() {
        StandInBrowser.install(RuntimeEnvironment.getApplication())
        PortalServer(Integer.getInteger("minimum"), Integer.getInteger("recommended")).use {
            println(screen(launch().get()))
        }
    }
}

/** Launches MainActivity as the phone's launcher does and waits for the check's outcome. */
fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { awaitCheck(it.get()) }

/** Idles the main looper while the check runs, until something is shown or started (10 s at most). */
fun awaitCheck(activity: Activity) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (shadowOf(activity).peekNextStartedActivity() != null || dialog() != null ||
            views(activity).any { it is ImageView }
        ) return
        Thread.sleep(10)
    }
}

fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

fun views(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    .let { root -> if (root is ViewGroup) List(root.childCount) { root.getChildAt(it) } else listOf(root) }

fun screen(activity: Activity): String {
    shadowOf(activity).peekNextStartedActivity()?.let {
        val trusted = it.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false)
        return "started ${it.action} package=${it.`package`} data=${it.data} trusted web activity=$trusted"
    }
    dialog()?.let {
        val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
        return "dialog: ${shadowOf(it).message} " + buttons.joinToString(" ") { b -> "[${it.getButton(b).text}]" }
    }
    return "page: " + views(activity).filterIsInstance<TextView>()
        .joinToString(" ") { if (it is Button) "[${it.text}]" else "${it.text}" }
}
