/*
 * View kinds a content container can show: a record or editable previews.
 */
package ru.cyvavo.together.enums;

public enum ContentContainerViewTypes {
	RECORD_WITH_INFO,
	EDITABLE_PHOTO,
	PREVIEW_WITH_EDITABLE_TEXT,
	PREVIEW_WITH_EFFECT,
	PREVIEW_WITH_IMAGE_OVERLAY
}
