package com.obdelio.engine.polaris2d;

import android.util.Log;

/** 
 * This is a collection of sprite to be rendered as one unit including an animation sequence.
 */

public class SpriteContainer {
	/** maximum number of sprites in a container */
	private static int MAX_SPRITES = 16;

	/** array of sprites within the container */
	public Sprite[] spriteList = new Sprite[MAX_SPRITES];

	/** XML-type Container */
	private XMLSpriteContainerHandler.SpriteContainerStruct XMLContainer = null;

	// position of the sprite
	private float xPos;
	private float yPos;

	// display rotation in degrees
	private float rotation;

	// use global center offset flag for all sprites?
	private boolean centerOffset = false;

	// animation sequence active?
	private boolean animationSequenceActive = false;

	// identifier of active animation sequence
	private String animationSequenceName;

	// container's possible bounding rectangle
	private int containerWidth = 1;
	private int containerHeight = 1;
	private int containerCenterX = 0;
	private int containerCenterY = 0;

	// color of the container
	public float[] color = new float[4];

	// Time MS left for this animation squence to stop
	private int animationSequenceMSLeft = 0;

	// speed factor for this sprite container's animation sequence
	private float animationSpeedFactor = 1;

	// container type: is this on an absolute position or not?
	private boolean absolutePosition;

	// linear movement animation parameters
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
	 * @param p_filename
	 *            identifier of the XMLContainer to create the
	 *            SpriteContainer from
	 */
	public SpriteContainer(int p_filename) throws Exception {

		color[0] = color[1] = color[2] = color[3] = 1.0f;
		XMLContainer = null;

		// get our container
		XMLContainer = XMLSpriteContainerHandler.spriteContainers
				.get(p_filename);
		if (XMLContainer == null) {
			throw new Exception("XMLSpriteContainerHandler("+p_filename+") not found");
		}

		// firstly, set the center offset state
		this.centerOffset = XMLContainer.center;

		// look up the textures of the individual sprites and construct them
		for (int i = 0; i < XMLContainer.numSprites; i++) {
			// Each source must read atlas.texture. The split happens at the first dot, so
			// "ui.button.png" gives atlas "ui" and texture "button.png". Without a dot the
			// constructor throws.
			if (!XMLContainer.sprites[i].src.contains(".")) {
				throw new Exception("SpriteContainer: AtlasName not defined in resource identifier "+XMLContainer.sprites[i].src);
			}
			
			String atlasName = XMLContainer.sprites[i].src.substring(0, XMLContainer.sprites[i].src.indexOf("."));
			String textureName = XMLContainer.sprites[i].src.substring(XMLContainer.sprites[i].src.indexOf(".")+1);
			int textureID = TextureAtlas.getTextureIdByResourceNameForAtlasName(textureName, atlasName);
			if (textureID >= 0){
				// texture found -> create the sprite
				spriteList[i] = new Sprite(textureID);
				spriteList[i].setX(0.f);
				spriteList[i].setY(0.f);
				spriteList[i].setRotation(0);
				spriteList[i].setCenterOffset(XMLContainer.sprites[i].center);
				spriteList[i].setBlendingModeOne(XMLContainer.sprites[i].blend_one);
			} else {
				Log.i("SpriteContainer", "sprite not found: "+ XMLContainer.sprites[i].src);
				spriteList[i] = null;
			}
		}

		// quick check if all have valid pointers
		for (int i = 0; i < XMLContainer.numSprites; i++) {
			// A missing texture was only logged above. This pass turns it into an exception, so a
			// finished container has no null sprite below numSprites. Slots from numSprites up to
			// 16 stay null.
			if (spriteList[i] == null || spriteList[i].texture == null) {
				throw new Exception("SpriteContainer: Sprite["+i+"] is null ("+ XMLContainer.sprites[i].src+")"); 
			}
		}

		// Runs only after every sprite is validated. It places the sprites at their "default"
		// start positions and computes the container bounds.
		setAnimationSequence("default");


		linearMovementAnimationStopped = true;
		linearMovementAnimationDelay = 0;
	}

	/**
	 * Returns the current boolean value of the animation sequence
	 * 
	 * @return	the boolean value of the animation
	 */
	public boolean getAnimationSequenceActive() {
		return animationSequenceActive;
	}
	
	// get the name of the last set animation sequence.
	public String getAnimationSequence() {
		return animationSequenceName;
	}
	
