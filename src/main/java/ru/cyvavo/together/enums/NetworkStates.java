/*
 * Integer codes for network state: offline, cellular, or online.
 */
package ru.cyvavo.together.enums;

public class NetworkStates {
	public static final int NETWORK_OFFLINE 		= 0;
	public static final int NETWORK_CELLULAR		= 1;
	public static final int NETWORK_ONLINE			= 2;
	
}
