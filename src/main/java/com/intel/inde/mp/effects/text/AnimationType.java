/*
 * Lists the text animation kinds and maps each one to a fixed integer position and back.
 */
package com.intel.inde.mp.effects.text;

public  enum AnimationType {
    FADE_IN,
    FADE_MOVE_RIGHT,
    BOUNCE_UP,
    BOUNCE_RIGHT;
    
    /**
     * Positions do not follow declaration order (BOUNCE_UP is 0, FADE_IN is 2), so ordinal()
     * cannot stand in for this.
     */
    public static int getPosition(AnimationType anim)
    {
    	switch(anim)
    	{
    		case BOUNCE_UP:
    			return 0;
    		case BOUNCE_RIGHT:
    			return 1;
    		case FADE_IN:
    			return 2;
    		case FADE_MOVE_RIGHT:
    			return 3;	
    	}
		return -1;
    }
    
    /**
     * Inverse of getPosition; any value outside 0–3 gives null.
     */
    public static AnimationType getAnimByPosition(int pos)
    {
    	switch(pos)
    	{
    		case 0:
    			return AnimationType.BOUNCE_UP;
    		case 1:
    			return AnimationType.BOUNCE_RIGHT;
    		case 2:
    			return AnimationType.FADE_IN;
    		case 3:
    			return AnimationType.FADE_MOVE_RIGHT;
    	}
		return null;
    }
};
