package ru.cyvavo.together.events.app;

/**
 * Event holding connection and Wi-Fi flags as boxed Booleans, adjusted so that a disconnected
 * state never reports Wi-Fi.
 */
public class NetworkConnectionChangedEvent {

    protected Boolean isConnected;
    protected Boolean isWiFi;

    public NetworkConnectionChangedEvent (Boolean isConnected, Boolean isWiFi) {
        this.isConnected = isConnected;
        this.isWiFi = isWiFi;

        // For example, (false, true) yields isWiFi false; a null isConnected makes this unboxing
        // throw NullPointerException.
        if (!this.isConnected) {
            this.isWiFi = false;
        }
    }

    public Boolean getIsConnected () {
        return this.isConnected;
    }

    public Boolean getIsWiFi () {
        return this.isWiFi;
    }
}
