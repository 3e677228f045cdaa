package ru.cyvavo.together.events.app;

/**
 * Empty event with no fields; subscribers react to its type alone.
 */
public class AppInitedEvent {

    public AppInitedEvent () {

    }
}
