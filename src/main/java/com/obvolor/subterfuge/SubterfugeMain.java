/*
 * Bridges an SDL game activity to Android services through methods that take C-style byte strings,
 * converted with CTypes. On creation it records any view-intent URI, starts crash reporting, the
 * push wrapper and the store, and forces low-profile system UI. Text measurement and drawing are
 * wrapped in FutureTasks run on the UI thread while the caller blocks on get(); the drawn pixels
 * are then uploaded on the caller's thread into a GL texture. The first text call fixes one
 * Typeface that every later call reuses. A timer-driven listener restores low-profile mode after
 * each system UI visibility change.
 */
package com.obvolor.subterfuge;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.onesignal.OneSignal;
import com.obvolor.subterfuge.util.CTypes;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.libsdl.app.SDLActivity;

public class SubterfugeMain extends SDLActivity {
	/**
	 * ARGB_8888 stores 4 bytes per pixel, which the byte count in GetCanvasText and the
	 * GL_RGBA/GL_UNSIGNED_BYTE upload both depend on.
	 */
	private final static Bitmap.Config PIXEL_FORMAT = Bitmap.Config.ARGB_8888;
	/**
	 * Stays null until the first renderStringToTexture or calculateTextHeight call builds it;
	 * after that the typeface names passed to those calls are ignored.
	 */
	private Typeface onlyTypeFace = null;
	ONS ons;
	Store store;

	// The URI that started this activity, blank if it wasn't from a link request.
	Uri intentUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Log.d("sub", "onCreate intent action: " + intent.getAction());
		// Only view intents set the URI; other launches leave it null, which getIntentURI reports
		// as an empty string.
		if(Intent.ACTION_VIEW.equals(intent.getAction()))
			intentUri = intent.getData();

        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        // Runs after super.onCreate so that mLayout holds whatever SDLActivity set up there.
        NativeWidgetProxy.mActivity = this;
        NativeWidgetProxy.mLayout = mLayout;
        ons = new ONS(this);
        store = new Store(this);
        // Setup starts here; onActivityResult later offers results to this same store.
        store.startSetup();

