/*
 * Maps a color value to its one-based position in the dialog color palette.
 */
package ru.cyvavo.together.enums;

import android.content.res.Resources;

import ru.cyvavo.together.R;

public class ColorPalete {
	public static int getPosOfColor(int color, Resources res){
		if (res == null)
			return -1;
		// Checks white, dark, blue, green, yellow and red in order; a match gives 1 to 6, and any
		// other color gives 0.
		return color == res.getColor(R.color.dialog_white) ? 1 :
			color == res.getColor(R.color.dialog_dark) ? 2 :
			color == res.getColor(R.color.dialog_blue) ? 3 :
			color == res.getColor(R.color.dialog_green) ? 4 :
			color == res.getColor(R.color.dialog_yellow) ? 5 :
			color == res.getColor(R.color.dialog_red) ? 6 :
			0;
	}
}
