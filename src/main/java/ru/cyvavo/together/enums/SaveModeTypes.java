/*
 * Where content is saved: in the cloud, on the device, or both, with code 3.
 */
package ru.cyvavo.together.enums;

public class SaveModeTypes {
	public static final int CLOUD 	= 1;
	public static final int DEVICE 	= 2;
	public static final int BOTH 	= 3;
}
