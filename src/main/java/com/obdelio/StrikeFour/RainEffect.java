/*
 * Runs a pool of star sprites over one backdrop sprite, each drifting up or down at its own speed
 * and spin and wrapping to the other edge of a band as tall as the backdrop. spawnDrops must run
 * first, since it creates the backdrop and fills the drops that updateDrops, drawDrops and moveTo
 * walk. moveTo shifts the backdrop and every drop by the same x, so they stay aligned.
 */
package com.obdelio.StrikeFour;

import com.obdelio.engine.polaris2d.Graphics;
import com.obdelio.engine.polaris2d.Sprite;

/**
 * Particles drifting up or down over a backdrop sprite, wrapping around
 * inside its height.
 */
public class RainEffect {

	private static class Drop {
		private int baseX;
		private int minY;
		private float speed;
		private float spin;
		private float wrapHeight;

		public Sprite sprite;

		/**
		 * Speed is in pixels per second: zero becomes 1, and any magnitude under 10 is multiplied
		 * by 5, so 0 ends as 5, -3 as -15 and 40 stays 40.
		 */
		Drop(int x, int y, int offsetX, int minY, int wrapHeight, int speed, int spin, float size)
				throws Exception {
			this.baseX = x;
			this.minY = minY;
			this.speed = speed;
			if (this.speed == 0) {
				this.speed = 1.0f;
			}
			if (Math.abs(this.speed) < 10f) {
				this.speed *= 5;
			}
			this.spin = spin;
			this.wrapHeight = wrapHeight;
			sprite = new Sprite(Textures.game.stars);
			sprite.setCenterOffset(true);
			sprite.setX(x + offsetX);
			sprite.setY(y);
			sprite.setWidthScale(size);
			sprite.setHeightScale(size);
			sprite.setBlendingModeOne(true);
		}

		public void setOffsetX(int offsetX) {
			sprite.setX(baseX + offsetX);
		}

		public void update(int elapsedMS) {
			// At a speed of 40 and a 50 ms frame the sprite moves 2 pixels; the sign of speed
			// decides which edge it wraps from.
			sprite.yPos += (speed / 1000f) * elapsedMS;
			if (sprite.yPos <= minY && speed < 0.0f) {
				sprite.yPos = minY + wrapHeight;
			}
			if (sprite.yPos >= minY + wrapHeight && speed > 0.0f) {
				sprite.yPos = minY;
			}
			sprite.rotation += (spin / 1000f) * elapsedMS;
		}

	}

	/**
	 * Only the first dropCount entries are created and walked; spawnDrops lowers it to 30 without
	 * the high-performance renderer, while the array stays sized for 100.
	 */
	private static int dropCount = 100;
	private static Drop[] drops = new Drop[100];
	private static Sprite backdropSprite;

	public static void spawnDrops(int y) {
		if(!Graphics.highPerformanceRenderer){
			dropCount = 30;
		}
		
		try {
			backdropSprite = new Sprite(Textures.game.selectorbg);
			backdropSprite.setX(-200);
			backdropSprite.setY(y);
			backdropSprite.setBlendingModeOne(false);
			
			int width = (int) backdropSprite.texture.deviceResolutionAwareWidth;
			int height = (int) backdropSprite.texture.deviceResolutionAwareHeight;
			
			int i;

			for (i = 0; i < dropCount; i++) {
				float s = (float) (0.5 + (Math.random() * 1.5));
				int speed = (int) (Math.random() * 80);
				if(Math.random() <= 0.5){
					speed = -speed;
				}
				// Each drop starts at a random x across the backdrop, shifted by -200 like the
				// backdrop, with scale 0.5 to 2, speed magnitude under 80, spin from -50 to 50,
				// and a wrap band of the backdrop height less 20 scaled pixels.
				drops[i] = new Drop((int) (Math.random() * width),
						(int) (y + Math.random() * height), -200,
						(int) backdropSprite.getY(), height - (int) (20*Graphics.deviceResolutionFactor),
						speed, (int) (Math.random() * 100 - 50), s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateDrops(int elapsedMS) {
		int i;
		for (i = 0; i < dropCount; i++) {
			drops[i].update(elapsedMS);
		}
	}

	public static void drawDrops() {
		Graphics.addSprite(backdropSprite);
		int i;
		for (i = 0; i < dropCount; i++) {
			Graphics.addSprite(drops[i].sprite);
		}
	}

	public static void moveTo(int x) {
		backdropSprite.setX(x);
		int i;
		for (i = 0; i < dropCount; i++) {
			drops[i].setOffsetX(x);
		}
	}

	public static int getBackdropX() {
		return (int) backdropSprite.getX();
	}

	public static void setBackdropColor(float r, float g, float b) {
		backdropSprite.color[0] = r;
		backdropSprite.color[1] = g;
		backdropSprite.color[2] = b;
	}

	public static void setBackdropAlpha(float a) {
		backdropSprite.color[3] = a;
	}

}
