/*
 * Holds the string codes that the trim commands store in errorResult and pass to
 * EditVideoCallback.onFault.
 */
package ru.cyvavo.together.commands.trimvideo;

public class EditVideoErrors {
    public static final String NO_ERROR = "NO_ERROR";
    public static final String ERROR = "ERROR";
    public static final String NOTHING_TO_EDIT = "NOTHING_TO_EDIT";
    public static final String ROTATING_UNAVAILABLE = "ROTATING_UNAVAILABLE";
    public static final String NOT_ROTATED = "NOT_ROTATED";
}
