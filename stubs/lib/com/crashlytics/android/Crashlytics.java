// Stand-in for the Crashlytics crash-report service (which no registry here serves):
// what it is given goes to Android's log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
	private static final String TAG = "Crashlytics";

	public static void log(String msg)
	{
		Log.i(TAG, msg);
	}

	public static void logException(Throwable throwable)
	{
		// Only logs; the real service records the exception as a non-fatal report.
		Log.e(TAG, "Logged exception", throwable);
	}
}
