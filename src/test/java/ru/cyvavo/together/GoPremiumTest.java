package ru.cyvavo.together;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.presenters.PremiumPresenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Go Premium against Play's billing: the stand-in shows the offer and sells nothing; a purchase
 * the test marks paid goes to the server, which makes the user premium.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OnlineDeviceApplication.class)
public class GoPremiumTest {
    /**
     * The same SKU appears in PaidBilling's offer and in the test's purchase data, so the two
     * agree.
     */
    private static final String SKU_MONTH = "ru.cyvavo.2gzr.month";

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // A guest signed in on the server stand-in, and the upload service bound as Android would
        // bind it, so a purchase goes out through svc(16,1).
        OnlineQueue.bind();
    }

    @After
    public void tearDown() {
        // The presenter is a singleton, so it would otherwise outlive the test's activity.
        PremiumPresenter.getInstance().forceDispose();
    }

    @Test
    public void unpaidUserSeesTheOfferAndBuysNothing() throws Exception {
        // Registered before the activity is built so its bind request finds this binder.
        bindBilling(new InAppBillingService().onBind(billingIntent()));
        final GoPremiumActivity activity = Robolectric.buildActivity(GoPremiumActivity.class).setup().get();
        final View monthBtn = activity.findViewById(R.id.premium_month_btn);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.premium_btns_holder).getVisibility() == View.VISIBLE;
            }
        });

        monthBtn.performClick();
        // Runs the work the click posted to the main thread before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // The flow ended without a purchase screen; the buttons are usable again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(monthBtn.isEnabled());
        assertFalse(Model.getInstance().auth.getIsUserPremium());
    }

    @Test
    public void paidPurchaseReachesTheServerAndMakesTheUserPremium() throws Exception {
        bindBilling(new PaidBilling());
        GoPremiumActivity activity = Robolectric.buildActivity(GoPremiumActivity.class).setup().get();
        final View holder = activity.findViewById(R.id.premium_btns_holder);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return holder.getVisibility() == View.VISIBLE;
            }
        });
        assertFalse(Model.getInstance().auth.getIsUserPremium());

        activity.findViewById(R.id.premium_month_btn).performClick();
        // A non-null result shows PaidBilling's buy intent led to a purchase screen being started
        // for result.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        // Play's purchase screen answers: paid, with the payload the app sent.
        Intent data = new Intent();
        // 0 is Play billing's success code.
        data.putExtra("RESPONSE_CODE", 0);
        // developerPayload is read from the model, so it matches the user OnlineQueue.bind signed
        // in.
        data.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"order-1\",\"packageName\":\"ru.cyvavo.together\","
                + "\"productId\":\"" + SKU_MONTH + "\",\"purchaseState\":0,\"developerPayload\":\""
                + Model.getInstance().auth.getUserRemoteId() + "\",\"purchaseToken\":\"play-purchase-1\"}");
        activity.onActivityResult(2833, Activity.RESULT_OK, data);

        // The server round trip is asynchronous, so the model is polled rather than checked at
        // once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Model.getInstance().auth.getIsUserPremium();
            }
        });
        assertTrue(Model.getInstance().auth.getIsUserPremium());
    }

    private static Intent billingIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    /**
     * Routes a bindService with Play's billing intent to the given binder, under the given
     * component name.
     */
    private static void bindBilling(android.os.IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                billingIntent(), new ComponentName("com.android.vending", "InAppBillingService"), binder);
    }

    /**
     * Polls up to 100 times at 100 ms, idling the main looper after each sleep so posted callbacks
     * run. It returns without failing after about 10 s, so only the assertions that follow catch a
     * timeout.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Play's billing as it answers a paying user: the subscriptions are on sale and a purchase
     * screen opens.
     */
    private static class PaidBilling extends IInAppBillingService.Stub {
        /**
         * 0 tells the app billing is supported for any version and type.
         */
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            details.add("{\"productId\":\"" + SKU_MONTH + "\",\"price\":\"$2.99\","
                    + "\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\",\"title\":\"Month\"}");
            Bundle answer = new Bundle();
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // A PendingIntent to an empty intent: enough for the activity to start something for
            // result, which the test then answers by hand.
            Bundle answer = new Bundle();
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // An empty purchase list: the user owns no subscription yet, so the offer is shown.
            Bundle answer = new Bundle();
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            return answer;
        }
    }
}
