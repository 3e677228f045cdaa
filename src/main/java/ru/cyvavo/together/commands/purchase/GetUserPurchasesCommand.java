/*
 * Fetches the user's purchases from the server and stores each one locally through handlePurchase.
 * run calls getPurchases and passes its outcome to completeExecution. getPurchases checks the
 * network and then the session before it sends a GET to the server URL joined with getMethod() and
 * maps the body to GetPurchasesResponse. A missing network, an unready session or a
 * connection-level failure sets canBeDelayed. A protocol error or another IO error is only logged.
 */
package ru.cyvavo.together.commands.purchase;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.gson.purchase.GetPurchasesResponse;
import ru.cyvavo.together.model.gson.purchase.PurchaseResponse;

/**
 * Get user purchases command.
 *
 */
public class GetUserPurchasesCommand extends BasePurchaseCommand {

    public GetUserPurchasesCommand(InternalData internalCommandData, UploadCommandStatusCallback callback) {
        super(internalCommandData, callback);
    }

    @Override
    public void run() {
        boolean isPurchasesAvailable = getPurchases();
        // The first argument is always true here; the second is true only when the response
        // carried a purchases list, even an empty one.
        completeExecution(true, isPurchasesAvailable);
    }

    private boolean getPurchases() {
        // check network state
        boolean result = false;
        // The network is checked before the session. "emptySession" marks a session that is not
        // authorized yet, while a null session id does not match the check and lets the request go
        // ahead.
        if (!isNetworkSuitable()) {
            TLog.e(this, "Network is not suitable");
            // no network - schedule failed notification and try again
            canBeDelayed = true;
        } else if (getSessionId() != null && getSessionId().equals("emptySession")) {
            TLog.e(this, "Session is not ready");
            // app is not authorized - schedule failed notification and try again
            canBeDelayed = true;
        } else {
            HttpClient httpclient = getHttpClient();
            HttpGet httpGet = createHttpGet(getServerUrl() + getMethod());
            HttpResponse response = null;

            try {
                response = httpclient.execute(httpGet);
                GetPurchasesResponse purchasesResponse = (GetPurchasesResponse) getMappedResponse(response, GetPurchasesResponse.class);
                if (purchasesResponse != null) {
                    // A mapped response whose purchases list is null leaves result false, while an
                    // empty list counts as success: a body with an empty purchases array logs
                    // "User has no purchases" and returns true without touching the database.
                    if(purchasesResponse.purchases != null) {
                        if(purchasesResponse.purchases.size() == 0) {
                            TLog.d(this, "User has no purchases");
                        } else {
                            for(PurchaseResponse purchase : purchasesResponse.purchases) {
                                // Each purchase is stored on its own, so one that converts to
                                // nothing is skipped without stopping the rest of the loop.
                                handlePurchase(purchase);
                            }
                        }
                        result = true;
                    }
                }
            } catch (HttpHostConnectException hhcex) {
                // no internet connection - schedule failed notification and try again
                TLog.e(this, "HttpHostConnectException: " + hhcex.getMessage());
                // HttpHostConnectException and UnknownHostException are IOException subtypes, so
                // their catches must come before the IOException catch; Java rejects the reverse
                // order. Only these two set canBeDelayed, while ClientProtocolException and other
                // IOExceptions leave it unchanged.
                canBeDelayed = true;
            } catch (UnknownHostException uhex) {
                // no internet connection - schedule failed notification and try again
                TLog.e(this, "UnknownHostException: " + uhex.getMessage());
                canBeDelayed = true;
            } catch (ClientProtocolException cpex) {
                TLog.e(this, "ClientProtocolException: " + cpex.getMessage());
            } catch (IOException ioex) {
                TLog.e(this, "IOException: " + ioex.getMessage());
            }

        }

        return result;
    }

    @Override
    protected String getMethod() {
        return "purchases";
    }

    @Override
    public int getCommandActionType() {
        return 2;
    }
}
