/*
 * Chooses between the assets packaged with the app and a downloaded bundle directory, and guards a
 * newly chosen bundle with a timed rollback. State lives in the SubterfugeOta preferences. load()
 * reads that state at plugin start and mirrors the chosen directory into the serverBasePath key of
 * CapWebViewSettings. setBundle() writes the state, switches the live server and starts the
 * watchdog. JS must then call notifyReady() within the timeout, or the watchdog records a strike
 * against that version and reverts to the packaged assets.
 */
package com.obvolor.subterfuge.ota

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

// Self-owned OTA loader.
//
//  * `load()` reads the SubterfugeOta prefs plus the bundled `public/ota-builtin-id.txt` and decides
//    which path CapWebViewSettings carries for the webview to serve.
//  * `setBundle()` records the bundle as pending, points the server at it, and arms the rollback watchdog.
//    `notifyReady()` confirms it; if that never arrives in time the version is blacklisted and the
//    builtin assets are served again.
//  * `kBinary` stores the versionCode that set the stored state; `load()` compares it to the live binary
//    and a mismatch resets to builtin. The `kBuiltin` id check catches a rebuild with the same versionCode.
//  * `kFailedVersion`/`kFailedCount` persist rollback strikes.
@CapacitorPlugin(name = "SubterfugeOta")
class SubterfugeOtaPlugin : Plugin() {

    private val prefsName = "SubterfugeOta"
    private val kPath = "path"        // served bundle dir (non-builtin), or absent when on builtin
    private val kVersion = "version"  // integer version of the active bundle
    private val kBinary = "binary"    // versionCode of the installed binary the stored state is for
    private val kStatus = "status"    // "success" = healthy / nothing-pending; "pending" = awaiting confirmation
    private val kBuiltin = "builtin"  // contents of the bundled ota-builtin-id.txt when the bundle was set
    // Bundled id file identifying the builtin build, to detect a changed builtin with the same versionCode.
    private val builtinIdFile = "ota-builtin-id.txt"
    private val kFailedVersion = "failedVersion"  // version whose pending boot never confirmed health
    private val kFailedCount = "failedCount"      // strikes against kFailedVersion
    private val tag = "SubterfugeOta"
    private val appReadyTimeoutMs = 10000L  // how long a pending bundle has to call notifyReady
    /**
     * Holds the one scheduled watchdog so that re-arming and notifyReady can cancel it; it is read
     * and written only inside runnables on the main looper.
     */
    private var readyCheck: Runnable? = null
    /**
     * Bound to the main looper, so arming, cancelling and firing of the watchdog all run in order
     * on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Not persisted, so a new process starts false even if the previous one reverted; the strike
     * keys in preferences carry that history.
     */
    @Volatile private var revertedThisProcess = false  // true once this process reverted a pending bundle to builtin

