/*
 * Services and channels that content can be shared through.
 */
package ru.cyvavo.together.enums;

public enum SharingTypes {
	FACEBOOK,
	TWITTER,
	GOOGLE,
	EMAIL,
	SMS,
	YOUTUBE,
	FOURSQUARE,
	INSTAGRAM;
}
