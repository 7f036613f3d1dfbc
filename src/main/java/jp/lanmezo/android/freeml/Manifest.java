/*
 * Holds the app's own C2D_MESSAGE permission name as a constant for code that needs it.
 */
package jp.lanmezo.android.freeml;

/**
 * Manifest Class
 */
public final class Manifest {

	/**
	 * permission
	 */
	public static final class permission {

		public static final String C2D_MESSAGE = "jp.lanmezo.android.freeml.permission.C2D_MESSAGE";
	}
}
