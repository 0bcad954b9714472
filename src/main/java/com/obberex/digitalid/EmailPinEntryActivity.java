/*
 * Runs a two-stage sign-in screen in which one text field first takes an email and then, after the
 * server accepts it, a six-digit pin. Both values go to the server through URLDataRequest, which
 * calls back into this activity as the ServerResponseDelegate. A successful pin stores the
 * returned name, org id and number in the "cihsettings" preferences, then opens IdActivity either
 * at once or after a photo download finishes. isPinPage picks which stage the key listener serves,
 * blockEditText stops repeat pin sends until a failure clears it, mDialog is the progress dialog
 * the callbacks update or dismiss, and mgr with id tie the queued download to its status check.
 */
package com.obberex.digitalid;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.digitalid.webServices.ServerResponseDelegate;
import com.obberex.digitalid.webServices.URLDataRequest;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailPinEntryActivity extends ActionBarActivity implements
		ServerResponseDelegate
{
	private EditText editText;
	private TextView subText;
	/**
	 * False while the email is collected; only connectionSuccessEmail sets it true, and nothing
	 * here sets it back.
	 */
	boolean isPinPage = false;
	String email = "";
	String pin = "";
	ProgressDialog mDialog;
	/**
	 * Set when a pin is sent and cleared only in connectionFailed, so the same six digits are not
	 * sent twice.
	 */
	boolean blockEditText = false;
	String gbl_orgId, gbl_sNumber;
	/**
	 * mgr and id are filled by downloadFile and read by validDownload once the completion
	 * broadcast arrives.
	 */
	DownloadManager mgr;
	long id;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_entry);

		editText = (EditText) findViewById(R.id.emailEntry);
		subText = (TextView) findViewById(R.id.subText);

		editText.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{

				// The pin branch ignores the key action, so it runs on both key down and key up;
				// blockEditText is what keeps that from sending the pin twice.
				if (isPinPage)
				{

					// Submit the pin as soon as all six digits are entered
					if (!blockEditText && editText.getText().length() == 6)
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(), 0);
						blockEditText = true;

						pin = editText.getText().toString();

						mDialog = new ProgressDialog(
								EmailPinEntryActivity.this);
						mDialog.setMessage("Checking Pin...");
						mDialog.setCancelable(false);
						mDialog.show();

						// The activity is both context and delegate, so the result arrives in
						// connectionSuccessPin or connectionFailed.
						URLDataRequest.sendPinToServer(email, pin,
								EmailPinEntryActivity.this,
								EmailPinEntryActivity.this);
					}
					
				} else
				{
					// Only the down event of Enter counts, so one press sends the email once.
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						switch (keyCode)
						{
							case KeyEvent.KEYCODE_ENTER:
								if (isEmailValid(editText.getText().toString()))
								{
									mDialog = new ProgressDialog(
											EmailPinEntryActivity.this);
									mDialog.setMessage("Checking Email...");
									mDialog.setCancelable(false);
									mDialog.show();
									
									// Kept in a field because sendPinToServer later pairs it with
									// the pin.
									email = editText.getText().toString();
									URLDataRequest.sendEmailToServer(email,
											EmailPinEntryActivity.this,
											EmailPinEntryActivity.this);

								} else
								{
									new AlertDialog.Builder(
											EmailPinEntryActivity.this)
											.setTitle("Invalid Email Address")
											.setMessage(
													"Please enter a valid email address")
											.setPositiveButton(
													android.R.string.ok,
													new DialogInterface.OnClickListener()
													{
														public void onClick(
																DialogInterface dialog,
																int which)
														{
															InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
															imm.toggleSoftInput(
																	InputMethodManager.SHOW_FORCED,
																	InputMethodManager.HIDE_IMPLICIT_ONLY);
														}
													}).show();
								}

								// Consuming Enter keeps it out of the field; other keys reach
								// return false and are typed normally.
								return true;
							default:
								break;
						}

					}
				}

				// The pin branch always ends here, so digits still reach the field.
				return false;
			}
		});

	}

	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the field's own window token, not the current focus, to hide the keyboard on
		// leaving.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}



	public static boolean isEmailValid(String email)
	{
		boolean isValid = false;

		String expression = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$";

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches())
		{
			isValid = true;
		}
		return isValid;
	}



	@Override
	public void connectionSuccessEmail()
	{
		
		// mDialog is null once this screen is destroyed (e.g. rotated) while the request ran
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
		
		// Set first so the next key event in the same field is treated as pin input.
		isPinPage = true;
		editText.setHint("Pin");
		subText.setText("Check your email for your verification pin.");
		editText.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);

		// Text is cleared before the input type becomes numeric, so the typed email never has to
		// pass as a number.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
	}



	@Override
	public void connectionSuccessPin(String sName, String orgId,
			String sNumber, String photoURI)
	{
		
		if (mDialog != null)
		{
			// The dialog stays up with a new message; it is dismissed in onDestroy after finish().
			mDialog.setMessage("Creating Digital ID...");
		}
		
		gbl_orgId = orgId;
		gbl_sNumber = sNumber;

		// IdActivity reads these keys, and a non-empty sNumber makes MainActivity skip this screen
		// on the next launch.
		savePreferencesStr("sName", sName);
		savePreferencesStr("orgID", orgId);
		savePreferencesStr("sNumber", sNumber);

		if (photoURI == null)
		{
			// "none" tells IdActivity to collapse the photo view instead of loading a file.
			savePreferencesStr("imgType", "none");
			Intent i = new Intent(EmailPinEntryActivity.this, IdActivity.class);
			startActivity(i);
			finish();
		} else
		{
		
			// A plain substring test: "pic.JPG" lowercases to contain ".jpg" and gives "jpg",
			// while "pic.jpeg" does not contain it and gives "png".
			boolean isJPG = photoURI.toLowerCase().contains(".jpg");
			
			// Saved before the download so IdActivity builds the same studentPic file name; each
			// failure path overwrites it with "none".
			savePreferencesStr("imgType", isJPG ? "jpg" : "png");
			downloadFile(photoURI, isJPG ? "jpg" : "png");
			
		}

	}

	public void downloadFile(String url, String fileType)
	{
		// Registered before enqueue so a quick completion is not missed; it receives every
		// download-complete broadcast, and validDownload checks the one with this id.
		registerReceiver(onComplete,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		File direct = new File(Environment.getExternalStorageDirectory()
				+ "/CIH");

		if (!direct.exists())
		{
			direct.mkdirs();
		}

		mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		Uri downloadUri = Uri.parse(url.trim());
		try
		{
			DownloadManager.Request request = new DownloadManager.Request(
					downloadUri);

			request.setAllowedNetworkTypes(
					DownloadManager.Request.NETWORK_WIFI
							| DownloadManager.Request.NETWORK_MOBILE)
					.setAllowedOverRoaming(false).setTitle("Demo")
					.setDescription("Something useful. No, really.")
					.setDestinationInExternalPublicDir("/CIH", "studentPic." + fileType);
			// The destination is studentPic.<type> in the CIH folder of external storage, the path
			// IdActivity loads.
			id = mgr.enqueue(request);
			
		} catch (Exception e)
		{
			e.printStackTrace();
			Crashlytics.log("URL for image Failed: " + url.trim());
			Crashlytics.logException(e);

			// Same fallback as the no-photo case: the ID opens without a picture.
			savePreferencesStr("imgType", "none");
			Intent i = new Intent(EmailPinEntryActivity.this, IdActivity.class);
			startActivity(i);
			finish();

		}
		

	}

	public BroadcastReceiver onComplete = new BroadcastReceiver()
	{
		public void onReceive(Context ctxt, Intent intent)
		{
			// Unregistered first so it handles only one broadcast; both branches open IdActivity
			// and differ only in resetting imgType to "none".
			unregisterReceiver(onComplete);

			if(validDownload(id)){
				Intent i = new Intent(EmailPinEntryActivity.this, IdActivity.class);
				startActivity(i);
				finish();
			} else {
				savePreferencesStr("imgType", "none");
				Intent i = new Intent(EmailPinEntryActivity.this, IdActivity.class);
				startActivity(i);
				finish();
			}

		}
	};
	
	
	
	boolean triedPng = false;
	/**
	 * Returns true only for STATUS_SUCCESSFUL; failed, paused, pending and running all give false.
	 */
	private boolean validDownload(long id)
	{
		  boolean returnVal = false;
		    DownloadManager.Query q = new DownloadManager.Query();
		    q.setFilterById(id);
		    Cursor c = mgr.query(q);

		    // moveToFirst is false when the manager has no row for this id, so returnVal stays
		    // false.
		    if (c.moveToFirst()) {
		      int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
		      int status = c.getInt(columnIndex);
		      switch (status) {
		        case DownloadManager.STATUS_SUCCESSFUL:

		          returnVal = true;
		          break;

		        case DownloadManager.STATUS_FAILED:

		          returnVal = false;
		          break;

		        case DownloadManager.STATUS_PAUSED:

		          returnVal = false;
		          break;

		        case DownloadManager.STATUS_PENDING:

		          returnVal = false;
		          break;
		        case DownloadManager.STATUS_RUNNING:

		          returnVal = false;
		          break;
		      }
		    }
		    c.close();
		    
		return returnVal;
	}
	
	
	@Override
	public void connectionFailed(String failMsg)
	{
		if (mDialog == null)
		{
			// this screen was destroyed while the request ran: it can show no dialog
			return;
		}
		mDialog.dismiss();
		// Lets the pin listener send again once six digits are retyped.
		blockEditText = false;

		if (isPinPage)
		{
			// The pin field is cleared so a retype starts from empty; in the email stage the typed
			// address is left for editing.
			editText.setText("");
		}
		new AlertDialog.Builder(EmailPinEntryActivity.this)
				.setTitle("Please Try Again")
				.setMessage(failMsg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(
										InputMethodManager.SHOW_FORCED,
										InputMethodManager.HIDE_IMPLICIT_ONLY);
							}
						}).show();

	}
	
	public void savePreferencesStr(String name, String value)
	{
		// "cihsettings" is the store IdActivity and MainActivity read; commit writes before
		// returning, so each value is saved before the next step runs.
		SharedPreferences settings = getSharedPreferences("cihsettings",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		editor.commit();
	}
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Nulling the field is what the null checks in the server callbacks rely on.
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
	}

}