	// set animation sequence by name (the time left is taken from the last sprite that has the sequence)
	// restarts the animation!
	public void setAnimationSequence(String p_SequenceName) {
		// our container is invalid -> no animation
		if (XMLContainer == null)	return;

		// for each sprite set the sequence
		for (int i = 0; i < XMLContainer.numSprites; i++) {
			if (spriteList[i] != null) {

				boolean foundCurrentSequence = false;

				// look for the same sequence as given in the parameter for this
				// sprite
				for (int j = 0; j < XMLContainer.sprites[i].numAnimationSequences; j++) {

					// String.matches treats p_SequenceName as a regular expression that must match
					// the whole name. Metacharacters in the argument are therefore interpreted,
					// not taken literally.
					if (XMLContainer.sprites[i].animationSequences[j].name
							.matches(p_SequenceName)) {
						// yes, the sequence was found -> set it for this sprite
						spriteList[i]
								.setAnimationSequence(XMLContainer.sprites[i].animationSequences[j]);
						spriteList[i].resumeAnimation();
						foundCurrentSequence = true;
						// Each matching sprite overwrites this value, so the time left comes from
						// the last sprite that has the sequence. If no sprite has it, the previous
						// value stays.
						animationSequenceMSLeft = XMLContainer.sprites[i].animationSequences[j].maxlength;

						break;
					}
				}

				// the sequence was not found for this sprite -> stop
				if (!foundCurrentSequence) {
					Log.i("FOO", "no sequence for sprite["+ i +"] - "+ XMLContainer.sprites[i].id +  ": " + p_SequenceName + " not found!");
					
					// Sprites without the sequence lose their modifiers but keep their current
					// position, color and rotation.
					spriteList[i].setAnimationSequence(null);
				}
			}
		}

		// set our name and as-active value
		animationSequenceActive = true;
		// Set even when no sprite has the sequence. Bounds are recomputed afterwards so they
		// reflect the rewound start positions.
		animationSequenceName = p_SequenceName;

		// re-calculate center
		recalculateCenter();
	}

	// non-pixel perfect check whether the given point lies within the box of any sprite
	public boolean boxPointCollision(float x, float y) {
		for (int i = 0; i < XMLContainer.numSprites; i++) {
			if (spriteList[i] != null
					&& spriteList[i].boxPointCollision(x, y)) {
				return true;
			}
		}

		return false;
	}

	// update animation sequences within the sprites
	public void update(int elapsedMS) {
		// first check the time based linear movement
		updateLinearAnimation(elapsedMS);

		// if no animation is set we stop
		if (!animationSequenceActive)		return;

		// calculate an animation speed modifier (for time controlled animation)
		int modifiedMS = (int) (animationSpeedFactor * elapsedMS);

		// as we do not support negative animation speed, check for these and
		// correct them
		if (modifiedMS <= 0) {
			// The scaled tick is truncated to int, so speed 0.5 with 15 ms gives 7. Any result of
			// 0 or less becomes 1, so a running sequence always advances.
			modifiedMS = 1;
		}

		// A time left of -1 means no limit. Otherwise the tick is clamped so sprites never run
		// past the end of the sequence.
		if (animationSequenceMSLeft != -1
				&& modifiedMS > animationSequenceMSLeft) {
			modifiedMS = animationSequenceMSLeft;
		}

		int numSpritesAnimationActive = 0;

		// update the sprites
		for (int i = 0; i < XMLContainer.numSprites; i++) {
			if (spriteList[i] != null && spriteList[i].update(modifiedMS)) {
				numSpritesAnimationActive++;
			}
		}

		// if animationSequenceMSLeft is -1, we dont check for sequence
		// termination
		if (animationSequenceMSLeft != -1) {
			animationSequenceMSLeft -= modifiedMS;
			if (animationSequenceMSLeft < 0)
				animationSequenceMSLeft = 0;
		}

		// The sequence stops when no sprite reports activity or the time budget reaches 0. Linear
		// movement has already been applied for this tick either way.
		if (numSpritesAnimationActive == 0 || animationSequenceMSLeft == 0) {
			// no animation sequences left -> stop
			animationSequenceActive = false;
			return;
		}
	}

	// pause animation sequences within all the sprites
	public void pauseAnimation() {
		animationSequenceActive = false;
	}

	// resume animation sequence, if there is still animation Time Left
	public boolean resumeAnimation() {
		// Refuses only when the time budget is used up. A budget of -1 can always resume. Pausing
		// touches only this container's flag, not the sprites' own flags.
		if (animationSequenceMSLeft == 0)	return false;
		
		animationSequenceActive = true;
		
		return true;
	}

	// get number of sprites
	public int getSpriteCount() {
		return XMLContainer == null ? 0 : XMLContainer.numSprites;
	}

	// get sprite n of the container
	// ascending numbers in order of creation. Can be 0 .. getSpriteCount() -
	// 1
	public Sprite getSprite(int p_Sprite) {
		// Valid indices are 0 to 15. Slots from getSpriteCount() onward are null.
		return spriteList[p_Sprite];
	}
	
