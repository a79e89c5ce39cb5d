package com.obdelio.engine.polaris2d;

import javax.microedition.khronos.opengles.GL11;

/**
 * Metrics for a 16 x 6 character sheet, which is 96 cells, matching fontSpacing entries 32 through
 * 127.
 */
public class PurisaFont extends Font{
	
	public static boolean ready = false;
	
	public PurisaFont(GL11 gl) 
	{
		// Static, so creating another instance resets it. It stays false if Font.setup throws.
		ready = false;	//will be set to true when set up is completed
		
		//all this variables are for our texture font to be setup correctly
		ORIGINAL_FONT_SIZE = 24;		//the original size of font characters
		CHARS_PER_ROW = 16;
		CHARS_PER_COLUMN = 6;
		SPACING_SCALE = 0.80f;
	
		//strip package and "font" from the class name to get the resource name of the font description files in res/raw
		String className = this.getClass().getName();
		// Example: com.obdelio.engine.polaris2d.PurisaFont becomes PurisaFont, then purisafont, then
		// purisa. replace removes every occurrence of "font". A name without a package separator
		// is used unchanged.
		if(className.lastIndexOf('.') > 0)
			className = className.substring(className.lastIndexOf('.')+1).replace('$', '.').toLowerCase().replace("font", "");

		
		//setup proportional fonts, indexed by ASCII code
		
		fontSpacing[32] = 16;
		fontSpacing[33] = 12;
		fontSpacing[34] = 14;
		fontSpacing[35] = 16;
		fontSpacing[36] = 17;
		fontSpacing[37] = 19;
		fontSpacing[38] = 18;
		fontSpacing[39] = 15;
		fontSpacing[40] = 16;	//(
		fontSpacing[41] = 15;	//)
		fontSpacing[42] = 19;
		fontSpacing[43] = 17;
		fontSpacing[44] = 12;
		fontSpacing[45] = 22;
		fontSpacing[46] = 13;
		fontSpacing[47] = 19;
		fontSpacing[48] = 15;
		fontSpacing[49] = 9;
		fontSpacing[50] = 20;
		fontSpacing[51] = 15;
		fontSpacing[52] = 15;
		fontSpacing[53] = 13;
		fontSpacing[54] = 12;
		fontSpacing[55] = 12;
		fontSpacing[56] = 14;
		fontSpacing[57] = 12; 
		fontSpacing[58] = 10;
		fontSpacing[59] = 9;
		fontSpacing[60] = 13;
		fontSpacing[61] = 12;
		fontSpacing[62] = 14;
		fontSpacing[63] = 15;
		fontSpacing[64] = 17;
		fontSpacing[65] = 20;
		fontSpacing[66] = 17;
		fontSpacing[67] = 19;
		fontSpacing[68] = 22;
		fontSpacing[69] = 15;
		fontSpacing[70] = 16;
		fontSpacing[71] = 18;
		fontSpacing[72] = 17;
		fontSpacing[73] = 16;
		fontSpacing[74] = 18;
		fontSpacing[75] = 20; 
		fontSpacing[76] = 18;
		fontSpacing[77] = 19;
		fontSpacing[78] = 21;
		fontSpacing[79] = 17; 
		fontSpacing[80] = 17;
		fontSpacing[81] = 20;
		fontSpacing[82] = 17; 
		fontSpacing[83] = 15;
		fontSpacing[84] = 21;
		fontSpacing[85] = 18;
		fontSpacing[86] = 19;
		fontSpacing[87] = 22;
		fontSpacing[88] = 20;
		fontSpacing[89] = 19; 
		fontSpacing[90] = 24;
		fontSpacing[91] = 12;	//[
		fontSpacing[92] = 17;
		fontSpacing[93] = 13;	//]
		fontSpacing[94] = 11;
		fontSpacing[95] = 14;
		fontSpacing[96] = 10;
		fontSpacing[97] = 15;
		fontSpacing[98] = 17;
		fontSpacing[99] = 15;
		fontSpacing[100] = 18;
		fontSpacing[101] = 16;
		fontSpacing[102] = 17;
		fontSpacing[103] = 18;
		fontSpacing[104] = 14; 
		fontSpacing[105] = 7;
		fontSpacing[106] = 12; 
		fontSpacing[107] = 14;
		fontSpacing[108] = 8;
		fontSpacing[109] = 22;  
		fontSpacing[110] = 16;
		fontSpacing[111] = 17;
		fontSpacing[112] = 17;
		fontSpacing[113] = 17;
		fontSpacing[114] = 14;
		fontSpacing[115] = 13;
		fontSpacing[116] = 14;
		fontSpacing[117] = 16;
		fontSpacing[118] = 15;
		fontSpacing[119] = 18;
		fontSpacing[120] = 15;
		fontSpacing[121] = 14;
		fontSpacing[122] = 15;
		fontSpacing[123] = 8;
		fontSpacing[124] = 9;
		fontSpacing[125] = 8;
		fontSpacing[126] = 15;
		fontSpacing[127] = 11;

		// A failure is printed and swallowed. Callers must check ready before drawing.
		try {
			Font.setup(className, gl);
			ready = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
