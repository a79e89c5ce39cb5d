/*
 * Builds and sets up the Run activity with Robolectric, then checks that its content view's first
 * layout has a Main view as its first child and that the latest dialog is a ProgressDialog still
 * showing.
 */
package com.obdelio.StrikeFour;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;

import device.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RunLaunchTest {

	@Test
	public void launchShowsTheGlViewAndTheLoadingDialogWithTheEngineLoaded() throws Exception {
		// Called before the activity is built, so setup() runs with these services already
		// installed.
		Services.install();
		Run run = Robolectric.buildActivity(Run.class).setup().get();

		ViewGroup root = (ViewGroup) run.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) root.getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof Main);

		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog);
		assertTrue(loading.isShowing());

		// The native engine is loaded: a native call returns instead of throwing.
		StrikeFourAI.clearCache();
	}
}
