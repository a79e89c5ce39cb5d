/*
 * Part of the stand-in phone: the renderer. A GL10/GL11 (a java.lang.reflect.Proxy) that Main draws
 * into instead of a GPU. It answers glGetString with the renderer and extensions it is given, hands
 * out fresh names from glGenTextures/glGenBuffers, accepts every other call, and records what the
 * frame begun by the last glClear drew: each quad's texture coordinates (client array, or what
 * glBufferData put into the bound buffer) are mapped back to a glyph of Font.fontTexCoords or to a
 * region of Textures; glyphs drawn edge to edge on one line join into one text; the position is
 * the quad's first glTranslatef after glLoadIdentity.
 */
package device;

import com.obdelio.StrikeFour.Textures;
import com.obdelio.engine.polaris2d.Font;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GlRecorder implements InvocationHandler {

	public final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
			new Class<?>[] {GL10.class, GL11.class}, this);
	/** What the current frame drew so far: texts as "\"text\" x,y", sprites as "name x,y". */
	public final List<String> texts = new ArrayList<>(), sprites = new ArrayList<>();
	private final String renderer, extensions;
	private final Map<Integer, Buffer> buffers = new HashMap<>();
	private Map<String, Object> regions;
	private Object texCoords;
	private int names, boundArray;
	private float x, y, w, h, alpha = 1, textX, textY, textEnd, textH;
	private boolean moved;
	private StringBuilder text;

	public GlRecorder(String renderer, String extensions) {
		this.renderer = renderer;
		this.extensions = extensions;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] a) {
		switch (method.getName()) {
			case "glGetString": return (Integer) a[0] == GL10.GL_RENDERER ? renderer
					: (Integer) a[0] == GL10.GL_EXTENSIONS ? extensions : "OpenGL ES-CM 1.1";
			case "glGenTextures": case "glGenBuffers":
				for (int i = 0; i < (Integer) a[0]; i++) {
					if (a[1] instanceof int[]) ((int[]) a[1])[(Integer) a[2] + i] = ++names;
					else ((IntBuffer) a[1]).put(++names);
				}
				break;
			case "glBindBuffer": if ((Integer) a[0] == GL11.GL_ARRAY_BUFFER) boundArray = (Integer) a[1]; break;
			case "glBufferData": if ((Integer) a[0] == GL11.GL_ARRAY_BUFFER) buffers.put(boundArray, (Buffer) a[2]); break;
			case "glTexCoordPointer": texCoords = a[3] instanceof Buffer ? a[3] : buffers.get(boundArray); break;
			case "glClear": texts.clear(); sprites.clear(); text = null; break;
			case "glLoadIdentity": moved = false; break;
			case "glTranslatef": if (!moved) { x = (Float) a[0]; y = (Float) a[1]; moved = true; } break;
			case "glScalef": w = (Float) a[0]; h = (Float) a[1]; break;
			case "glColor4f": alpha = (Float) a[3]; break;
			case "glDrawArrays": case "glDrawElements": draw((Integer) a[0]); break;
			case "equals": return proxy == a[0];
			case "hashCode": return System.identityHashCode(proxy);
			case "toString": return "GlRecorder(" + renderer + ")";
		}
		Class<?> type = method.getReturnType();
		return type == boolean.class ? false : type == int.class ? 0 : null;
	}

	/** The texts of the frame so far, a text still being drawn included. */
	public List<String> texts() {
		flush();
		return texts;
	}

	private void draw(int mode) {
		if (alpha <= 0) return;
		String at = " " + Math.round(x) + "," + Math.round(y);
		if (mode == GL10.GL_LINES) {
			if (sprites.isEmpty() || !sprites.get(sprites.size() - 1).equals("lines" + at)) sprites.add("lines" + at);
			return;
		}
		Object region = region();
		if (!(region instanceof Character)) {
			flush();
			sprites.add((region == null ? "?" : region) + at);
		} else {
			if (text == null || y != textY || h != textH || Math.abs(x - textEnd) > 0.5f) {
				flush();
				text = new StringBuilder();
				textX = x;
				textY = y;
				textH = h;
			}
			text.append(region);
			textEnd = x + w;
		}
	}

	private void flush() {
		if (text != null) texts.add("\"" + text + "\" " + Math.round(textX) + "," + Math.round(textY));
		text = null;
	}

	/** The glyph (a Character) or region name whose texture coordinates the quad drew. */
	private Object region() {
		if (!(texCoords instanceof FloatBuffer)) return null;
		if (regions == null) {
			regions = new HashMap<>();
			for (Textures.TextureData d : Textures.textureData) {
				if (d == null) continue;
				double[] c = d.texCoords;
				regions.put(key(new float[] {(float) c[0], (float) c[1], (float) c[2], (float) c[1],
						(float) c[0], (float) c[3], (float) c[2], (float) c[3]}), d.name);
			}
			for (Map<Character, FloatBuffer> font : Font.fontTexCoords) {
				if (font != null) font.forEach((ch, b) -> regions.put(key(b), ch));
			}
		}
		return regions.get(key((FloatBuffer) texCoords));
	}

	private static String key(FloatBuffer b) {
		float[] f = new float[8];
		for (int i = 0; i < 8; i++) f[i] = b.get(i);
		return key(f);
	}

	private static String key(float[] f) {
		return Arrays.toString(f);
	}
}
