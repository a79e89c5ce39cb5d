/*
 * The stand-in phone: plays the parts of Android that Robolectric does not, and no more. It launches
 * Run on a 480x800 portrait screen (QUALIFIERS) after Services.install(), plays the GL thread
 * (onSurfaceCreated, onSurfaceChanged(480, 800), then onDrawFrame every ~30 ms into a GlRecorder,
 * advancing the main looper's clock with real time between frames; the surface is made anew when
 * the GL view's activity comes back to the front, as GLSurfaceView does after a pause), starts the
 * app's activities the app starts and returns their results, and takes user actions (act) and
 * prints what they bring. Its Bluetooth radio (Radio) answers the system prompts and discovers.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelio.StrikeFour.Run;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class Phone {

	public static final String QUALIFIERS = "w480dp-h800dp-port-mdpi";
	public static final int WIDTH = 480, HEIGHT = 800;
	/** Log tags of the stand-ins, whose lines screen prints. */
	private static final Set<String> TAGS = Set.of("AdView", "TapjoyConnect", "Heyzap", "Phone");

	public final GlRecorder gl;
	public final Radio radio;
	private final PrintStream out;
	private final Application app = RuntimeEnvironment.getApplication();
	/** The activities, front last, and the request code each was started with (-1: none). */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> codes = new ArrayList<>();
	private final Set<Object> seen = new HashSet<>();
	private Map<String, Service> services;
	private GLSurfaceView.Renderer surface;
	private long clock = System.currentTimeMillis(), start = SystemClock.uptimeMillis();
	private int toasts, logs, startId;
	private boolean killed;

	public Phone(GlRecorder gl, PrintStream out) throws IOException {
		this.gl = gl;
		this.out = out;
		radio = new Radio();
	}

	/** Launches Run, installs the services and draws the first frame. */
	public Phone launch() throws Exception {
		start(new Intent(app, Run.class), -1);
		frame();
		return this;
	}

	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The front dialog: the last shown one still showing. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0 && front() != null; i--) if (shown.get(i).isShowing()) return shown.get(i);
		return null;
	}

	/** One action: tap X Y, back, home, wait MS, click LABEL, type TEXT, screen. */
	public void act(String action) throws Exception {
		String[] w = action.trim().split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
			case "tap": {
				String[] xy = arg.split("\\s+");
				long down = SystemClock.uptimeMillis();
				touch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
				frame();
				touch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
				frame();
				break;
			}
			case "back": {
				Object target = dialog() != null ? dialog() : front();
				if (target == null) break;
				long down = SystemClock.uptimeMillis();
				for (int a : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
					KeyEvent key = new KeyEvent(down, SystemClock.uptimeMillis(), a, KeyEvent.KEYCODE_BACK, 0);
					if (target instanceof Dialog) ((Dialog) target).dispatchKeyEvent(key);
					else ((Activity) target).dispatchKeyEvent(key);
				}
				break;
			}
			case "home": {
				// To the home screen and back: the front activity is paused, stopped and resumed, and
				// its GL surface is made anew.
				if (front() == null) break;
				stack.get(stack.size() - 1).pause().stop().restart().resume().postResume();
				surface = null;
				break;
			}
			case "wait": {
				long end = System.currentTimeMillis() + Long.parseLong(arg);
				do frame(); while (System.currentTimeMillis() < end);
				break;
			}
			case "click": {
				if (clickRow(window(), arg)) break;
				View v = find(window(), view -> view instanceof TextView && label(view).equalsIgnoreCase(arg));
				if (v == null) out.println("! nothing labelled " + arg);
				else if (!v.isEnabled()) out.println("! " + arg + " is disabled");
				else v.performClick();
				break;
			}
			case "type": {
				View field = find(window(), view -> view instanceof EditText);
				if (field != null) ((EditText) field).setText(arg);
				else out.println("! no text field");
				break;
			}
			case "screen": screen(); break;
			case "quit": case "": break;
			default: out.println("! unknown action: " + action);
		}
		settle();
	}

	/** One GL frame: the main looper's clock catches up with real time, then Main draws. */
	public void frame() throws Exception {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		settle();
		GLSurfaceView.Renderer view = front() == null ? null : find(front().getWindow().getDecorView(), GLSurfaceView.Renderer.class);
		if (view != null && surface != view) {
			view.onSurfaceCreated(gl.gl, null);
			view.onSurfaceChanged(gl.gl, WIDTH, HEIGHT);
			surface = view;
			settle();
		}
		if (view != null) view.onDrawFrame(gl.gl);
		long left = 30 - (System.currentTimeMillis() - now);
		if (left > 0) Thread.sleep(left);
		settle();
	}

	/**
	 * Runs due handler messages, hands start commands to the services, starts the activities the
	 * app started and ends the finished ones.
	 */
	private void settle() throws Exception {
		radio.step();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
			Service service = services.get(s.getComponent().getClassName());
			if (service != null) service.onStartCommand(s, 0, ++startId);
		}
		IntentForResult started;
		while (front() != null && (started = shadowOf(front()).getNextStartedActivityForResult()) != null) {
			start(started.intent, started.requestCode);
		}
		while (front() != null && front().isFinishing()) {
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			int code = codes.remove(codes.size() - 1);
			done.pause().stop().destroy();
			out.println("* activity " + done.get().getLocalClassName() + " finished");
			if (front() != null) {
				stack.get(stack.size() - 1).restart();
				if (code >= 0) shadowOf(front()).callOnActivityResult(code, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
				stack.get(stack.size() - 1).resume().postResume();
			}
		}
		if (!killed && ShadowProcess.wasKilled(android.os.Process.myPid())) out.println("* process killed");
		killed = ShadowProcess.wasKilled(android.os.Process.myPid());
	}

	private void start(Intent intent, int code) throws Exception {
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			out.println("* started outside the app: " + intent.toUri(0));
			Integer answer = radio.prompt(intent);
			if (answer != null && code >= 0) {
				// A system prompt over the caller, allowed by the user: pause, result, resume.
				ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
				out.println("* allowed: result " + answer);
				caller.pause();
				shadowOf(caller.get()).callOnActivityResult(code, answer, null);
				caller.resume().topActivityResumed(true);
			}
			return;
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (front() != null) stack.get(stack.size() - 1).pause();
		ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).create();
		if (services == null) {
			// After Run.onCreate, whose new PolarisNet() and new PolarisBluetooth() set the services'
			// static self: on a phone the services come later, when Run binds them.
			services = Services.install();
			shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android does
		}
		next.start().postCreate(null).resume().visible().topActivityResumed(true);
		if (front() != null) stack.get(stack.size() - 1).stop();
		if (!stack.isEmpty()) surface = null;
		stack.add(next);
		codes.add(code);
		out.println("* activity " + next.get().getLocalClassName() + " started");
	}

	private void touch(MotionEvent event) {
		if (dialog() != null) dialog().dispatchTouchEvent(event);
		else if (front() != null) front().dispatchTouchEvent(event);
		event.recycle();
	}

	private View window() {
		return dialog() != null ? dialog().getWindow().getDecorView()
				: front() != null ? front().getWindow().getDecorView() : null;
	}

	/** Prints the last frame, the front dialog or activity, new toasts, notifications and log lines. */
	private void screen() {
		out.println("-- screen at " + (SystemClock.uptimeMillis() - start) + " ms");
		if (front() == null) out.println("activity none");
		else if (find(front().getWindow().getDecorView(), GLSurfaceView.class) != null) {
			for (String text : gl.texts()) out.println("text " + text);
			out.println("sprites " + String.join(" | ", gl.sprites));
		} else out.println("activity " + front().getLocalClassName() + describe(front().getWindow().getDecorView()));
		if (dialog() != null) out.println("dialog" + describe(dialog().getWindow().getDecorView()));
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			out.println("toast \"" + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text") + "\"");
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (seen.add(n)) out.println("notification \"" + n.tickerText + "\" " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
		}
		List<ShadowLog.LogItem> items = ShadowLog.getLogs();
		for (; logs < items.size(); logs++) {
			if (TAGS.contains(items.get(logs).tag)) out.println("log " + items.get(logs).tag + ": " + items.get(logs).msg);
		}
	}

	/** The visible texts, fields, buttons and list rows under a view, in order. */
	private static String describe(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof EditText) return " field \"" + label(v) + "\"";
		if (v instanceof Button) return " [" + label(v) + "]" + (v.isEnabled() ? "" : " disabled");
		if (v instanceof TextView) return label(v).isEmpty() ? "" : " \"" + label(v) + "\"";
		StringBuilder s = new StringBuilder();
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				s.append(" row").append(describe(list.getAdapter().getView(i, null, list)));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(describe(((ViewGroup) v).getChildAt(i)));
		}
		return s.toString();
	}

	private boolean clickRow(View v, String label) {
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (describe(row).trim().replace("\"", "").equalsIgnoreCase(label)) {
					if (list.isEnabled()) list.performItemClick(row, i, list.getAdapter().getItemId(i));
					else out.println("! " + label + " is disabled");
					return true;
				}
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (clickRow(((ViewGroup) v).getChildAt(i), label)) return true;
		}
		return false;
	}

	private static String label(View v) {
		return String.valueOf(((TextView) v).getText()).trim().replaceAll("\\s*\n\\s*", " / ");
	}

	private static View find(View v, Predicate<View> match) {
		if (v == null || v.getVisibility() != View.VISIBLE) return null;
		if (match.test(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), match);
			if (found != null) return found;
		}
		return null;
	}

	private static <T> T find(View v, Class<T> type) {
		return type.cast(find(v, type::isInstance));
	}
}