	    // Super hacky way to make sure the ui doesn't hide, and interfere with taps and propernav buttons.
		View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
		// Sets low profile once up front; the listener below reapplies it whenever the system
		// changes visibility.
		contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		TimerUiVisibilityChangeListener sysChange = new TimerUiVisibilityChangeListener(contentView, this);
		contentView.setOnSystemUiVisibilityChangeListener(sysChange);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the field after dispose makes onActivityResult skip the store, and with it the
		// super call, once the activity is destroyed.
		if(store != null) {
			store.dispose();
			store = null;
		}
	}

	// Opens a URL using a view intent.
	public void browseToURL(final String url) {
		// The intent is built and started on the UI thread, so any thread may call this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
		});
	}

	// Opens the email client.
	public void sendEmail(final String recipient, final String CC, final String subject, final String message, final boolean isHTML) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String[] to = {recipient};
				// The CC is always sent as a one-element array, even when its value is empty.
				String[] cc = {CC};

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setData(Uri.parse("mailto:"));

				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
				emailIntent.putExtra(Intent.EXTRA_CC, cc);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				if(!isHTML) {
					emailIntent.putExtra(Intent.EXTRA_TEXT, message);
				} else {
					// Send html embedded version
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
				}

				try {
					// When no app can handle the chooser, the exception is only logged and no mail
					// is started.
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
					Log.i("Email client not found.", "");
				}
			}
		});
	}

	// Shows a share dialog of the given type -- message can be sent too.
	public void shareGeneral(String theType, byte[] theMsgBytes, byte[] theSendVerbBytes) {
		Log.d("sub", "got into the method.");
		// Both byte strings are converted on the calling thread, so the posted Runnable only
		// captures the final Strings.
		final String msg = CTypes.StringFromCStr(theMsgBytes);
		final String sendVerb = CTypes.StringFromCStr(theSendVerbBytes);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("sub", "shareGeneral called with verb " + sendVerb);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType(theType);
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				try {
					SubterfugeMain.this.startActivity(Intent.createChooser(intent, sendVerb));
				} catch(android.content.ActivityNotFoundException ex) {
					Log.i("sub", "Activity not found for verb " + sendVerb);
				}
			}
		});
	}

	/**
	 * Metrics are filled on the calling thread; the task only logs them and returns the density.
	 */
	private static class GetDensity implements Callable<Float> {
		private DisplayMetrics dm;
		public GetDensity(DisplayMetrics metrics) {
			dm = metrics;
		}

		@Override
		public Float call() throws Exception {
			Log.v("sub", "Screen density: " + dm.density + ", Scaled Density " + dm.scaledDensity + ", dpi: " + dm.xdpi + " x " + dm.ydpi);
			return dm.density;
		}
	}

	public float getScreenDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		FutureTask<Float> ft = new FutureTask<>(new GetDensity(metrics));
		// runOnUiThread runs the task at once when already on the UI thread and posts it
		// otherwise, so the blocking get() below cannot wait on itself.
		runOnUiThread(ft);
		try {
			return ft.get().floatValue();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// Interruption or a failed task falls back to a density of 1.
		return 1.0f; // Better than nothing.
	}

	private void createTypeFace(String typeFaceName) {
		onlyTypeFace = Typeface.create(typeFaceName, Typeface.NORMAL);
	}

	private static class CanvasTextData {
		public int width, height;
		public Bitmap bitmap;
		public Canvas canvas;
		public ByteBuffer pixels;

		CanvasTextData(int theWidth, int theHeight, Bitmap theBitmap, Canvas theCanvas,
		               ByteBuffer thePixels) {
			width = theWidth;
			height = theHeight;
			bitmap = theBitmap;
			canvas = theCanvas;
			pixels = thePixels;
		}
	}

	/**
	 * Mirrors the layout settings of GetCanvasText (size, typeface, width, spacing) so the
	 * measured height matches the drawn text.
	 */
	private static class GetTextHeightTask implements Callable<Integer> {
		private String text;
		private Typeface typeFace;
		private int textSize, maxLineWidth;
		public GetTextHeightTask(String theText, Typeface theTypeFace, int theTextSize,
									int theMaxLineWidth) {
			text = theText;
			typeFace = theTypeFace;
			textSize = theTextSize;
			maxLineWidth = theMaxLineWidth;
		}

		@Override
		public Integer call() throws Exception {
			// paint object and alignment (e.g. center, right, or left justified)
			TextPaint textPaint = new TextPaint();
			textPaint.setTextSize(textSize);
			textPaint.setAntiAlias(false);
			// We are only given one font for all the text.
			textPaint.setTypeface(typeFace);
			// A multiplier of 1 keeps the normal line height and spaceAdd adds one extra pixel
			// between lines.
			float spacingMult = 1.0f, spaceAdd = 1.0f;
			StaticLayout textLayout = new StaticLayout(text, textPaint, maxLineWidth,
					Layout.Alignment.ALIGN_NORMAL, spacingMult, spaceAdd, true);
			return textLayout.getHeight();
		}
	}

	private static class GetCanvasText implements Callable<CanvasTextData> {
		public String text;
		private Typeface typeFace;
		private int textSize, maxLineWidth, texHandle, texWidth, texHeight, textColor;

		public GetCanvasText(String theText, Typeface theTypeFace, int theTextSize,
							 int theMaxLineWidth, int theTexHandle, int theTexWidth,
							 int theTexHeight, int theTextColor) {
			text = theText;
			typeFace = theTypeFace;
			textSize = theTextSize;
			maxLineWidth = theMaxLineWidth;
			texHandle = theTexHandle;
			texWidth = theTexWidth;
			texHeight = theTexHeight;
			textColor = theTextColor;
		}

		@Override
		public CanvasTextData call() throws Exception {
			// paint object and alignment (e.g. center, right, or left justified)
			TextPaint textPaint = new TextPaint();
			textPaint.setTextSize(textSize);
			textPaint.setAntiAlias(true);
			textPaint.setTypeface(typeFace);
			textPaint.setColor(textColor);
			float spacingMult = 1.0f, spaceAdd = 1.0f;
			StaticLayout textLayout = new StaticLayout(text, textPaint, maxLineWidth,
					Layout.Alignment.ALIGN_NORMAL, spacingMult, spaceAdd, true);
			// The bitmap takes the texture size, not the layout size, so text taller or wider than
			// the texture is clipped.
			Bitmap bitmap = Bitmap.createBitmap(texWidth, texHeight, PIXEL_FORMAT);
			Canvas canvas = new Canvas(bitmap);
			textLayout.draw(canvas);

			// Four bytes per ARGB_8888 pixel, e.g. a 256 by 64 texture needs 65536 bytes.
			int numBytes = (bitmap.getWidth() * bitmap.getHeight()) * 4;
			ByteBuffer buf = ByteBuffer.allocate(numBytes);
			// copyPixelsToBuffer advances the position to the end, so it is reset to 0 for GL to
			// read from the first byte.
			bitmap.copyPixelsToBuffer(buf);
			((Buffer)buf).position(0);
			// StaticLayout reports the width it was given, so width here equals maxLineWidth.
			return new CanvasTextData(textLayout.getWidth(), textLayout.getHeight(), bitmap, canvas, buf);
		}
	}

	// Renders the text to a texture with the given params.  Texture must already have glGenTextures called on.
	public void renderStringToTexture(byte[] theText, byte[] theTypeFace, int textSize,
									  int textColor, int maxLineWidth, int textureHandle,
									  int textureWidth, int textureHeight) {
		String text = CTypes.StringFromCStr(theText);
		if(onlyTypeFace == null)
			createTypeFace(CTypes.StringFromCStr(theTypeFace));

		// A Java assert, checked only when assertions are enabled.
		assert(textureHandle > 0);
		FutureTask<CanvasTextData> taskResult =
			new FutureTask<>(new GetCanvasText(text, onlyTypeFace, textSize, maxLineWidth,
												textureHandle, textureWidth, textureHeight, textColor));
		// Drawing happens on the UI thread; this thread waits for it and returns without touching
		// the texture if it fails or is interrupted.
		runOnUiThread(taskResult);
		CanvasTextData viewText;
		try {
			viewText = taskResult.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return;
		}

		// These GL calls run on the calling thread, which must hold the current GL context.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
		// Alignment 1 makes GL read rows as tightly packed bytes with no padding.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		// glTexSubImage2D only replaces pixels, so the texture must already have level-0 storage
		// of at least textureWidth by textureHeight.
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, textureWidth, textureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, viewText.pixels);
		// Unbinding leaves the GL_TEXTURE_2D binding at 0 for the next caller.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	// Calculates the height the text will occupy when laid out at the given width.
	public int calculateTextHeight(byte[] theText, byte[] theTypeFace, int textSize, int max_width) {
		String text = CTypes.StringFromCStr(theText);
		if(onlyTypeFace == null)
			createTypeFace(CTypes.StringFromCStr(theTypeFace));

		FutureTask<Integer> taskResult =
			new FutureTask<>(new GetTextHeightTask(text, onlyTypeFace, textSize, max_width));
		runOnUiThread(taskResult);
		try {
			return taskResult.get().intValue();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// Fallback height when the measuring task fails or the wait is interrupted.
		return 80;
	}

	public ONS getONSObject() {
		return ons;
	}

	public Store getStoreObject() {
		return store;
	}

	// Returns the Intent URI that started the activity (or blank is the activity is opened normally).
	public byte[] getIntentURI() {
		// An empty C string stands for "no link", which holds after a normal launch.
		if(intentUri == null) {
			return CTypes.CStrFromString("");
		} else {
			String uri = intentUri.toString();
			return CTypes.CStrFromString(uri);
		}
	}

	public String getLibraryPath(String libName) {
		ActivityInfo info;
		try {
			// Looks up this activity's own component to reach the application's native library
			// directory.
			info = getPackageManager().getActivityInfo(
					getIntent().getComponent(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("sdl", "Error getting activity info.");
			return "";
		}
		File libraryFile =
				new File(info.applicationInfo.nativeLibraryDir,
						System.mapLibraryName(libName));

		if (libraryFile.exists()) {
			String path = libraryFile.getPath();
			Log.v("sdl", "getLibraryPath returning " + path);
			return path;
		}
		Log.e("sdl", "getLibraryPath did not resolve path to library for " + libName);
		// Both failure paths return an empty string, never null.
		return "";
	}


	@Override
	protected void onPause() {
		super.onPause();
		// OneSignal lifecycle calls are forwarded only after the wrapper reports that init has
		// run.
		if(ons.initCalled())
			OneSignal.onPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming reapplies low profile, since the system may have shown the bars while paused.
		findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		if(ons.initCalled())
			OneSignal.onResumed();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("sub", "onNewIntent intent action: " + intent.getAction());
		// A non-view intent keeps the earlier URI instead of clearing it.
		if(Intent.ACTION_VIEW.equals(intent.getAction()))
			intentUri = intent.getData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("sub", "onActivityResult(" + requestCode + ","
				+ resultCode + "," + data + ")");

		// The store sees the result first; super only gets it when the store exists and declines
		// it.
		if(store != null && !store.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Holds the root view and activity so the delayed task can reach the UI thread after the event
	 * returns.
	 */
	private class TimerUiVisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {
		private View mRootView;
		private SDLActivity mActivity;

		TimerUiVisibilityChangeListener(View rootView, SDLActivity activity) {
			mRootView = rootView;
			mActivity = activity;
		}

		@Override
		public void onSystemUiVisibilityChange(final int visibility) {
			// Each visibility change starts a new Timer that restores low profile after 1000 ms;
			// the redraw has to run on the UI thread, and the Timer's thread ends once it has run.
			final Timer myTimer = new Timer();
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
							Log.v("sub", "set system UIVisibility");
						}
					});
					myTimer.cancel();
				}
			}, 1000);
		}
	}
}
