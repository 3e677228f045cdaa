/*
 * Sends a completed in-app purchase, given by the product id and token in purchaseData, to the
 * server and stores the purchase the server returns. run calls notifyServer and passes its result
 * to completeExecution. notifyServer checks the network and the session, then POSTs a form with
 * the package name, product id and token. When the reply carries a purchase, it is stored through
 * handlePurchase and the download manager is asked to authorize again. Missing network or session
 * sets canBeDelayed, while a missing product id or token clears it.
 */
package ru.cyvavo.together.commands.purchase;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.gson.purchase.GetPurchaseResponse;

/**
 * Make a purchase command.
 *
 */
public class MakePurchaseCommand extends BasePurchaseCommand {

    public MakePurchaseCommand(InternalData internalCommandData, UploadCommandStatusCallback callback) {
        super(internalCommandData, callback);
    }

    @Override
    public void run() {
        boolean isPurchaseValidated = notifyServer();
        // The second argument is true only when the server replied with purchase data that was
        // then stored.
        completeExecution(true, isPurchaseValidated);
    }

    private boolean notifyServer() {
        // check network state
        boolean result = false;
        if (!isNetworkSuitable()) {
            // no network - schedule failed notification and try again
            canBeDelayed = true;
        } else if (getSessionId() != null && getSessionId().equals("emptySession")) {
            TLog.e(this, "Session is not ready");
            // app is not authorized - schedule failed notification and try again
            canBeDelayed = true;
        } else {
            TLog.d(this, "Purchase subscription");
            // Both productId and token must be non-null and non-empty. Otherwise no request is
            // sent and the else branch further down sets canBeDelayed to false.
            if(purchaseData != null && purchaseData.getProductId() != null && !purchaseData.getProductId().isEmpty()
                    && purchaseData.getToken() != null && !purchaseData.getToken().isEmpty()) {
                HttpClient httpclient = getHttpClient();
                HttpPost httpPost = getHttpPost();
                HttpResponse response = null;

                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("package_name", "ru.cyvavo.together"));
                    nameValuePairs.add(new BasicNameValuePair("product_id", purchaseData.getProductId()));
                    nameValuePairs.add(new BasicNameValuePair("token", purchaseData.getToken()));
                    // The three fields are form-encoded as UTF-8 in the order package_name,
                    // product_id, token.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    response = httpclient.execute(httpPost);
                    GetPurchaseResponse purchaseResponse = (GetPurchaseResponse)getMappedResponse(response, GetPurchaseResponse.class);
                    // There are three outcomes: a null mapped response gives false; a response
                    // with a purchase is stored and gives true; a response with only a message is
                    // logged with its rc and result stays false. A response with neither purchase
                    // nor message also leaves result false, without logging.
                    if(purchaseResponse == null) {
                        result = false;
                    } else if(purchaseResponse.purchase != null) {
                        // purchase data must be handled
                        handlePurchase(purchaseResponse.purchase);
                        // it's time for a quota update
                        app.downloadManager.authorize(0, null, getSessionId());
                        // Authorization runs only after the purchase row has been written, so it
                        // comes after the stored data.
                        result = true;
                    } else if(purchaseResponse.message != null) {
                        // there is a message and no purchase data - something went very wrong
                        TLog.e(this, "No purchase data in responce: " + purchaseResponse.message, "rc:", purchaseResponse.rc);
                    }

                } catch (HttpHostConnectException hhcex) {
                    // no internet connection - schedule failed notification and try again
                    TLog.e(this, "HttpHostConnectException: " + hhcex.getMessage());
                    // The same catch order as the other commands applies here: the two connection
                    // failures set canBeDelayed and must be caught before the general IOException.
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
            } else {
                TLog.e(this, "Failed to purchase! No productId or token.");
                // Set explicitly to false, unlike the network and session cases above, which set
                // it to true.
                canBeDelayed = false;
            }

        }

        return result;
    }

    @Override
    protected String getMethod() {
        return "google-purchase";
    }

    @Override
    public int getCommandActionType() {
        return 1;
    }
}
