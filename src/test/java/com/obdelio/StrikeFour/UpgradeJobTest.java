package com.obdelio.StrikeFour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.tapjoy.TapjoyConnect;

import device.GlRecorder;
import device.Phone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 7, upgrade: five Tapjoy points (the test's own) from the offers store the check; the next launch has no ads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class UpgradeJobTest {

	@Test
	public void fivePointsStoreTheCheckAndTheNextLaunchRunsWithoutAds() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Phone phone = new Phone(new GlRecorder("Stand-in GPU", ""), new PrintStream(printed, true)).launch();
		phone.act("tap 40 740");   // the upgrade icon
		phone.act("click " + Run.appContext.getString(R.string.upgradeButton));
		TapjoyConnect.setTapPoints(5);  // earned in the offers
		phone.act("home");         // back from the offers: Run resumes and asks for the points
		assertFalse(PreferenceManager.getDefaultSharedPreferences(Run.appContext).getString("preferences_chk", "").isEmpty());
		assertEquals(Run.appContext.getString(R.string.restartApplicationText),
				((TextView) phone.dialog().findViewById(android.R.id.message)).getText().toString());
		phone.act("click " + Run.appContext.getString(R.string.restartApplicationButton));
		assertTrue(printed.toString(), printed.toString().contains("* activity Run finished\n* process killed"));

		ShadowLog.clear();         // a new process: no old log lines or windows
		ShadowDialog.reset();
		phone = new Phone(new GlRecorder("Stand-in GPU", ""), new PrintStream(printed, true)).launch();
		phone.act("wait 100");
		assertEquals(42, Run.adState);
		assertNull(phone.dialog());
		assertTrue(ShadowLog.getLogsForTag("TapjoyConnect").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("AdView").isEmpty());
		assertFalse(phone.gl.texts().toString(), String.join("", phone.gl.texts()).contains("Upgrade"));
	}
}
