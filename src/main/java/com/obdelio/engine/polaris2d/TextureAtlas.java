/*
 * Loads one OpenGL texture per atlas and records, for each atlas, which sprite ids it holds, so
 * sprites can be drawn from shared atlas images. The constructor uses reflection to walk the
 * nested classes of Textures. For each one, it finds the drawable named textureatlas_<name>,
 * uploads that bitmap, then wraps each entry of Textures.textureData named by the class's fields
 * in a Texture. All state is static, so the lookup methods only work after a constructor run, and
 * isReady reports whether that run finished without error. Name lookups use regex matches, and the
 * tex-coord getters return zero-filled buffers instead of throwing.
 */
package com.obdelio.engine.polaris2d;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import com.obdelio.StrikeFour.Resources2;
import com.obdelio.StrikeFour.Textures;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class TextureAtlas {

    /**
     * Holds one atlas: its GL texture name, a map from sprite id to Texture, and the atlas name,
     * which stays empty until loading finishes.
     */
    class TextureAtlasStruct {
        /**
         * One-element array because glGenTextures writes the generated name into an array slot.
         */
        public int[] atlasTextureId;
        public Map<Integer,Texture> textures;
        public String atlasTextureName;
        public int numTextures;
        public TextureAtlasStruct() {
            textures = new PHashMap<Integer,Texture>();
            atlasTextureName = "";
            numTextures = 0;
        }
    }

    private static boolean                  ready = false;
    static int                              TEXTURE_SIZE = 1024;
    /**
     * Sets the length of the atlas table, so a sixth nested atlas class overflows the array; the
     * constructor's catch logs that and ready stays false.
     */
    static int                              MAX_ATLAS_TEXTURES = 5;
    public static int                       numAtlases = 0;
    public static int                       activeAtlas = 0;
    private static TextureAtlasStruct[]     textureAtlasStruct = new TextureAtlasStruct[MAX_ATLAS_TEXTURES];

    public TextureAtlas(Activity context, GL10 gl) {
        // Cleared first so a failed re-initialisation does not keep reporting an earlier success.
        ready = false;
        try {
            Class classes[] = Textures.class.getClasses();
            numAtlases = 0;
            for (Class<?> f : classes) {
                // Strips the outer class prefix, e.g. "...Textures$Menu" becomes "Menu"; without a
                // '$', indexOf gives -1 and the whole name is kept.
                String className = f.getName().substring(f.getName().indexOf("$") + 1);
                if (!className.equalsIgnoreCase("TextureData")) {
                    Log.i("TextureAtlas","Loading TextureAtlas \"" + className + "\"");
                    textureAtlasStruct[numAtlases] = new TextureAtlasStruct();
                    loadTextureAtlas(numAtlases, f, context, gl);
                    // Incremented only after a load returns, so every lookup loop bounded by
                    // numAtlases skips an atlas whose load threw.
                    numAtlases++;
                }
            }
            // Reached only when every atlas loaded; any exception jumps past it to the catch.
            ready = true;
        } catch (Exception ex) {
            Log.e("TextureAtlas","initialization error", ex);
            ex.printStackTrace();
        }
        Log.i("TextureAtlas","Finished initialization");
    }

    public static boolean isReady() {
        return ready;
    }

    private static void loadTextureAtlas(int atlasNum, Class<?> classObject, Activity context, GL10 gl) throws Exception {

        Bitmap tex;
        String className = classObject.getName().substring(classObject.getName().indexOf("$") + 1);

        // find the drawable resource of the atlas bitmap by its field name
        int rId = -1;
        Field[] fields = Resources2.Drawable.class.getFields();
        for (Field f : fields) {
            // matches() treats the built string as a regex, so this finds the exact field name
            // only while className has no regex metacharacters.
            if (f.getName().matches("textureatlas_" + className)) {
                // getInt(null) reads a static field, which is how the generated resource id is
                // obtained.
                rId = f.getInt(null);
                break;
            }
        }

        if (rId == -1) throw new Exception("TextureAtlas loadTextureAtlas failed. No resource named textureatlas_" + className + " found.");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Disables density scaling so the size check below sees the bitmap's real pixel
        // dimensions.
        options.inScaled = false;

        try {
            tex = BitmapFactory.decodeResource(context.getResources(), rId, options);
            int width = tex.getWidth();
            int height = tex.getHeight();
            // E.g. 1024 x 512 passes, while 2048 x 512 or 32 x 32 throws; this plain Exception is
            // not caught below and so aborts the whole constructor.
            if (width < 64 || width > TEXTURE_SIZE || height < 64 || height > TEXTURE_SIZE) throw new Exception("TextureAtlas \"" + className + "\" has invalid size: " + width + " x " + height + ".");

            textureAtlasStruct[atlasNum].atlasTextureId = new int[1];
            gl.glGenTextures(1, textureAtlasStruct[atlasNum].atlasTextureId, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureAtlasStruct[atlasNum].atlasTextureId[0]);
            // Linear filtering smooths scaled sprites, while nearest filtering samples one texel
            // at a time.
            if (Graphics.highPerformanceRenderer) {
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
            } else {
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            }
            // Clamping keeps samples at the atlas border from wrapping around to texels on the
            // opposite edge.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
            // Uploads mip level 0 to the texture bound above, so the bind must precede this call.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tex, 0);

            Log.i("TextureAtlas","Successfully created TextureAtlas \"" + className + "\" with " + width + " x " + height);

            // The bitmap is freed once GL has its copy of the pixels.
            tex.recycle();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        textureAtlasStruct[atlasNum].numTextures = 0;
        fields = classObject.getFields();
        for (Field f : fields) {
            // The field value doubles as an index into Textures.textureData; null slots are
            // skipped, so only populated sprites enter the map.
            int spriteId = f.getInt(null);
            if (Textures.textureData[spriteId] != null) {
                Texture texture = new Texture(Textures.textureData[spriteId]);
                if (texture != null) {
                    // The cast requires the GL object to also implement GL11.
                    texture.recalculateTexCoords((GL11)gl);
                    // Keyed by field value, so two fields with the same value leave one map entry
                    // while numTextures counts both.
                    textureAtlasStruct[atlasNum].textures.put(f.getInt(null), texture);
                    textureAtlasStruct[atlasNum].numTextures++;
                }
            }
        }

        // The name is set last; get and setActiveAtlas compare against it.
        textureAtlasStruct[atlasNum].atlasTextureName = className;

    }

    /**
     * Returns the GL texture name, not the table index, or -1 when no loaded atlas name matches
     * the pattern.
     */
    public static int get(String atlasName) {
        for (int t=0; t<numAtlases; t++) {
            if (textureAtlasStruct[t].atlasTextureName.matches(atlasName)) return textureAtlasStruct[t].atlasTextureId[0];
        }
        return -1;
    }

    /**
     * An unmatched name leaves activeAtlas unchanged.
     */
    public static void setActiveAtlas(String atlasName) {
        for (int t=0; t<numAtlases; t++) {
            if (textureAtlasStruct[t].atlasTextureName.matches(atlasName)) {
                activeAtlas = t;
                return;
            }
        }
    }

    /**
     * Tries the active atlas first, then scans every atlas in table order and returns the first
     * that holds the id, or null if none does.
     */
    public static Texture getTexture(int resourceId) {

        if (textureAtlasStruct[activeAtlas].textures.get(resourceId) == null) {
            for (int t=0; t<numAtlases; t++) {
                if (textureAtlasStruct[t].textures.get(resourceId) != null) {
                    return textureAtlasStruct[t].textures.get(resourceId);
                }
            }
            return null;
        } else {
            return textureAtlasStruct[activeAtlas].textures.get(resourceId);
        }

    }

    public static FloatBuffer getTexCoords(int resourceId) {
        FloatBuffer tmpbuffer;
        try {
            // Unlike getTexture, this does not fall back to other atlases: an id missing from the
            // active atlas throws a NullPointerException, and the catch below returns zeros.
            FloatBuffer tmp = textureAtlasStruct[activeAtlas].textures.get(resourceId).getTexCoords();
            if (tmp == null) {
                // Eight floats are four (u, v) pairs, all at the origin, in a native-order direct
                // buffer as GL pointer calls expect.
                final float textureNULL[] = {0, 0, 0, 0, 0, 0, 0, 0};
                ByteBuffer byteBufNULL = ByteBuffer.allocateDirect(textureNULL.length * 4);
                byteBufNULL.order(ByteOrder.nativeOrder());
                tmpbuffer = byteBufNULL.asFloatBuffer();
                // put() leaves the position at 8, so it is rewound to 0 before GL reads from it.
                tmpbuffer.put(textureNULL);
                ((Buffer) tmpbuffer).position(0);
            } else {
                tmpbuffer = tmp;
            }
        } catch (Exception ex) {
            Log.e("TextureAtlas","getTexCoords threw an exception.", ex);
            final float textureNULL[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
            ByteBuffer byteBufNULL = ByteBuffer.allocateDirect(textureNULL.length * 4);
            byteBufNULL.order(ByteOrder.nativeOrder());
            tmpbuffer = byteBufNULL.asFloatBuffer();
            tmpbuffer.put(textureNULL);
            ((Buffer) tmpbuffer).position(0);
        }

        return tmpbuffer;
    }

    /**
     * An unknown id or an out-of-range atlasId both end in the catch, which logs and returns eight
     * zeros.
     */
    public static FloatBuffer getTexCoordsForAtlas(int resourceId, int atlasId) {
        FloatBuffer tmp;

        try {
            if (textureAtlasStruct[atlasId].textures.get(resourceId) == null) {
                throw new Exception("NullPointerException for tmp = textureAtlasStruct["+atlasId+"].textures.get("+
                        resourceId + ")");
            }

            tmp = textureAtlasStruct[atlasId].textures.get(resourceId).getTexCoords();
            if (tmp == null) {
                final float textureNULL[] = {0, 0, 0, 0, 0, 0, 0, 0};
                ByteBuffer byteBufNULL = ByteBuffer.allocateDirect(textureNULL.length * 4);
                byteBufNULL.order(ByteOrder.nativeOrder());
                tmp = byteBufNULL.asFloatBuffer();
                tmp.put(textureNULL);
                ((Buffer) tmp).position(0);
            }
        } catch (Exception ex) {
            Log.e("TextureAtlas","getTexCoordsForAtlas threw an exception.", ex);
            final float textureNULL[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
            ByteBuffer byteBufNULL = ByteBuffer.allocateDirect(textureNULL.length * 4);
            byteBufNULL.order(ByteOrder.nativeOrder());
            tmp = byteBufNULL.asFloatBuffer();
            tmp.put(textureNULL);
            ((Buffer) tmp).position(0);
        }

        return tmp;
    }

    public static FloatBuffer getCompleteTexCoords() {
        // Four (u, v) pairs covering the corners of the full 0..1 range, i.e. the whole bound
        // image rather than one sprite.
        final float texture[] = { 0, 0, 1, 0, 0, 1, 1, 1, };
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        FloatBuffer tmpbuffer = byteBuf.asFloatBuffer();
        tmpbuffer.put(texture);
        ((Buffer) tmpbuffer).position(0);
        return tmpbuffer;
    }

    /**
     * Returns the sprite id of the first entry whose resourceName matches the pattern, searching
     * atlases in table order and each map in its iteration order; -1 if none matches.
     */
    public static int getTextureIdByResourceName(String resourceName) {
        for (int t=0; t<numAtlases; t++) {
            Iterator<Map.Entry<Integer,Texture>> it = textureAtlasStruct[t].textures.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer,Texture> pairs = it.next();
                if (pairs.getValue().resourceName.matches(resourceName)) return pairs.getKey();
            }
        }
        return -1;
    }

    public static int getTextureIdByResourceNameForAtlas(String resourceName, int textureAtlasId) {
        // textureAtlasId is used unchecked, so it must be below numAtlases.
        Iterator<Map.Entry<Integer,Texture>> it = textureAtlasStruct[textureAtlasId].textures.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer,Texture> pairs = it.next();
            if (pairs.getValue().resourceName.matches(resourceName)) return pairs.getKey();
        }
        return -1;
    }

    public static int getTextureIdByResourceNameForAtlasName(String resourceName, String atlasName) {
        for (int t=0; t<numAtlases; t++) {
            // Every atlas whose name matches is searched, not just the first.
            if (textureAtlasStruct[t].atlasTextureName.matches(atlasName)) {
                Iterator<Map.Entry<Integer, Texture>> it = textureAtlasStruct[t].textures.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Texture> pairs = it.next();
                    if (pairs.getValue().resourceName.matches(resourceName)) return pairs.getKey();
                }
            }
        }
        return -1;
    }

}
