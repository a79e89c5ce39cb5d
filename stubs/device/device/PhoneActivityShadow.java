/*
 * Part of the stand-in phone: what Robolectric's ShadowActivity leaves out. Android's
 * Activity.removeDialog dismisses the managed dialog before forgetting it; Robolectric's only
 * forgets it, so a removed dialog stayed on the screen. Installed by robolectric.properties.
 */
package device;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class PhoneActivityShadow extends ShadowActivity {

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog dialog = getDialogById(id);
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		super.removeDialog(id);
	}
}
