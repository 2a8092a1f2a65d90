/*
 * Keeps a fixed pool of BackEditText views that native code drives through static calls using an
 * int handle. allocateWidget fills a free slot on the UI thread, waits until the view exists, and
 * returns a handle that packs the widget type into bits 30 and up and the slot index into the low
 * 30 bits. Every other call unpacks the handle and posts its view change to the UI thread through
 * mActivity, so mActivity, mLayout and initialize must all be set up before the first allocation.
 * getText blocks for its result, while getDimension reads the view on the calling thread.
 */
package com.obvolor.subterfuge;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obvolor.subterfuge.util.CTypes;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.libsdl.app.SDLActivity;

public class NativeWidgetProxy {
	/**
	 * Parent that allocated views are added to and removed from; it is assigned from outside
	 * before any allocation.
	 */
	public static ViewGroup mLayout;
	private static int mMaxWidgets = 0;
	/**
	 * Slot table where a null entry marks a free slot; deallocateWidget clears slots so
	 * allocateWidget can reuse them.
	 */
	private static BackEditText[] mEditText;
	/**
	 * Activity whose UI thread runs every view change; it must be set before any call posts work.
	 */
	public static SDLActivity mActivity = null;

	// JNI methods
	public static native void NativeWidgetOnClick(byte widgetType, boolean hasFocus);

	/**
	 * Called by BackEditText on every second back release while it has focus.
	 */
	public static native void OnFocusedBackButtonReleased();

	// Util methods
	private static int packWidgetType(byte nativeWidgetType, int index) {
		// Example: type 1 with index 3 gives (1 << 30) + 3 = 1073741827, and type 0 with index 5
		// gives just 5.
		return (nativeWidgetType << 30) + index;
	}

	private static byte unpackWidgetType(int nativeWidgetLookup) {
		// Shifts away the index bits, so 1073741827 >> 30 gives 1.
		return (byte) (nativeWidgetLookup >> 30);
	}

	private static int unpackWidgetIndex(int nativeWidgetLookup) {
		// Mask of the low 30 bits, so 1073741827 & 0x3FFFFFFF gives 3.
		return ((1 << 30) - 1) & nativeWidgetLookup;
	}

	/**
	 * The array length caps how many widgets can exist at once.
	 */
	public static void initialize(int numWidgets) {
		mMaxWidgets = numWidgets;
		mEditText = new BackEditText[mMaxWidgets];

		for (int i = 0; i < mMaxWidgets; ++i)
			mEditText[i] = null;

		Log.v("sub", "NativeWidgetProxy initialized with " + numWidgets + " widgets.");
	}

