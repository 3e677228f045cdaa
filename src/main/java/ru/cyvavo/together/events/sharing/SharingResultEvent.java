/*
 * Carries the outcome of sharing one item: the sharing type, the result, and a string id that the
 * field comment describes as a twit id or a record short link. The four-argument constructor also
 * stores failMessage, while the three-argument one leaves it null.
 */
package ru.cyvavo.together.events.sharing;

import ru.cyvavo.together.enums.SharingResults;
import ru.cyvavo.together.enums.SharingTypes;

public class SharingResultEvent {
    public SharingTypes type;

    /**
     * ID of Sharing item:
     * - ID of twit
     * - ShortLink of record
     */
    public String id;

    public SharingResults result;

    /**
     * Null unless it is set by the four-argument constructor or assigned directly.
     */
    public String failMessage;

    public SharingResultEvent(SharingTypes type, SharingResults result, String id) {
        this.type = type;
        this.id = id;
        this.result = result;
    }


    /**
     * To display message from outside
     */
    public SharingResultEvent(SharingTypes type, SharingResults result, String id, String failMessage) {
        this.type = type;
        this.id = id;
        this.result = result;
        this.failMessage = failMessage;
    }
}
