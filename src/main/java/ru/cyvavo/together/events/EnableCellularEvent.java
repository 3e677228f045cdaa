/*
 * Empty event with no fields; listeners react to its type alone.
 */
package ru.cyvavo.together.events;

public class EnableCellularEvent {
}
