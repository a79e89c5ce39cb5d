/*
 * Turns a sprite by speed per second times accelerationFactor, scaled by elapsed milliseconds.
 */
package com.obdelio.engine.polaris2d;

public class ModifierRotate extends AnimationModifier{

	ModifierRotate(XMLSpriteContainerHandler.SpriteContainerModifierStruct modifierData)
	{
		super(modifierData);
		
		speed/=1000.0f;	//convert speed from per second to per millisecond
	}
	
	@Override
	public int update(Sprite spriteToAnimate, int elapsedMS) {
		int consumedMS = super.update(spriteToAnimate, elapsedMS);
		spriteToAnimate.rotation+=(speed * accelerationFactor) * consumedMS;
		// Java's % keeps the sign, so -370 becomes -10 and 370 becomes 10.
		spriteToAnimate.rotation%=360;
		
		return consumedMS;
	}

}
