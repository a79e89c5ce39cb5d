/*
 * Launches the app and waits 300 ms. It checks that the main menu's eight labels and the header
 * sprite are drawn, that no dialog is open, that Run.strikeFourService is set, and that exactly
 * one showLeaderboards call was logged. It then presses home followed by back. This must finish
 * the Run activity, leave nothing in front, and print the finish line. No service connection
 * declared inside PolarisMultiplayerActivity may stay bound, and both PolarisNet and
 * PolarisBluetooth must appear among the stopped services.
 */
package com.obdelio.StrikeFour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obdelio.engine.polarismultiplayer.PolarisMultiplayerActivity;
import com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth;
import com.obdelio.engine.polarismultiplayer.polarisnet.PolarisNet;

import device.GlRecorder;
import device.Phone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 1, launch, on the stand-in phone: the main menu drawn, the loading dialog gone, back finishes
 * (after a trip to the home screen) and leaves the multiplayer services unbound and stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class LaunchJobTest {

	@Test
	public void launchDrawsTheMainMenuAndBackFinishes() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Phone phone = new Phone(new GlRecorder("Stand-in GPU", "GL_OES_byte_coordinates"), new PrintStream(printed, true)).launch();
		phone.act("wait 300");

		// Keeps only the quoted part of each text entry, so "\"Play local\" 100,122" becomes "Play
		// local". Entries without that pattern pass through unchanged.
		List<String> texts = phone.gl.texts().stream().map(t -> t.replaceAll("\"(.*)\" .*", "$1")).collect(Collectors.toList());
		for (String label : new String[] {"Play local", "Bluetooth", "Online", "Heyzap", "Options", "About", "Rate", "Upgrade"}) {
			assertTrue(label + " in " + texts, texts.contains(label));
		}
		assertTrue(phone.gl.sprites.contains("headerstrikefour 65,10"));
		assertNull(phone.dialog());
		assertNotNull(Run.strikeFourService);
		assertEquals(1, ShadowLog.getLogsForTag("Heyzap").stream().filter(l -> l.msg.equals("showLeaderboards")).count());

		// The reference is taken before leaving, because front() returns null once the activity
		// has finished.
		Run run = (Run) phone.front();
		phone.act("home");
		phone.act("back");
		assertTrue(run.isFinishing());
		assertNull(phone.front());
		assertTrue(printed.toString().contains("* activity Run finished"));
		Application app = RuntimeEnvironment.getApplication();
		// Matches connections by their class's enclosing class, so a connection belonging to any
		// other class does not affect the check.
		assertTrue(shadowOf(app).getBoundServiceConnections().stream().noneMatch(c -> c.getClass().getEnclosingClass() == PolarisMultiplayerActivity.class));
		List<String> stopped = new ArrayList<>();
		// Drains Robolectric's queue of stopped-service intents until it returns null.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().flattenToString());
		for (Class<?> service : new Class<?>[] {PolarisNet.class, PolarisBluetooth.class}) {
			// flattenToString writes the full class name after the slash, because these classes do
			// not start with the app's package name.
			assertTrue(stopped.toString(), stopped.contains(app.getPackageName() + "/" + service.getName()));
		}
	}
}
