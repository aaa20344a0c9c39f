/*
 * Static wrappers over android.util.Log at three levels plus stack-trace printing, each gated by
 * one constant switch.
 */
package jp.co.brisarex.android.billing;

import android.util.Log;

public class UtilsLog {
	
	/**
	 * While true every call logs; false turns all four methods into no-ops.
	 */
	private static final boolean LOG_TAG_SWITCH = true;
	
	public static void printdLog(String tag,String str){
		if(LOG_TAG_SWITCH){
			Log.d(tag, str);
		}
	}
	
	public static void printeLog(String tag,String str){
		if(LOG_TAG_SWITCH){
			Log.e(tag, str);
		}
	}
	
	public static void printvLog(String tag,String str){
		if(LOG_TAG_SWITCH){
			Log.v(tag, str);
		}
	}
	
	public static void printLog(Exception e){
		if(LOG_TAG_SWITCH){
			e.printStackTrace();
		}
	}
	
}