    private fun prefs() = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * The long versionCode is narrowed to Int to match how kBinary is stored with putInt.
     */
    private fun binaryVersion(): Int =
        PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        ).toInt()

    // null = the id could not be read (keep the current bundle). "" = no id file bundled.
    // Otherwise the trimmed contents of `public/ota-builtin-id.txt`.
    private fun builtinId(): String? {
        try {
            // Listing the folder first separates "no id file packaged" (returns "") from "file
            // present but unreadable" (returns null), which load() treats differently.
            val files = context.assets.list("public")
            if (files == null || !files.contains(builtinIdFile)) return ""
        } catch (e: Exception) {
            Log.w(tag, "builtin id: cannot list assets; keeping the current bundle", e)
            return null
        }
        return try {
            // Trimming drops trailing newlines or spaces, so the same id written with different
            // whitespace still compares equal.
            context.assets.open("public/$builtinIdFile").use { it.readBytes().toString(Charsets.UTF_8).trim() }
        } catch (e: Exception) {
            Log.w(tag, "builtin id present but unreadable; keeping the current bundle", e)
            null
        }
    }

    // Resolves the path the local server should serve and records it in CapWebViewSettings.
    override fun load() {
        val p = prefs()
        val path = p.getString(kPath, null)

        val binary = p.getInt(kBinary, -1)
        // With no stored kBinary, the default -1 never matches a real versionCode, so a fresh
        // install counts as changed; with no path stored, that only clears strikes.
        val binaryChanged = binary != binaryVersion()

        // Catches a rebuild where versionCode is unchanged.
        val builtinId = builtinId()
        // Judged only when a bundle is stored and the id could be read. For example, stored ""
        // against a build that now packages id "x" counts as changed, while a null id keeps the
        // bundle.
        val builtinChanged = path != null && builtinId != null &&
                builtinId != (p.getString(kBuiltin, "") ?: "")

        Log.i(tag, "load: path=$path version=${p.getInt(kVersion, 0)} binaryAtSet=${p.getInt(kBinary, -1)} binary=${binaryVersion()} status=${p.getString(kStatus, null)} builtinChanged=$builtinChanged")

        // A newly installed binary supersedes any rollback history.
        if (binaryChanged) prefs().edit().remove(kFailedVersion).remove(kFailedCount).apply()

        // Either change means the downloaded bundle was set against other packaged code, so it is
        // dropped before anything is served from it.
        if (path != null && (binaryChanged || builtinChanged)) {
            Log.i(tag, "load: ${if (binaryChanged) "binary" else "builtin bundle"} changed -> resetting to builtin")
            clearToBuiltinState()
            return
        }

        // The directory may have vanished since setBundle; only an existing one is re-persisted to
        // CapWebViewSettings.
        if (path != null && File(path).exists()) {
            persistCapServerPath(path)
            Log.i(tag, "load: deferring serve of $path to Bridge.loadWebView (CapWebViewSettings)")
            // A bundle still pending from an earlier process gets a fresh watchdog in this one.
            if (p.getString(kStatus, null) == "pending") {
                Log.i(tag, "load: pending bundle — arming rollback watchdog")
                armRollbackWatchdog()
            }
        } else {
            if (path != null) {
                Log.i(tag, "load: stored path missing on disk; clearing stale OTA state")
                clearToBuiltinState()
            }
            Log.i(tag, "load: serving builtin")
        }
    }

    // If JS doesn't call notifyReady() within appReadyTimeoutMs, blacklist the pending version and
    // apply the builtin. Re-arming replaces any earlier watchdog.
    private fun armRollbackWatchdog() {
        // Posting to the handler keeps the remove-then-schedule pair on the main thread, so a
        // cancel from notifyReady cannot land between them.
        handler.post {
            readyCheck?.let { handler.removeCallbacks(it) }
            Log.i(tag, "arming ${appReadyTimeoutMs}ms rollback watchdog")
            readyCheck = Runnable {
                // Status is re-read when the timer fires because notifyReady may have set
                // "success" in the meantime; anything other than "pending" makes the watchdog a
                // no-op.
                val status = prefs().getString(kStatus, null)
                Log.i(tag, "watchdog fired: status=$status")
                if (status == "pending") {
                    // Strikes accumulate only while the same version keeps failing.
                    val p = prefs()
                    val version = p.getInt(kVersion, 0)
                    // Example: if version 12 is already blacklisted with count 1 and fails again,
                    // it gets strike 2; if kFailedVersion holds 11, the count restarts and 12 gets
                    // strike 1.
                    val strikes = (if (p.contains(kFailedVersion) && p.getInt(kFailedVersion, 0) == version)
                        p.getInt(kFailedCount, 0) else 0) + 1
                    Log.i(tag, "watchdog: notifyReady never came — blacklisting $version (strike $strikes), reverting to builtin")
                    p.edit().putInt(kFailedVersion, version).putInt(kFailedCount, strikes).apply()
                    revertedThisProcess = true
                    applyBuiltin()
                }
            }
            // The non-null assertion holds because readyCheck was assigned just above on the same
            // thread.
            handler.postDelayed(readyCheck!!, appReadyTimeoutMs)
        }
    }

    // --- path plumbing -------------------------------------------------
    // Point the active WebViewLocalServer at `path`.
    private fun setBase(path: String?) {
        Log.i(tag, "setBase: $path")
        // The live server is switched on the UI thread, which the webview requires.
        bridge.activity.runOnUiThread { bridge.setServerBasePath(path) }
    }

    // Keep CapWebViewSettings in lockstep with the active bundle so a future cold boot
    // resolves the correct path. null path == builtin (remove the key).
    private fun persistCapServerPath(path: String?) {
        // Written to a separate preferences file from prefsName; it affects what a later cold boot
        // serves, while setBase changes the running server.
        context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit().apply {
            if (path == null) remove("serverBasePath") else putString("serverBasePath", path)
            apply()
        }
    }

    // Drops the stored bundle path and builtin id; kStatus is parked at "success" (no pending bundle).
    private fun clearToBuiltinState() {
        // kVersion, kBinary and the strike keys stay in place; getCurrent ignores kVersion once
        // kPath is gone.
        prefs().edit().remove(kPath).remove(kBuiltin).putString(kStatus, "success").apply()
        persistCapServerPath(null)
    }

    // Revert to the bundled assets and clear the live/pending OTA state. This does NOT clear the
    // rollback blacklist (kFailedVersion/kFailedCount); notifyReady retires it.
    private fun applyBuiltin() {
        Log.i(tag, "applyBuiltin: reverting to builtin assets")
        clearToBuiltinState()
        // Switches the running server back to the packaged public assets, so the revert takes
        // effect without a restart.
        bridge.activity.runOnUiThread { bridge.setServerAssetPath("public") }
    }

    // --- JS API ----------------------------------------------------------

    @PluginMethod
    fun setBundle(call: PluginCall) {
        val path = call.getString("path")
        val version = call.getInt("version")
        // reject returns Unit, so returning it ends the method with nothing stored.
        if (path == null || version == null) return call.reject("path and version required")
        Log.i(tag, "setBundle: version=$version path=$path")
        // Status "pending" is what the watchdog and a later load() test for; it becomes "success"
        // only through notifyReady or a revert to builtin.
        prefs().edit()
            .putString(kPath, path)
            .putInt(kVersion, version)
            .putInt(kBinary, binaryVersion())  // record the binary this state is for
            .putString(kBuiltin, builtinId() ?: "")
            .putString(kStatus, "pending")
            .apply()
        persistCapServerPath(path)
        setBase(path)
        // Armed after setBase, so the timeout counts from when the new path is live.
        armRollbackWatchdog()
        call.resolve()
    }

    @PluginMethod
    fun resetToBuiltin(call: PluginCall) {
        // Any scheduled watchdog stays queued, but applyBuiltin sets status "success", so when it
        // fires it does nothing.
        applyBuiltin()
        call.resolve()
    }

    @PluginMethod
    fun getCurrent(call: PluginCall) {
        val p = prefs()
        // Active bundle state plus the persisted rollback strikes.
        val out = if (p.getString(kPath, null) != null) {
            // A missing status is reported as "pending" here.
            JSObject().put("version", p.getInt(kVersion, 0)).put("builtin", false)
                .put("status", p.getString(kStatus, "pending"))
        } else {
            // On the packaged assets, the binary versionCode is reported as the version and the
            // status is always "builtin".
            JSObject().put("version", binaryVersion()).put("builtin", true).put("status", "builtin")
        }
        // failedCount is reported only alongside failedVersion, so JS never sees a count without
        // its version.
        if (p.contains(kFailedVersion)) {
            out.put("failedVersion", p.getInt(kFailedVersion, 0))
            if (p.contains(kFailedCount)) out.put("failedCount", p.getInt(kFailedCount, 0))
        }
        out.put("revertedThisProcess", revertedThisProcess)
        call.resolve(out)
    }

    // Confirms the current bundle is healthy and cancels the rollback watchdog.
    @PluginMethod
    fun notifyReady(call: PluginCall) {
        Log.i(tag, "notifyReady: bundle confirmed healthy")
        val p = prefs()
        // A healthy pending version at or above the failed one retires the blacklist.
        if (p.getString(kStatus, null) == "pending" && p.contains(kFailedVersion) &&
            p.getInt(kVersion, 0) >= p.getInt(kFailedVersion, 0)) {
            Log.i(tag, "notifyReady: healthy ${p.getInt(kVersion, 0)} supersedes failed ${p.getInt(kFailedVersion, 0)} — clearing the blacklist")
            p.edit().remove(kFailedVersion).remove(kFailedCount).apply()
        }
        // Status becomes "success" whatever it was before; if the watchdog already reverted, kPath
        // is gone and getCurrent still reports builtin.
        p.edit().putString(kStatus, "success").apply()
        // Cancellation goes through the handler, so it is ordered after any arming posted earlier
        // by setBundle or load.
        handler.post { readyCheck?.let { handler.removeCallbacks(it) } }
        call.resolve()
    }

    @PluginMethod
    fun getBinaryVersion(call: PluginCall) {
        // Reports the installed binary's versionCode, the same value load() compares with kBinary.
        call.resolve(JSObject().put("version", binaryVersion()))
    }

}
