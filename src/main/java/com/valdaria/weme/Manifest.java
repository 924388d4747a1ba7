/*
 * Holds the permission name string used by this package.
 */
package com.valdaria.weme;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "MY_PACKAGE_NAME.permission.C2D_MESSAGE";
	}
}
