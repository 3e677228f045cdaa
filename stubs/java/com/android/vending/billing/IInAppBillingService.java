/*
 * Stand-in for the in-app billing v3 interface of Google Play's billing service (the
 * IInAppBillingService AIDL of the Play Store app, package com.android.vending), which is not
 * available here. Clients bind the intent com.android.vending.billing.InAppBillingService.BIND
 * (package com.android.vending) and call it through asInterface. The stand-in only works within
 * one process: the bound binder must be a Stub.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * Response code 0 when the billing API version supports items of this type
     * ("inapp" or "subs").
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle holds the ids under "ITEM_ID_LIST"; the answer holds "RESPONSE_CODE" and, on
     * success, "DETAILS_LIST" with one JSON object per known product.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /**
     * The answer holds "RESPONSE_CODE" and, on success, "BUY_INTENT", a PendingIntent for the
     * purchase screen; that screen's result carries "RESPONSE_CODE", "INAPP_PURCHASE_DATA" (the
     * purchase JSON) and "INAPP_DATA_SIGNATURE".
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * The answer holds "RESPONSE_CODE" and, on success, "INAPP_PURCHASE_ITEM_LIST",
     * "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" and, when more follow,
     * "INAPP_CONTINUATION_TOKEN".
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null when the binder is null or is not a billing service.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
