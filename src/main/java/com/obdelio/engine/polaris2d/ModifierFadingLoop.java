/*
 * Moves a sprite's alpha back and forth between minAlpha and maxAlpha at speed alpha units per
 * second, turning around at each bound and carrying any leftover change into the new direction.
 */
package com.obdelio.engine.polaris2d;

public class ModifierFadingLoop extends AnimationModifier{

	final int INC = 1;
	final int DEC = 0;
	
	float minAlpha = 0.0f;
	float maxAlpha = 1.0f;
	
	int fadingDirection = 0;
	
	ModifierFadingLoop(XMLSpriteContainerHandler.SpriteContainerModifierStruct modifierData)
	{
		super(modifierData);
		minAlpha = modifierData.minalpha;
		maxAlpha = modifierData.maxalpha;
		
		// Equal bounds are reset too; with min equal to max, the update loop would flip direction
		// forever without using up any value.
		if(minAlpha >= maxAlpha)	//bad values set proper
		{
			minAlpha = 0.0f;
			maxAlpha = 1.0f;
		}
		
		// Only INC (1) means rising; every other start value is treated as falling.
		fadingDirection = modifierData.startdirection;
	}
	
	@Override
	public int update(Sprite spriteToAnimate, int elapsedMS) {
		int consumedMS = super.update(spriteToAnimate, elapsedMS);
		
		if(consumedMS > 0)
		{
			// Example: speed 2 and 300 ms give 0.6; alpha 0.8 rising to max 1.0 uses 0.2, flips to
			// DEC, and the remaining 0.4 leaves alpha at 0.6.
			float value = (speed/1000.0f) * consumedMS;
			
			while(value > 0.0f)
			{
				if(fadingDirection == INC)
				{
					// The test is strict, so an exact fit takes the else branch: alpha is set to
					// the bound, direction flips, and value becomes 0.
					if((maxAlpha - spriteToAnimate.color[3]) > value)
					{
						spriteToAnimate.color[3]+=value;
						value = 0.0f;
					}
					else
					{
						value -= maxAlpha - spriteToAnimate.color[3];		//calculate how much excess value we have at the end
						spriteToAnimate.color[3] = maxAlpha;
						fadingDirection = DEC;
					}
				}else
				{
					if((spriteToAnimate.color[3] - minAlpha) > value)
					{
						spriteToAnimate.color[3]-=value;
						value = 0.0f;
					}
					else
					{
						value -= spriteToAnimate.color[3] - minAlpha;		//calculate how much excess value we have at the end
						spriteToAnimate.color[3] = minAlpha;
						fadingDirection = INC;
					}
				}
			}
		}

		return consumedMS;
	}

}
