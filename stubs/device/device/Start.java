/*
 * Part of the stand-in phone: the start command's entry (stubs/phone). main runs this class under
 * Robolectric through JUnitCore; it launches the game on a Phone and plays the actions given as
 * arguments (one action each), or else read one a line from stdin; a quit at the end is implied.
 * PHONE_RENDERER and PHONE_EXTENSIONS choose what the renderer answers to glGetString.
 */
package device;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class Start {

	public static void main(String[] args) {
		if (args.length > 0) System.setProperty("phone.actions", String.join("\n", args));
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		GlRecorder gl = new GlRecorder(Objects.requireNonNullElse(System.getenv("PHONE_RENDERER"), "Stand-in GPU"),
				Objects.requireNonNullElse(System.getenv("PHONE_EXTENSIONS"), "GL_OES_byte_coordinates"));
		Phone phone = new Phone(gl, System.out).launch();
		String given = System.getProperty("phone.actions");
		Iterator<String> lines = given != null ? Arrays.asList(given.split("\n")).iterator()
				: new BufferedReader(new InputStreamReader(System.in)).lines().iterator();
		while (lines.hasNext()) {
			String action = lines.next();
			if (action.trim().equals("quit")) break;
			phone.act(action);
		}
	}
}
