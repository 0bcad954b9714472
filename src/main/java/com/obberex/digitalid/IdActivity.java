/*
 * Shows the saved digital ID: name, number and image type come from the "cihsettings" preferences,
 * the number is drawn as a QR code, and the photo is either loaded from external storage or
 * collapsed.
 */
package com.obberex.digitalid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class IdActivity extends ActionBarActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_id);
		
		ImageView shineTop = (ImageView) findViewById(R.id.shineTop);
		shineTop.bringToFront();
		ImageView imageView = (ImageView) findViewById(R.id.qrCode);

		// Missing keys read as "", so with no saved number the QR code encodes an empty string.
		String qrData = getPreferencesStr("sNumber");
		// Passed to QRCodeEncoder as its size argument.
		int qrCodeDimention = 1000;

		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrData, null,
				"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),
				qrCodeDimention);

		try
		{
			Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
			imageView.setImageBitmap(bitmap);
		} catch (WriterException e)
		{
			e.printStackTrace();
		}

		ImageView studentImg = (ImageView) findViewById(R.id.studentImg);

		if (getPreferencesStr("imgType").equals("none"))
		{
			// Width 0 with weight 0 collapses the photo, leaving a 50-pixel-high gap in the
			// layout.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 50, 0.0F);
			studentImg.setLayoutParams(param);

		} else
		{
			// Builds the same CIH/studentPic.<type> path that EmailPinEntryActivity downloaded to.
			Uri photoUri = Uri.parse(Environment.getExternalStorageDirectory() + "/CIH/studentPic." + getPreferencesStr("imgType"));
			studentImg.setImageURI(photoUri);
		}

		TextView studentName = (TextView) findViewById(R.id.studentName);
		TextView studentNumber = (TextView) findViewById(R.id.studentNumber);

		studentName.setText(getPreferencesStr("sName"));
		studentNumber.setText(getPreferencesStr("sNumber"));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_id, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			// The settings item is consumed here with no action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public String getPreferencesStr(String name)
	{
		SharedPreferences settings = getSharedPreferences("cihsettings",
				Context.MODE_PRIVATE);
		return settings.getString(name, "");
	}

}
