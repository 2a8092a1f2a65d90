/*
 * Launches SubterfugeMain under Robolectric and checks the services it starts and the requests it
 * serves for native code, from system UI and links through outgoing intents, text rendering,
 * library lookup and activity results. Strings cross to and from native code as NUL-terminated
 * UTF-8 byte arrays, built and read here with CTypes. Native and GPU calls are observed through
 * NativeShadows.calls, which is cleared before each test so only that test's entries are compared.
 */
package com.obvolor.subterfuge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.obvolor.subterfuge.util.CTypes;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SubterfugeMainTest {
	private ActivityController<SubterfugeMain> controller;
	private SubterfugeMain activity;

	@Before
	public void clearCalls() {
		NativeShadows.calls.clear();
	}

	/**
	 * Runs the full launch lifecycle with the given intent and keeps the controller for later
	 * pause, resume, new intents and destroy.
	 */
	private SubterfugeMain start(Intent intent) {
		controller = Robolectric.buildActivity(SubterfugeMain.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	/**
	 * Email goes through a chooser; this checks the wrapper and returns the intent carried inside
	 * it.
	 */
	private Intent nextChosen() {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
	}

	@Test
	public void launchStartsEveryPartAndKeepsLowProfile() throws Exception {
		// Launch must register both crash kits with Fabric, give the widget proxy this activity
		// and put its layout first in the content view.
		start(new Intent(Intent.ACTION_MAIN));
		assertNotNull(Crashlytics.getInstance());
		assertNotNull(Fabric.getKit(CrashlyticsNdk.class));
		assertSame(activity, NativeWidgetProxy.mActivity);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(content.getChildAt(0), NativeWidgetProxy.mLayout);
		assertNotNull(activity.getONSObject());
		assertNotNull(activity.getStoreObject());
		ShadowApplication app = shadowOf(activity.getApplication());
		// Setup binds the billing service with Store's bind action and the Play Store package.
		Intent bind = app.getNextStartedService();
		assertEquals("com.android.vending.billing.InAppBillingService.BIND", bind.getAction());
		assertEquals("com.android.vending", bind.getPackage());
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, content.getSystemUiVisibility());

		// The restore runs on a timer thread, then on the main looper.
		content.setSystemUiVisibility(0);
		content.dispatchSystemUiVisibilityChanged(0);
		for (int i = 0; i < 60 && content.getSystemUiVisibility() == 0; ++i) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, content.getSystemUiVisibility());

		// A pause and resume alone must bring low profile back, without any visibility event.
		content.setSystemUiVisibility(0);
		controller.pause().resume();
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, content.getSystemUiVisibility());

		// onDestroy runs a second time here; Store.dispose clears its bound flag after the first
		// unbind, so exactly one unbound connection is expected.
		controller.pause().stop().destroy();
		activity.onDestroy();
		assertEquals(1, app.getUnboundServiceConnections().size());
	}

	@Test
	public void linksAreKeptFromViewIntentsOnly() {
		// A MAIN intent leaves an empty C string, a single NUL byte. A VIEW link is kept, a later
		// VIEW replaces it, and a SEND intent leaves the last link in place.
		start(new Intent(Intent.ACTION_MAIN));
		assertArrayEquals(new byte[] {0}, activity.getIntentURI());

		start(new Intent(Intent.ACTION_VIEW, Uri.parse("subterfuge://game/42")));
		assertArrayEquals("subterfuge://game/42\0".getBytes(UTF_8), activity.getIntentURI());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("subterfuge://game/7")));
		assertArrayEquals("subterfuge://game/7\0".getBytes(UTF_8), activity.getIntentURI());
		controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("subterfuge://other")));
		assertArrayEquals("subterfuge://game/7\0".getBytes(UTF_8), activity.getIntentURI());
	}

	@Test
	public void browseEmailAndShareStartTheirIntents() {
		start(new Intent(Intent.ACTION_MAIN));
		activity.browseToURL("https://example.com/news");
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("https://example.com/news"), browse.getData());

		// A plain body goes out as text/plain, with the to and cc addresses each wrapped in a
		// one-element array.
		activity.sendEmail("to@example.com", "cc@example.com", "Hello", "Plain body", false);
		Intent plain = nextChosen();
		assertEquals(Intent.ACTION_SEND, plain.getAction());
		assertEquals("text/plain", plain.getType());
		assertArrayEquals(new String[] {"to@example.com"}, plain.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] {"cc@example.com"}, plain.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Hello", plain.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Plain body", plain.getStringExtra(Intent.EXTRA_TEXT));

		// With the html flag set the body arrives as styled text with its tags removed; an empty
		// cc is accepted.
		activity.sendEmail("to@example.com", "", "Hello", "<b>Bold</b> body", true);
		CharSequence html = nextChosen().getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(html instanceof Spanned);
		assertEquals("Bold body", html.toString().trim());

		// Native code may leave bytes after the closing NUL.
		activity.shareGeneral("text/plain", "Join me\0junk".getBytes(UTF_8), CTypes.CStrFromString("Invite"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Invite", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The share text is read only up to its first NUL, as CTypes.StringFromCStr does, so the
		// bytes after it must not appear.
		assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void screenDensityIsTheDisplays() {
		// xhdpi is 320 dpi, twice the 160 dpi baseline, so the density must be 2.0.
		assertEquals(2.0f, start(new Intent(Intent.ACTION_MAIN)).getScreenDensity(), 0.001f);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textIsMeasuredAndUploaded() {
		// Native graphics mode measures real text: at width 120 the message wraps into more lines
		// than at 2000, so the narrow height must be larger. Rendering must upload the whole 256
		// by 64 texture at four bytes per pixel, 65536 bytes, in one glTexSubImage2D call.
		start(new Intent(Intent.ACTION_MAIN));
		byte[] text = CTypes.CStrFromString("A message long enough to wrap onto several lines when narrow");
		byte[] font = CTypes.CStrFromString("sans-serif");
		int narrow = activity.calculateTextHeight(text, font, 20, 120);
		int wide = activity.calculateTextHeight(text, font, 20, 2000);
		assertTrue(narrow + " <= " + wide, narrow > wide);

		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		activity.renderStringToTexture(text, font, 20, 0xFFFFFFFF, 200, texture[0], 256, 64);
		assertEquals(Collections.singletonList("glTexSubImage2D(256x64," + 256 * 64 * 4 + " bytes)"),
				NativeShadows.calls);
	}

	@Test
	public void libraryPathIsFoundOnlyWhenTheFileIsThere() throws Exception {
		// The package's native library folder is pointed at an empty cache folder; the lookup
		// returns "" until lib plus the name plus .so exists there, then that file's full path.
		start(new Intent(Intent.ACTION_MAIN));
		File dir = new File(activity.getCacheDir(), "lib");
		assertTrue(dir.mkdirs());
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.nativeLibraryDir = dir.getPath();
		assertEquals("", activity.getLibraryPath("game"));
		File library = new File(dir, "libgame.so");
		assertTrue(library.createNewFile());
		assertEquals(library.getPath(), activity.getLibraryPath("game"));
	}

	@Test
	public void storeConsumesOnlyItsOwnResults() {
		// A result with the purchase request code is consumed by the store and never reaches
		// Activity.onActivityResult; only request code 7 passes through.
		start(new Intent(Intent.ACTION_MAIN));
		Intent purchase = new Intent().putExtra("RESPONSE_CODE", 0);
		activity.onActivityResult(Store.PURCHASE_REQUEST_CODE, android.app.Activity.RESULT_OK, purchase);
		activity.onActivityResult(7, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(Collections.singletonList("Activity.onActivityResult(7)"), NativeShadows.calls);
	}
}
