/*
 * Part of the stand-in phone: plays the part of Android that Robolectric leaves out for services.
 * Robolectric creates no service on startService or bindService and connects a bound service with
 * a null binder. This creates each service that the app's manifest declares and hands its binder to
 * every bindService call for it, as the app names it (action and class both the service's name).
 */
package device;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Services {

	private Services() {
	}

	/** Creates the manifest's services and returns them by class name. */
	@SuppressWarnings("unchecked")
	public static Map<String, Service> install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceInfo[] declared = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
		Map<String, Service> created = new LinkedHashMap<>();
		for (ServiceInfo info : declared) {
			Intent intent = new Intent(info.name).setClassName(app.getPackageName(), info.name);
			Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.name), intent)
					.create().get();
			Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app.getPackageName(), info.name), service.onBind(intent));
			created.put(info.name, service);
		}
		return created;
	}
}