	// get the current position type of the sprite container -> is the sprite positioned relative to the current pos of the mesh when rendering?
	public boolean getAbsolutePosition() { return absolutePosition; }

	// set the current position type of the sprite container -> should the sprite be positioned relative to the current pos of the mesh when rendering?
	public void setAbsolutePosition(boolean p_absolutePosition) {
		absolutePosition = p_absolutePosition;
		for (int i=0;i<XMLContainer.numSprites;i++) {
			if (spriteList[i] != null) spriteList[i].absolutePosition = absolutePosition;
		}
		
	}

	// is the centerOffset set at all?
	public boolean getCenterOffset() {	return centerOffset; }

	// should the container's sprites be offset by the container center when rendering?
	public void setCenterOffset(boolean p_CenterOffset) {
		// Uses the center computed by the last recalculateCenter call and does not recompute it.
		centerOffset = p_CenterOffset;
	}

	// set X and Y positions
	public void setX(float p_X) { xPos = p_X; }
	
	public void setY(float p_Y) { yPos = p_Y; }
	
	/**
	 * Truncates toward zero, so 12.9 reads as 12. Use getFloatX for the exact value.
	 */
	public int getX() { return (int) xPos; }
	
	public int getY() { return (int) yPos; }
	
	public float getFloatX() { return xPos; }
	
	public float getFloatY() { return yPos; }
	
	// accessors to the container's width and height
	public int getWidth() {	return containerWidth; }
	
	public int getHeight() {		return containerHeight; }	

	// set rotation of the whole container
	public void setRotation(float  p_Rotation) {
		rotation = p_Rotation;
	}
	
	// get current rotation
	public int getRotation() {
		return (int)  rotation;
	}
	
	// recalculate the center of gravity for the sprite
	public void recalculateCenter() {
		if (XMLContainer == null)	return;
		
		// maxX and maxY never fall below 0, and minX and minY never rise above 10000. With no
		// sprites the size is 1x1 and the center is at 10000,10000.
		int maxX = 0, maxY = 0, minX = 10000, minY = 10000;
		
		// calculate maximum and minimum pixel positions of the whole container
		for (int i=0; i<XMLContainer.numSprites; i++) {
			if (spriteList[i] == null)		continue;
			
			float hW = spriteList[i].texture.deviceResolutionAwareWidth * spriteList[i].widthScale / 2.f;
			float hH = spriteList[i].texture.deviceResolutionAwareHeight * spriteList[i].heightScale / 2.f;
			
			if (spriteList[i].centerOffset == false) {			
				minX = Math.min(minX, (int) spriteList[i].xPos );
				minY = Math.min(minY, (int) spriteList[i].yPos );
				
				maxX = Math.max(maxX, (int) (spriteList[i].xPos + hW*2.f) );
				maxY = Math.max(maxY, (int) (spriteList[i].yPos + hH*2.f) );
			} else {
				minX = Math.min(minX, (int) (spriteList[i].xPos - hW));
				minY = Math.min(minY, (int) (spriteList[i].yPos - hH));
				
				maxX = Math.max(maxX, (int) (spriteList[i].xPos + hW));
				maxY = Math.max(maxY, (int) (spriteList[i].yPos + hH));
			}
		}
		// set the width and height of the container
		if (maxX - minX < 1) { // XXX: what about 0? Is there a way to correct this? It might break some rotating resource-attached sprites' optical behaviour
			containerWidth = 1;
		} else {
			containerWidth = (maxX - minX);
		}
		
		if (maxY - minY < 1) {
			containerHeight = 1;
		} else {
			containerHeight = (maxY - minY);
		}
		
		// A sprite at 10,20 sized 64x32 without centerOffset gives a size of 64x32 and a center of
		// 42,36.
		containerCenterX = (containerWidth/2)+minX;
		containerCenterY = (containerHeight/2)+minY;

	}	
	
	// set the animation speed for this sprite container's animations
	public void setAnimationSpeed(float p_Speed) {
		animationSpeedFactor = p_Speed;
	}
	
	// get the animation speed factor for this sprite container's animation sequences
	public float getAnimationSpeed() {
		return animationSpeedFactor;
	}
	

	// return value of visibility flag of a given sprite.
		// returns whether sprite is visible.
		public boolean isSpriteVisible(int spriteID) {
			if (spriteList[spriteID] == null)
				return false;

			return spriteList[spriteID].visibility;
		}
	
