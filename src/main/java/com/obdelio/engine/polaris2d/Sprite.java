package com.obdelio.engine.polaris2d;

/**
 * This is a single image that is used for rendering.
 */
public class Sprite {
	
	/** position used for rendering */
	public float renderXPos;
	public float renderYPos;
		
	/** current rotation */
	public float renderRotation = 0f;
	
	/** color used for rendering */
	public float renderColor[] = new float[4];
	
	/** main color of the sprite */
	public float color[] = new float[4];
	
	/** if absoultePosition is set the sprite will not be offset by the current view offset */
	public boolean absolutePosition = false;
	
	/** if centerOffset is set the local coordinate origin (0,0) of the sprite will not be upper left 
	 * but exactly in the middle of the sprite (thus allowing rotation around the center) */
	public boolean centerOffset = false;
	
	/** if blend_one is set the alpha channel of the main color will be used for blending;
	 * otherwise the alpha channel of the used texture will be used */
	public boolean blend_one = false;
	
	/** list of modifiers that apply changes to the sprite's colors/position/rotation over time */
	private AnimationModifier modifier[] = new AnimationModifier[5];
	
	/** fast render helper variables */
	float renderWidth = 1.f;			// widthScale*texture.width
	float renderHeight = 1.f;			// heightScale*texture.height 
	float renderHalfWidth = 1.f;		// half renderWidth
	float renderHalfHeight = 1.f;		// half renderHeight
	float renderOffsetDiffX = 0.f;		// if centerOffet, this is set to renderHalfWidth, else 0
	float renderOffsetDiffY = 0.f;		// same as renderOffsetDiffX for Y
	
	/** position of the top left corner on the screen */
	public float xPos = 0, yPos = 0;
	
	/** the identifier of the texture to be used for rendering */
	public int textureId;
	
	/** the texture object to render */
	public Texture texture;
	
	/** scale factor of the texture (1.0 = use streaching, ie. width and texture->wiht are equal) */
	public float widthScale, heightScale;
	
	/** current rotation */
	public float rotation;
	
	/** current visibility */
	public boolean visibility;
	
	/** current animation sequence */
	private XMLSpriteContainerHandler.SpriteContainerAnimationSequenceStruct animationSequence; 
	
	/** set if the current animation sequence was paused */
	private boolean animationStopped;
	
	/** linear movement animation parameters */
	private int linearMovementRemainingMS;

	private float linearMovementDestX; 
	private float linearMovementDestY; 
	
	private float linearMovementDestRotation;
	
	private float linearMovementTransformX;
	private float linearMovementTransformY;
	
	private float linearMovementTransformRotation;
	
	private boolean linearMovementAnimationStopped;
	
	private int linearMovementAnimationDelay;
	
	/**
	 * Create a new Sprite using a texture ID
	 * 
	 * @param p_TextureID	identifier of the texture used for rendering
	 */
	public Sprite(int p_TextureID) throws Exception {
		super();
		textureId = p_TextureID;
		// Throws when the atlas has no texture for the id, so a constructed sprite always has a
		// non-null texture.
		texture = TextureAtlas.getTexture(p_TextureID);
		if (texture == null) {
			throw new  Exception("texture not found: "+p_TextureID);
		}
		widthScale = 1.f;
		heightScale = 1.f;		
		rotation = 0;
		visibility = true;
		animationSequence = null;
		animationStopped = true;
		linearMovementAnimationStopped = true;
		linearMovementAnimationDelay = 0;
		
		color = new float[4];
		// Opaque white, so the render color equals the container color until a sequence sets its
		// own colors.
		color[0] = 1.f;
		color[1] = 1.f;
		color[2] = 1.f;
		color[3] = 1.f;
		
		rebuildStaticRenderingHelperVariables();
	}

	/** set texture by texture ID
	 * 
	 * @param p_Texture	represents the texture to be used for rendering
	 *  
	 */
	public void setTextureId(int p_Texture) {
		textureId = p_Texture; 
		texture = TextureAtlas.getTexture(p_Texture);
		rebuildStaticRenderingHelperVariables();
	}
	
	public boolean getAbsolutePosition() {
		return absolutePosition;
	}
	
