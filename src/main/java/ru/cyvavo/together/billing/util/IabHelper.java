/*
 * Wraps Play's in-app billing service for subscriptions. startSetup binds the service; its
 * connection callback stores the binder and sets setupDone once subscriptions are supported, and
 * every later call checks setupDone and disposed first. queryInventoryAsync reads purchases and
 * product details on a worker thread and posts the result to the main thread.
 * launchSubscriptionPurchaseFlow opens Play's purchase screen, and handleActivityResult completes
 * it. Both operations share the asyncInProgress flag, which the worker thread and the main thread
 * change through synchronized methods. dispose unbinds the service and blocks further use.
 */
package ru.cyvavo.together.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.core.utils.log.TLog;

/**
 * Subscriptions through Google Play's billing service (in-app billing API version 3), bound once
 * in startSetup and released in dispose. Only one asynchronous operation (an inventory query or a
 * purchase flow) runs at a time; starting another meanwhile throws IllegalStateException.
 *
 * Purchases are not checked against the public key on the device: the purchase token goes to the
 * server (POST google-purchase), which decides whether the user is premium.
 */
public class IabHelper {
    // Play billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * startSetup also reports this code itself when the service cannot be bound or yields no
     * interface, so callers see the code Play would use.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's own codes are negative so they never clash with Play's codes, which
     * getResponseDesc treats as 0 and up.
     */
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Passed to every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * Every query and purchase here is limited to the subscription item type.
     */
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Indexed by Play's response code; only codes 0 to 8 have an entry.
     */
    private static final String[] PLAY_RESPONSE_DESC = {
            "0:OK",
            "1:User Canceled",
            "2:Service Unavailable",
            "3:Billing Unavailable",
            "4:Item Unavailable",
            "5:Developer Error",
            "6:Error",
            "7:Item Already Owned",
            "8:Item Not Owned"
    };

    /**
     * Called directly by startSetup when binding fails, otherwise from the service connection
     * callback.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inv is null whenever the result is not a success.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * purchase is null unless the result is a success.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Not final because dispose clears it; a null context also keeps a second dispose from
     * unbinding again.
     */
    private Context context;
    private final String packageName;
    // Kept as given; see the class comment.
    private final String publicKey;
    /**
     * Bound to the main looper, so inventory results computed on the worker thread reach the
     * listener on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by the connection callback and cleared on disconnect and by dispose.
     */
    private IInAppBillingService service;
    /**
     * Kept so dispose can unbind; null when bindService refused the binding.
     */
    private ServiceConnection serviceConnection;
    /**
     * Becomes true only after isBillingSupported returns OK; checkSetupDone guards the public
     * operations with it.
     */
    private boolean setupDone = false;
    private boolean disposed = false;
    /**
     * Changed from the main thread and from the inventory worker thread, so it is touched only
     * inside the synchronized flagStartAsync and flagEndAsync.
     */
    private boolean asyncInProgress = false;
    /**
     * Only names the running operation in the exception flagStartAsync throws.
     */
    private String asyncOperation = "";