		/**
		 * Compute render color, position and rotation of each sprite
		 * from the container's color, position and rotation.
		 */
		public void transformSpritesForRendering() {

			for (int i = 0; i < XMLContainer.numSprites; i++) {
				if (spriteList[i] == null)
					continue;

				spriteList[i].renderColor[0] = spriteList[i].color[0] * color[0];
				spriteList[i].renderColor[1] = spriteList[i].color[1] * color[1];
				spriteList[i].renderColor[2] = spriteList[i].color[2] * color[2];
				spriteList[i].renderColor[3] = spriteList[i].color[3] * color[3];

				// if sprite container is not rotated just add pos
				float offX = 0;
				float offY = 0;
				if (centerOffset) {
					offX = containerCenterX;
					offY = containerCenterY;
				}

				// A rotation of exactly 0 skips the trigonometry. The result is the same as the
				// rotated formula at angle 0.
				if (this.rotation == 0.f) {
					spriteList[i].renderXPos = spriteList[i].xPos + xPos - offX;
					spriteList[i].renderYPos = spriteList[i].yPos + yPos - offY;
					spriteList[i].renderRotation = spriteList[i].rotation;
				} else {
					// rotate the sprite's offset around the container origin
					float newX = spriteList[i].xPos - offX;
					float newY = spriteList[i].yPos - offY;
					// Degrees are converted to radians and negated. At 90 degrees an offset of
					// (10,0) maps to (0,10). The container center lands on xPos/yPos, just as in
					// the unrotated branch.
					float newX2 = (float) (newX * Math.cos(-rotation/360.0f*2.0f * Math.PI) + newY
							* Math.sin(-rotation/360.0f*2.0f * Math.PI));
					float newY2 = (float) (-newX * Math.sin(-rotation/360.0f*2.0f * Math.PI) + newY
							* Math.cos(-rotation/360.0f*2.0f * Math.PI));

					spriteList[i].renderXPos = newX2 + xPos ;
					spriteList[i].renderYPos = newY2 + yPos ;
					// A sprite's own rotation is added to the container's, so rotations compose.
					spriteList[i].renderRotation = spriteList[i].rotation + rotation;
				}
			}
		}
	
	public void startLinearMovementAnimation(int p_DurationMS, float p_DestX, float p_DestY, float p_DestRotation){
			linearMovementRemainingMS = p_DurationMS;
			linearMovementDestX = (int) p_DestX;
			linearMovementDestY = (int) p_DestY;
			linearMovementDestRotation = (int) p_DestRotation;
			
			// The destination is truncated to int as in Sprite. The per-millisecond step is float
			// division because the destination fields are float.
			linearMovementTransformX = (linearMovementDestX - xPos)/linearMovementRemainingMS; 
			linearMovementTransformY = (linearMovementDestY - yPos)/linearMovementRemainingMS;
			
			linearMovementTransformRotation = (linearMovementDestRotation - rotation)/linearMovementRemainingMS;

			linearMovementAnimationDelay = 0;
			linearMovementAnimationStopped = false;

		}
	
	public void startLinearMovementDelayedAnimation(int p_DurationMS, int delay, float p_DestX, float p_DestY, float p_DestRotation){
		linearMovementRemainingMS = p_DurationMS;
		linearMovementDestX = (int) p_DestX;
		linearMovementDestY = (int) p_DestY;
		linearMovementDestRotation = (int) p_DestRotation;
		
		linearMovementTransformX = (linearMovementDestX - xPos)/linearMovementRemainingMS; 
		linearMovementTransformY = (linearMovementDestY - yPos)/linearMovementRemainingMS;
		
		linearMovementTransformRotation = (linearMovementDestRotation - rotation)/linearMovementRemainingMS;

		linearMovementAnimationDelay = delay;
		linearMovementAnimationStopped = false;
	}
	public void pauseLinearMovementAnimation() {
		linearMovementAnimationStopped = true;
	}

	public void resumeLinearMovementAnimation() {
		linearMovementAnimationStopped = false;
	}
	
	public boolean isLinearMovementAnimationStopped() { return linearMovementAnimationStopped; } 


	private void updateLinearAnimation(int elapsedMS) {
		// is the linear movement allowed?
		if (linearMovementAnimationStopped)
			return;

		if (linearMovementRemainingMS <= 0) {
			linearMovementAnimationStopped = true;
			return;
		}

		// delayed Animation Start?
		if (linearMovementAnimationDelay > 0) {
			// A delay longer than the tick swallows it. Otherwise the leftover milliseconds move
			// the container in the same tick.
			if (linearMovementAnimationDelay >= elapsedMS) {
				linearMovementAnimationDelay -= elapsedMS;
				return;
			} else {
				elapsedMS -= linearMovementAnimationDelay;
				linearMovementAnimationDelay = 0;
			}
		}

		// Snaps exactly onto the destination only when the tick overshoots the remaining time. An
		// exact tick adds the last step instead, and the next call stops the movement.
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
