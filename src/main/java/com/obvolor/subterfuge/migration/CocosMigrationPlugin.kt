/*
 * Opens the legacy key-value SQLite store read-only and copies every row of table `data` into a
 * JSON object keyed by the `key` column. It then resolves the Capacitor call with that object. A
 * missing file resolves with found false instead of rejecting, and SQLite errors reject the call.
 */
package com.obvolor.subterfuge.migration

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

// Read-only access to a Cocos `jsb.sqlite` so the TS layer can migrate legacy data forward.
// The DB lives in the app's database dir, which JS can't reach — this plugin opens it via `SQLiteDatabase` read-only.
@CapacitorPlugin(name = "CocosMigration")
class CocosMigrationPlugin : Plugin() {

    private fun defaultDbPath(): String =
        context.getDatabasePath("jsb.sqlite").absolutePath

    /**
     * `{ found: bool, data: { rowKey: rawValueString, ... } }`. Values are raw strings as stored;
     * a null value is returned as "". `found:false` => no legacy DB.
     */
    @PluginMethod
    fun readLegacyData(call: PluginCall) {
        // A caller-supplied path takes precedence; otherwise the file in the app's database
        // directory is used.
        val path = call.getString("path") ?: defaultDbPath()
        // Checking existence first makes an absent store a normal outcome with found false and
        // empty data, rather than an error from opening the file.
        if (!File(path).exists()) {
            call.resolve(JSObject().put("found", false).put("data", JSObject()))
            return
        }
        var db: SQLiteDatabase? = null
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
            val data = JSObject()
            db.rawQuery("SELECT key, value FROM data", null).use { c ->
                while (c.moveToNext()) {
                    // Rows with a null key are skipped because JSON object keys must be strings; a
                    // repeated key keeps the last row read.
                    val key = c.getString(0) ?: continue
                    data.put(key, c.getString(1) ?: "")
                }
            }
            call.resolve(JSObject().put("found", true).put("data", data))
        } catch (e: SQLiteException) {
            call.reject("failed to read jsb.sqlite: ${e.message}", e)
        } finally {
            // Closing in finally releases the handle on both the resolve and reject paths; db is
            // still null if openDatabase itself threw.
            db?.close()
        }
    }
}
