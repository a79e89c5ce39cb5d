/*
 * Holds a fixed-size table of image descriptions, each with a name, a group prefix, a pixel width
 * and height and four texture coordinates, indexed by the integer ids declared in the nested game
 * and menu classes. Creating a Textures instance fills the static table, so entries exist only
 * after the first construction, and each further construction replaces every entry with a fresh
 * object. Other code refers to images by these ids, as GearAnimation does with Textures.game.gears
 * and Textures.game.chains.
 */
package com.obdelio.StrikeFour;

public final class Textures {
	
	/**
	 * Size of the table; the highest id in use is 279, so indices 0, 27 to 249 and 280 to 499 stay
	 * null.
	 */
	public static final int MAX_TEXTURES = 500;
	
	/**
	 * Shared by all instances; an id outside 0 to 499 throws ArrayIndexOutOfBoundsException, and
	 * an unused slot reads as null.
	 */
	public static final TextureData[] textureData = new TextureData[MAX_TEXTURES];
	
	/**
	 * TextureData is a non-static inner class, so its objects need an enclosing Textures instance,
	 * which this constructor supplies.
	 */
	Textures()
	{
		
		
// Each entry passes, in order, the name, the prefix, width and height in pixels, then u0, v0, u1
// and v1; names such as avatar, bg800, button and purisa appear under both prefixes, and their
// distinct ids keep them apart.
textureData[game.avatar] = new TextureData("avatar", "game", 167, 180, 0.0, 0.78515625, 0.162109375, 0.9599609375);
textureData[game.badgebronze] = new TextureData("badgebronze", "game", 11, 12, 0.9765625, 0.494140625, 0.986328125, 0.5048828125);
textureData[game.badgegold] = new TextureData("badgegold", "game", 11, 13, 0.9765625, 0.4775390625, 0.986328125, 0.4892578125);
textureData[game.badgesilver] = new TextureData("badgesilver", "game", 11, 12, 0.9765625, 0.509765625, 0.986328125, 0.5205078125);
textureData[game.bg800] = new TextureData("bg800", "game", 480, 800, 0.0, 0.0, 0.4677734375, 0.7802734375);
textureData[game.button] = new TextureData("button", "game", 205, 95, 0.47265625, 0.6689453125, 0.671875, 0.7607421875);
textureData[game.chains] = new TextureData("chains", "game", 272, 22, 0.298828125, 0.86328125, 0.5634765625, 0.8837890625);
textureData[game.fast_off] = new TextureData("fast_off", "game", 55, 51, 0.689453125, 0.78515625, 0.7421875, 0.833984375);
textureData[game.fast_on] = new TextureData("fast_on", "game", 55, 51, 0.7470703125, 0.78515625, 0.7998046875, 0.833984375);
textureData[game.field] = new TextureData("field", "game", 454, 485, 0.47265625, 0.0, 0.9150390625, 0.47265625);
textureData[game.gameoverbg] = new TextureData("gameoverbg", "game", 52, 84, 0.6767578125, 0.6689453125, 0.7265625, 0.75);
textureData[game.gears] = new TextureData("gears", "game", 131, 120, 0.1669921875, 0.78515625, 0.2939453125, 0.9013671875);
textureData[game.glowblue] = new TextureData("glowblue", "game", 76, 76, 0.7314453125, 0.6689453125, 0.8046875, 0.7421875);
textureData[game.glowgold] = new TextureData("glowgold", "game", 76, 76, 0.8095703125, 0.6689453125, 0.8828125, 0.7421875);
textureData[game.glowred] = new TextureData("glowred", "game", 76, 76, 0.8876953125, 0.6689453125, 0.9609375, 0.7421875);
textureData[game.lowblue] = new TextureData("lowblue", "game", 76, 76, 0.298828125, 0.78515625, 0.3720703125, 0.8583984375);
textureData[game.lowred] = new TextureData("lowred", "game", 76, 76, 0.376953125, 0.78515625, 0.4501953125, 0.8583984375);
textureData[game.purisa] = new TextureData("purisa", "game", 512, 192, 0.47265625, 0.4775390625, 0.9716796875, 0.6640625);
textureData[game.selectorbg] = new TextureData("selectorbg", "game", 70, 450, 0.919921875, 0.0, 0.9873046875, 0.4384765625);
textureData[game.smoke] = new TextureData("smoke", "game", 49, 22, 0.919921875, 0.443359375, 0.966796875, 0.4638671875);
textureData[game.speaker_off] = new TextureData("speaker_off", "game", 52, 50, 0.8046875, 0.78515625, 0.8544921875, 0.8330078125);
textureData[game.speaker_on] = new TextureData("speaker_on", "game", 52, 50, 0.859375, 0.78515625, 0.9091796875, 0.8330078125);
textureData[game.stars] = new TextureData("stars", "game", 21, 21, 0.9716796875, 0.443359375, 0.9912109375, 0.462890625);
textureData[game.tubeblue] = new TextureData("tubeblue", "game", 76, 76, 0.455078125, 0.78515625, 0.5283203125, 0.8583984375);
textureData[game.tubegold] = new TextureData("tubegold", "game", 76, 76, 0.533203125, 0.78515625, 0.6064453125, 0.8583984375);
textureData[game.tubered] = new TextureData("tubered", "game", 76, 76, 0.611328125, 0.78515625, 0.6845703125, 0.8583984375);
// Menu entries start at id 250, leaving ids 27 to 249 unused between the two groups.
textureData[menu.androidskatermirror] = new TextureData("androidskatermirror", "menu", 108, 134, 0.7470703125, 0.0, 0.8515625, 0.1298828125);
textureData[menu.androidskater] = new TextureData("androidskater", "menu", 108, 134, 0.8564453125, 0.0, 0.9609375, 0.1298828125);
textureData[menu.avatar] = new TextureData("avatar", "menu", 167, 180, 0.580078125, 0.0, 0.7421875, 0.1748046875);
textureData[menu.badgebronze] = new TextureData("badgebronze", "menu", 11, 12, 0.98046875, 0.0244140625, 0.990234375, 0.03515625);
textureData[menu.badgegold] = new TextureData("badgegold", "menu", 11, 13, 0.9658203125, 0.0244140625, 0.9755859375, 0.0361328125);
textureData[menu.badgesilver] = new TextureData("badgesilver", "menu", 11, 12, 0.9658203125, 0.041015625, 0.9755859375, 0.0517578125);
textureData[menu.bg800] = new TextureData("bg800", "menu", 480, 800, 0.0, 0.0, 0.4677734375, 0.7802734375);
textureData[menu.bgleft800] = new TextureData("bgleft800", "menu", 52, 800, 0.47265625, 0.0, 0.5224609375, 0.7802734375);
textureData[menu.button] = new TextureData("button", "menu", 205, 95, 0.580078125, 0.1796875, 0.779296875, 0.271484375);
// The _de entries are separate images with their own sizes, for example 350 by 81 here against 350
// by 84 for headerlocalgame.
textureData[menu.headerlocalgame_de] = new TextureData("headerlocalgame_de", "menu", 350, 81, 0.50390625, 0.78515625, 0.8447265625, 0.86328125);
textureData[menu.headerlocalgame] = new TextureData("headerlocalgame", "menu", 350, 84, 0.580078125, 0.462890625, 0.9208984375, 0.5439453125);
textureData[menu.headeroptions_de] = new TextureData("headeroptions_de", "menu", 241, 83, 0.580078125, 0.548828125, 0.814453125, 0.62890625);
textureData[menu.headeroptions] = new TextureData("headeroptions", "menu", 232, 92, 0.580078125, 0.2763671875, 0.8056640625, 0.365234375);
textureData[menu.headerplayonline_de] = new TextureData("headerplayonline_de", "menu", 372, 78, 0.50390625, 0.8681640625, 0.8662109375, 0.943359375);
textureData[menu.headerplayonline] = new TextureData("headerplayonline", "menu", 329, 91, 0.580078125, 0.3701171875, 0.900390625, 0.4580078125);
textureData[menu.headerstrikefour] = new TextureData("headerstrikefour", "menu", 329, 82, 0.580078125, 0.6337890625, 0.900390625, 0.712890625);
textureData[menu.loading] = new TextureData("loading", "menu", 50, 50, 0.8193359375, 0.548828125, 0.8671875, 0.5966796875);
textureData[menu.popupbg] = new TextureData("popupbg", "menu", 52, 84, 0.90234375, 0.2763671875, 0.9521484375, 0.357421875);
textureData[menu.purisa] = new TextureData("purisa", "menu", 512, 192, 0.0, 0.78515625, 0.4990234375, 0.9716796875);
textureData[menu.rate] = new TextureData("rate", "menu", 90, 90, 0.8759765625, 0.1796875, 0.962890625, 0.2666015625);
textureData[menu.selectorarrow] = new TextureData("selectorarrow", "menu", 36, 32, 0.7470703125, 0.134765625, 0.78125, 0.1650390625);
textureData[menu.selectorbg] = new TextureData("selectorbg", "menu", 36, 32, 0.7861328125, 0.134765625, 0.8203125, 0.1650390625);
textureData[menu.shadowleft800] = new TextureData("shadowleft800", "menu", 50, 800, 0.52734375, 0.0, 0.5751953125, 0.7802734375);
textureData[menu.spacer] = new TextureData("spacer", "menu", 408, 34, 0.580078125, 0.7177734375, 0.9775390625, 0.75);
textureData[menu.stain1] = new TextureData("stain1", "menu", 90, 95, 0.7841796875, 0.1796875, 0.87109375, 0.271484375);
textureData[menu.stain2] = new TextureData("stain2", "menu", 90, 90, 0.810546875, 0.2763671875, 0.8974609375, 0.36328125);
textureData[menu.stain3] = new TextureData("stain3", "menu", 55, 48, 0.8720703125, 0.548828125, 0.9248046875, 0.5947265625);
textureData[menu.stars] = new TextureData("stars", "menu", 21, 21, 0.9658203125, 0.0, 0.9853515625, 0.01953125);
textureData[menu.testrect] = new TextureData("testrect", "menu", 64, 64, 0.92578125, 0.462890625, 0.9873046875, 0.5244140625);
textureData[menu.upgrade] = new TextureData("upgrade", "menu", 80, 80, 0.9052734375, 0.3701171875, 0.982421875, 0.447265625);
	}
	
	
	/**
	 * Plain record of one image; all fields are public and mutable, and nothing here checks that
	 * width and height agree with the coordinate span.
	 */
	public class TextureData
	{
		public String name;
		public String prefix;
		public int width,height;
		/**
		 * Always length four, filled as [u0, v0, u1, v1]; for bg800 in both groups this is [0.0,
		 * 0.0, 0.4677734375, 0.7802734375].
		 */
		public double[] texCoords = new double[4];
		
