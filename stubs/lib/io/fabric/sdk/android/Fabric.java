// Stand-in for Fabric, which starts the Crashlytics crash-report service (no registry here serves it):
// it notes the start in Android's log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric
{
	public static void with(Context context, Crashlytics kit)
	{
		// Starts nothing and ignores kit; the real Fabric.with initializes each kit given.
		Log.i("Fabric", "Crashlytics started for " + context.getPackageName());
	}
}
