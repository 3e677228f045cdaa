package ru.cyvavo.together.enums;

/**
 * Enum class with key list of app operations
 */
public enum Operations {
    /**
     * CREATE_RECORD is the sole operation key.
     */
    CREATE_RECORD
}
