/*
 * Sends messages to Logcat under one tag fixed by the first getInstance call, where an empty tag
 * keeps "iWOX". The constant switch below is false, so toLog writes nothing.
 */
package kr.co.telnonor.util;

import android.util.Log;

public class LogController 
{
	private static LogController mInstance = null;
	private String mTag;
	// compile-time switch for logging
	private final boolean logUsable = false;
	
	
	private LogController(String tag)
	{
		mTag = "iWOX";
		
		if(!tag.isEmpty())
			mTag = tag;
	}
	
	public static LogController getInstance (String tag)
	{
		if (mInstance == null)
			mInstance = new LogController(tag);
		
		return mInstance;
	}
	
	
	public void toLog (String typeLog, String msg)
	{
		if(logUsable)
		{
			// Any type other than "e" or "d" logs at info level.
			if(typeLog.equals("e"))
				Log.e(mTag , msg);
			else if(typeLog.equals("d"))
				Log.d(mTag, msg);
			else
				Log.i(mTag, msg);
		}
	}

}
