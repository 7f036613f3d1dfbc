package jp.lanmezo.android.freeml.util;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayStatus {
	public static float getBackGroundWidth(Display display){
		float backGroundWidth =  (float)(display.getHeight()*4/3) ;
		return backGroundWidth;
	}
	public static float getBackGroundHeight(Display display){
		float backGroundHeight =  (float)(display.getHeight()) ;
		return backGroundHeight;
	}
	public static float getDisplayWidth(WindowManager windowManager, Display display) {
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		float displayWidth = dm.widthPixels ;
		return displayWidth;
	}
	public static float getDisplayHeight(WindowManager windowManager, Display display){
		float  displayHeight = (float)(getDisplayWidth(windowManager, display) *3)/4 ;
		return displayHeight;
	}
}