    /**
     * handleActivityResult compares incoming request codes with this one.
     */
    private int purchaseRequestCode;
    /**
     * Non-null only while a launched purchase screen awaits its result, so it also marks that a
     * purchase is pending.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept so the helper holds no reference to a caller's activity.
        context = ctx.getApplicationContext();
        packageName = context.getPackageName();
        publicKey = base64PublicKey;
    }

    /**
     * Binds Play's billing service and checks that it sells subscriptions. The listener gets
     * response 3 (billing unavailable) when there is no billing service to bind.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A helper is set up at most once; a second startSetup throws even if the first is still
        // connecting.
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored and the listener is not
                // called.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Confirms the service supports version 3 subscriptions for this package; any
                    // non-OK code goes to the listener as is.
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response,
                                "Error checking for billing v3 subscriptions support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // The only place setupDone becomes true, after every check above has passed.
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped here; setupDone keeps its value.
                service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricts the bind intent to the Play Store package, so only Play's own billing service
        // can answer it.
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false no connection exists, so serviceConnection is cleared to
        // stop dispose from unbinding it.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Reads the user's subscriptions and, with querySkuDetails, the details of those and of
     * moreSubsSkus, on a worker thread. The listener runs on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSubsSkus,
            final QueryInventoryFinishedListener listener) {
        // The checks run before flagStartAsync, so a call that throws leaves no operation marked
        // as running.
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh Inventory for every query; it reaches the listener only on success.
                final Inventory inventory = new Inventory();
                IabResult queryResult;
                try {
                    queryResult = queryPurchases(inventory);
                    // Product details are fetched only after the purchase list was read
                    // successfully, and only when the caller asked for them.
                    if (queryResult.isSuccess() && querySkuDetails) {
                        queryResult = querySkuDetails(inventory, moreSubsSkus);
                    }
                } catch (RemoteException e) {
                    queryResult = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    // A malformed purchase or details JSON thrown by queryPurchases or
                    // querySkuDetails ends up here.
                    queryResult = new IabResult(IABHELPER_BAD_RESPONSE,
                            "Error parsing JSON response while refreshing inventory.");
                }
                // The flag is cleared on the worker thread before the result is posted, so the
                // listener can start the next operation at once.
                flagEndAsync();
                final IabResult result = queryResult;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // disposed is checked when the posted task runs, so a dispose between the
                        // end of the query and delivery drops the result.
                        if (!disposed) {
                            listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                        }
                    }
                });
            }
        }, "IabHelper inventory").start();
    }

    /**
     * Starts Play's purchase screen for a subscription. Its result must be handed to
     * handleActivityResult, which calls the listener; when the screen cannot be started the
     * listener is called at once. extraData comes back as the purchase's developer payload.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // From here on, every failure path must call flagEndAsync itself; on success the flag
        // stays set until handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        try {
            // extraData travels with the purchase and comes back as its developer payload.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, sku,
                    ITEM_TYPE_SUBS, extraData);
            int response = getResponseCode(buyIntentBundle);
            // A refused buy intent ends the operation synchronously: the flag is cleared and the
            // listener is called before this method returns.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                TLog.e(this, "Unable to buy item", sku, getResponseDesc(response));
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts so that handleActivityResult can recognise its
            // result.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // An empty fill-in intent with zero flags launches the PendingIntent unchanged; the
            // result arrives in the activity's onActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            TLog.e(this, "SendIntentException while launching purchase flow", sku);
            // The listener was already stored, so it is cleared to keep handleActivityResult from
            // claiming a result that will never come.
            purchaseListener = null;
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            TLog.e(this, "RemoteException while launching purchase flow", sku);
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the purchase screen's result. Returns false, doing nothing, for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This check comes before the state checks, so unrelated results, or any result after
        // dispose (which clears purchaseListener), return false without throwing.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The flag is cleared and the listener detached before it is called, so the listener may
        // start another purchase or query.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Reads Play's code from the result extras; a missing code counts as OK.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // Success needs both the activity result and Play's code to be OK, plus purchase data that
        // parses.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData);
            } catch (JSONException e) {
                TLog.e(this, "Failed to parse purchase data", purchaseData);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // The activity finished normally but Play reported an error; Play's code is passed on
            // unchanged.
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Back navigation or a cancel gives RESULT_CANCELED, reported with the helper's own
            // cancel code.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            // Any other activity result code ends here.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Unbinds the billing service. The helper cannot be used afterwards, and results of
     * operations still running are dropped.
     */
    public void dispose() {
        // Cleared first so that operations checking setupDone fail from this point.
        setupDone = false;
        // Unbinds only when a binding was made and dispose has not already run.
        if (serviceConnection != null && context != null) {
            context.unbindService(serviceConnection);
        }
        // Posted inventory results and late service connections check this flag and are dropped.
        disposed = true;
        context = null;
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Text for a response code, e.g. "6:Error" or "-1005:User cancelled".
     */
    public static String getResponseDesc(int code) {
        // Play's codes map through the table, so 3 gives "3:Billing Unavailable".
        if (code >= 0 && code < PLAY_RESPONSE_DESC.length) {
            return PLAY_RESPONSE_DESC[code];
        }
        switch (code) {
            case IABHELPER_REMOTE_EXCEPTION:
                return code + ":Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE:
                return code + ":Bad response received";
            case IABHELPER_SEND_INTENT_FAILED:
                return code + ":Send intent failed";
            case IABHELPER_USER_CANCELLED:
                return code + ":User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                return code + ":Unknown purchase response";
            // Any other code, such as 9 or -1003, is shown with the suffix ":Unknown".
            default:
                return code + ":Unknown";
        }
    }

    /**
     * Fills the inventory with every owned subscription, page by page, and stops at the first
     * non-OK page.
     */
    private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            // The first call passes a null token, and each later call passes the token from the
            // previous page.
            Bundle ownedItems = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_SUBS,
                    continuationToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            // An OK response without the data list counts as malformed and ends the query.
            if (purchaseDataList == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() is incomplete.");
            }
            for (String purchaseData : purchaseDataList) {
                // A purchase string that does not parse throws JSONException, which
                // queryInventoryAsync turns into IABHELPER_BAD_RESPONSE.
                inventory.addPurchase(new Purchase(purchaseData));
            }
            // A null or empty token means that was the last page.
            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(Inventory inventory, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Details are asked for owned SKUs first, then for the extra ones.
        List<String> skus = inventory.getOwnedSkus();
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                // Duplicates are skipped: owned [a] with extras [a, b] gives [a, b].
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask about, the service is not called and the refresh still succeeds.
        if (skus.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        }
        Bundle query = new Bundle();
        // Bundle.putStringArrayList takes an ArrayList, so the list is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_SUBS, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        }
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getSkuDetails() is incomplete.");
        }
        for (String detailsJson : detailsList) {
            // Each entry is parsed on its own; one malformed entry aborts the whole query with
            // JSONException.
            inventory.addSkuDetails(new SkuDetails(detailsJson));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Play sends RESPONSE_CODE as an int or a long; a missing code means OK.
     */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle, like a missing key, is read as OK.
        Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            // A long code is narrowed to int.
            return (int) ((Long) o).longValue();
        }
        TLog.e("IabHelper", "Unexpected type for RESPONSE_CODE", o.getClass().getName());
        // Any other type is reported as a bad response rather than thrown.
        return IABHELPER_BAD_RESPONSE;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized so that checking and setting the flag happen as one step against the worker
     * thread's flagEndAsync.
     */
    private synchronized void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    /**
     * Called from the worker thread after a query and from the main thread after a purchase ends.
     */
    private synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }
}
