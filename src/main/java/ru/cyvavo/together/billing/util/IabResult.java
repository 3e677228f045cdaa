package ru.cyvavo.together.billing.util;

/**
 * Outcome of a billing operation: a Play billing response code (0 is success, 6 a billing error)
 * or one of IabHelper's own negative codes, with a message for the log.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The message always names the code, e.g. "Unable to buy item (response: 4:Item Unavailable)".
        if (message == null || message.trim().isEmpty()) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
