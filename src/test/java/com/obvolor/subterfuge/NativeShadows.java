/*
 * Test shadows. NativeWidgetProxy and ONS stand in for the game's native library, which is not
 * rebuilt: each native method records what native code would receive. Gl records the texture
 * upload that the GPU would receive, and ActivityResults what reaches Activity.onActivityResult.
 * They are listed in src/test/resources/robolectric.properties, so every test has them.
 */
package com.obvolor.subterfuge;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLES20;

import com.obvolor.subterfuge.util.CTypes;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLES20;

public class NativeShadows {
	// Each call, as "name(arguments)", in order.
	public static final List<String> calls = new ArrayList<>();

	@Implements(NativeWidgetProxy.class)
	public static class WidgetProxy {
		@Implementation
		public static void NativeWidgetOnClick(byte widgetType, boolean hasFocus) {
			calls.add("NativeWidgetOnClick(" + widgetType + "," + hasFocus + ")");
		}

		@Implementation
		public static void OnFocusedBackButtonReleased() {
			calls.add("OnFocusedBackButtonReleased()");
		}
	}

	@Implements(ONS.class)
	public static class Ons {
		@Implementation
		public void IdsAvailableCallback(String userId, String registrationId) {
			calls.add("IdsAvailableCallback(" + userId + "," + registrationId + ")");
		}

		// The C strings must end in NUL; they are recorded with it shown as \0.
		@Implementation
		public void ONSNotificationOpenedCallback(byte[] message, byte[] additionalData, boolean isActive) {
			calls.add("ONSNotificationOpenedCallback(" + shown(message) + "," + shown(additionalData) + "," + isActive + ")");
		}

		private static String shown(byte[] cStr) {
			return cStr[cStr.length - 1] == 0 ? CTypes.StringFromCStr(cStr) + "\\0" : "not a C string";
		}
	}

	@Implements(GLES20.class)
	public static class Gl extends ShadowGLES20 {
		@Implementation
		protected static void glTexSubImage2D(int target, int level, int xoffset, int yoffset,
				int width, int height, int format, int type, Buffer pixels) {
			calls.add("glTexSubImage2D(" + width + "x" + height + "," + pixels.remaining() + " bytes)");
		}
	}

	@Implements(Activity.class)
	public static class ActivityResults extends ShadowActivity {
		@Implementation
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			calls.add("Activity.onActivityResult(" + requestCode + ")");
		}
	}
}