	public void setAbsolutePosition(boolean p_absolutePosition) {
		absolutePosition = p_absolutePosition;
	}
	
	/**
	 * Must rerun after any change to scale or centerOffset, since the collision offsets and render
	 * sizes are cached here. The setters for those fields do this.
	 */
	private void rebuildStaticRenderingHelperVariables() {
		renderWidth = texture.deviceResolutionAwareWidth * widthScale;
		renderHeight = texture.deviceResolutionAwareHeight * heightScale;
		
		renderHalfWidth = renderWidth / 2f;
		renderHalfHeight = renderHeight / 2f;
		
		renderOffsetDiffX = 0;
		renderOffsetDiffY = 0;
		
		if (centerOffset) {
			renderOffsetDiffX = renderHalfWidth;
			renderOffsetDiffY = renderHalfHeight;
		}
	}
	
	/** 
	 * set the blending mode (see blend_one)
	 * 
	 * @param p_BlendOne	if blend_one is set the alpha channel of the main color will be used for blending;
	 *				otherwise the alpha channel of the used texture will be used
	 */
	
	public void setBlendingModeOne(boolean p_BlendOne) {
		blend_one = p_BlendOne;
		
	}
	
	/**
	 * return value if blend_one is set
	 */
	
	public boolean getBlendingModeOne() {
		return blend_one;
	}
	
	/**
	 * Current value of centerOffset flag
	 */
	
	public boolean getCenterOffset() {
		return centerOffset;
	}
	
	/**
	 * If centerOffset is set the local coordinate origin (0,0) of the sprite will not be upper left 
	 * but exactly in the middle of the sprite (thus allowing rotation around the center) */
	public void setCenterOffset(boolean p_CenterOffset) {
		centerOffset = p_CenterOffset; 
		rebuildStaticRenderingHelperVariables();
	}
	
	/** Set current X position
	 * 
	 * @param p_X	new x position
	 */
	public void setX(float p_X) {
		xPos = p_X;
	}

	/** Set current Y position
	 * 
	 * @param p_Y	new Y position
	 */
	public void setY(float p_Y) {
		yPos = p_Y;
	}
	
	/** Set the X-scale of the sprite
	 * 
	 * @param p_Width scale factor 
	 */
	public void setWidthScale(float p_Width) {
		widthScale = p_Width;
		rebuildStaticRenderingHelperVariables();
	}
	
	/**
	 * Set the Y-scale of the sprite
	 * 
	 * @param p_Height	height scale factor
	 */
	public void setHeightScale(float p_Height) {
		heightScale = p_Height;
		rebuildStaticRenderingHelperVariables();
	}
	
	/**
	 * Set the the X-scale of the sprite in relation if the width of the source texture
	 * 
	 * @param p_Width scale factor
	 */
	
	public void setWidth(int p_Width) {
		// Converts a pixel width into a scale factor. A texture 64 wide with p_Width 128 gives a
		// widthScale of 2.0.
		setWidthScale( (1.f / TextureAtlas.getTexture(getTexture()).getDeviceResolutionAwareWidth())*p_Width);
	}
	
	/**
	 * Set the Y-scale sprite in relation to the height of the source texture
	 * @param p_Height
	 */
	public void setHeight(int p_Height) {
		setHeightScale( (1.f / TextureAtlas.getTexture(getTexture()).getDeviceResolutionAwareHeight())*p_Height);
	}
	
	
	/**
	 * Set the absolut angle when rendering the sprite
	 * 
	 * @param p_Angle	the rotation angle.
	 */
	public void setRotation(float p_Angle) {
		// Also sets renderRotation, so the angle shows even before a container recomputes the
		// render values.
		renderRotation = p_Angle;
		rotation = p_Angle;
	}
	// set animation sequence
	// sequence will start immediately
	public void setAnimationSequence(XMLSpriteContainerHandler.SpriteContainerAnimationSequenceStruct p_AnimationSequence) {
		// A null sequence clears all modifiers and leaves position, color, rotation and visibility
		// as they are. Rewinding does nothing without a sequence.
		animationSequence = p_AnimationSequence;
		rewindAnimationSequence();
		
		if (p_AnimationSequence == null) {
			// clear all modifiers
			for(int i=0; i< 5; i++) {
				modifier[i] = null;				
			}
			
			return;
		}
		
		// construct all modifiers
		int i = 0;
		// numModifiers must not exceed 5, the length of the modifier array. Types are matched
		// case-insensitively. Any type other than rotate or fadingloop leaves its slot null.
		for(i=0 ; i<p_AnimationSequence.numModifiers; i++) {
			if (p_AnimationSequence.modifiers[i].type.equalsIgnoreCase("rotate")) {
				modifier[i] = new ModifierRotate(p_AnimationSequence.modifiers[i]);
			} else if (p_AnimationSequence.modifiers[i].type.equalsIgnoreCase("fadingloop")) {
				modifier[i] = new ModifierFadingLoop(p_AnimationSequence.modifiers[i]);
			} else {
				modifier[i] = null;
			}
		} 
		// null out the unused ones
		for(i=p_AnimationSequence.numModifiers; i< 5; i++) {
			modifier[i] = null;
		}
	}
	
