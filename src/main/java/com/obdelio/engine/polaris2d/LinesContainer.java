package com.obdelio.engine.polaris2d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Collects line segments as x,y float pairs and draws each one twice: first a wider faint pass,
 * then a pass at normal width. GL buffers are rebuilt lazily in render, on the thread that owns
 * the GL context.
 */
public class LinesContainer {
	/**
	 * Counts floats, not vertices: two per vertex, four per line.
	 */
	private int numVertices;
	private FloatBuffer vertexCoordFloatBuffer;
	
	//VBO
	private FloatBuffer vboVertexBuffer;
	private ShortBuffer vboIndexBuffer;
	public int vboVertexBufferIndex;
	public int vboIndexBufferIndex;
	
	public float xPos = 0;
	public float yPos = 0;
	public float scale = 1;
	
	public float color[];
	
	public float lineWidth = 2;
	
	public boolean absolutePosition = true;
	public boolean zoomIndependent = true;
	
	private float vertexCoordinates[];
	private boolean hasChanged;
	
	public LinesContainer()
	{
		color = new float[4];
		// Room for 200 floats, which is 50 lines of four floats each.
		vertexCoordinates = new float[200];
		numVertices = 0;
		hasChanged = false;
		
		color[0] = 1;
		color[1] = 1;
		color[2] = 1;
		color[3] = 1;
		
		scale = 1;
		lineWidth = 2;
	}
	

	public boolean addLine(float x1, float y1, float x2, float y2)
	{
		boolean completed = true;
		// Locks the same monitor as the buffer rebuild in render, so a line is never half written
		// while buffers are built.
		synchronized (this) {
			// Accepting only while numVertices <= 196 keeps the highest write, numVertices + 3, at
			// index 199 or below.
			if(numVertices > 196)
			{
				completed = false;
			}else
			{
				vertexCoordinates[numVertices] = x1;
				vertexCoordinates[numVertices + 1] = y1;
				vertexCoordinates[numVertices + 2] = x2;
				vertexCoordinates[numVertices + 3] = y2;
				numVertices+=4;
				hasChanged = true;
			}
		}
		return completed;
	}
	
	/**
	 * Horizontal edges start lineWidth/2 in from x1 and x2. Vertical edges run from y1 -
	 * lineWidth/2 to y2 + lineWidth/2. With lineWidth 2 the shift is 1. Stops at the first
	 * rejected edge; edges already added stay in the container.
	 */
	public boolean addRect(float x1, float y1, float x2, float y2)
	{
		boolean completed = true;
		completed =  addLine(x1 + lineWidth / 2, y1, x2 - lineWidth / 2, y1);
		if(completed)
			completed =  addLine(x1 + lineWidth / 2, y2, x2 - lineWidth / 2, y2);
		if(completed)
			completed =  addLine(x1, y1 - lineWidth / 2, x1, y2 + lineWidth / 2);
		if(completed)
			completed =  addLine(x2, y1 - lineWidth / 2, x2, y2 + lineWidth / 2);

		return completed;
	}
	
