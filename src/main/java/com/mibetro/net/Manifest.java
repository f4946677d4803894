/*
 * Holds the push service permission name as a string constant.
 */
package com.mibetro.net;

public final class Manifest {

	public static final class permission {
		public static final String net = "getui.permission.GetuiService.com.kabo.net";
	}
}
