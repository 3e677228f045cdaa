/*
 * Outcome of a share action: success or fault.
 */
package ru.cyvavo.together.enums;

public enum SharingResults {
	SUCCESS,
	FAULT;
}
