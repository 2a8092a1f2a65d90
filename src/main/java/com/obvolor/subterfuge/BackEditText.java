/*
 * A text field that catches the back key before the input method does. The first back release
 * hides the soft keyboard. The second release is reported to native code through
 * NativeWidgetProxy, and losing focus starts the count over.
 */
package com.obvolor.subterfuge;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class BackEditText extends EditText {
	Context context;
	/**
	 * Back releases since the last reset. It runs from 0 to 2 and goes back to 0 when it reaches 2
	 * or when the field loses focus.
	 */
	int backCount;

	public BackEditText(Context context) {
		super(context);
		this.context = context;
		backCount = 0;
		this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus resets the back-press count
				if(!hasFocus)
					backCount = 0;
			}
		});
	}

	@Override
	public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
		// Only back releases are consumed; a back press-down and every other key pass on to the
		// input method.
		boolean consumed = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			backCount++;
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			// Second back press is passed on to native code
			if (backCount == 2) {
				// This is the second release while focused, with the keyboard already hidden by
				// the first.
				NativeWidgetProxy.OnFocusedBackButtonReleased();
				backCount = 0;
			}
		}else{
			consumed = false;
		}
		return consumed;
	}
}
