/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.obvolor.subterfuge;

public final class Manifest {
	public static final class permission {
		public static final String
				C2D_MESSAGE = "org.obvolor.subterfuge.permission.C2D_MESSAGE";
	}
}
