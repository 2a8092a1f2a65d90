/*
 * Exercises the Java side of the game's native interface on a launched SubterfugeMain: text
 * widgets made and styled by NativeWidgetProxy, back-key handling in BackEditText, OneSignal push
 * callbacks through ONS, and crash keys set through CrashUtils. Every call the Java code makes
 * into a native method is recorded as a string in NativeShadows.calls, and the tests compare that
 * list in order. The proxy's layout and the calls list are static, so each test empties the list
 * before launch, and the widget tests call initialize before allocating.
 */
package com.obvolor.subterfuge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.onesignal.OneSignal;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
	/**
	 * The handles allocateWidget is expected to return: SINGLE for the first, single-line widget
	 * and MULTI for the multi-line one; the widget methods below take these handles.
	 */
	private static final int SINGLE = 0, MULTI = 1 << 30 | 1;
	private ActivityController<SubterfugeMain> controller;
	private SubterfugeMain activity;

	/**
	 * calls is static and shared by every test, so it is emptied before the activity launches and
	 * records anything of its own.
	 */
	@Before
	public void start() {
		NativeShadows.calls.clear();
		controller = Robolectric.buildActivity(SubterfugeMain.class, new Intent(Intent.ACTION_MAIN)).setup();
		activity = controller.get();
	}

	/**
	 * Children of the proxy's static layout, in allocation order.
	 */
	private static BackEditText view(int index) {
		return (BackEditText) NativeWidgetProxy.mLayout.getChildAt(index);
	}

	private ShadowInputMethodManager keyboard() {
		return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
	}

	@Test
	public void widgetsAreAllocatedDrivenAndFreed() {
		// Room is set for two widgets, so a third allocation gets -1 and adds no view.
		NativeWidgetProxy.initialize(2);
		assertEquals(SINGLE, NativeWidgetProxy.allocateWidget((byte) 0));
		assertEquals(MULTI, NativeWidgetProxy.allocateWidget((byte) 1));
		assertEquals(-1, NativeWidgetProxy.allocateWidget((byte) 0));
		assertEquals(2, NativeWidgetProxy.mLayout.getChildCount());
		BackEditText single = view(0), multi = view(1);

		NativeWidgetProxy.setText(SINGLE, "Ada");
		assertArrayEquals("Ada\0".getBytes(UTF_8), NativeWidgetProxy.getText(SINGLE));
		NativeWidgetProxy.setPlaceholderText(SINGLE, "Name");
		assertEquals("Name", single.getHint().toString());

		// Password mode must change only the single-line widget; the multi-line one keeps the
		// input type read here.
		int multiType = multi.getInputType();
		NativeWidgetProxy.setPasswordMode(SINGLE, true);
		NativeWidgetProxy.setPasswordMode(MULTI, true);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, single.getInputType());
		assertEquals(multiType, multi.getInputType());
		NativeWidgetProxy.setEmailMode(SINGLE, true);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, single.getInputType());
		// Email mode and turning autocorrect off both keep the multi-line flag, and autocorrect
		// off replaces the email variation with no-suggestions.
		NativeWidgetProxy.setEmailMode(MULTI, true);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_MULTI_LINE, multi.getInputType());
		NativeWidgetProxy.setAutocorrect(MULTI, false);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE, multi.getInputType());

		// Colours are packed as ARGB from channels of 0 to 255: (10,20,30,255) gives 0xFF0A141E
		// and (200,100,50,128) gives 0x80C86432.
		NativeWidgetProxy.setXY(SINGLE, 40f, 75f);
		NativeWidgetProxy.setMaxWidth(SINGLE, 300);
		NativeWidgetProxy.setMaxHeight(SINGLE, 80);
		NativeWidgetProxy.setBackgroundColor(SINGLE, 10, 20, 30, 255);
		NativeWidgetProxy.setTextColor(SINGLE, 200, 100, 50, 128);
		// Lets any work the setters posted to the main looper run before the view is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40f, single.getX(), 0f);
		assertEquals(75f, single.getY(), 0f);
		assertEquals(300, NativeWidgetProxy.getDimension(SINGLE, 'w'));
		assertEquals(80, NativeWidgetProxy.getDimension(SINGLE, 'h'));
		assertEquals(0xFF0A141E, ((ColorDrawable) single.getBackground()).getColor());
		assertEquals(0x80C86432, single.getCurrentTextColor());

		// Showing a widget gives it focus; beginFocus then moves focus to the other widget and
		// raises the soft keyboard.
		NativeWidgetProxy.setVisibility(MULTI, View.VISIBLE);
		assertTrue(multi.hasFocus());
		NativeWidgetProxy.beginFocus(SINGLE);
		assertTrue(single.hasFocus());
		assertTrue(keyboard().isSoftInputVisible());

		// The click reaches native code with widget type 1 and true as the focus flag.
		multi.performClick();
		assertEquals(Collections.singletonList("NativeWidgetOnClick(1,true)"), NativeShadows.calls);

		// Freeing SINGLE removes its view, so the multi widget moves to index 0 and the freed
		// handle is given out again; a type byte of 5 still gets -1.
		NativeWidgetProxy.deallocateWidget(SINGLE);
		assertEquals(1, NativeWidgetProxy.mLayout.getChildCount());
		assertSame(multi, view(0));
		assertEquals(SINGLE, NativeWidgetProxy.allocateWidget((byte) 0));
		assertEquals(-1, NativeWidgetProxy.allocateWidget((byte) 5));
	}

	@Test
	public void everySecondBackReleaseReachesNativeCode() {
		NativeWidgetProxy.initialize(1);
		NativeWidgetProxy.allocateWidget((byte) 0);
		BackEditText edit = view(0);
		KeyEvent release = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		NativeWidgetProxy.beginFocus(SINGLE);

		// Every back release is consumed. The first only hides the keyboard, the second is passed
		// to native code and the third is swallowed again, so releases alternate.
		assertTrue(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, release));
		assertFalse(keyboard().isSoftInputVisible());
		assertTrue(NativeShadows.calls.isEmpty());
		assertTrue(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, release));
		assertEquals(Collections.singletonList("OnFocusedBackButtonReleased()"), NativeShadows.calls);
		assertTrue(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, release));
		assertEquals(1, NativeShadows.calls.size());

		// Losing focus forgets the release above.
		edit.clearFocus();
		// Because losing focus reset the count, the next release after refocusing counts as a
		// first one and is not forwarded.
		NativeWidgetProxy.beginFocus(SINGLE);
		assertTrue(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, release));
		assertEquals(1, NativeShadows.calls.size());

		// Key-down events and other keys are not consumed, so normal key handling still receives
		// them.
		assertFalse(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(edit.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void pushNotificationsReachNativeCodeAfterInit() throws Exception {
		// Before init, a resume must not be reported to OneSignal, so it stays in the background
		// after its own onPaused.
		ONS ons = activity.getONSObject();
		OneSignal.onPaused();
		controller.pause().resume();
		assertFalse("resume before init is not told", OneSignal.isInForeground());

		// The true flag sets both the logcat and the visual log level to DEBUG.
		ons.init("app-id", "1234", true);
		assertTrue(ons.initCalled());
		assertEquals("app-id", OneSignal.getAppId());
		assertEquals("1234", OneSignal.getGoogleProjectNumber());
		assertEquals(OneSignal.LOG_LEVEL.DEBUG, OneSignal.getLogCatLevel());
		assertEquals(OneSignal.LOG_LEVEL.DEBUG, OneSignal.getVisualLevel());

		// Taps are forwarded with the message and additional data as NUL-terminated strings and
		// whether the app was in the foreground: true before the pause, false after it. Null
		// additional data arrives as an empty C string. The ids callback comes first, with a null
		// registration id.
		OneSignal.notificationTapped("Your turn", new JSONObject().put("game", 42));
		controller.pause();
		assertFalse(OneSignal.isInForeground());
		OneSignal.notificationTapped("Attack!", null);
		controller.resume();
		assertTrue(OneSignal.isInForeground());
		assertEquals(Arrays.asList(
				"IdsAvailableCallback(" + OneSignal.getUserId() + ",null)",
				"ONSNotificationOpenedCallback(Your turn\\0,{\"game\":42}\\0,true)",
				"ONSNotificationOpenedCallback(Attack!\\0,\\0,false)"), NativeShadows.calls);
	}

	@Test
	public void crashValuesLandOnTheCrashReporter() {
		// Each typed value is stored on the reporter's core in its string form, for example 1.5f
		// as "1.5" and true as "true".
		CrashUtils.setInt("turn", 12);
		CrashUtils.setBool("online", true);
		CrashUtils.setFloat("zoom", 1.5f);
		CrashUtils.setString("map", "Atlantis");
		CrashUtils.setUserIdentifier("u-7");
		CrashUtils.setUserEmail("ada@example.com");
		CrashUtils.setUserName("Ada");
		Crashlytics.Core core = Crashlytics.getInstance().core;
		assertEquals("12", core.getKey("turn"));
		assertEquals("true", core.getKey("online"));
		assertEquals("1.5", core.getKey("zoom"));
		assertEquals("Atlantis", core.getKey("map"));
		assertEquals("u-7", core.getUserIdentifier());
		assertEquals("ada@example.com", core.getUserEmail());
		assertEquals("Ada", core.getUserName());
	}
}