	// reset animation sequence to initial state
	public void rewindAnimationSequence() {
		if (animationSequence != null) {
			// Sequence positions are scaled by the device resolution factor: 100 at factor 1.5
			// becomes 150. Colors and rotation are taken unscaled.
			xPos = (float) animationSequence.position[0] * Graphics.deviceResolutionFactor;
			yPos = (float) animationSequence.position[1] * Graphics.deviceResolutionFactor;
			
			color[0] = animationSequence.colors[0];
			color[1] = animationSequence.colors[1];
			color[2] = animationSequence.colors[2];
			color[3] = animationSequence.colors[3];
			
			rotation = animationSequence.rotation;
			visibility = animationSequence.visibility;
		}				
	}
	
	// pause animation sequence (as long as this is the case, no modifier will be updated and the current animation is still active!)
	public void pauseAnimation() {
		animationStopped = true;
	}
	
	// resume previously paused animation
	public void resumeAnimation() {
		animationStopped = false;
	}
	
	// update all modifiers by passing the elapsed milliseconds since the last update.
	// return value: true if at least one modifier is still active, false otherwise
	public boolean update(int elapsedMS) {
		// Returns true while at least one modifier still reports activity. When every modifier
		// reports 0, or none exist, the sequence pauses itself and later calls return false.
		boolean result = false;
		
		updateLinearAnimation(elapsedMS);
		
		if (animationStopped) return result;
		
		// for each modifier update()
		boolean allModifiersStopped = true;
		// Only the first numModifiers slots are visited, matching the slots filled by
		// setAnimationSequence. Null slots (unknown modifier types) are skipped.
		for(int i=0;animationSequence != null && i<animationSequence.numModifiers; i++){
			if (modifier[i] == null) continue;
			
			if (modifier[i].update(this, elapsedMS) != 0) {
				allModifiersStopped = false;
			}
		}
		
		if (allModifiersStopped) {
			result = false;
			animationStopped = true;
		} else {
			result = true;
		}
		
		return result;
	}
		
	/** get current X-position of the sprite
	 *
	 * @return	left upper edge coordinate in float of the sprite
	 */
	public float getX() 	{ return xPos; } 
	
	/** get current Y-position of the sprite
	 *
	 * @return	top edge coordinate in float of the sprite
	 */
	public float getY() 	{ return yPos; } 

	public float getWidthScale() 	{ return widthScale; } 
	
	public float getHeightScale() 	{ return heightScale; } 
	
	public float getRotation()  	{ return rotation; }  
	
	public int  getTexture()  		{ return textureId; }
	
	public Texture getTextureObject() {return TextureAtlas.getTexture(getTexture());}
	
	public boolean boxPointCollision(float px, float py) {
		// Half-open box: the left and top edges hit, the right and bottom edges do not. With
		// centerOffset the box is shifted by half its size. At xPos 100 with width 64, it covers
		// 68 up to but not including 132.
		if (px < this.xPos - this.renderOffsetDiffX || px >= this.xPos + texture.getDeviceResolutionAwareWidth()*this.getWidthScale()-this.renderOffsetDiffX) return false;
		if (py < this.yPos - this.renderOffsetDiffY || py >= this.yPos + texture.getDeviceResolutionAwareHeight()*this.getHeightScale()-this.renderOffsetDiffY)  return false;
		
		return true;
	}
	
