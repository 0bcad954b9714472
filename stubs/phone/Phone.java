// Stand-in for the phone: its launcher, its screen and its keyboard, with Robolectric as the Android host.
// It starts MainActivity as the launcher does, builds each activity the app starts, prints the screen
// after each step and reads lines from standard input: while a dialog shows, a line presses its OK
// button; else it is typed into the text field and Enter is pressed. The end of input ends the run.
// Not run by `mvn test`; the README says how to start it.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.digitalid.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Phone
{
	/**
	 * Wildcard because it is replaced by whichever activity the app starts next.
	 */
	private ActivityController<? extends Activity> controller;
	private EditText field;

	@Test
	public void run() throws Exception
	{
		BufferedReader keyboard = new BufferedReader(new InputStreamReader(System.in));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		for (String line; (line = keyboard.readLine()) != null; settle())
		{
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
			{
				// A progress dialog has no OK button, so the line is dropped while one shows.
				if (!(dialog instanceof ProgressDialog))
				{
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
			} else if (field != null)
			{
				shadowOf(controller.get()).setCurrentFocus(field);
				field.setText(line);
				field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				// Both Down and Up are sent, as a real keyboard does.
				field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			}
		}
	}

	// Waits (at most 10 s) for the app's request, builds the activities it starts, then prints the screen
	private void settle() throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		Dialog dialog;
		while (true)
		{
			// Runs posted main-thread work, including results of background requests.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(controller.get()).getNextStartedActivity();
			if (next != null)
			{
				// Only finishing activities are torn down; others stay alive behind the new one.
				if (controller.get().isFinishing())
				{
					controller.pause().stop().destroy();
				}
				// Built from the started Intent so its extras reach the new activity. continue
				// checks again, since the new one may start yet another at once, as MainActivity
				// does.
				controller = Robolectric.buildActivity(Class.forName(next.getComponent()
						.getClassName()).asSubclass(Activity.class), next).setup();
				continue;
			}
			dialog = ShadowDialog.getLatestDialog();
			// Stops waiting once no progress dialog shows or 10 s have passed.
			if (!(dialog instanceof ProgressDialog && dialog.isShowing())
					|| System.currentTimeMillis() > end)
			{
				break;
			}
			Thread.sleep(50);
		}

		// Reset so print() finds the new screen's field; with none, typed lines are ignored.
		field = null;
		System.out.println("---- " + controller.get().getClass().getSimpleName());
		if (dialog != null && dialog.isShowing())
		{
			ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
			System.out.println("[dialog] " + shown.getTitle() + ": " + shown.getMessage());
		} else
		{
			print(controller.get().findViewById(android.R.id.content));
		}
	}

	private void print(View view)
	{
		if (view instanceof EditText)
		{
			// With several fields, the last in tree order receives typing.
			field = (EditText) view;
			System.out.println("[field: " + field.getHint() + "] " + field.getText());
		} else if (view instanceof TextView)
		{
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