		/**
		 * Copies the eight arguments into the fields; the field initialiser creates a new
		 * coordinate array for each instance, so entries never share one.
		 */
		TextureData(String nameParam,String prefixParam,int widthParam,int heightParam,double u0,double v0,double u1,double v1)
		{
			name = nameParam;
			prefix = prefixParam;
			width = widthParam;
			height = heightParam;
			texCoords[0] = u0;
			texCoords[1] = v0;
			texCoords[2] = u1;
			texCoords[3] = v1;
		}
	}

	
	/**
	 * Ids for images with prefix "game", numbered consecutively from 1 to 26 in alphabetical order
	 * of name; id 0 is never assigned. Static constants are allowed in this inner class because
	 * each is a compile-time constant.
	 */
	public final class game {
		public static final int avatar = 1;
		public static final int badgebronze = 2;
		public static final int badgegold = 3;
		public static final int badgesilver = 4;
		public static final int bg800 = 5;
		public static final int button = 6;
		public static final int chains = 7;
		public static final int fast_off = 8;
		public static final int fast_on = 9;
		public static final int field = 10;
		public static final int gameoverbg = 11;
		/**
		 * GearAnimation builds its gear sprites from this id and its peg sprites from chains.
		 */
		public static final int gears = 12;
		public static final int glowblue = 13;
		public static final int glowgold = 14;
		public static final int glowred = 15;
		public static final int lowblue = 16;
		public static final int lowred = 17;
		public static final int purisa = 18;
		public static final int selectorbg = 19;
		public static final int smoke = 20;
		public static final int speaker_off = 21;
		public static final int speaker_on = 22;
		public static final int stars = 23;
		public static final int tubeblue = 24;
		public static final int tubegold = 25;
		public static final int tubered = 26;
	}

	
	/**
	 * Ids for images with prefix "menu", numbered consecutively from 250 to 279; a new id must
	 * stay below MAX_TEXTURES and must not reuse an existing one, or its entry would overwrite
	 * another in textureData.
	 */
	public final class menu {
		public static final int androidskatermirror = 250;
		public static final int androidskater = 251;
		public static final int avatar = 252;
		public static final int badgebronze = 253;
		public static final int badgegold = 254;
		public static final int badgesilver = 255;
		public static final int bg800 = 256;
		public static final int bgleft800 = 257;
		public static final int button = 258;
		public static final int headerlocalgame_de = 259;
		public static final int headerlocalgame = 260;
		public static final int headeroptions_de = 261;
		public static final int headeroptions = 262;
		public static final int headerplayonline_de = 263;
		public static final int headerplayonline = 264;
		public static final int headerstrikefour = 265;
		public static final int loading = 266;
		public static final int popupbg = 267;
		public static final int purisa = 268;
		public static final int rate = 269;
		public static final int selectorarrow = 270;
		public static final int selectorbg = 271;
		public static final int shadowleft800 = 272;
		public static final int spacer = 273;
		public static final int stain1 = 274;
		public static final int stain2 = 275;
		public static final int stain3 = 276;
		public static final int stars = 277;
		public static final int testrect = 278;
		public static final int upgrade = 279;
	}

}
