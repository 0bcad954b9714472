/*
 * Runs EmailPinEntryActivity under Robolectric against a local HTTP server that logs each request
 * path and query and replies with the current answer text. Tests type a value, press Enter and
 * pump the main looper until the progress dialog closes. They then check the logged requests, the
 * dialog text, the cihsettings preferences or the next started activity. The server's address goes
 * into the digitalid.server property before each activity is built, and is cleared afterwards.
 */
package com.obberex.digitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class EmailPinEntryActivityTest
{
	private static final String EMAIL_URL = "/201204/json/a9677/digitalid?email=ann@school.edu";

	private HttpServer server;
	/**
	 * The handler runs on the server's thread while the test reads the list, hence a concurrent
	 * list.
	 */
	private List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Tests change the reply between steps while the handler reads it from another thread, hence
	 * volatile.
	 */
	private volatile String answer = "{result=1}";
	private ActivityController<EmailPinEntryActivity> controller;
	private EmailPinEntryActivity activity;
	private EditText field;

	@Before
	public void start() throws Exception
	{
		// Port 0 lets the system choose a free port, read back below for the property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString().replace("%40", "@"));
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("digitalid.server", "http://127.0.0.1:"
				+ server.getAddress().getPort());
		controller = Robolectric.buildActivity(EmailPinEntryActivity.class).setup();
		activity = controller.get();
		field = (EditText) activity.findViewById(R.id.emailEntry);
	}

	@After
	public void stop()
	{
		server.stop(0);
		// Cleared so the address does not carry over into later tests in the same JVM.
		System.clearProperty("digitalid.server");
	}

	// Types into the field and presses Enter, then waits for the server's answer
	private void enter(String text) throws Exception
	{
		type(text);
		// Polls every 20 ms, idling the looper, until the dialog is gone or never shown, the
		// activity is finishing, or 10 s pass.
		long end = System.currentTimeMillis() + 10000;
		do
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (activity.mDialog != null && activity.mDialog.isShowing()
				&& !activity.isFinishing() && System.currentTimeMillis() < end);
	}

	private void type(String text)
	{
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_ENTER));
	}

	// Types and presses Enter, then the device is rotated before the request runs:
	// its answer reaches the destroyed screen, which is returned
	private EmailPinEntryActivity rotateWhileSending(String text)
	{
		EmailPinEntryActivity before = activity;
		List<Runnable> held = new ArrayList<Runnable>();
		// Requests handed to the AsyncTask executor are held here, unrun, so the one started by
		// type runs only after the recreate.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		type(text);
		// recreate destroys the old screen and builds a new one; activity and field now point at
		// the new one, and before keeps the old one.
		activity = controller.recreate().get();
		field = (EditText) activity.findViewById(R.id.emailEntry);
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Assumes type queued exactly one task; an empty list throws. The task runs here, and idle
		// delivers its result to the old screen.
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		return before;
	}

	private String dialogTitle()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
				.toString();
	}

	private String dialogMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
				.toString();
	}

	@Test
	public void goodEmailReachesServerAndOpensPinPage() throws Exception
	{
		enter("ann@school.edu");
		assertEquals(List.of(EMAIL_URL), requests);
		assertEquals("Pin", field.getHint().toString());
		assertEquals("Check your email for your verification pin.",
				((TextView) activity.findViewById(R.id.subText)).getText()
						.toString());
	}

	@Test
	public void badlyFormedEmailShowsDialogAndSendsNothing() throws Exception
	{
		enter("ann.school.edu");
		assertEquals("Invalid Email Address", dialogTitle());
		assertTrue(requests.isEmpty());
	}

	@Test
	public void sixDigitPinSavesRecordAndOpensIdScreen() throws Exception
	{
		enter("ann@school.edu");
		// Changed only after the email step, so only the pinconfirm request gets the student
		// record.
		answer = "{name=Ann Lee, orgId=CIH, sNumber=S1001}";
		enter("123456");
		assertEquals(List.of(EMAIL_URL, EMAIL_URL.replace("digitalid",
				"pinconfirm") + "&pin=123456"), requests);
		SharedPreferences saved = activity.getSharedPreferences("cihsettings", 0);
		assertEquals("Ann Lee", saved.getString("sName", ""));
		assertEquals("CIH", saved.getString("orgID", ""));
		assertEquals("S1001", saved.getString("sNumber", ""));
		// The answer has no photoUri, and imgType is saved as none.
		assertEquals("none", saved.getString("imgType", ""));
		assertEquals(IdActivity.class.getName(), shadowOf(activity)
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusalsShowTheServersMessage() throws Exception
	{
		// This refusal is shown in other wording, while the unknown message below appears as sent.
		answer = "{message=Email address is not valid}";
		enter("ann@school.edu");
		assertEquals("Please Try Again", dialogTitle());
		assertEquals("Check that you entered a valid school email address",
				dialogMessage());

		answer = "{message=Account locked}";
		enter("ann@school.edu");
		assertEquals("Account locked", dialogMessage());

		// Back on the PIN page for the wrong-PIN case, which also empties the field.
		answer = "{result=1}";
		enter("ann@school.edu");
		answer = "{result=0, message=The pin is not correct}";
		enter("654321");
		assertEquals("Please Try Again", dialogTitle());
		assertEquals("The pin is not correct", dialogMessage());
		assertEquals("", field.getText().toString());
	}

	@Test
	public void answersAfterRotationDoNotCrashAndSaveTheRecord() throws Exception
	{
		// The email answer reaches the destroyed screen, which still turns to its PIN page; the
		// refusal that follows must not crash either.
		assertTrue(rotateWhileSending("ann@school.edu").isPinPage);
		answer = "{message=Email address is not valid}";
		rotateWhileSending("ann@school.edu");

		answer = "{result=1}";
		enter("ann@school.edu");
		answer = "{name=Ann Lee, orgId=CIH, sNumber=S1001}";
		// Preferences are shared, so the record saved by the old screen is read through the new
		// one; IdActivity's start is recorded on the old one.
		EmailPinEntryActivity pinPage = rotateWhileSending("123456");
		assertEquals("S1001", activity.getSharedPreferences("cihsettings", 0)
				.getString("sNumber", ""));
		assertEquals(IdActivity.class.getName(), shadowOf(pinPage)
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noServerShowsInternetMessage() throws Exception
	{
		// With the server stopped, the connection fails and the activity shows its internet
		// message.
		server.stop(0);
		enter("ann@school.edu");
		assertEquals(
				"Something went wrong. Please check your internet connection and try again.",
				dialogMessage());
	}
}
