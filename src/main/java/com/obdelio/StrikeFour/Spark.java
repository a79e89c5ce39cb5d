package com.obdelio.StrikeFour;

import com.obdelio.engine.polaris2d.Graphics;
import com.obdelio.engine.polaris2d.Sprite;

/**
 * A fading particle spawned where the start menu is touched.
 */
public class Spark {

	Sprite sprite = null;

	int life = 0;
	int age = 0;

	public void spawn(float x, float y) {
		try {
			// Math.round over 0 to 3 makes the ends half as likely. That gives stain1 about 1/6,
			// stain2 about 1/3, and stain3 about 1/2, since both 2 and 3 pick it.
			int spriteChoice = (int) (Math.round(Math.random() * 3));
			if (spriteChoice == 0) {
				sprite = new Sprite(Textures.menu.stain1);
			} else if (spriteChoice == 1) {
				sprite = new Sprite(Textures.menu.stain2);
			} else {
				sprite = new Sprite(Textures.menu.stain3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sprite.setCenterOffset(true);
		sprite.blend_one = false;
		sprite.xPos = x;
		sprite.yPos = y;
		sprite.color[0] = 1.0f;
		sprite.color[1] = 0.5f;
		sprite.color[2] = 0.2f;
		sprite.rotation = (float) (Math.random() * 360.0);
		sprite.setRotation((float) (Math.random() * 360.0));
		// Lifetime is 6000 to 9000 ms.
		life = 6000 + (int) (Math.random() * 3000.0);
		age = 0;
	}

	public boolean isAlive() {
		return life > 0;
	}

	public void update(int elapsedMS) {
		if (life > 0) {
			sprite.update(elapsedMS);
			life -= elapsedMS;
			age += elapsedMS;
			// Alpha fades in at age/4000 and reaches the 0.3 cap at 1200 ms. It fades out over the
			// last 2000 ms of life.
			if (age < 2000) {
				sprite.color[3] = age / 4000.0f;
			} else if (life <= 2000) {
				sprite.color[3] = life / 2000.0f;
			} else {
				sprite.color[3] = 1.0f;
			}
			if (sprite.color[3] > 0.3f) {
				sprite.color[3] = 0.3f;
			}
			// The last frame can push life below zero.
			if (sprite.color[3] < 0.0f) {
				sprite.color[3] = 0.0f;
			}
		}
	}

	public void draw() {
		if (life > 0) {
			Graphics.addSprite(sprite);
		}
	}

	public void shiftX(float dx) {
		sprite.xPos += dx;
	}

}
