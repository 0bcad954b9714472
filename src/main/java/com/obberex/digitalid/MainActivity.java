/*
 * Starts Crashlytics through Fabric, then routes to IdActivity when a student number is saved and
 * to EmailPinEntryActivity otherwise, finishing itself in both cases so Back does not return to
 * it.
 */
package com.obberex.digitalid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_main);

		if (!getPreferencesStr("sNumber").equals(""))
		{
			Intent idIntent = new Intent(this, IdActivity.class);
			startActivity(idIntent);
			finish();
		} else
		{
			Intent pinIntent = new Intent(this, EmailPinEntryActivity.class);
			startActivity(pinIntent);
			finish();
		}
	}

	public String getPreferencesStr(String name)
	{
		SharedPreferences settings = getSharedPreferences("cihsettings",
				Context.MODE_PRIVATE);
		// Missing keys read as "", which is the value that means no ID has been set up.
		return settings.getString(name, "");
	}

}
