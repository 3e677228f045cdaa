/*
 * Event for a URL redirect result, in one of two forms: an old and new URL pair, or an error flag
 * with one of the ERROR_ codes.
 */
package ru.cyvavo.together.events;

public class RedirectEvent {

    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_CHECK_INTERNET = 1;
    public static final int ERROR_HAVENT_BEEN_REDIRECTED = 2;

    private String oldUrl;
    private String newUrl;
    private boolean isError = false;
    private int errorMessage;

    /**
     * Success form: isError stays false and errorMessage stays 0, which equals ERROR_UNKNOWN, so
     * read the code only when getIsError is true.
     */
    public RedirectEvent (String oldUrl, String newUrl) {
        this.oldUrl = oldUrl;
        this.newUrl = newUrl;
    }

    /**
     * Error form leaves both URLs null.
     */
    public RedirectEvent (boolean isError, int message) {
        this.isError = isError;
        this.errorMessage = message;
    }

    public String getOldUrl () {
        return oldUrl;
    }

    public String getNewUrl () {
        return newUrl;
    }
    public boolean getIsError () {
        return this.isError;
    }
    public int getErrorMessage () {
        return this.errorMessage;
    }
}
