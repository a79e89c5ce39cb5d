/*
 * Holds text with its position, colour and scale, and draws it through static methods of the font
 * class passed to the constructor. The constructor looks up render, getRenderWidth and
 * getRenderHeight by reflection. setScale and setText call the two size methods to refresh
 * renderWidth and renderHeight, which boxPointCollision uses as a hit box. All three methods are
 * invoked with a null receiver, so they must be static.
 */
package com.obdelio.engine.polaris2d;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.khronos.opengles.GL10;

public class RenderString {
	private char text[] = new char[255];
	
	private int length;
	
	public int xPos;
	public int yPos;
	
	public float[] color = new float[4];
	
	public float renderWidth;
	public float renderHeight;
	
	private Method renderMethod;
	private Method widthMethod;
	private Method heightMethod;
	
	private float scale = 1.0f;
	
	public RenderString(Class<?> fontClass, int xpos, int ypos, String string)
	{
		// Only strings longer than 255 are cut, and they keep their first 254 characters.
		if(string.length() > 255)
			string = string.substring(0,254);
		
		// Unlike setText, no character filtering happens here.
		text = string.toCharArray();
		length = string.length();
		
		this.xPos = xpos;
		this.yPos = ypos;
		
		color[0] = 1;
		color[1] = 1;
		color[2] = 1;
		color[3] = 1;
		
		try {	//get methods we need from font class
			// getMethod needs the exact parameter types of render, in call order: char[], three
			// ints, five floats, GL10.
			Class<?>[] parameter = new Class<?>[10];
			parameter[0] = char[].class;
			parameter[1] = Integer.TYPE;
			parameter[2] = Integer.TYPE;
			parameter[3] = Integer.TYPE;
			parameter[4] = Float.TYPE;
			parameter[5] = Float.TYPE;
			parameter[6] = Float.TYPE;
			parameter[7] = Float.TYPE;
			parameter[8] = Float.TYPE;
			parameter[9] = Class.forName("javax.microedition.khronos.opengles.GL10");
			
			renderMethod = fontClass.getMethod("render", parameter);
			
			parameter = new Class[3];
			parameter[0] = char[].class;
			parameter[1] = Integer.TYPE;
			parameter[2] = Float.TYPE;
			
			widthMethod = fontClass.getMethod("getRenderWidth", parameter);
			
			parameter = new Class[1];
			parameter[0] = Float.TYPE;
			
			heightMethod = fontClass.getMethod("getRenderHeight", parameter);
			
		} catch (SecurityException e) {
			// When a lookup fails, the trace is printed and construction goes on with that Method
			// field left null.
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		// Uses the default scale of 1.0 to fill in the initial renderWidth and renderHeight.
		setScale(scale);
	}
	
	public void setScale(float scale)
	{
		this.scale = scale;
		try {
			Object[] parameter = new Object[3];
			parameter[0] = text;
			parameter[1] = length;
			parameter[2] = this.scale;
			// Width depends on the text, its length and the scale, while height depends only on
			// the scale.
			renderWidth = (Float)widthMethod.invoke(null, parameter);
			
			parameter = new Object[1];
			parameter[0] = this.scale;
			renderHeight = (Float)heightMethod.invoke(null,parameter);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	public float getScale()
	{
		return scale;
	}
	
	public void setColor(float r, float g, float b, float a)
	{
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}
	
	public void setPosition(float x, float y)
	{
		// The int casts truncate toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
		xPos = (int)x;
		yPos = (int)y;
	}
	
	public void render(GL10 gl)
	{
		try {
			
			// Draws with the static render of the fontClass given to the constructor.
			renderMethod.invoke(null, text, length, xPos, yPos, scale, color[0], color[1], color[2], color[3], gl);
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	//get methods
	
	public int getLength()
	{
		return length;
	}
	
	public char[] getText()
	{
		// Returns the internal array itself, so edits through it change what is drawn without
		// updating renderWidth.
		return text;
	}
	
	public String getStringText()
	{
		return new String(text);
	}
	
	public float getRenderWidth()
	{
		return renderWidth;
	}
	
	public float getRenderHeight()
	{
		return renderHeight;
	}
	
	//set methods
	
	public void setText(String string)
	{
		if(string.length() > 255)
			string = string.substring(0,254);
		
		// replace swaps every occurrence and keeps the length the same, so indexing stays valid.
		// For example, a tab in "a\tb" gives "a b". Character 127 itself is kept.
		for(int t = 0; t < string.length(); t++)
			if(string.charAt(t) < ' ' || string.charAt(t) > (char)127)
				string = string.replace(string.charAt(t), ' ');
		
		text = string.toCharArray();
		length = string.length();
		try {
			Object[] parameter = new Object[3];
			parameter[0] = text;
			parameter[1] = length;
			parameter[2] = scale;
			renderWidth = (Float)widthMethod.invoke(null, parameter);
			
			parameter = new Object[1];
			parameter[0] = scale;
			renderHeight = (Float)heightMethod.invoke(null,parameter);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	public boolean boxPointCollision(float x, float y)
	{
		// The box is half-open: with xPos 10 and width 40, x = 10 hits but x = 50 misses.
		if(x >= xPos && x < xPos + renderWidth)
			if(y >= yPos && y < yPos + renderHeight)
				return true;
		return false;
	}
}
