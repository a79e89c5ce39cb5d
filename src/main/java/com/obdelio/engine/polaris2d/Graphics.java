/*
 * Draws a 2D scene with OpenGL ES 1.x. The view is also its own renderer. Each frame, game code
 * calls clearScene first, which empties the static queues, and then calls the add methods to queue
 * sprites, strings and line containers. onDrawFrame then replays the queues in the order they were
 * filled. Inside spriteList, null entries stand for a string or a lines container, and this is how
 * the three kinds of item stay interleaved. onSurfaceCreated checks the GPU and chooses between
 * the VBO path and the client vertex array path, and the camera offset, blend state and screen
 * size are static values shared by every method.
 */
package com.obdelio.engine.polaris2d;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Graphics extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * Ratio of screen width to the 480-pixel default, computed in onSurfaceCreated; for example, a
	 * 720-pixel-wide surface gives 1.5.
	 */
	public static float deviceResolutionFactor = 1.0f;
	
	/**
	 * Tracks which blend function is active, so glBlendFunc is called only when it changes. True
	 * means the source factor is GL_ONE; false means GL_SRC_ALPHA.
	 */
	private static boolean blend_one = false;
	public static Activity context;
	
	private static float camX = 0;
	private static float camY = 0;
	
	public final int DEFAULT_RESOLUTION = 480;
	
	/**
	 * Holds queued sprites plus null placeholders in submission order. Nothing checks the
	 * 5000-slot capacity, so overfilling it in one frame throws ArrayIndexOutOfBoundsException.
	 */
	private static Sprite [] spriteList = new Sprite[5000];
	private static int spriteListLength = 0;
	
	/**
	 * Holds queued strings, plus null placeholders that mark where a lines container was queued.
	 */
	private static RenderString [] stringList = new RenderString[75];
	private static int stringListLength = 0;
	
	private static LinesContainer [] linesList = new LinesContainer[25];
	private static int linesListLength = 0;
	
	/**
	 * Set from the GL_RENDERER and GL_EXTENSIONS strings in onSurfaceCreated.
	 */
	public static boolean highPerformanceRenderer = false; 
	public static boolean softwareRenderer = false;
	public static boolean vboSupport = false;
	/**
	 * Starts as the display metrics and is replaced with the surface size in onSurfaceChanged.
	 */
	private static int width;
	private static int height;
	
	public static Font font = new Font();
		
	private static XMLSpriteContainerHandler xmlSpriteContainerHandler;
	
	/**
	 * FPS bookkeeping used by clearScene; lastFPS starts at 30 until the first measurement.
	 */
	private static long lastFPSTime = 0;
	private static int lastFPS = 30;
	private static int currentFrameCount = 0;
	private static long lastFrameTime = 0;
	
	/**
	 * Assigned in onSurfaceCreated; setClearColor dereferences it, so it needs the surface to
	 * exist first.
	 */
	public static GL10 glHandle;
	
	public static int vboVertexBufferIndex;
	public static int vboIndexBufferIndex;
	
	private static FloatBuffer vboVertexBuffer; 
	private static ShortBuffer vboIndexBuffer;
	
	/**
	 * Unit quad as four 2D corners in triangle strip order, (0,0), (1,0), (0,1), (1,1), used by
	 * the non-VBO path.
	 */
	static FloatBuffer vertexCoords;
	int texture = -1;
	public boolean ready = false;
	
	public static int SCREEN_ORIENTATION_LANDSCAPE = 0;
	public static int SCREEN_ORIENTATION_PORTRAIT = 1;
	public static int SCREEN_ORIENTATION_SENSOR = 4;
	/**
	 * requestFeature must come before the activity sets its content view, so this view has to be
	 * constructed before it is attached. Any exception is logged and construction continues.
	 */
	public Graphics(Activity context, int orientation) {
		super(context);
		try
		{
			context.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			context.setRequestedOrientation(orientation); // orientation options: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR  
	        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	        
	        DisplayMetrics dm = new DisplayMetrics();
	        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
	        width = dm.widthPixels;
			height = dm.heightPixels;
			
			Log.i("Graphics", "initialization (" + width + " x " + height + ")");
	        
			Runtime.getRuntime().gc();
	        
	        this.setRenderer(this);
	        this.requestFocus();
	        this.setFocusableInTouchMode(true);
	        Graphics.context = context;
	        
	        float [] floatBuffer = {0.0f, 0.0f, 1.0f,
					  	   			0.0f, 0.0f, 1.0f,
					  	   			1.0f, 1.0f};

		    // The buffer is direct and in native byte order because GL reads it outside the Java
		    // heap: 8 floats × 4 bytes = 32 bytes.
		    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(floatBuffer.length * 4);
		    byteBuffer.order(ByteOrder.nativeOrder());
		    vertexCoords = byteBuffer.asFloatBuffer();
		    vertexCoords.put(floatBuffer);
		    vertexCoords.position(0);		    
		} 
		catch (Exception exception) 
		{
			Log.e("Graphics", "initialization error", exception);
		}
		Log.i("Graphics", "initialized");
		
	}
	
	/**
	 * Uses the static context, so a Graphics instance must have been constructed first.
	 */
	public static void setFullscreen (boolean enable) {
		if (enable) {
			context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}
	
	/**
	 * True only once onSurfaceChanged has run and the texture atlas reports ready.
	 */
	public boolean isReady() {
		return ready && TextureAtlas.isReady();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public static int getCurrentFPS() {
		return lastFPS;
	}
	
	/**
	 * The cast truncates toward zero, so a camera at -2.7 reports -2.
	 */
	public static int getCameraX() {
		return (int)camX;
	}
	
	public static int getCameraY() {
		return (int)camY;
	}
	
	public static int getScreenWidth() {
		return width;
	}
	
	public static int getScreenHeight() {
		return height;
	}
	
	public static void setCameraX(float xPos) {
		camX = xPos;
	}
	
	public static void setCameraY(float yPos) {
		camY = yPos;
	}
	
	/**
	 * Call once per frame before queuing. It returns the milliseconds since the previous call,
	 * clamped to 1..200, so the first call or a long pause yields 200 and a zero gap yields 1.
	 * Every time more than 200 ms have passed, it recomputes the FPS; for example, 12 frames in
	 * 400 ms gives 30. Finally it resets all three queue lengths.
	 */
	public static int clearScene() {
		int elapsedMS = (int)(System.currentTimeMillis() - lastFrameTime);
		lastFrameTime = System.currentTimeMillis();
		
		if (elapsedMS > 200) {
			elapsedMS = 200;
		}
		
		if (elapsedMS <= 0) {
			elapsedMS = 1;
		}
		
		if (System.currentTimeMillis() - lastFPSTime > 200) {
			lastFPS = (int)(((float)currentFrameCount / (System.currentTimeMillis() - lastFPSTime)) * 1000);
			lastFPSTime = System.currentTimeMillis();
			currentFrameCount = 0;
		}
		currentFrameCount ++;
		spriteListLength = 0;
		stringListLength = 0;
		linesListLength = 0;
		
		return elapsedMS;
	}
	
	public static void moveCamera(int dX, int dY) {
		camX += dX;
		camY += dY;
	}
			
	/**
	 * Returns false and leaves the binding unchanged when the atlas lookup returns -1.
	 */
	public static boolean setActiveTextureAtlas(GL10 gl, String atlasName) {
		int tid = TextureAtlas.get(atlasName);
		if (tid == -1) {
			return false;
		} else {
			TextureAtlas.setActiveAtlas(atlasName);
			gl.glBindTexture (GL10.GL_TEXTURE_2D, tid);
			return true;
		}
	}
	
	/**
	 * Copies position, rotation and color into the render fields at submission time, so the frame
	 * draws these values even if the sprite changes afterwards.
	 */
	public static void addSprite(Sprite sprite) {
		spriteList[spriteListLength] = sprite;
		spriteList[spriteListLength].renderXPos = spriteList[spriteListLength].xPos; 
		spriteList[spriteListLength].renderYPos = spriteList[spriteListLength].yPos; 
		spriteList[spriteListLength].renderRotation = spriteList[spriteListLength].rotation; 
		spriteList[spriteListLength].renderColor[0] =  spriteList[spriteListLength].color[0];
		spriteList[spriteListLength].renderColor[1] =  spriteList[spriteListLength].color[1];
		spriteList[spriteListLength].renderColor[2] =  spriteList[spriteListLength].color[2];
		spriteList[spriteListLength].renderColor[3] =  spriteList[spriteListLength].color[3];
		spriteListLength ++;
	}
	
	/**
	 * Lets the container transform its sprites, then queues only the visible ones. Unlike
	 * addSprite, no fields are copied here.
	 */
	public static void addSpriteContainer(SpriteContainer container) {
		container.transformSpritesForRendering();
		for (int t = 0; t < container.getSpriteCount(); t++) {
			if (container.isSpriteVisible(t)) {
				spriteList[spriteListLength] = container.spriteList[t];
				spriteListLength ++;
			}
		}
	}
	
	/**
	 * The null sprite slot marks where the string draws in sequence. For example, addSprite(a),
	 * addString(s), addSprite(b) yields [a, null, b], which draws a, then s, then b.
	 */
	public static void addString(RenderString string) {
		stringList[stringListLength] = string;
		stringListLength ++;		
		spriteList[spriteListLength] = null;
		spriteListLength ++;
	}
	
	/**
	 * Pushes a null into both spriteList and stringList. The draw loop reads a null sprite
	 * followed by a null string as "draw the next lines container".
	 */
	public static void addLinesContainer(LinesContainer linesContainer) {
		linesList[linesListLength] = linesContainer;
		linesListLength ++;
		spriteList[spriteListLength] = null;
		spriteListLength ++;
		stringList[stringListLength] = null;
		stringListLength ++;
	}
		
	public static void setClearColor(float r, float g, float b) {
		glHandle.glClearColor(r, g, b, 0.0f);
	}
	
	/**
	 * Builds the texture atlas and the XML sprite container handler; this needs a live GL10 and
	 * the static context.
	 */
	public static void setupTextures(GL10 gl) {
		new TextureAtlas(context, gl);
		xmlSpriteContainerHandler = new XMLSpriteContainerHandler();
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {	    		
		try {			
			// Marks known GPU families as high performance; a PixelFlinger renderer marks software
			// rendering.
			if (gl.glGetString(GL10.GL_RENDERER).contains("PowerVR") ||
				gl.glGetString(GL10.GL_RENDERER).contains("Adreno") ||
				gl.glGetString(GL10.GL_RENDERER).contains("NVIDIA")) {
				highPerformanceRenderer = true;
			}
			if (gl.glGetString(GL10.GL_RENDERER).contains("PixelFlinger")) {
				softwareRenderer = true;
			}
			if (gl.glGetString(GL10.GL_EXTENSIONS).contains("vertex_buffer_object")) {
				vboSupport = true;
			}
			
			// VBO rendering is disabled for these device models
			if (Build.MODEL != null && 
					(Build.MODEL.matches("MB200") || 
					 Build.MODEL.matches("MB220") ||
					 Build.MODEL.matches("Behold 2"))	 
					) {
				vboSupport = false;
			}
			
			// Standard alpha blending, matching blend_one being false.
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL10.GL_TEXTURE_2D);
	        
	        gl.glDisable (GL10.GL_DITHER);
	        gl.glEnable(GL10.GL_TEXTURE_2D);
	        gl.glShadeModel(GL10.GL_FLAT); 
	        gl.glClearColor(0.0f, 0.0f, 0.0f, 1);
	        gl.glDisable(GL11.GL_DEPTH_TEST); // Disables Depth Testing
	        gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_FASTEST);
	        gl.glHint(GL11.GL_LINE_SMOOTH_HINT, GL11.GL_NICEST);
	        gl.glDisable(GL11.GL_LIGHTING);
	        
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);			
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        // Passing top=0 and bottom=height makes y point down with the origin at the top left.
	        // This applies to whichever matrix is current; onSurfaceChanged sets the projection
	        // matrix explicitly.
	        GLU.gluOrtho2D (gl, 0, width, height, 0);
	        glHandle = gl;
	        // Based on the metrics width, since onSurfaceChanged does not recompute it.
	        deviceResolutionFactor = ((float)width) / ((float)DEFAULT_RESOLUTION);
	        
	        // Without VBOs, the unit quad is supplied as a client array once and reused for every
	        // sprite.
	        if (!vboSupport) {
	        	gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoords);
	        } else {
	        	GL11 vboHandle = (GL11) gl;
	        	short indicesArray[] = new short[4];
		        indicesArray[0] = 0;
		        indicesArray[1] = 1;
		        indicesArray[2] = 2;
		        indicesArray[3] = 3;
		        
		        // The same unit quad as vertexCoords but with a z component, so drawFrameVBO
		        // passes a size of 3.
		        float [] vertexArray = 	{0.0f, 0.0f, 0.0f,
										 1.0f, 0.0f, 0.0f,
										 0.0f, 1.0f, 0.0f,
										 1.0f, 1.0f, 0.0f};
		        
		        ByteBuffer vbb = ByteBuffer.allocateDirect(vertexArray.length * 4); //one float is 4 byte
			    vbb.order(ByteOrder.nativeOrder());
			    vboVertexBuffer = vbb.asFloatBuffer();
			    
			    ByteBuffer ibb = ByteBuffer.allocateDirect(indicesArray.length * 2); //one short is 2 byte
			    ibb.order(ByteOrder.nativeOrder());
			    vboIndexBuffer = ibb.asShortBuffer();
			    
			    vboVertexBuffer.put(vertexArray);
			    vboIndexBuffer.put(indicesArray);
			    
			    vboVertexBuffer.position(0);
			    vboIndexBuffer.position(0);
		        
			    // One int array is reused for both glGenBuffers calls; each id is saved before the
			    // second call overwrites it.
			    int buffer[] = new int[1];
			    vboHandle.glGenBuffers(1, buffer, 0); 
			    vboVertexBufferIndex = buffer[0];
			    vboHandle.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboVertexBufferIndex);
			    vboHandle.glBufferData(GL11.GL_ARRAY_BUFFER, vertexArray.length * 4, vboVertexBuffer, GL11.GL_STATIC_DRAW);
			    
			    vboHandle.glGenBuffers(1, buffer, 0); 
			    vboIndexBufferIndex = buffer[0];
			    vboHandle.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, vboIndexBufferIndex);
			    vboHandle.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indicesArray.length * 2, vboIndexBuffer, GL11.GL_STATIC_DRAW);
			    
			    // Unbinds both buffers so later client array pointer calls are not read as offsets
			    // into a VBO.
			    vboHandle.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			    vboHandle.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			    
			    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);			
	        	gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        }
		} catch (Exception e) {}
    }
	
	/**
	 * Binds the shared quad vertex and index buffers once, then walks spriteList. Strings and
	 * lines are drawn at their null placeholders; sprites are drawn as a single indexed strip
	 * each.
	 */
	public void drawFrameVBO(GL11 gl) {
		int stringListPos = 0;
		int linesListPos = 0;
		// Caches the bound texture-coordinate buffer so consecutive sprites from the same texture
		// skip the rebind.
		int lastVBOTextureBufferObjectIndex = -1;

		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboVertexBufferIndex);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
		
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, vboIndexBufferIndex);	
		for (int t = 0; t < spriteListLength; t++) {
			// A null sprite slot is resolved by the next stringList entry: non-null means a
			// string, null means the next lines container.
			if (spriteList[t] == null) {
				if (stringListPos < stringListLength) {
					if (stringList[stringListPos] != null) {
						if (blend_one) {
							gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
							blend_one = false;
						}
						// Resetting the cache after a string forces the next sprite to rebind its
						// texture-coordinate buffer.
						stringList[stringListPos].render(gl);
						stringListPos ++;
						lastVBOTextureBufferObjectIndex = -1;
					} else {
						// Both cursors advance, because addLinesContainer also consumed a
						// stringList slot.
						if (linesListPos < linesListLength) {
							if (blend_one) {
								gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
								blend_one = false;
							}
							linesList[linesListPos].render(gl, camX, camY, 1.0f);
							linesListPos ++;
							stringListPos ++;
						}
					}
				}
			} else {
				// Switches to the sprite's blend mode only when it differs from the current one.
				if (blend_one != spriteList[t].blend_one) {
					if (spriteList[t].blend_one) {
						gl.glBlendFunc (GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
					} else {
						gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
					}
					blend_one = spriteList[t].blend_one;
				}
				
				// Each sprite starts from identity, so no transform carries over from the previous
				// sprite.
				gl.glLoadIdentity();
				// Relative sprites are shifted by the camera; absolute ones are not. The result is
				// rounded to whole pixels; for example, renderXPos 100.6 with camX 20 and offset 0
				// gives 81.
				if (!spriteList[t].getAbsolutePosition()) {
					gl.glTranslatef(Math.round(spriteList[t].renderXPos - camX - spriteList[t].renderOffsetDiffX), Math.round(spriteList[t].renderYPos - camY - spriteList[t].renderOffsetDiffY), 0.0f);
				} else {
					gl.glTranslatef(Math.round(spriteList[t].renderXPos - spriteList[t].renderOffsetDiffX), Math.round(spriteList[t].renderYPos - spriteList[t].renderOffsetDiffY), 0.0f);					
				}
				// Rotates about the sprite's center by moving there, rotating, and moving back.
				if (spriteList[t].renderRotation != 0.0) {
					gl.glTranslatef(spriteList[t].renderHalfWidth, spriteList[t].renderHalfHeight, 0.0f);
					gl.glRotatef (spriteList[t].renderRotation, 0, 0, 1.0f);
					gl.glTranslatef(-spriteList[t].renderHalfWidth, -spriteList[t].renderHalfHeight, 0.0f);
				}
				// Stretches the unit quad to the texture's size times the sprite scale; z is
				// flattened to 0.
				gl.glScalef(spriteList[t].texture.deviceResolutionAwareWidth * spriteList[t].widthScale, spriteList[t].texture.deviceResolutionAwareHeight * spriteList[t].heightScale, 0.0f);
				gl.glColor4f(spriteList[t].renderColor[0], spriteList[t].renderColor[1], spriteList[t].renderColor[2],spriteList[t].renderColor[3]);
				
				if (spriteList[t].texture.vboTextureBufferIndex != lastVBOTextureBufferObjectIndex) {
					gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, spriteList[t].texture.vboTextureBufferIndex);
				    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
					lastVBOTextureBufferObjectIndex = spriteList[t].texture.vboTextureBufferIndex; 
				}
				
				// Offset 0 into the bound element buffer draws the four indices as one quad.
				gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT, 0);
			}
		}
		// Unbinds both buffers so the state stays clean for client array calls elsewhere.
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}
	/**
	 * Same ordering and transform logic as drawFrameVBO, but it relies on the vertex pointer set
	 * earlier and passes texture coordinates from client memory per sprite.
	 */
	public void drawFrameVertexArray(GL10 gl) {
		int stringListPos = 0;
		int linesListPos = 0;
		
		for (int t = 0; t < spriteListLength; t++) {
			if (spriteList[t] == null) {
				if (stringListPos < stringListLength) {
					if (stringList[stringListPos] != null) {
						if (blend_one) {
							gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
							blend_one = false;
						}
						stringList[stringListPos].render(gl);
						stringListPos ++;
					} else {
						if (linesListPos < linesListLength) {
							if (blend_one) {
								gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
								blend_one = false;
							}
							linesList[linesListPos].render(gl, camX, camY, 1.0f);
							linesListPos ++;
							stringListPos ++;
						}
					}
				}
			} else {
				if (blend_one != spriteList[t].blend_one) {
					if (spriteList[t].blend_one) {
						gl.glBlendFunc (GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
					} else {
						gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
					}
					blend_one = spriteList[t].blend_one;
				}
				
				gl.glLoadIdentity();
				if (!spriteList[t].getAbsolutePosition()) {
					gl.glTranslatef(Math.round(spriteList[t].renderXPos - camX - spriteList[t].renderOffsetDiffX), Math.round(spriteList[t].renderYPos - camY - spriteList[t].renderOffsetDiffY), 0.0f);
				} else {
					gl.glTranslatef(Math.round(spriteList[t].renderXPos - spriteList[t].renderOffsetDiffX), Math.round(spriteList[t].renderYPos - spriteList[t].renderOffsetDiffY), 0.0f);					
				}
				if (spriteList[t].renderRotation != 0.0) {
					gl.glTranslatef(spriteList[t].renderHalfWidth, spriteList[t].renderHalfHeight, 0.0f);
					gl.glRotatef(spriteList[t].renderRotation, 0, 0, 1.0f);
					gl.glTranslatef(-spriteList[t].renderHalfWidth, -spriteList[t].renderHalfHeight, 0.0f);
				}
				gl.glScalef(spriteList[t].texture.deviceResolutionAwareWidth * spriteList[t].widthScale, spriteList[t].texture.deviceResolutionAwareHeight * spriteList[t].heightScale, 0.0f);
				gl.glColor4f(spriteList[t].renderColor[0], spriteList[t].renderColor[1], spriteList[t].renderColor[2],spriteList[t].renderColor[3]);
				
				// Each sprite supplies its texture's own coordinate buffer, so no caching happens
				// here.
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, spriteList[t].texture.texCoords);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			}
		}
	}	
	
	/**
	 * Clears color only, since depth testing is off. It switches to the modelview matrix because
	 * onSurfaceChanged leaves the projection matrix current.
	 */
	@Override
    public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);		
		gl.glMatrixMode (GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		if (vboSupport) {
			drawFrameVBO((GL11)gl);
		} else {
			drawFrameVertexArray(gl);
		}    		
	}
		
	@Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Resets the viewport, blend and texture state for the new surface; blend_one is reset to
        // match the glBlendFunc call below.
        gl.glViewport(0, 0, width, height);

        gl.glShadeModel(GL10.GL_FLAT);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        blend_one = false;
        
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
                
        // create ortho projection matrix        
        GLU.gluOrtho2D (gl, 0, width, height, 0);
        // Restores the client-array vertex pointer. drawFrameVBO sets its own buffer-backed
        // pointer at the start of each frame.
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoords);
        	
        Graphics.width = width;
        Graphics.height = height;        
        Log.i("Graphics", "onSurfaceChanged(" + width + ", " + height + " [resolution factor: " + deviceResolutionFactor + "])");
        
        // Marks the view ready for isReady once the projection matches the surface size.
        ready = true;
    }
	
	/**
	 * Reports every key release as handled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}
		
	/**
	 * Returns true for every action, so this view consumes each touch event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			
		} else if (event.getAction() == MotionEvent.ACTION_DOWN){
			
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

		}
		
		return true;
    }
}
