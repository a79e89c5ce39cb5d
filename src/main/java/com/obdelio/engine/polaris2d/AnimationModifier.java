/*
 * Tracks the timing of one sprite modifier: a start delay, a remaining duration and an
 * acceleration ramp. Each update call spends the frame's milliseconds on these counters in order:
 * delay first, then the duration cap, then the ramp. It returns how many milliseconds the modifier
 * actually used.
 */
package com.obdelio.engine.polaris2d;

public class AnimationModifier
{
	// Variables
	private int startDelayLeft;
	protected int durationLeft;
	private int accelerationMSLeft;
	private int accelerationMSTotal;
	
	protected float speed;
	/**
	 * Stays 1.0 when no acceleration is set; otherwise it rises linearly toward 1.0 as the ramp is
	 * used up.
	 */
	protected float accelerationFactor; // out of 1.0
	
	AnimationModifier(XMLSpriteContainerHandler.SpriteContainerModifierStruct modifierData)
	{
		startDelayLeft 		= 0;
		durationLeft 		= 0;
		accelerationMSLeft 	= 0;
		accelerationMSTotal = 0;
		speed 				= 0;
		accelerationFactor 	= 1.0f;
		
		startDelayLeft = modifierData.delay;
		
		durationLeft = modifierData.duration;
		
		accelerationMSLeft = 0;
		if (modifierData.acceleration != 0)
		{
			accelerationMSLeft = modifierData.acceleration;
			accelerationMSTotal = modifierData.acceleration;
		}
		
		speed = modifierData.speed;
	}
	

	public int update(Sprite sprite, int elapsedMS)
	{     
		int consumedMS = 0;
		// A duration of -1 runs without limit: it is never clamped and never decremented.
		if (durationLeft != 0) // 0 means the modifier is no longer needed.
		{
			if (startDelayLeft > 0 && elapsedMS < startDelayLeft)
			{
				startDelayLeft -= elapsedMS;
			}
			else
			{
				// The frame crosses the end of the delay, so only the remainder counts. Example:
				// delay 30 and elapsed 50 leave 20 ms of use.
				if (startDelayLeft > 0)
				{
					elapsedMS -= startDelayLeft;
					startDelayLeft = 0; // Start delay finished.
				}
				
				if (elapsedMS > durationLeft && durationLeft != -1)
				{
					elapsedMS = durationLeft;
				}
				
				if (accelerationMSLeft > 0)
				{
					if (accelerationMSLeft < elapsedMS) // The frame is greater than the amount of acceleration remaining.
					{
						accelerationMSLeft = 0;
						accelerationFactor = 1.0f;
					}
					else
					{
						accelerationMSLeft -= elapsedMS;
						// Example: total 200 and left 200, then 50 ms elapse, so left becomes 150
						// and the factor is (1/200)*50 = 0.25.
						accelerationFactor = (1.0f/accelerationMSTotal)*(accelerationMSTotal-accelerationMSLeft);
					}
				}
				
				if (durationLeft > 0)
				{
					durationLeft -= elapsedMS;
				}
				consumedMS = elapsedMS;
			}
		}
		return consumedMS; // Time used by this modifier; 0 while still in the start delay.
	}
}
