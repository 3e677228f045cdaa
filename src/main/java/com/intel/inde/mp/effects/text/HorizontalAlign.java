/*
 * Text alignment choices, each with a fixed integer position, plus the reverse lookup.
 */
package com.intel.inde.mp.effects.text;

public  enum HorizontalAlign {
    LEFT,
    CENTER,
    RIGHT;


    /**
     * Positions follow declaration order, LEFT 0 through RIGHT 2.
     */
    public static int getPosition(HorizontalAlign halign)
    {
    	switch(halign)
    	{
    		case LEFT:
    			return 0;
    		case CENTER:
    			return 1;
    		case RIGHT:
    			return 2;
    	}
		return -1;
    }
    
    /**
     * Returns null for any position other than 0, 1 or 2.
     */
    public static HorizontalAlign getAlignByPosition(int pos)
    {
    	switch(pos)
    	{
    		case 0:
    			return HorizontalAlign.LEFT;
    		case 1:
    			return HorizontalAlign.CENTER;
    		case 2:
    			return HorizontalAlign.RIGHT;
    	}
		return null;
    }
};
