/*
 * Checks that the launch screen only forwards and finishes. With no sNumber saved it starts
 * EmailPinEntryActivity; with one saved it starts IdActivity.
 */
package com.obberex.digitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private String launch()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class)
				.setup().get();
		// The screen must finish at once, so it is gone from the back stack.
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity().getComponent()
				.getClassName();
	}

	@Test
	public void opensEmailScreenWithNothingSaved()
	{
		assertEquals(EmailPinEntryActivity.class.getName(), launch());
	}

	@Test
	public void opensIdScreenWithSavedStudentNumber()
	{
		// Robolectric resets preferences between tests, so the other test starts with none saved.
		RuntimeEnvironment.getApplication()
				.getSharedPreferences("cihsettings", 0).edit()
				.putString("sNumber", "S1234567").commit();
		assertEquals(IdActivity.class.getName(), launch());
	}
}
