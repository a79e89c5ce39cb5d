/*
 * Loads every raw resource whose text ends in .wav or .mp3 into one SoundPool and plays them by
 * resource id through static methods. The constructor makes two passes over the Resources2.Raw
 * fields. The first counts matching files to size the table and the pool; the second fills the
 * rows. Play methods find a row by linear search, scale by the current music stream volume, and do
 * nothing when sound is disabled or the row is locked. The play methods use audioManager and
 * soundPool, so the constructor must run before sound is enabled and played.
 */
package com.obdelio.engine.polaris2d;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.media.AudioManager;
import android.media.SoundPool;

import com.obdelio.StrikeFour.Resources2;
import com.obdelio.StrikeFour.Run;

import java.lang.reflect.Field;

public class Audio
{
	static private int numSFX = 0;
	static private SoundPool soundPool = null;
	static private AudioManager audioManager;
	static private boolean soundEnabled = false;
	/**
	 * One row per loaded sound: [0] resource id, [1] SoundPool sound id, [2] lock flag where 1
	 * blocks playback.
	 */
	static private int[][] soundHolder;

	public Audio(Context context)
	{
		Run.instance.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		Field[] r = Resources2.Raw.class.getFields();
		Resources res = context.getResources();
		numSFX = 0;	
		for ( Field f : r )
		{
			try
			{
				// Any field whose text cannot be read is only logged and skipped, so it is not
				// counted.
				String filename = res.getText(f.getInt(null)).toString();
				if (filename.endsWith(".wav") || filename.endsWith(".mp3"))
				{
					numSFX++;
				}
			}
			catch (NotFoundException e) {e.printStackTrace();}
			catch (IllegalArgumentException e) {e.printStackTrace();}
			catch (IllegalAccessException e) {e.printStackTrace();}
		}
		
		// The second pass must apply the same filter as the first, or its index would run past the
		// rows sized here.
		soundHolder = new int[numSFX][3];
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		soundPool = new SoundPool(numSFX, AudioManager.STREAM_MUSIC, 0);

		numSFX = 0; // It was just a counter so re use.
		for ( Field f : r )
		{
			try
			{
				String filename = res.getText(f.getInt(null)).toString();
				if (filename.endsWith(".wav") || filename.endsWith(".mp3"))
				{
					// For a static field the object argument to getInt is ignored, so this is the
					// same resource id that is passed to load.
					soundHolder[numSFX][0] = f.getInt(0);
					soundHolder[numSFX][1] = soundPool.load(context, f.getInt(null), 1);
					soundHolder[numSFX][2] = 0;
					numSFX++;
				}
			}
			catch (NotFoundException e) {e.printStackTrace();}
			catch (IllegalArgumentException e) {e.printStackTrace();}
			catch (IllegalAccessException e) {e.printStackTrace();}
		}
	}
	
	static public void enableSound()
	{
		soundEnabled = true;
	}
	
	static public void disableSound()
	{
		soundEnabled = false;
	}
	
	static public boolean isSoundEnabled()
	{
		return soundEnabled;
	}
	
	static public void play(int resourceID)
	{
		if (soundEnabled)
		{
			float streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Converts the stream level to a 0 to 1 ratio. Example: level 5 of a maximum of 15
			// gives about 0.333.
			streamVolume = streamVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			for (int index=0;index<numSFX;index++)
			{
				if (soundHolder[index][0] == resourceID)
				{
					if (soundHolder[index][2] == 0)
					{
						soundPool.play(soundHolder[index][1], streamVolume, streamVolume, 1, 0, 1f);
					}
					// The search stops at the first matching row, so a locked sound is skipped
					// rather than searched for again.
					break;
				}
			}
		}
	}
	
	static public void playVolume(int resourceID, float volume) //max volume = 1.0f
	{
		if (soundEnabled)
		{
			float streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Example: level 5 of 15 with volume 0.5 gives about 0.167.
			streamVolume = (streamVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * volume;
			
			for (int index=0;index<numSFX;index++)
			{
				if (soundHolder[index][0] == resourceID)
				{
					if (soundHolder[index][2] == 0)
					{
						soundPool.play(soundHolder[index][1], streamVolume, streamVolume, 1, 0, 1f);
					}
					break;
				}
			}
		}
	}
	
	static public void playLooped(int resourceID, int numPlays)
	{
		if (soundEnabled)
		{
			float streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			for (int index=0;index<numSFX;index++)
			{
				if (soundHolder[index][0] == resourceID)
				{
					if (soundHolder[index][2] == 0)
					{
						// SoundPool's loop count is extra repeats, so numPlays 3 passes 2 and
						// plays three times; numPlays 0 passes -1, which loops forever.
						soundPool.play(soundHolder[index][1], streamVolume, streamVolume, 1, numPlays-1, 1f);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Only blocks later play calls for this id until unlock; no stop call is made, so a sound
	 * already playing keeps going.
	 */
	static public void lock(int resourceID)
	{
		for (int index=0;index<numSFX;index++)
		{
			if (soundHolder[index][0] == resourceID)
			{
				soundHolder[index][2] = 1;
				break;
			}
		}
	}
	
	static public void unlock(int resourceID)
	{
		for (int index=0;index<numSFX;index++)
		{
			if (soundHolder[index][0] == resourceID)
			{
				soundHolder[index][2] = 0;
				break;
			}
		}
	}
}
