/*
 * Checks MainActivity's Capacitor bridge through real calls to its two plugins. SubterfugeOta
 * switches the served web bundle between the built-in "public" folder and a chosen folder, and
 * keeps that choice and any failure strikes in the "SubterfugeOta" preferences. CocosMigration
 * reads key and value rows from a legacy SQLite file. Each start() builds a new activity on the
 * same application, so files and preferences carry over and a second start() acts as a relaunch.
 * The main looper's clock is advanced by hand so the ten-second watchdog on a pending bundle can
 * fire.
 */
package com.obvolor.subterfuge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs the activity through create, start and resume and returns its bridge; a later call
	 * builds another activity, which is how the tests simulate a restart.
	 */
	private Bridge start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
	}

	/**
	 * The tests read the call's outcome as soon as this returns, so each plugin method they use is
	 * expected to settle before returning.
	 */
	private static PluginCall call(Bridge bridge, String plugin, String method, JSObject options) {
		return bridge.callPlugin(plugin, method, options);
	}

	/**
	 * Fails the test unless the OTA method resolves, then returns its data so single fields can be
	 * checked.
	 */
	private static JSObject ota(Bridge bridge, String method) {
		PluginCall call = call(bridge, "SubterfugeOta", method, new JSObject());
		assertTrue(method + " resolves", call.isResolved());
		return call.getData();
	}

	/**
	 * A null path or version is left out of the options rather than sent as null, which is the
	 * case the "path and version required" rejection is tested against.
	 */
	private static PluginCall setBundle(Bridge bridge, String path, Integer version) {
		JSObject options = new JSObject();
		if (path != null) options.put("path", path);
		if (version != null) options.put("version", version);
		return call(bridge, "SubterfugeOta", "setBundle", options);
	}

	/**
	 * The plugin's own preferences file; tests write status and strike entries here to set up
	 * states that an earlier process would have left behind.
	 */
	private SharedPreferences otaPrefs() {
		return context.getSharedPreferences("SubterfugeOta", Context.MODE_PRIVATE);
	}

	/**
	 * Null when no server base path is stored, which the tests pair with the built-in bundle being
	 * served.
	 */
	private String capServerPath() {
		return context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
				.getString("serverBasePath", null);
	}

	/**
	 * assertTrue on mkdirs fails if the folder already exists, so each bundle in a test needs its
	 * own name, such as b6 and then b6again.
	 */
	private String bundleDir(String name) {
		File dir = new File(context.getFilesDir(), name);
		assertTrue(dir.mkdirs());
		return dir.getPath();
	}

	/**
	 * Advances the main looper's virtual clock, running delayed tasks such as the watchdog without
	 * real waiting.
	 */
	private static void idleSeconds(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * A w600dp screen must lock landscape; the bridge starts on the built-in "public" folder,
	 * getBinaryVersion answers 1 and the migration plugin resolves.
	 */
	@Test
	@Config(qualifiers = "w600dp-h960dp-xhdpi")
	public void tabletLaunchIsLandscapeAndLoadsBothPlugins() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		Bridge bridge = activity.getBridge();
		assertEquals("public", bridge.getServedPath());
		assertEquals(1, ota(bridge, "getBinaryVersion").getInt("version"));
		assertTrue(call(bridge, "CocosMigration", "readLegacyData", new JSObject()).isResolved());
	}

	@Test
	public void phoneLaunchIsPortrait() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				Robolectric.buildActivity(MainActivity.class).setup().get().getRequestedOrientation());
	}

	/**
	 * Both missing-argument cases must reject without writing a path to either preferences file. A
	 * valid call then serves the folder at once, stores it as Capacitor's server path and reports
	 * version 4 as pending, not built-in.
	 */
	@Test
	public void setBundleServesTheFolderAndNeedsPathAndVersion() throws Exception {
		Bridge bridge = start();
		assertEquals("path and version required", setBundle(bridge, null, 3).getErrorMessage());
		assertEquals("path and version required", setBundle(bridge, bundleDir("b3"), null).getErrorMessage());
		assertFalse(otaPrefs().contains("path"));
		assertNull(capServerPath());

		String dir = bundleDir("b4");
		assertTrue(setBundle(bridge, dir, 4).isResolved());
		JSONObject current = ota(bridge, "getCurrent");
		assertEquals("pending", current.getString("status"));
		assertFalse(current.getBoolean("builtin"));
		assertEquals(4, current.getInt("version"));
		assertEquals(dir, bridge.getServedPath());
		assertEquals(dir, capServerPath());
	}

	/**
	 * Eleven seconds after notifyReady the status is still success, so the watchdog was cancelled.
	 * A strike on version 5 survives version 4 succeeding; only version 5 itself becoming ready
	 * removes failedVersion and failedCount.
	 */
	@Test
	public void notifyReadyStopsTheWatchdogAndRetiresTheBlacklist() throws Exception {
		Bridge bridge = start();
		otaPrefs().edit().putInt("failedVersion", 5).putInt("failedCount", 2).commit();
		setBundle(bridge, bundleDir("b4"), 4);
		ota(bridge, "notifyReady");
		idleSeconds(11);
		JSONObject current = ota(bridge, "getCurrent");
		assertEquals("success", current.getString("status"));
		assertEquals(5, current.getInt("failedVersion"));
		assertEquals(2, current.getInt("failedCount"));

		String dir = bundleDir("b5");
		setBundle(bridge, dir, 5);
		ota(bridge, "notifyReady");
		current = ota(bridge, "getCurrent");
		assertFalse(current.has("failedVersion"));
		assertFalse(current.has("failedCount"));
		assertEquals(dir, bridge.getServedPath());
	}

	/**
	 * After 9 seconds the bundle is still pending; one more second reaches the deadline, strikes
	 * version 6 once, marks the process as reverted, serves "public" again and clears the stored
	 * server path.
	 */
	@Test
	public void watchdogStrikesTheVersionAndRevertsToBuiltin() throws Exception {
		Bridge bridge = start();
		setBundle(bridge, bundleDir("b6"), 6);
		idleSeconds(9);
		assertEquals("pending", ota(bridge, "getCurrent").getString("status"));
		idleSeconds(1);
		JSONObject current = ota(bridge, "getCurrent");
		assertEquals(6, current.getInt("failedVersion"));
		assertEquals(1, current.getInt("failedCount"));
		assertTrue(current.getBoolean("builtin"));
		assertEquals("builtin", current.getString("status"));
		assertTrue(current.getBoolean("revertedThisProcess"));
		assertEquals("public", bridge.getServedPath());
		assertNull(capServerPath());

		// The same version failing again raises the count to 2; a different version, 7, replaces
		// failedVersion and restarts the count at 1.
		setBundle(bridge, bundleDir("b6again"), 6);
		idleSeconds(10);
		assertEquals(2, ota(bridge, "getCurrent").getInt("failedCount"));
		setBundle(bridge, bundleDir("b7"), 7);
		idleSeconds(10);
		current = ota(bridge, "getCurrent");
		assertEquals(7, current.getInt("failedVersion"));
		assertEquals(1, current.getInt("failedCount"));
	}

	@Test
	public void loadKeepsAMatchingBundleAndRearmsAPendingOne() throws Exception {
		// A bundle confirmed ready is served again by the relaunch with status success. Writing
		// status back to pending makes the next launch still serve it but arm the watchdog again,
		// which strikes version 8 and falls back to "public" after 10 seconds.
		String dir = bundleDir("b8");
		Bridge first = start();
		setBundle(first, dir, 8);
		ota(first, "notifyReady");
		Bridge restarted = start();
		assertEquals(dir, restarted.getServedPath());
		assertEquals(dir, capServerPath());
		assertEquals("success", ota(restarted, "getCurrent").getString("status"));

		// A bundle left pending by an earlier process.
		otaPrefs().edit().putString("status", "pending").commit();
		Bridge pending = start();
		assertEquals(dir, pending.getServedPath());
		idleSeconds(10);
		assertEquals(8, ota(pending, "getCurrent").getInt("failedVersion"));
		assertEquals("public", pending.getServedPath());
	}

	@Test
	public void loadResetsABundleForAnotherBinaryOrBuiltinOrAMissingFolder() throws Exception {
		// Three reasons to drop a stored bundle at launch, each checked by a fresh start(): a
		// stored binary of 99 that differs from this build's, which also clears the strikes; a
		// stored builtin value that differs from this build's; and a bundle folder that no longer
		// exists. Each leaves "public" served and no stored path.
		String dir = bundleDir("b10");
		setBundle(start(), dir, 10);
		otaPrefs().edit().putInt("binary", 99).putInt("failedVersion", 3).putInt("failedCount", 1).commit();
		Bridge changedBinary = start();
		assertEquals("public", changedBinary.getServedPath());
		JSONObject current = ota(changedBinary, "getCurrent");
		assertTrue(current.getBoolean("builtin"));
		assertFalse(current.has("failedVersion"));
		assertNull(capServerPath());

		// Choosing the bundle again through the earlier bridge is enough, since what the next
		// launch reads is in the shared preferences file.
		setBundle(changedBinary, dir, 10);
		otaPrefs().edit().putString("builtin", "an older build").commit();
		assertEquals("public", start().getServedPath());
		assertFalse(otaPrefs().contains("path"));

		setBundle(changedBinary, dir, 10);
		// delete succeeds only because the bundle folder is still empty.
		assertTrue(new File(dir).delete());
		assertEquals("public", start().getServedPath());
		assertFalse(otaPrefs().contains("path"));
	}

	@Test
	public void resetToBuiltinServesPublicAndKeepsTheStrikes() throws Exception {
		// Unlike a watchdog revert, resetToBuiltin serves "public" while leaving the earlier
		// strike on version 5 untouched.
		Bridge bridge = start();
		otaPrefs().edit().putInt("failedVersion", 5).putInt("failedCount", 1).commit();
		setBundle(bridge, bundleDir("b11"), 11);
		ota(bridge, "resetToBuiltin");
		assertEquals("public", bridge.getServedPath());
		JSONObject current = ota(bridge, "getCurrent");
		assertTrue(current.getBoolean("builtin"));
		assertEquals(5, current.getInt("failedVersion"));
		assertEquals(1, current.getInt("failedCount"));
	}

	/**
	 * Creates a table of key and value text columns holding three rows, one with a SQL NULL value;
	 * the table name is a parameter so a test can also build a file without a "data" table.
	 */
	private File legacyDb(File file, String table) {
		// openOrCreateDatabase creates the file but not its folder, and the databases folder may
		// not exist yet.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE " + table + " (key TEXT, value TEXT)");
		// Three rows are inserted in one statement with bound arguments, so the NULL goes in as a
		// real SQL NULL.
		db.execSQL("INSERT INTO " + table + " VALUES (?, ?), (?, ?), (?, ?)",
				new Object[] {"coins", "120", "name", "Ada", "empty", null});
		db.close();
		return file;
	}

	@Test
	public void readLegacyDataReadsEveryRowFromTheDefaultOrGivenFile() throws Exception {
		// With no file present the call resolves with found false and an empty data object rather
		// than rejecting. Once jsb.sqlite exists in the databases folder, every row is returned
		// and the NULL value comes back as an empty string.
		Bridge bridge = start();
		PluginCall none = call(bridge, "CocosMigration", "readLegacyData", new JSObject());
		assertFalse(none.getData().getBoolean("found"));
		assertEquals(0, none.getData().getJSONObject("data").length());

		legacyDb(context.getDatabasePath("jsb.sqlite"), "data");
		JSONObject found = call(bridge, "CocosMigration", "readLegacyData", new JSObject()).getData();
		assertTrue(found.getBoolean("found"));
		JSONObject data = found.getJSONObject("data");
		assertEquals(3, data.length());
		assertEquals("120", data.getString("coins"));
		assertEquals("Ada", data.getString("name"));
		assertEquals("", data.getString("empty"));

		// The copy at another path lacks the coins row, so its absence proves the "path" option is
		// read instead of the default jsb.sqlite, which still has coins.
		File other = new File(context.getFilesDir(), "other.sqlite");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(legacyDb(other, "data"), null);
		db.execSQL("DELETE FROM data WHERE key = ?", new Object[] {"coins"});
		db.close();
		JSObject options = new JSObject().put("path", other.getPath());
		assertFalse(call(bridge, "CocosMigration", "readLegacyData", options)
				.getData().getJSONObject("data").has("coins"));
	}

	@Test
	public void readLegacyDataRejectsWhatIsNotItsDatabase() throws Exception {
		// A text file does not open as SQLite, and the call rejects with the SQLiteException
		// attached as its error. A valid database without the data table also rejects, with the
		// same message prefix.
		Bridge bridge = start();
		File text = new File(context.getFilesDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("not a database, only some text that is long enough to have a header".getBytes());
		}
		PluginCall notDb = call(bridge, "CocosMigration", "readLegacyData", new JSObject().put("path", text.getPath()));
		assertFalse(notDb.isResolved());
		assertTrue(notDb.getErrorMessage().startsWith("failed to read jsb.sqlite"));
		assertTrue(notDb.getError() instanceof SQLiteException);

		File noTable = legacyDb(new File(context.getFilesDir(), "nodata.sqlite"), "other");
		PluginCall noData = call(bridge, "CocosMigration", "readLegacyData", new JSObject().put("path", noTable.getPath()));
		assertFalse(noData.isResolved());
		assertTrue(noData.getErrorMessage().startsWith("failed to read jsb.sqlite"));
	}
}
