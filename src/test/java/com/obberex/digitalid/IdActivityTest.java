/*
 * Checks how IdActivity shows a saved student. Name and number come from cihsettings, written
 * before the activity is built. The QR image is decoded back with ZXing's reader to prove it holds
 * the number. The photo view has width 0 when imgType is none, and the settings item reports as
 * handled.
 */
package com.obberex.digitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class IdActivityTest
{
	@Test
	public void showsSavedStudentWithQrCodeOfNumberAndNoPhoto()
			throws Exception
	{
		// commit writes at once, so the values are in place before setup runs onCreate.
		RuntimeEnvironment.getApplication()
				.getSharedPreferences("cihsettings", 0).edit()
				.putString("sName", "Ann Lee").putString("sNumber", "S1234567")
				.putString("imgType", "none").commit();

		IdActivity activity = Robolectric.buildActivity(IdActivity.class)
				.setup().get();

		assertEquals("Ann Lee", ((TextView) activity
				.findViewById(R.id.studentName)).getText().toString());
		assertEquals("S1234567", ((TextView) activity
				.findViewById(R.id.studentNumber)).getText().toString());

		// The cast assumes the image was set from a bitmap; any other drawable fails here.
		Bitmap qr = ((BitmapDrawable) ((ImageView) activity
				.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
		// Pixels are copied out row by row; RGBLuminanceSource turns them into grey levels and
		// HybridBinarizer thresholds them for the reader.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(),
				qr.getHeight());
		assertEquals("S1234567", new QRCodeReader().decode(
				new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
						qr.getWidth(), qr.getHeight(), pixels)))).getText());

		assertEquals(0, activity.findViewById(R.id.studentImg)
				.getLayoutParams().width);

		// Robolectric's fake menu, filled by onCreateOptionsMenu so findItem can return the
		// settings item.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onOptionsItemSelected(menu
				.findItem(R.id.action_settings)));
	}
}
