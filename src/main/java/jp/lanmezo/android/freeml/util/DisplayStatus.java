/*
 * Derives screen and background sizes from a Display, using a fixed 4:3 ratio for the background
 * and for the display height.
 */
package jp.lanmezo.android.freeml.util;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayStatus {
	public static float getBackGroundWidth(Display display){
		// Integer arithmetic before the float return; e.g. a height of 1080 gives 1080*4/3 = 1440.
		return display.getHeight()*4/3;
	}
	public static float getBackGroundHeight(Display display){
		return display.getHeight();
	}
	public static float getDisplayWidth(WindowManager windowManager, Display display) {
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		return dm.widthPixels;
	}
	public static float getDisplayHeight(WindowManager windowManager, Display display){
		// The height is derived from the width and not measured; e.g. a width of 1080 gives 810.
		return getDisplayWidth(windowManager, display) *3/4;
	}
}
