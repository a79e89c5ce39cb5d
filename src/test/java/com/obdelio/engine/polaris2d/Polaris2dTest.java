/*
 * Launches the game before each test so that Textures.game and the font are loaded, then drives
 * sprites, a fading modifier, a RenderString and LinesContainer directly. The gl helper wraps a
 * GlRecorder's GL in a dynamic proxy: each call is answered by the recorder first and then
 * reported to a listener, which the line tests use to track buffer ids and draw counts.
 * Graphics.vboSupport is static, so each line test sets it before building lines.
 */
package com.obdelio.engine.polaris2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdelio.StrikeFour.Textures;

import device.GlRecorder;
import device.Phone;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The 2D engine's sprites, modifiers, strings and lines, over the game's atlases and font, where no job reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class Polaris2dTest {

	/** The game launched on the stand-in phone: its atlases and font loaded. */
	@Before
	public void launch() throws Exception {
		new Phone(new GlRecorder("Stand-in GPU", ""), new PrintStream(OutputStream.nullOutputStream())).launch();
	}

	/** A GL11 that answers as the stand-in renderer and then shows each call to the listener. */
	private static GL11 gl(InvocationHandler listener) {
		GlRecorder recorder = new GlRecorder("Stand-in GPU", "GL_OES_vertex_buffer_object");
		// The recorder runs before the listener, so for glGenBuffers the listener already sees the
		// generated ids in the output array; the listener's return value is ignored.
		return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class}, (proxy, m, a) -> {
			Object result = m.invoke(recorder.gl, a);
			listener.invoke(proxy, m, a);
			return result;
		});
	}

	@Test
	public void fadingLoopTurnsAtItsBoundsAndGoesOnWithTheRest() throws Exception {
		XMLSpriteContainerHandler.SpriteContainerModifierStruct data = new XMLSpriteContainerHandler.SpriteContainerModifierStruct();
		data.duration = -1;
		// At 2 alpha per second, 250 ms moves alpha by 0.5 and 750 ms moves it by 1.5.
		data.speed = 2;  // alpha per second, rising first, between 0 and 1
		ModifierFadingLoop loop = new ModifierFadingLoop(data);
		Sprite sprite = new Sprite(Textures.game.stars);
		sprite.color[3] = 0.5f;
		// Runs on a daemon thread with a bounded join, so an update that keeps turning at a bound
		// fails the assertion below instead of hanging the test.
		Thread step = new Thread(() -> loop.update(sprite, 250));  // from the middle, as far as the bound
		step.setDaemon(true);
		step.start();
		step.join(5000);
		assertFalse("still turning at the bounds", step.isAlive());
		assertEquals(1f, sprite.color[3], 1e-6f);
		// From 1, falling 1.0 reaches 0 after 500 ms; the remaining 250 ms rises 0.5, ending at
		// 0.5.
		loop.update(sprite, 750);
		assertEquals(0.5f, sprite.color[3], 1e-6f);
	}

	@Test
	public void aResumedSpriteWithoutSequenceStops() throws Exception {
		Sprite sprite = new Sprite(Textures.game.stars);
		sprite.resumeAnimation();
		assertFalse(sprite.update(30));
	}

	@Test
	public void aNewTextureIdBringsItsSize() throws Exception {
		Sprite sprite = new Sprite(Textures.game.stars);  // 21x21
		sprite.setTextureId(Textures.game.button);        // 205x95
		// This point is beyond the old 21x21 size, so a hit here means the size changed along with
		// the texture id.
		assertTrue(sprite.boxPointCollision(100, 50));
		assertEquals(205f, sprite.renderWidth, 0f);
	}

	@Test
	public void aNewStringIsHitWhereItIsDrawn() {
		// The point is 5 to the right of and 10 below the string's position, inside the text as
		// drawn.
		assertTrue(new RenderString(PurisaFont.class, 100, 100, "Play").boxPointCollision(105, 110));
	}

	@Test
	public void linesRebuiltFreeTheBuffersOfTheLastBuild() {
		Graphics.vboSupport = true;
		Set<Integer> live = new HashSet<>();
		GL11 gl = gl((proxy, m, a) -> {
			// Only the id at the given offset is recorded for each glGenBuffers call;
			// glDeleteBuffers removes as many ids as its count.
			if (m.getName().equals("glGenBuffers")) live.add(((int[]) a[1])[(Integer) a[2]]);
			if (m.getName().equals("glDeleteBuffers")) for (int i = 0; i < (Integer) a[0]; i++) live.remove(((int[]) a[1])[(Integer) a[2] + i]);
			return null;
		});
		LinesContainer lines = new LinesContainer();
		for (int i = 0; i < 3; i++) {
			lines.addLine(0, i, 10, i);
			lines.render(gl, 0, 0, 1);
		}
		// Three builds leave only the ids of the last one, so each rebuild deleted the buffers
		// made by the build before it.
		assertEquals(2, live.size());
	}

	@Test
	public void aLineAddedWhileLinesDrawWaitsForTheNextBuild() throws Exception {
		// Without buffer objects the lines are drawn from client arrays, so glVertexPointer marks
		// the point between build and draws.
		Graphics.vboSupport = false;
		LinesContainer lines = new LinesContainer();
		lines.addLine(0, 0, 10, 0);
		Thread adder = new Thread(() -> lines.addLine(0, 10, 10, 10));
		List<Object> drawn = new ArrayList<>();
		GL11 gl = gl((proxy, m, a) -> {
			if (m.getName().equals("glVertexPointer") && adder.getState() == Thread.State.NEW) {
				adder.start();  // between the build and the draws
				// The join is bounded, so if addLine blocks while the lines are drawn, this render
				// still goes on.
				adder.join(500);
			}
			if (m.getName().equals("glDrawArrays")) drawn.add(a[2]);
			return null;
		});
		lines.render(gl, 0, 0, 1);
		adder.join();
		lines.render(gl, 0, 0, 1);
		// The first render draws 2 vertices in each of its two draw calls, since the second line
		// came after its build; the next render draws 4, both lines.
		assertEquals(List.of(2, 2, 4, 4), drawn);
	}
}
