/*
 * Checks the server for a required or recommended update, then opens the web app in a Trusted Web
 * Activity or, failing that, in a browser. onCreate starts checkAndLaunch. It shows a spinner and
 * calls the release-check endpoint on a background thread. The result is posted back to the main
 * thread, where ReleasePolicy.action picks one of three outcomes: a blocking download page, a
 * one-time update dialog, or launchTrusted. launchTrusted binds a Custom Tabs service and falls
 * back to openBrowser when any step fails or the connection takes longer than three seconds. The
 * launched flag lets only the first launch go through, and the next pause and resume closes this
 * activity.
 */
package app.syvolor.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.trusted.TrustedWebActivityIntentBuilder
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * A single worker runs the network checks off the main thread, one at a time; onDestroy shuts
     * it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Posts check results back to the main thread and schedules the fallback; onDestroy clears
     * everything pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var connection: CustomTabsServiceConnection? = null
    /**
     * True only when bindCustomTabsService returned true, so onDestroy unbinds only a connection
     * that was actually bound.
     */
    private var bound = false
    /**
     * Set once a Trusted Web Activity or browser has started; launchTrusted, the service callback,
     * fallback and openBrowser all return early once it is true.
     */
    private var launched = false
    /**
     * Set only by a pause after launch, so onResume finishes this activity when the user comes
     * back instead of leaving the spinner on screen.
     */
    private var pausedAfterLaunch = false
    /**
     * Blocks a second check, for example from a double-tapped retry button, until the first one's
     * result has been posted.
     */
    private var checking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkAndLaunch()
    }

    private fun showLoading() {
        // 32 dp in pixels.
        val size = (32 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(247, 249, 252))
        }
        root.addView(ProgressBar(this).apply {
            contentDescription = "در حال باز کردن برنامه"
        }, LinearLayout.LayoutParams(size, size))
        setContentView(root)
    }

    /**
     * The page is always shown right to left with the logo, the message and, only when action is
     * non-null, a button; a null onClick leaves the button inert.
     */
    private fun page(message: String, action: String? = null, onClick: (() -> Unit)? = null) {
        val density = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            // 24 dp on each side; at density 2.0 that is 48 px.
            setPadding((24 * density).toInt(), (24 * density).toInt(), (24 * density).toInt(), (24 * density).toInt())
            setBackgroundColor(Color.rgb(247, 249, 252))
        }
        root.addView(ImageView(this).apply {
            setImageResource(R.drawable.vtan_logo)
            contentDescription = "ویتن"
        }, LinearLayout.LayoutParams((96 * density).toInt(), (96 * density).toInt()))
        root.addView(TextView(this).apply {
            text = message
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(17, 34, 63))
            // These 24s are raw pixels and are not scaled by density.
            setPadding(0, 24, 0, 24)
        })
        if (action != null) root.addView(Button(this).apply {
            text = action
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(20, 86, 255))
            setOnClickListener { onClick?.invoke() }
        })
        setContentView(root)
    }

    /**
     * Because redirects are not followed, a 3xx comes back as its own status; timeouts and I/O
     * errors propagate to the caller, and the connection is disconnected either way.
     */
    private fun get(url: String): Pair<Int, String> {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            val status = connection.responseCode
            status to if (status == HttpURLConnection.HTTP_OK) {
                // Keeps at most 32 K characters of the body.
                connection.inputStream.bufferedReader().use { it.readText().take(32 * 1024) }
            } else {
                ""
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun checkAndLaunch() {
        if (checking) return
        checking = true
        showLoading()
        worker.execute {
            // On P and later the long version code is narrowed to Int for the query and for the
            // comparisons.
            val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionCode
            }
            val result = runCatching {
                get("$LANDING/api/ClientReleases/android/check?installedVersionCode=$installed")
            }
            // Release data is kept only for a 200 with parseable JSON; otherwise it is null,
            // number() yields null, and the policy returns CONTINUE.
            val release = if (result.isSuccess && result.getOrThrow().first == HttpURLConnection.HTTP_OK) {
                runCatching { JSONObject(result.getOrThrow().second) }.getOrNull()
            } else {
                null
            }
            // Any response from the check endpoint, even 404 or 500, counts as reachable; only
            // when the call threw is the landing page probed, and its 200 to 399 range includes
            // the unfollowed redirects.
            val reachable = result.isSuccess || runCatching { get(LANDING).first in 200..399 }.getOrDefault(false)
            handler.post {
                checking = false
                // The background work may finish after the user has left, so no UI is built then.
                if (isDestroyed || isFinishing) return@post
                if (!reachable) {
                    page("اتصال اینترنت یا دسترسی به سرور برقرار نیست.", "تلاش مجدد") {
                        checkAndLaunch()
                    }
                    return@post
                }
                val recommended = release.number("recommendedVersionCode")
                when (ReleasePolicy.action(
                    installed,
                    release.number("minimumSupportedVersionCode"),
                    recommended,
                )) {
                    // This page offers no way to continue; its button only opens the download
                    // page.
                    ReleasePolicy.Action.REQUIRE -> page(
                        "برای ادامه، نسخه جدید ویتن را نصب کنید.",
                        "دریافت نسخه جدید",
                    ) {
                        openBrowser(DOWNLOAD)
                    }

                    ReleasePolicy.Action.RECOMMEND -> {
                        // "seen" holds the recommended code dismissed with Later, so the dialog
                        // shows again only for a new code: seen 57 with recommended 57 launches
                        // directly, while 58 shows the dialog.
                        val preferences = getSharedPreferences("release-notice", MODE_PRIVATE)
                        val seen = preferences.getInt("seen", 0)
                        if (recommended == null || seen != recommended) {
                            // Back or tapping outside launches without storing "seen", so the
                            // dialog returns on the next start.
                            AlertDialog.Builder(this)
                                .setMessage("نسخه جدید ویتن آماده دریافت است.")
                                .setPositiveButton("دریافت") { _, _ -> openBrowser(DOWNLOAD) }
                                .setNegativeButton("بعداً") { _, _ ->
                                    preferences.edit().putInt("seen", recommended ?: 0).apply()
                                    launchTrusted()
                                }
                                .setOnCancelListener { launchTrusted() }
                                .show()
                        } else {
                            launchTrusted()
                        }
                    }

                    ReleasePolicy.Action.CONTINUE -> launchTrusted()
                }
            }
        }
    }

    /**
     * Missing or non-positive values become null: 0 or -3 gives null, 42 gives 42.
     */
    private fun JSONObject?.number(name: String): Int? = this?.optInt(name, 0)?.takeIf { it > 0 }

    /**
     * Runs three seconds after a successful bind; if nothing has launched by then, the landing
     * page opens in a browser.
     */
    private val fallback = Runnable {
        if (!launched && !isDestroyed) openBrowser(LANDING)
    }

    private fun launchTrusted() {
        if (launched || isDestroyed) return
        // No Custom Tabs provider found means going straight to the browser.
        val provider = CustomTabsClient.getPackageName(this, emptyList()) ?: run {
            openBrowser(LANDING)
            return
        }
        connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                if (launched || isDestroyed) return
                client.warmup(0)
                val session = client.newSession(null) ?: run {
                    openBrowser(LANDING)
                    return
                }
                try {
                    // The dashboard origin is listed so navigation there stays inside the Trusted
                    // Web Activity.
                    TrustedWebActivityIntentBuilder(Uri.parse(LANDING))
                        .setAdditionalTrustedOrigins(listOf(DASHBOARD_URL))
                        .build(session)
                        .launchTrustedWebActivity(this@MainActivity)
                    // Set only after a launch that did not throw, and the pending fallback is
                    // cancelled so the page does not also open in a browser.
                    launched = true
                    handler.removeCallbacks(fallback)
                } catch (e: Exception) {
                    openBrowser(LANDING)
                }
            }

            override fun onServiceDisconnected(name: ComponentName) = Unit
        }
        // An exception while binding counts the same as a false result.
        bound = runCatching {
            CustomTabsClient.bindCustomTabsService(this, provider, connection!!)
        }.getOrDefault(false)
        if (!bound) openBrowser(LANDING) else handler.postDelayed(fallback, 3000)
    }

    private fun openBrowser(url: String) {
        // Does nothing after a launch or for a URL that fails isTrustedOrigin; all three constants
        // pass that check.
        if (launched || !ReleasePolicy.isTrustedOrigin(url)) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
            launched = true
            handler.removeCallbacks(fallback)
        } catch (e: Exception) {
            // If no activity can handle the intent, the user sees a retry page; launched stays
            // false, so the retry runs the full check again.
            page("برای باز کردن ویتن، یک مرورگر سازگار نصب کنید.", "تلاش مجدد") {
                checkAndLaunch()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (launched) pausedAfterLaunch = true
    }

    override fun onResume() {
        super.onResume()
        if (pausedAfterLaunch) finish()
    }

    override fun onDestroy() {
        // Drops pending fallback runs and any posted check result before teardown.
        handler.removeCallbacksAndMessages(null)
        if (bound) connection?.let { runCatching { unbindService(it) } }
        // Interrupts a check still in flight; its later post is ignored by the isDestroyed test.
        worker.shutdownNow()
        super.onDestroy()
    }

    private companion object {
        const val LANDING = "https://portal.example"
        const val DASHBOARD_URL = "https://dashboard.portal.example"
        const val DOWNLOAD = "https://portal.example/download"
    }
}
