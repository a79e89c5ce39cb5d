package com.obdelio.StrikeFour;

import static org.junit.Assert.assertTrue;

import com.obdelio.engine.polaris2d.Graphics;

import device.GlRecorder;
import device.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The renderer stand-in reads the frame from buffer objects as well (a fresh app: Graphics keeps vboSupport). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class VboLaunchTest {

	@Test
	public void theMainMenuReadsTheSameThroughVertexBufferObjects() throws Exception {
		Phone phone = new Phone(new GlRecorder("Stand-in GPU", "GL_OES_vertex_buffer_object"), System.out).launch();
		assertTrue(Graphics.vboSupport);
		assertTrue(phone.gl.texts().contains("\"Play local\" 100,122"));
		assertTrue(phone.gl.sprites.contains("headerstrikefour 65,10"));
	}
}
