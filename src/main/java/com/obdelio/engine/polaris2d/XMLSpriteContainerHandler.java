/*
 * Loads sprite container descriptions from XML resources into nested in-memory structs and keeps
 * them in a static map keyed by resource id. Constructing the handler caches the modifier struct's
 * public fields, then passes the int value of every public field of Resources2.Id to
 * loadSpriteContainerByResource. That method walks the XML with a pull parser. Under a sprites
 * section it builds sprites; under an animation section it attaches sequences and their modifiers
 * to sprites found by id. Parse progress lives in static fields shared by all loads, and explain()
 * logs the whole stored tree.
 */
package com.obdelio.engine.polaris2d;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.obdelio.StrikeFour.Main;
import com.obdelio.StrikeFour.Resources2;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class XMLSpriteContainerHandler {

	/**
	 * Written only by loadSpriteContainerByResource after a parse with no escaping exception; a
	 * resource that fails, or whose first tag is not spritecontainer, gets no entry. Loading the
	 * same id again replaces its entry.
	 */
	public static Map<Integer, SpriteContainerStruct> spriteContainers = new PHashMap<Integer, SpriteContainerStruct>();

	/**
	 * Timing and alpha settings of one modifier. Its public fields double as the XML attribute
	 * vocabulary: the loader sets any field whose name equals a modifier attribute, so a new
	 * public field here becomes a readable attribute without parser changes.
	 */
	static class SpriteContainerModifierStruct {
		public String type;
		public int duration;
		public int delay;
		public float speed;
		public int acceleration=0;
		public int startdirection=1;
		public float minalpha=0f;
		public float maxalpha=1f;

		/**
		 * Sets the public field named t to n by reflection; a boxed Float or Integer is unwrapped
		 * into a float or int field. An unknown name or a value of the wrong type is printed and
		 * otherwise ignored, leaving the field unchanged.
		 */
		public void setField(String t, Object n) {
			try {
				this.getClass().getField(t).set(this, n);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}

	}

	static class SpriteContainerAnimationSequenceStruct {
		String name;
		/**
		 * Copied from the enclosing sequence tag's maxlength; -1 stands for infinite.
		 */
		int maxlength=0;
		boolean visibility = true;
		/**
		 * Set to 1 in all four slots when the loader creates the sequence, then overridden per
		 * channel by the red, green, blue and alpha attributes.
		 */
		float[] colors = new float[4]; // rgba
		/**
		 * x then y, parsed as ints; stays 0,0 when absent.
		 */
		int position[] = new int[2];
		int rotation;

		/**
		 * Holds at most 5 modifiers; the loader skips further modifier tags once numModifiers
		 * reaches 5.
		 */
		SpriteContainerModifierStruct[] modifiers = new SpriteContainerModifierStruct[5];
		int numModifiers = 0;
	}

	static class SpriteContainerSpriteStruct {
		String id;
		String src;
		boolean center = false;
		boolean blend_one = false;

		/**
		 * Filled in order; numAnimationSequences - 1 indexes the sequence the loader is currently
		 * populating.
		 */
		SpriteContainerAnimationSequenceStruct[] animationSequences = new SpriteContainerAnimationSequenceStruct[20];
		int numAnimationSequences = 0;
	}

	static class SpriteContainerStruct {
		int numSprites = 0;
		/**
		 * The container defaults to centered, while each sprite defaults to not centered.
		 */
		boolean center = true;
		/**
		 * Fixed capacity of 16; sprite tags beyond that are ignored by the loader.
		 */
		SpriteContainerSpriteStruct[] sprites = new SpriteContainerSpriteStruct[16];
		
		/**
		 * Linear scan over the first numSprites entries that returns the index of the first whose
		 * id matches. String.matches treats the argument as a regular expression, so a lookup of
		 * "a.b" would also match an id "axb". Returns -1 when none match, which makes the loader
		 * skip creating a sequence.
		 */
		public int getMatchingSpriteById(String id) {
			for (int t = 0; t < numSprites; t++) {
				if (this.sprites[t].id.matches(id))
					return t;
			}
			return -1;
		}
	}

	/**
	 * Container being built by the current load; replaced at the start of each call and stored in
	 * the map only on success.
	 */
	private static SpriteContainerStruct tmpContainer;
	/**
	 * Section the parser is in, SPRITES or ANIMATION. Set by the sprites and animation tags and
	 * not reset between loads, so it starts at SPRITES only for the first load.
	 */
	private static int xmlPosition = 0;
	/**
	 * Public fields of the modifier struct, cached by the constructor; the modifier parsing loop
	 * iterates over it, so it must be set before any load.
	 */
	private static Field[] spriteContainerModifierStructFields;
	/**
	 * Index of the sprite named by the latest animation sprite tag, or -1 when its id matched
	 * nothing; modifier tags attach to this sprite's last sequence.
	 */
	private static int xmlCurrentSequenceSpriteId;
	/**
	 * Name and length from the most recent sequence tag, copied into each sequence created for the
	 * sprite tags that follow it until the next sequence tag.
	 */
	private static String xmlCurrentSequenceName;
	private static int xmlCurrentSequenceLength;

	private final static int SPRITES = 0;
	private final static int ANIMATION = 1;

	/**
	 * Writes every stored container to the info log as an indented tree of container, sprites,
	 * sequences and modifiers. It only reads the map.
	 */
	public static void explain() {

		Iterator it = XMLSpriteContainerHandler.spriteContainers.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			Log.i("XMLSpriteContainerHandler - explain",
					"XMLContainer: " + pairs.getKey());
			Log.i("XMLSpriteContainerHandler - explain", "numSprites: "
					+ ((SpriteContainerStruct) pairs.getValue()).numSprites);
			Log.i("XMLSpriteContainerHandler - explain", "center: "
					+ ((SpriteContainerStruct) pairs.getValue()).center);

			for (int t = 0; t < ((SpriteContainerStruct) pairs.getValue()).numSprites; t++) {
				SpriteContainerSpriteStruct sprite = ((SpriteContainerStruct) pairs
						.getValue()).sprites[t];

				Log.i("XMLSpriteContainerHandler - explain",
						"\t\tsprite/id: " + sprite.id);
				Log.i("XMLSpriteContainerHandler - explain",
						"\t\tnumAnimationSequences: " + sprite.numAnimationSequences);
				Log.i("XMLSpriteContainerHandler - explain", "\t\tsrc: "
						+ sprite.src);
				Log.i("XMLSpriteContainerHandler - explain", "\t\tcenter: "
						+ sprite.center);
				Log.i("XMLSpriteContainerHandler - explain", "\t\tblend_one: "
						+ sprite.blend_one);

				for (int c = 0; c < sprite.numAnimationSequences; c++) {
					SpriteContainerAnimationSequenceStruct sequence = sprite.animationSequences[c];

					Log.i("XMLSpriteContainerHandler - explain",
							"\t\t\t\tanimationsequence: " + sequence.name);
					Log.i("XMLSpriteContainerHandler - explain",
							"\t\t\t\tnumModifiers: " + sequence.numModifiers);
					Log.i("XMLSpriteContainerHandler - explain",
							"\t\t\t\tmaxlength: " + sequence.maxlength);
					Log.i("XMLSpriteContainerHandler - explain",
							"\t\t\t\tcolors: " + sequence.colors[0] + " "
									+ sequence.colors[1] + " " + sequence.colors[2] + " "
									+ sequence.colors[3]);
					int m = 0;

					for (; m < sequence.numModifiers; m++) {
						SpriteContainerModifierStruct modifier = sprite.animationSequences[c].modifiers[m];

						Log.i("XMLSpriteContainerHandler - explain",
								"\t\t\t\t\t\tmodifier: " + modifier.type);
						Log.i("XMLSpriteContainerHandler - explain",
								"\t\t\t\t\t\tacceleration: "
										+ modifier.acceleration);
						Log.i("XMLSpriteContainerHandler - explain",
								"\t\t\t\t\t\tdelay: " + modifier.delay);
						Log.i("XMLSpriteContainerHandler - explain",
								"\t\t\t\t\t\tduration: " + modifier.duration);
						Log.i("XMLSpriteContainerHandler - explain",
								"\t\t\t\t\t\tstartdirection: "
										+ modifier.startdirection);
						Log.i("XMLSpriteContainerHandler - explain",
								"\t\t\t\t\t\tspeed: " + modifier.speed);

						Log.i("XMLSpriteContainerHandler - explain",
								"\t\t\t\t\t\tminalpha: " + modifier.minalpha);
						Log.i("XMLSpriteContainerHandler - explain",
								"\t\t\t\t\t\tmaxalpha: " + modifier.maxalpha);
					}

				}
			}
		}
	}

	/**
	 * Parses XML resource res; on success stores the result in spriteContainers under res and
	 * returns true. Returns false without storing anything when the first start tag is not
	 * spritecontainer or any exception escapes the per-attribute handlers. The finally block
	 * closes the parser either way.
	 */
	public static boolean loadSpriteContainerByResource(int res) {

		tmpContainer = new SpriteContainerStruct();
		XmlResourceParser xpp = null;
		try {
			// Becomes true at the root tag; until then any other start tag ends the load.
			boolean isSpriteContainer = false;

			xpp = Main.context.getResources().getXml(res);
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = xpp.getName();

					// Names are compared with String.matches, a full regular-expression match; the
					// literal names used contain no special characters, so they act as exact
					// comparisons.
					if (name.matches("spritecontainer")) {
						isSpriteContainer = true;
						for (int t = 0; t < xpp.getAttributeCount(); t++)
							try {
								if (xpp.getAttributeName(t).matches("center")) {
									// Any value other than true, case ignored, turns centering
									// off; center="yes" gives false.
									if (xpp.getAttributeValue(t)
											.equalsIgnoreCase("true"))
										tmpContainer.center = true;
									else
										tmpContainer.center = false;
								}
							} catch (Exception e) {

							}

					} else if (!isSpriteContainer) {
						return false;
					}

					if (name.matches("sprites"))
						xmlPosition = SPRITES;

					// A sprite tag defines a sprite only in the sprites section; inside animation
					// the same tag name starts a sequence instead, handled below.
					if (xmlPosition == SPRITES && name.matches("sprite")
							&& tmpContainer.numSprites < 16) {
						tmpContainer.sprites[tmpContainer.numSprites] = new SpriteContainerSpriteStruct();

						for (int t = 0; t < xpp.getAttributeCount(); t++)
							try {

								if (xpp.getAttributeName(t).matches("id"))
									tmpContainer.sprites[tmpContainer.numSprites].id = xpp
											.getAttributeValue(t);
								if (xpp.getAttributeName(t).matches("src"))
									tmpContainer.sprites[tmpContainer.numSprites].src = xpp
											.getAttributeValue(t);

								// Only the value one sets blend_one; other values leave the
								// default false.
								if (xpp.getAttributeName(t).matches("blending"))
									if (xpp.getAttributeValue(t)
											.equalsIgnoreCase("one"))
										tmpContainer.sprites[tmpContainer.numSprites].blend_one = true;

								if (xpp.getAttributeName(t).matches("center")) {
									if (xpp.getAttributeValue(t)
											.equalsIgnoreCase("true"))
										tmpContainer.sprites[tmpContainer.numSprites].center = true;
									else
										tmpContainer.sprites[tmpContainer.numSprites].center = false;
								}

							} catch (Exception e) {

							}
						// Counted even when id or src is absent, so the slot still occupies one of
						// the 16.
						tmpContainer.numSprites++;

					}

					if (name.matches("animation"))
						xmlPosition = ANIMATION;

					// A sequence tag creates nothing itself; it only records the name and length
					// used by the sprite tags after it.
					if (xmlPosition == ANIMATION && name.matches("sequence"))
						for (int t = 0; t < xpp.getAttributeCount(); t++)
							try {
								if (xpp.getAttributeName(t).matches("name"))
									xmlCurrentSequenceName = xpp
											.getAttributeValue(t);
								if (xpp.getAttributeName(t).matches("maxlength")) {
									// infinite maps to -1; any other value must parse as an int,
									// otherwise the exception is swallowed and the previous length
									// stays in effect.
									if (xpp.getAttributeValue(t).matches("infinite"))
										xmlCurrentSequenceLength = -1;
									else xmlCurrentSequenceLength = Integer.parseInt((xpp.getAttributeValue(t)));
								}
							} catch (Exception e) {
							}

					if (xmlPosition == ANIMATION && name.matches("sprite")) {
						for (int t = 0; t < xpp.getAttributeCount(); t++)
							try {
								// The appearance attributes below write to the sequence created
								// here, addressed as numAnimationSequences - 1, so the id
								// attribute needs to come before them.
								if (xpp.getAttributeName(t).matches("id")) {

									xmlCurrentSequenceSpriteId = tmpContainer
											.getMatchingSpriteById(xpp
													.getAttributeValue(t));

									// When the id matches no sprite the index is -1, no sequence
									// is added, and the attribute writes below raise array index
									// exceptions that the catch discards.
									if (xmlCurrentSequenceSpriteId>=0) {
										// The new sequence takes the pending name and length from
										// the last sequence tag.
										tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences] = new SpriteContainerAnimationSequenceStruct();
										tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences].name = xmlCurrentSequenceName;
										tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences].maxlength = xmlCurrentSequenceLength;
										tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences].colors[0] = 1f;
										tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences].colors[1] = 1f;
										tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences].colors[2] = 1f;
										tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences].colors[3] = 1f;

										// After this increment, numAnimationSequences - 1 is the
										// index of the new sequence for the following attributes
										// and modifier tags.
										tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences++;
									}
								}

								if (xpp.getAttributeName(t).matches(
										"visibility")) {

									if (xpp.getAttributeValue(t)
											.equalsIgnoreCase("true"))
										tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].visibility = true;
									else
										tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].visibility = false;

								}
								// Colors are floats, so alpha="0.5" sets colors[3] to 0.5; x, y
								// and rotation below must be integers, and a non-numeric value
								// throws and is skipped.
								if (xpp.getAttributeName(t).matches("red"))
									tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].colors[0] = Float
											.parseFloat(xpp.getAttributeValue(t));
								if (xpp.getAttributeName(t).matches("green"))
									tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].colors[1] = Float
											.parseFloat(xpp.getAttributeValue(t));
								if (xpp.getAttributeName(t).matches("blue"))
									tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].colors[2] = Float
											.parseFloat(xpp.getAttributeValue(t));
								if (xpp.getAttributeName(t).matches("alpha"))
									tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].colors[3] = Float
											.parseFloat(xpp.getAttributeValue(t));

								if (xpp.getAttributeName(t).matches("x"))
									tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].position[0] = Integer
											.parseInt(xpp.getAttributeValue(t));
								if (xpp.getAttributeName(t).matches("y"))
									tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].position[1] = Integer
											.parseInt(xpp.getAttributeValue(t));

								if (xpp.getAttributeName(t).matches("rotation"))
									tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].rotation = Integer
											.parseInt(xpp.getAttributeValue(t));

							} catch (Exception e) {
							}

					}

					// Modifiers attach only after a matched animation sprite tag, and stop at 5
					// per sequence.
					if (xmlPosition == ANIMATION
							&& name.matches("modifier")
							&& xmlCurrentSequenceSpriteId >= 0
							&& tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].numModifiers < 5) {

						// Slot for the new modifier in the current sprite's last sequence.
						int mod = tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].numModifiers;
						tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].modifiers[mod] = new SpriteContainerModifierStruct();

						for (int t = 0; t < xpp.getAttributeCount(); t++) {
							try {
								if (xpp.getAttributeName(t)
										.matches("duration")) {
									// Handled before the reflective loop because infinite is not
									// an int. The loop also matches the duration field: a number
									// is written again with the same value, while for infinite its
									// parseInt throws after -1 is already stored, and the catch
									// absorbs it.
									if (xpp.getAttributeValue(t).matches("infinite"))
										tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].modifiers[mod].duration = -1;
									else tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].modifiers[mod].duration = Integer
											.parseInt(xpp.getAttributeValue(t));
								}

								// set any public modifier field named by the attribute, converted to the field's type
								for (int c = 0; c < spriteContainerModifierStructFields.length; c++) {
									if (xpp.getAttributeName(t)
											.matches(spriteContainerModifierStructFields[c]
													.getName())) {

										// getName yields float, int or boolean for primitive
										// fields and java.lang.String for String, which the
										// case-insensitive comparison accepts. For example
										// type="fade" sets the String field to fade, and
										// delay="200" passes Integer 200 to setField.
										String type = spriteContainerModifierStructFields[c]
												.getType().getName();

										if (type.equalsIgnoreCase("string")
												|| type.equalsIgnoreCase("java.Lang.String"))
											tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].modifiers[mod]
													.setField(
															xpp.getAttributeName(t),
															xpp.getAttributeValue(t));

										if (type.equalsIgnoreCase("float"))
											tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].modifiers[mod]
													.setField(
															xpp.getAttributeName(t),
															Float.parseFloat(xpp
																	.getAttributeValue(t)));

										if (type.equalsIgnoreCase("int")
												|| type.equalsIgnoreCase("integer"))
											tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].modifiers[mod]
													.setField(
															xpp.getAttributeName(t),
															Integer.parseInt(xpp
																	.getAttributeValue(t)));

										if (type.equalsIgnoreCase("boolean")) {
											if (xpp.getAttributeValue(t)
													.equalsIgnoreCase("true"))
												tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].modifiers[mod]
														.setField(
																xpp.getAttributeName(t),
																true);
											else
												tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].modifiers[mod]
														.setField(
																xpp.getAttributeName(t),
																false);

										}

										// Field names are unique, so the scan stops at the first
										// match.
										break;
									}
								}

							} catch (Exception e) {
							}
						}

						// Counted even if some attributes failed to parse; those fields keep their
						// defaults.
						tmpContainer.sprites[xmlCurrentSequenceSpriteId].animationSequences[tmpContainer.sprites[xmlCurrentSequenceSpriteId].numAnimationSequences - 1].numModifiers++;

					}

				}
				eventType = xpp.next();

			}
		} catch (Exception e) {

			// Any error not caught per attribute lands here, and the partly built container is
			// discarded.
			Log.i("XMLSpriteContainerHandler exception:", e.toString());
			e.printStackTrace();
			return false;
		} finally {
			if (xpp != null)
				xpp.close();
		}

		// Reached only when the document was read to its end without an escaping exception.
		spriteContainers.put(res, tmpContainer);

		return true;
	}

	/**
	 * Loads every container listed by Resources2.Id. The modifier field cache is filled first
	 * because the loader reads it. The result of each load is ignored, so a resource that is not a
	 * sprite container just fails its load.
	 */
	public XMLSpriteContainerHandler() {
		Field[] fields;

		spriteContainerModifierStructFields = SpriteContainerModifierStruct.class
				.getFields();
		fields = Resources2.Id.class.getFields();

		// LIST ALL RESOURCES FROM AUTO-GENERATED-CLASS
		for (Field field : fields) {
			try {
				// getInt(null) reads the static int value of each field.
				XMLSpriteContainerHandler.loadSpriteContainerByResource(field
						.getInt(null));

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		}
	}

}
