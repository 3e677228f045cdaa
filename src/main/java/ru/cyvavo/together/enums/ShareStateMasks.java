/*
 * Bit masks for a share state, each a distinct single bit, so states combine with OR, e.g.
 * Facebook 1 plus Twitter 16 gives 17.
 */
package ru.cyvavo.together.enums;

public class ShareStateMasks {
	public static final int FACEBOOK_SHARE_STATE_MASK 		= 1;
	public static final int TWITTER_SHARE_STATE_MASK 		= 16;
	public static final int GOOGLE_SHARE_STATE_MASK 			= 4096;
	public static final int EMAIL_SHARE_STATE_MASK 			= 1048576;
	public static final int SMS_SHARE_STATE_MASK 			= 65536;
	public static final int YOUTUBE_SHARE_STATE_MASK 		= 256;
	public static final int FORSQUARE_SHARE_STATE_MASK 		= 16777216;
}