	private void internalUpdate(GL10 gl) {
		// 4 bytes per float. The client-side array is rebuilt even when VBOs are used.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(numVertices*4); //allocate array on byte buffer/ storage
        byteBuf.order(ByteOrder.nativeOrder());	//put in native order
        vertexCoordFloatBuffer = byteBuf.asFloatBuffer();
        vertexCoordFloatBuffer.put(vertexCoordinates, 0 , numVertices);	//add to float buffer
		vertexCoordFloatBuffer.position(0);
		
		if(Graphics.vboSupport)
		{
			GL11 gl11 = (GL11)gl;
	        // One index per vertex, 0..n-1. At most 100 vertices, so a short is enough.
	        short[] indices = new short[numVertices / 2];
			for(short t = 0; t < numVertices / 2; t++)
				indices[t] = t;
			// Example: 2 lines are 8 floats and 4 vertices, which expand to 12 floats.
			float[] vboVertices = new float[(numVertices / 2) * 3];
			int j = 0;
			for(int t = 0; t < numVertices; t+=2)
			{
				//each vertex is represented by three coordinates rather than by two (x and y need to receive value z)
				vboVertices[j] = vertexCoordinates[t];
				vboVertices[j + 1] = vertexCoordinates[t + 1];
				vboVertices[j + 2] = 0f;
				j+=3;
			}
			ByteBuffer vbb = ByteBuffer.allocateDirect(vboVertices.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			vboVertexBuffer = vbb.asFloatBuffer();

			ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
			ibb.order(ByteOrder.nativeOrder());
			vboIndexBuffer = ibb.asShortBuffer();
			//copy data in to VBO
			vboVertexBuffer.put(vboVertices);
			vboIndexBuffer.put(indices);
			//reset buffer position
			vboVertexBuffer.position(0);
			vboIndexBuffer.position(0);
			
			// The buffers of the previous build are freed before new ones are made.
			if(vboVertexBufferIndex != 0)
				gl11.glDeleteBuffers(2, new int[] {vboVertexBufferIndex, vboIndexBufferIndex}, 0);
			int[] buffers = new int[1];
			// Generate One Buffer
			gl11.glGenBuffers(1, buffers, 0);
			vboVertexBufferIndex = buffers[0];
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboVertexBufferIndex);
			//GL_STATIC_DRAW: vertices are copied once onto the graphics hardware and rendered many times
			gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vboVertices.length * 4, vboVertexBuffer, GL11.GL_STATIC_DRAW);

			gl11.glGenBuffers(1, buffers, 0);
			vboIndexBufferIndex = buffers[0];
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, vboIndexBufferIndex);
			gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indices.length * 2, vboIndexBuffer, GL11.GL_STATIC_DRAW);
			
			// Unbinds both targets so later draws do not read from these buffers.
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
	}


	public synchronized void render(GL10 gl, float renderCamX, float renderCamY, float zoomFactor) 
	{
		// Buffers are rebuilt only after addLine has changed the data, and only here, because GL
		// calls need the context passed in.
		if(hasChanged)
		{
			synchronized (this) {
				internalUpdate(gl);
				hasChanged = false;
			}
		}
			
		// Drawing is skipped entirely while no line has been added.
		if(numVertices >= 2) //at least one vertex (two coordinates)
		{
			if(Graphics.vboSupport) //system has vbo support --> use vbo for faster rendering
			{
				internalRenderVBO((GL11)gl, renderCamX, renderCamY, zoomFactor); //rendering via vertex buffer objects
			}
			else{
				internalRenderVertexArray(gl, renderCamX, renderCamY, zoomFactor);	//rendering via vertex array
			}
		}
	}
	
	private void internalRenderVBO(GL11 gl11, float renderCamX, float renderCamY, float zoomFactor)
	{
    	gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboVertexBufferIndex);
        // Offset 0 into the bound buffer, 3 floats per vertex, matching the x,y,0 layout built in
        // internalUpdate.
        gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, vboIndexBufferIndex);
        
        gl11.glDisable(GL10.GL_TEXTURE_2D);
        
		gl11.glLoadIdentity(); //load identity for fresh start of transformations
		
		//transformations matrix settings
		if(!zoomIndependent)
			zoomFactor = 1;
		
		// Relative positions are offset by the camera; absolute ones ignore it.
		if(!absolutePosition)
			gl11.glTranslatef(((xPos - renderCamX) / zoomFactor), ((yPos - renderCamY) / zoomFactor), 0);
		else
			gl11.glTranslatef((xPos / zoomFactor), (yPos / zoomFactor), 0);
		// A z scale of 0 flattens everything onto the z = 0 plane.
		gl11.glScalef(scale / zoomFactor, scale / zoomFactor, 0);	//scale lines by scale (transformation matrix)
	
		gl11.glColor4f(color[0], color[1], color[2], color[3]/4.0f);	//set faint color for the wider outline
		
		// The outline pass is wider by 1.5 * deviceResolutionFactor and uses a quarter of the
		// alpha, so the normal-width pass drawn after it shows on top.
		gl11.glLineWidth(lineWidth+1.5f*Graphics.deviceResolutionFactor);
		
        //render lines via vertex buffer object
        gl11.glDrawElements(GL10.GL_LINES, numVertices/2, GL10.GL_UNSIGNED_SHORT, 0);

		gl11.glColor4f(color[0], color[1], color[2], color[3]);	//set color
		
		gl11.glLineWidth(lineWidth);
		
        //render lines via vertex buffer object
        gl11.glDrawElements(GL10.GL_LINES, numVertices/2, GL10.GL_UNSIGNED_SHORT, 0);

        
		gl11.glEnable(GL10.GL_TEXTURE_2D);	//enable texturing
		
		//bind to normal buffer again
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, Graphics.vboVertexBufferIndex);
		gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, Graphics.vboIndexBufferIndex);
	}
	
	private void internalRenderVertexArray(GL10 gl, float renderCamX, float renderCamY, float zoomFactor)
	{
        // This path reads 2 floats per vertex straight from vertexCoordinates, unlike the 3-float
        // VBO layout.
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordFloatBuffer);
        
        gl.glDisable(GL10.GL_TEXTURE_2D);
        
		gl.glLoadIdentity(); //load identity for fresh start of transformations
		
		//transformations matrix settings
		if(!zoomIndependent)
			zoomFactor = 1;
		
		if(!absolutePosition)
			gl.glTranslatef(((xPos - renderCamX) / zoomFactor), ((yPos - renderCamY) / zoomFactor), 0);
		else
			gl.glTranslatef((xPos / zoomFactor), (yPos / zoomFactor), 0);
		gl.glScalef(scale / zoomFactor, scale / zoomFactor, 0);	//scale lines by scale (transformation matrix)
	
		gl.glColor4f(color[0], color[1], color[2], color[3]/4.0f);	//set faint color for the wider outline
		
		gl.glLineWidth(lineWidth+1.5f*Graphics.deviceResolutionFactor);
		
        //render lines via vertex array
		gl.glDrawArrays(GL10.GL_LINES, 0, numVertices/2);

		gl.glColor4f(color[0], color[1], color[2], color[3]);	//set color
		
		gl.glLineWidth(lineWidth);
		
        //render lines via vertex array
		gl.glDrawArrays(GL10.GL_LINES, 0, numVertices/2);

		
		gl.glEnable(GL10.GL_TEXTURE_2D);	//enable texturing
        
		// Points the vertex array back at the shared Graphics.vertexCoords.
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, Graphics.vertexCoords); 
	}

}
