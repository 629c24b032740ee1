/*
 * Static logging front end that writes to Android's log and, while LogsEnabled is true, also
 * passes each message to ELogger.log for the file. With LogsEnabled false, i, v, d and w print
 * only tags that pass findInTags, while e and e2 always print and always call ELogger.log.
 */
package com.miravio.tildaLib.Utils.Logger;

import android.util.Log;

public class Logger {
	/**
	 * Set by ELogger.SetEnable; volatile so the change is seen across threads.
	 */
	public static volatile boolean LogsEnabled =false;
	/**
	 * Null means no filter, so findInTags accepts every tag.
	 */
	private static final String[] MTags=null;
	public static void i(final String TAG, String message)
	{	
		if(LogsEnabled==false){
			if(findInTags(TAG)){
				Log.i( TAG, message);
			}
		}
		else{
			Log.i(TAG, message);
			ELogger.log(TAG+" "+message);
		}
	}
	
	public static void v(final String TAG, String message)
	{
		if(LogsEnabled==false){
			if(findInTags(TAG)){
				Log.v( TAG, message);
			}
		}
		else{
			Log.v(TAG, message);
			ELogger.log(TAG+" "+message);
		}
	}

	public static void d(final String TAG, String message)
	{
		if(LogsEnabled==false){
			if(findInTags(TAG)){
				Log.d( TAG, message);
			}
		}
		else{
			Log.d(TAG, message);
			ELogger.log(TAG+" "+message);
		}
	}
	
	public static void w(final String TAG, String message)
	{
		if(LogsEnabled==false){
			if(findInTags(TAG)){
				Log.w( TAG, message);
			}
		}
		else{
			Log.w(TAG, message);
			ELogger.log(TAG+" "+message);
		}
	}
	
	public static void e2( String TAG, String Msg )
	{
		Log.e( TAG, Msg );
		ELogger.log(TAG+" "+Msg);
	}
	
	public static void e( String TAG, String Msg )
	{
		Log.e( TAG, Msg);
		ELogger.log(TAG+" "+Msg);
	}
	public static void e(final String TAG, final String msg, Throwable tr){
		Log.e(TAG,msg,tr);
		ELogger.log(TAG+" "+msg+". Exception: "+tr.toString());
	}
	
	private static boolean findInTags(final String tag){
		boolean ret=true;
		if(MTags!=null){
			ret=false;
			for(int i=0;i<MTags.length;i++){
				// A tag matches either exactly or with the ELCP_ prefix added, e.g. tag "Net"
				// matches entry "ELCP_Net".
				if(MTags[i].equals(tag) || MTags[i].equals("ELCP_"+tag)){
					ret=true;
					break;
				}
			}
		}
		return ret;
	}
	
}