	// Widget types: 0 = single-line text edit, 1 = multiline text edit
	public static synchronized int allocateWidget(final byte nativeWidgetType) {
		// Stays -1 when the type is unknown or every slot is taken.
		int nativeWidgetLookup = -1;

		// Slots are only filled on the UI thread. Holding the method's lock until the latch opens
		// stops a second caller from picking the same still-null slot.
		switch (nativeWidgetType) {
		case 0: {
			// The latch opens once the UI thread has created and added the view, so the returned
			// handle points at a filled slot.
			final CountDownLatch latchSingle = new CountDownLatch(1);
			for (int i = 0; i < mMaxWidgets; ++i) {
				if (mEditText[i] != null)
					continue;

				final int j = i;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mEditText[j] = new BackEditText(mActivity.getApplication());
						mEditText[j].setX(0);
						mEditText[j].setY(0);
						mEditText[j].setBackground(null); // remove border
						mLayout.addView(mEditText[j]);
						latchSingle.countDown();
					}
				});

				try {
					// An interrupt is only printed, and the handle is returned anyway.
					latchSingle.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				nativeWidgetLookup = packWidgetType(nativeWidgetType, i);
				// Only the first free slot is taken.
				break;
			}
		}
		break;
		case 1: {
			final CountDownLatch latchMulti = new CountDownLatch(1);
			for (int i = 0; i < mMaxWidgets; ++i) {
				if (mEditText[i] != null)
					continue;

				final int j = i;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.v("sub", "Allocating multiline widget at index " + j);
						mEditText[j] = new BackEditText(mActivity.getApplication());
						mEditText[j].setGravity(Gravity.LEFT | Gravity.TOP);
						mEditText[j].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); // make sure it's multiline
						// These IME flags keep the keyboard from going fullscreen and leave Enter
						// inserting a newline instead of acting as an action button.
						mEditText[j].setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_ENTER_ACTION); // retain return on soft keyboard
						mEditText[j].setX(0);
						mEditText[j].setY(0);
						// 640 pixels is the width floor until setMaxWidth pins the width to
						// another value.
						mEditText[j].setMinWidth(640); // forces minimum largeness
						mEditText[j].setTextSize(16.0f);
						mEditText[j].setPadding(0, 0, 0, 0);
						mEditText[j].setLines(2); // min 2 lines down
						mEditText[j].setHorizontalScrollBarEnabled(false); // never scroll horizontally
						mEditText[j].setTextColor(Color.BLACK); // black text by default
						mEditText[j].bringToFront();
						mEditText[j].setFocusable(true);
						mEditText[j].setFocusableInTouchMode(true);
						// A tap is reported to native code as widget type 1 with focus true.
						mEditText[j].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.v("sub" , "onClickListener hit.");
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										NativeWidgetOnClick((byte) 1, true);
									}
								});
							}
						});
						mEditText[j].setBackground(null); // remove border
						mLayout.addView(mEditText[j]);
						latchMulti.countDown();
					}
				});

				try {
					latchMulti.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				nativeWidgetLookup = packWidgetType(nativeWidgetType, i);
				break;
			}
		}
		break;
		default:
			Log.v("sub", "Failed to allocate widget: invalid nativeWidgetType");
			break;
		}

		return nativeWidgetLookup;
	}

	/**
	 * Removes the view and nulls its slot on the UI thread. Handles with an unknown type are
	 * ignored.
	 */
	public static void deallocateWidget(int nativeWidgetLookup) {
		final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
		final int index = unpackWidgetIndex(nativeWidgetLookup);

		switch (nativeWidgetType) {
		case 1: //fallthrough
		case 0:
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					assert (NativeWidgetProxy.mEditText[index] != null);
					NativeWidgetProxy.mLayout.removeView(mEditText[index]);
					NativeWidgetProxy.mEditText[index] = null;
				}
			});
			break;
		}
	}

	/**
	 * x and y go to setX and setY, which place the view within its parent layout.
	 */
	public static void setXY(final int nativeWidgetLookup, final float x, final float y) {
		final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
		final int index = unpackWidgetIndex(nativeWidgetLookup);

		switch (nativeWidgetType) {
		case 1: //fallthrough
		case 0:
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					assert (NativeWidgetProxy.mEditText[index] != null);
					NativeWidgetProxy.mEditText[index].setX(x);
					NativeWidgetProxy.mEditText[index].setY(y);
				}
			});
			break;
		}
	}

	public static void setText(int nativeWidgetLookup, final String text) {
		final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
		final int index = unpackWidgetIndex(nativeWidgetLookup);

		switch (nativeWidgetType) {
		case 1: //fallthrough
		case 0:
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					assert (NativeWidgetProxy.mEditText[index] != null);
					NativeWidgetProxy.mEditText[index].setText(text);
				}
			});
			break;
		}
	}

	/**
	 * The hint shows only while the field is empty.
	 */
	public static void setPlaceholderText(int nativeWidgetLookup, final String text) {
		final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
		final int index = unpackWidgetIndex(nativeWidgetLookup);

		switch (nativeWidgetType) {
		case 1: //fallthrough
		case 0:
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					assert (NativeWidgetProxy.mEditText[index] != null);
					NativeWidgetProxy.mEditText[index].setHint(text);
				}
			}); // text edit built in hint
			break;
		}
	}

	/**
	 * Affects single-line widgets only; multiline handles are ignored. It replaces the whole input
	 * type, so any earlier email or no-suggestion setting is lost.
	 */
	public static void setPasswordMode(int nativeWidgetLookup, boolean enable) {
		final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
		final int index = unpackWidgetIndex(nativeWidgetLookup);
		final int inputType = enable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT;

		switch (nativeWidgetType) {
		case 0:
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					assert (NativeWidgetProxy.mEditText[index] != null);
					NativeWidgetProxy.mEditText[index].setInputType(inputType);
				}
			});
			break;
		}
	}

	public static void setEmailMode(final int nativeWidgetLookup, final boolean enable) {
		final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
		final int index = unpackWidgetIndex(nativeWidgetLookup);
		final int inputType = enable ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_TEXT;

		switch (nativeWidgetType) {
		case 1: //fallthrough
		case 0:
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					assert (NativeWidgetProxy.mEditText[index] != null);
					// Multiline widgets get the multi-line flag added back so that Enter still
					// inserts newlines.
					NativeWidgetProxy.mEditText[index].setInputType(nativeWidgetType == 1 ? inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE : inputType);
				}
			});
			break;
		}
	}

	public static void setAutocorrect(int nativeWidgetLookup, boolean enable) {
		final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
		final int index = unpackWidgetIndex(nativeWidgetLookup);
		// Autocorrect off is expressed as no-suggestions; like the other modes it overwrites the
		// whole input type, keeping only a multiline widget's multi-line flag.
		final int inputType = enable ?
		        InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

		switch (nativeWidgetType) {
		case 0: //fallthrough
		case 1:
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					assert (NativeWidgetProxy.mEditText[index] != null);
					NativeWidgetProxy.mEditText[index].setInputType(nativeWidgetType == 1 ? inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE : inputType);
				}
			});
			break;
		}
	}

	private static class GetTextCall implements Callable<String> {
		private EditText et;

		public GetTextCall(EditText et) {
			this.et = et;
		}

		@Override
		public String call() throws Exception {
			return et.getText().toString();
		}
	}

	/**
	 * Runs GetTextCall on the UI thread through a FutureTask and blocks until it finishes. If the
	 * wait is interrupted or the call throws, text stays null when it is passed to CTypes. The
	 * type bits are not checked here.
	 */
	public static byte[] getText(int nativeWidgetLookup) {
		String text = null;

		final int index = unpackWidgetIndex(nativeWidgetLookup);

		FutureTask<String> ft = new FutureTask<String>(new GetTextCall(mEditText[index]));
		mActivity.runOnUiThread(ft);
		try {
			text = ft.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return CTypes.CStrFromString(text);
	}

	public static void setVisibility(final int nativeWidgetLookup, final int vis) {
		final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
		final int index = unpackWidgetIndex(nativeWidgetLookup);

		switch (nativeWidgetType) {
		case 0: //fallthrough
		case 1: {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					assert (NativeWidgetProxy.mEditText[index] != null);
					NativeWidgetProxy.mEditText[index].setVisibility(vis);
					// A multiline widget also requests focus, whatever visibility value was given.
					if (nativeWidgetType == 1) {
						NativeWidgetProxy.mEditText[index].requestFocus();
					}
				}
			});
			break;
		}
		}

		if (nativeWidgetType == 1) {
			// Reads the position on the calling thread, which can happen before the posted
			// visibility change has run.
			Log.v("sub", "Setting multiline visibility to " + vis + " with position " + mEditText[index].getX() + "x" + mEditText[index].getY());
		}
	}

	/**
	 * Sets both the minimum and maximum to the same value, which fixes the height exactly.
	 */
	public static void setMaxHeight(final int nativeWidgetLookup, final int maxHeight) {
		final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
		final int index = unpackWidgetIndex(nativeWidgetLookup);

		switch (nativeWidgetType) {
		case 0: //fallthrough
		case 1: {
			if (nativeWidgetType == 1)
				Log.v("sub", "Setting multiline min/max height to " + maxHeight);

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					assert (NativeWidgetProxy.mEditText[index] != null);
					NativeWidgetProxy.mEditText[index].setMaxHeight(maxHeight);
					NativeWidgetProxy.mEditText[index].setMinHeight(maxHeight);
				}
			});
			break;
		}
		}
	}

	/**
	 * Likewise pins the width, replacing the 640 pixel minimum that multiline widgets start with.
	 */
	public static void setMaxWidth(final int nativeWidgetLookup, final int maxWidth) {
		final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
		final int index = unpackWidgetIndex(nativeWidgetLookup);

		switch (nativeWidgetType) {
		case 0: //fallthrough
		case 1:{
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					assert (NativeWidgetProxy.mEditText[index] != null);
					NativeWidgetProxy.mEditText[index].setMaxWidth(maxWidth);
					NativeWidgetProxy.mEditText[index].setMinWidth(maxWidth);
				}
			});
			break;
		}
		}
	}

	/**
	 * Hides the soft keyboard for whichever view in the activity has focus, and does nothing when
	 * no view is focused.
	 */
	public static void hideKeyboard() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = mActivity.getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		} );
	}

	public static void setBackgroundColor(int nativeWidgetLookup, int r, int g, int b, int a) {
		final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
		final int index = unpackWidgetIndex(nativeWidgetLookup);
		// Example: r=255, g=0, b=0, a=255 packs to 0xFFFF0000, which is opaque red.
		final int color = Color.argb(a, r, g, b);

		switch (nativeWidgetType) {
		case 0: //fallthrough
		case 1: {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NativeWidgetProxy.mEditText[index].setBackgroundColor(color);
				}
			});
			break;
		}
		}
	}

		public static void setTextColor(int nativeWidgetLookup, int r, int g, int b, int a) {
			final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
			final int index = unpackWidgetIndex(nativeWidgetLookup);
			final int color = Color.argb(a, r, g, b);

			switch (nativeWidgetType) {
			case 0: //fallthrough
			case 1: {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NativeWidgetProxy.mEditText[index].setTextColor(color);
					}
				});
				break;
			}
			}
		}

	/**
	 * Reads the size on the calling thread; View.getWidth and getHeight return 0 until the view
	 * has been laid out. When asserts are off, any dim other than 'w' returns the height.
	 */
	public static int getDimension(int nativeWidgetLookup, char dim) {
		final byte nativeWidgetType = unpackWidgetType(nativeWidgetLookup);
		final int index = unpackWidgetIndex(nativeWidgetLookup);
		assert (nativeWidgetType == 0 || nativeWidgetType == 1);
		assert (dim == 'w' || dim == 'h');
		return dim == 'w' ? mEditText[index].getWidth() : mEditText[index].getHeight();
	}

	public static void beginFocus(int nativeWidgetLookup) {
		final int index = unpackWidgetIndex(nativeWidgetLookup);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Focus is taken first so the soft keyboard is shown for this view.
				mEditText[index].requestFocus();
				InputMethodManager imm = (InputMethodManager)SDLActivity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditText[index], 0);
			}
		});
	}
}