	/**
	 * Starts a movement from the current position and rotation to the destination over
	 * p_DurationMS. The destination values are cast to int, so fractions are truncated toward zero
	 * (10.7 becomes 10, -3.9 becomes -3).
	 */
	public void startLinearMovementAnimation(int p_DurationMS, float p_DestX, float p_DestY, float p_DestRotation) {
		linearMovementRemainingMS = p_DurationMS;
		linearMovementDestX = (int) p_DestX;
		linearMovementDestY = (int) p_DestY;
		linearMovementDestRotation = (int) p_DestRotation;
		
		// Per-millisecond step: moving x from 0 to 100 over 200 ms gives 0.5 per ms. A duration of
		// 0 gives an infinite or NaN step, but updateLinearAnimation stops on the first call
		// without moving.
		linearMovementTransformX = (linearMovementDestX - xPos)/(float) linearMovementRemainingMS; 
		linearMovementTransformY = (linearMovementDestY - yPos)/(float) linearMovementRemainingMS;
		
		linearMovementTransformRotation = (linearMovementDestRotation - rotation)/(float) linearMovementRemainingMS;
		
		linearMovementAnimationDelay = 0;
		linearMovementAnimationStopped = false;			
	}
	
	public void startLinearMovementDelayedAnimation(int p_DurationMS, int delay, float p_DestX, float p_DestY, float p_DestRotation) {
		linearMovementRemainingMS = p_DurationMS;
		linearMovementDestX = (int) p_DestX;
		linearMovementDestY = (int) p_DestY;
		linearMovementDestRotation = (int) p_DestRotation;
		
		linearMovementTransformX = (linearMovementDestX - xPos)/(float) linearMovementRemainingMS; 
		linearMovementTransformY = (linearMovementDestY - yPos)/(float) linearMovementRemainingMS;
		
		linearMovementTransformRotation = (linearMovementDestRotation - rotation)/linearMovementRemainingMS;
		
		linearMovementAnimationDelay = delay;
		linearMovementAnimationStopped = false;			
	}
	
	public void pauseLinearMovementAnimation() { linearMovementAnimationStopped = true; }
	
	public void resumeLinearMovementAnimation() { linearMovementAnimationStopped = false; }
	
	public boolean isLinearMovementAnimationStopped() { return linearMovementAnimationStopped; }

	/**
	 * Runs before the sequence pause check in update(), so linear movement keeps going while the
	 * animation sequence is paused.
	 */
	private void updateLinearAnimation(int elapsedMS) {
		// is the linear movement allowed?
		if (linearMovementAnimationStopped) return;
			
		if (linearMovementRemainingMS <= 0) {
			linearMovementAnimationStopped = true;
			return;
		}

		// delayed animation start?
		if (linearMovementAnimationDelay > 0) {
			// A delay at least as long as the tick consumes the whole tick. Otherwise only the
			// remainder moves the sprite: delay 30 and elapsed 50 give 20 ms of movement.
			if (linearMovementAnimationDelay >= elapsedMS) {
				linearMovementAnimationDelay -= elapsedMS;
				return;
			} else {
				elapsedMS -= linearMovementAnimationDelay;
				linearMovementAnimationDelay = 0;
			}
		}

		// The sprite only snaps exactly onto the destination when the tick overshoots the
		// remaining time. A tick exactly equal to it takes the else branch, adding the final step
		// and leaving remaining at 0. The next call then stops the movement.
		if (elapsedMS > linearMovementRemainingMS) {
			// animation complete this time
			this.xPos = linearMovementDestX;
			this.yPos = linearMovementDestY;
			this.rotation = linearMovementDestRotation ;		
			linearMovementRemainingMS = 0;
			linearMovementAnimationStopped = true;
		} else {
			linearMovementRemainingMS -= elapsedMS;
			this.xPos += elapsedMS*linearMovementTransformX; 
			this.yPos += elapsedMS*linearMovementTransformY;		
			this.rotation += elapsedMS*linearMovementTransformRotation;
		}		
	}
}
