/*
 * Builds per-character texture coordinates for a bitmap font drawn as a 16 by 6 grid of glyphs,
 * codes 32 to 126, inside each texture atlas. It then draws strings as one scaled quad per
 * character. The constructor must run before setup because it allocates the per-atlas map array.
 * fontSpacing must be filled before setup because glyph widths in texture space are taken from it.
 * The render methods and getRenderWidth advance by the same scaled spacing, so the measured width
 * equals the drawn width.
 */
package com.obdelio.engine.polaris2d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Font
{	
	// Variables
	public static Map<Character, FloatBuffer>[] fontTexCoords;
	/**
	 * Indexed [atlas][character code]; an entry stays 0 where no buffer was generated.
	 */
	public static int[][] vboFontTextureBufferIndex;

	// Store array of information about the font file.
	public static int[] fontSpacing = new int[255];
	
	/**
	 * Spacing is divided by this to turn a pixel advance into a fraction of one grid cell.
	 */
	protected static int ORIGINAL_FONT_SIZE = 24;
	
	protected static int CHARS_PER_ROW = 16;
	protected static int CHARS_PER_COLUMN = 6;
	protected static float SPACING_SCALE = 0.8f;
	
	public Font()
	{
		// Allocates MAX_ATLAS_TEXTURES slots, but setup fills only the first numAtlases of them.
		fontTexCoords = new HashMap[TextureAtlas.MAX_ATLAS_TEXTURES];
	}
	
	public static void setup(String textureName, GL11 gl) throws Exception  
    {   	
    	vboFontTextureBufferIndex = new int[TextureAtlas.numAtlases][255];
    	for (int tid=0;tid<TextureAtlas.numAtlases;tid++)
    	{
    		fontTexCoords[tid] = new HashMap<Character, FloatBuffer>();
    		
    		// A negative id means the font texture was not found in this atlas, so setup stops
    		// with an exception.
    		int id = TextureAtlas.getTextureIdByResourceNameForAtlas(textureName, tid);
    		if (id<0)
    		{
    			throw new Exception("getTextureIdByResourceNameForAtlas() failed on texture atlas "+tid+" for :" + textureName);
    		}
            // Indices 0 and 1 are the first corner, 2 is the x of the second and 5 is the y of the
            // third. So dividing the width and height gives one glyph cell.
            FloatBuffer fbuffer = TextureAtlas.getTexCoordsForAtlas(id, tid);
            
            FloatBuffer tmpbuffer;
            // Find out what the width is between UV coords, and split it evenly for
            // each character in the array.
            float startX = fbuffer.get(0);
            float startY = fbuffer.get(1);
            
            float distPerPixelX 	= ((fbuffer.get(2) - fbuffer.get(0)) / CHARS_PER_ROW);
            float distPerPixelY 	= ((fbuffer.get(5) - fbuffer.get(1)) / CHARS_PER_COLUMN);
            // The size of the font is fine but we need proportional spacing.
            for (int y=0;y<CHARS_PER_COLUMN;y++)
            {
                for (int x=0;x<CHARS_PER_ROW;x++)
                {
                	// The grid has 96 cells but only 95 printable codes, 32 through 126, so the
                	// last cell is skipped.
                	if ((CHARS_PER_ROW*y) + x < 95)
                	{
	                    Character schar = new Character((char)((y * CHARS_PER_ROW) + x + 32));
	                    // The right edge is pulled in to the glyph's own width. Example: spacing
	                    // 15 gives 0.8 * 15 / 24 = 0.5 of a cell.
	                    float[] texture = {         
	                                        (x * distPerPixelX) + startX,                   					(y * distPerPixelY) + startY,
	                                        (x * distPerPixelX) + startX + (SPACING_SCALE * ((float)fontSpacing[schar]/ORIGINAL_FONT_SIZE)) * distPerPixelX,   (y * distPerPixelY) + startY,
	                                        (x * distPerPixelX) + startX,                   					(y * distPerPixelY) + startY + distPerPixelY,
	                                        (x * distPerPixelX) + startX + (SPACING_SCALE * ((float)fontSpacing[schar]/ORIGINAL_FONT_SIZE)) * distPerPixelX,   (y * distPerPixelY) + startY + distPerPixelY,
	                               };
	                    
	                    // GL reads vertex data from a direct buffer in native byte order, four
	                    // bytes per float.
	                    ByteBuffer byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
	                    byteBuf.order(ByteOrder.nativeOrder());
	                    tmpbuffer = byteBuf.asFloatBuffer();
	                    tmpbuffer.put(texture);
	                    tmpbuffer.position(0);
	                    
	                    // Save this texture coordinate in the map.
	                    fontTexCoords[tid].put(schar, tmpbuffer);
	                    
	                    if (Graphics.vboSupport)
	                    {
		                    int[] buffer = new int[1];
		    				gl.glGenBuffers(1, buffer, 0);
		    				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffer[0]);
		    				// 8 floats of 4 bytes each: four UV pairs.
		    				gl.glBufferData(GL11.GL_ARRAY_BUFFER, 8*4, tmpbuffer, GL11.GL_STATIC_DRAW);
		    				// Unbinding lets later glTexCoordPointer calls take client buffers
		    				// rather than offsets into this VBO.
		    				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	                    
		    				vboFontTextureBufferIndex[tid][schar] = buffer[0];
	                    }
                	}
                }
            }
            
            // Its ok to keep tmpbuffer because we also saved it in the map.
        }

    }
	
    public static float getRenderWidth(char[] stringText, int stringLength, float scale)
    {
    	float xPos = 0.0f;
    	for (int c=0;c<stringLength;c++)
    	{
    		// Example: spacing 15, scale 1 and resolution factor 2 give 0.8 * 15 * 1 * 2 = 24
    		// units.
    		float fspacing = SPACING_SCALE * (fontSpacing[stringText[c]]*scale*Graphics.deviceResolutionFactor);        		
    		xPos += fspacing;
    	}
    	return xPos;
    }
    
    public static float getRenderHeight(float scale)
    {
    	return ORIGINAL_FONT_SIZE * scale * Graphics.deviceResolutionFactor;
    }

    public static void render(char[] stringText, int stringLength, int x, int y, float scale, float r, float g, float b, float a, GL10 gl)
    {
    	float xPos = x;
    	if (Graphics.vboSupport)
    	{
    		GL11 gl11 = (GL11)gl;
        	for (int c=0;c<stringLength;c++)
        	{
                // The modelview is reset for every character, so each glyph is placed at an
                // absolute x and any earlier transform is discarded.
                gl.glLoadIdentity();
                gl.glTranslatef(xPos, y, 0.0f);
                float fspacing = SPACING_SCALE * (fontSpacing[stringText[c]]*scale*Graphics.deviceResolutionFactor);        		
            	// X is scaled by the character's advance and y by the scaled font height, so each
            	// glyph is as wide as the distance the pen then moves.
            	gl11.glScalef(fspacing, ORIGINAL_FONT_SIZE*scale*Graphics.deviceResolutionFactor, 0);
            	
            	// Draw the character.
            	gl11.glColor4f(r, g, b, a);
        		// Coordinates come from the atlas that is active at draw time, which must be one
        		// that setup has filled.
        		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboFontTextureBufferIndex[TextureAtlas.activeAtlas][stringText[c]]);                    
        		gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);		
				gl11.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT, 0);
				xPos += fspacing;
        	}
    	}
    	else
    	{
        	for (int c=0;c<stringLength;c++)
        	{
                gl.glLoadIdentity();
                gl.glTranslatef(xPos, y, 0.0f);
                float fspacing = SPACING_SCALE * (fontSpacing[stringText[c]]*scale*Graphics.deviceResolutionFactor);        		
            	gl.glScalef(fspacing, ORIGINAL_FONT_SIZE*scale*Graphics.deviceResolutionFactor, 0);

            	// Draw the character.
            	gl.glColor4f(r, g, b, a);
            	// Without VBOs, the stored client-side FloatBuffer for the character is passed
            	// directly.
            	gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, fontTexCoords[TextureAtlas.activeAtlas].get(stringText[c])); 
            	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            	xPos += fspacing;
        	}
    	}
    }
}
