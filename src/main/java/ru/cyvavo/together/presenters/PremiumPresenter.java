/*
 * Runs the premium subscription screen against the in-app billing helper through one shared
 * instance. connectToFragment attaches a GoPremiumFragment, registers on the application event bus
 * and starts billing setup. Once setup succeeds, the inventory for the monthly and yearly SKUs is
 * queried, and the fragment receives either prices or the owned subscription. buy starts a
 * purchase flow whose result arrives through onActivityResult and purchaseFinishedListener; a
 * success is checked against the user's remote id, sent to the server and reported to analytics.
 * The purchaseInProgress flag stops dispose from tearing down the helper while a flow is open, and
 * forceDispose clears that flag first.
 */
package ru.cyvavo.together.presenters;

import android.content.Intent;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.billing.util.IabHelper;
import ru.cyvavo.together.billing.util.IabResult;
import ru.cyvavo.together.billing.util.Inventory;
import ru.cyvavo.together.billing.util.Purchase;
import ru.cyvavo.together.billing.util.SkuDetails;
import ru.cyvavo.together.commands.data.PurchaseData;
import ru.cyvavo.together.events.app.NetworkConnectionChangedEvent;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.views.fragments.GoPremiumFragment;

public class PremiumPresenter {
	// Sku
	public static final String SKU_MONTH = "ru.cyvavo.2gzr.month";
	public static final String SKU_YEAR = "ru.cyvavo.2gzr.year";
	/**
	 * Request code given to the purchase flow; onActivityResult passes every result to the helper
	 * without checking this code itself.
	 */
	private static final int PURCHASE_REQUEST_CODE = 2833;
	/**
	 * Result of the last successful inventory query. It stays null until one succeeds, and
	 * onNetworkChange retries the query while it is null.
	 */
	private Inventory currentInventory;

	// system variables
	private static PremiumPresenter instance = null;
	/**
	 * Both are captured once, when the singleton is first created.
	 */
	private TogetherApplication app = TogetherApplication.getInstance();
	private Model model = Model.getInstance();
	/**
	 * Rebuilt by setupConnection unless a finished setup already exists; set to null by dispose.
	 */
	private IabHelper helper;
	/**
	 * Fragment that receives updates; callbacks check that its activity exists and is not
	 * finishing before touching it.
	 */
	private GoPremiumFragment view;
	/**
	 * True from the launch of a purchase flow until its listener fires or forceDispose runs. While
	 * it is true, dispose keeps the helper and the bus registration.
	 */
	private boolean purchaseInProgress = false;
	/**
	 * Timer for retrying sendSubToServer; it is cancelled and cleared after a successful upload.
	 */
	private Timer timer = null;

	/************************** (un)subscribe *********************************/

	protected void subscribe() {
		// Any exception thrown by the bus is swallowed without logging.
		try {
			app.eventBus.register(this);
		} catch (Exception e) {
		}
	}

	protected void unsubscribe() {
		try {
			app.eventBus.unregister(this);
		} catch (Exception e) {
		}
	}

	/**************************** get instance ******************************/

	public static PremiumPresenter getInstance() {
		if (instance == null) {
			instance = new PremiumPresenter();
		}
		return instance;
	}

	public void onFragmentStart() {
	}

	/*************************** connect to fragment ************************/

	public void connectToFragment(GoPremiumFragment fragment) {
		TLog.d(this, "Connect to fragment");
		view = fragment;
		subscribe();
		setupConnection();
	}

	private void setupConnection() {
		// An existing finished setup is reused and only the inventory is refreshed. Otherwise a
		// new helper is built from the fragment's activity, so view must already be set, as
		// connectToFragment does.
		if (helper != null && helper.isSetupDone()) {
			TLog.d(this, "Setup has already been done");
			updateSubs();
		} else {
			String key = "BASE64_PUBLIC_LICENSE_KEY_PLACEHOLDER";
			helper = new IabHelper(view.getActivity(), key);
			helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					// A failed setup is only logged. The helper stays non-null but not set up, so
					// buy and updateSubs do nothing until a later connect builds a new one.
					if (result.isSuccess()) {
						TLog.d(this, "Setup success");
						updateSubs();
					} else {
						TLog.e(this, "onIabSetupFailue",
								IabHelper.getResponseDesc(result
										.getResponse()), result
										.getMessage());

					}
				}
			});
		}
	}

	/******************************* update subs info **************************/

	private void updateSubs() {
		TLog.d(this, "Update subs");
		// Queries both SKUs. The callback either stores the inventory and updates the fragment, or
		// logs the failure and may show a toast.
		if (helper != null && helper.isSetupDone()) {
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(SKU_MONTH);
			skuList.add(SKU_YEAR);

			try {
				helper.queryInventoryAsync(true, skuList,
						new IabHelper.QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(
									IabResult result, Inventory inv) {
								if (result.isFailure()) {
									TLog.e(this, "onIabAvailableFailure",
											IabHelper.getResponseDesc(result
													.getResponse()), result
													.getMessage());
									// response 6: billing error, typically no network
									if (result.getResponse() == 6) {
										if (view != null
												&& view.getActivity() != null
												&& !view.getActivity()
														.isFinishing()) {
											Toast.makeText(
													view.getActivity(),
													view.getAppResources()
															.getString(
																	R.string.message_need_internet_for_action),
													Toast.LENGTH_LONG).show();

										}
									}
								} else {
									currentInventory = inv;
									manageAvailableSubs();
								}

							}
						});
			} catch (IllegalStateException e) {
				// An IllegalStateException from the helper leads to reinitialize, which rebuilds
				// only while a purchase is in progress.
				TLog.d(this, "Failed to update subs",
						TLog.getStackTraceString(e));
				reinitialize();
			}
		}
	}

	/**
	 * Keeps the fragment across forceDispose, which clears view, then reconnects the way
	 * connectToFragment does. As a side effect purchaseInProgress becomes false.
	 */
	private void reinitialize() {
		if (purchaseInProgress) {
			TLog.d(this, "Reinitialize");
			GoPremiumFragment tempView = view;
			forceDispose();
			view = tempView;
			subscribe();
			setupConnection();
		}
	}

	private void manageAvailableSubs() {
		// With no owned subscription the fragment gets both prices, with an empty string for any
		// SKU missing from the inventory; otherwise it gets the owned SKU.
		String premiumSku = getPremiumSku();
		if (premiumSku == null) {
			if (currentInventory != null) {
				TLog.d(this, "Got available subscriptions");
				String monthPrice = "";
				String yearPrice = "";
				if (currentInventory.getSkuDetails(SKU_MONTH) != null) {
					monthPrice = currentInventory.getSkuDetails(SKU_MONTH)
							.getPrice();
				}
				if (currentInventory.getSkuDetails(SKU_YEAR) != null) {
					yearPrice = currentInventory.getSkuDetails(SKU_YEAR)
							.getPrice();
				}
				if (view != null && view.getActivity() != null
						&& !view.getActivity().isFinishing()) {
					view.updatePrices(monthPrice, yearPrice);
				}
			}
		} else {
			TLog.d(this, "User is premium",
					premiumSku.equals(SKU_MONTH) ? "monthly"
							: (premiumSku.equals(SKU_YEAR) ? "annual"
									: premiumSku));
			if (view != null && view.getActivity() != null
					&& !view.getActivity().isFinishing()) {
				view.updateSubPurchased(premiumSku);
			}
		}
	}

	/**
	 * Returns a SKU whose purchase is in state 0. The yearly SKU is checked second, so it wins
	 * when both qualify; for example, month and year both in state 0 give SKU_YEAR.
	 */
	private String getPremiumSku() {
		String premiumSku = null;
		if (currentInventory != null) {
			if (currentInventory.getPurchase(SKU_MONTH) != null
					&& currentInventory.getPurchase(SKU_MONTH)
							.getPurchaseState() == 0) {
				premiumSku = SKU_MONTH;
			}
			if (currentInventory.getPurchase(SKU_YEAR) != null
					&& currentInventory.getPurchase(SKU_YEAR)
							.getPurchaseState() == 0) {
				premiumSku = SKU_YEAR;
			}
		}
		return premiumSku;
	}

	/************************************** buy *********************************/

	public void buy(String sku) {
		// Does nothing unless setup is done, a non-empty SKU is given and a fragment is attached.
		// The user's remote id is sent as the developer payload so purchaseFinishedListener can
		// match the result.
		if (isSetupDone() && sku != null && !sku.isEmpty() && view != null) {
			view.blockBuyButtons();
			String payloadString = model.auth.getUserRemoteId();
			launchSubscriptionPurchaseFlow(sku, PURCHASE_REQUEST_CODE,
					purchaseFinishedListener, payloadString);
		}
	}

	private void launchSubscriptionPurchaseFlow(String sku, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
		// The attempt is tracked before the checks below, so it is counted even when no flow
		// starts.
		app.ga.trackPurchaseTry(sku);
		if (helper != null && view != null
				&& view.getActivity() != null
				&& !view.getActivity().isFinishing()) {
			TLog.d(this, "Launch purchase flow");
			// Set before launching, so a dispose while the purchase screen is open keeps the
			// helper alive for onActivityResult.
			purchaseInProgress = true;
			helper.launchSubscriptionPurchaseFlow(view.getActivity(), sku,
					requestCode, listener, extraData);
		}
	}

	private boolean isSetupDone() {
		return helper != null ? helper.isSetupDone() : false;
	}

	/********************** Purchase callback *********************************/

	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Cleared first on every outcome. A failure re-enables the buy buttons; a success with
			// a null purchase changes nothing else.
			purchaseInProgress = false;
			if (result.isFailure()) {
				TLog.e(this, "onIabPurchaseFinished", result.getResponse(),
						result.getMessage());
				if (view != null && view.getActivity() != null
						&& !view.getActivity().isFinishing()) {
					view.unblockBuyButtons();
				}
			} else if (purchase != null) {
				TLog.d(this, "Purchase finished successfully");
				// Only a purchase whose payload equals the current user's remote id is uploaded,
				// shown and tracked; a mismatch is only logged.
				if (purchase.getDeveloperPayload().equals(
						model.auth.getUserRemoteId())) {
					sendSubToServer(purchase.getSku(), purchase.getToken());
					if (view != null && view.getActivity() != null
							&& !view.getActivity().isFinishing()) {
						view.updateSubPurchased(purchase.getSku());
					}
					trackPurchase(purchase);
				} else {
					TLog.e(this, "Can't match payload");
				}
			}
		}
	};

	/********************************** track purchase GA ********************************/

	protected void trackPurchase(Purchase purchase) {
		TLog.d(this, "GA track purchase");
		if (currentInventory != null && purchase != null) {
			SkuDetails details = currentInventory.getSkuDetails(purchase
					.getSku());
			// Price micros are divided by one million for analytics; for example, 2990000 becomes
			// 2.99.
			if (details != null && details.getPriceMicros() != null) {
				Double price = Double.valueOf((double) details.getPriceMicros()
						/ (double) 1000000);
				app.ga.subscribe_premium(purchase.getOrderId(),
						details.getTitle(), purchase.getSku(), price,
						details.getCurrency());
			}
		}
	}

	/************************* send subscription to server *************************/
	protected void sendSubToServer(String subId, String token) {
		TLog.d(this, "Send sub to server");
		// When the service is bound, the purchase is uploaded, the binding released and any
		// pending retry cancelled. Otherwise a binding is acquired and the call is retried one
		// second later on the timer's thread, and this repeats until the service is bound.
		if (getApp().getBound()) {
			TLog.d(this, "Send purchase to server");
			PurchaseData data = new PurchaseData(subId, token);
			getApp()
					.acquireBinding()
					.uploadData(16, 1, data);
			getApp().releaseBinding();
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} else {
			TLog.e(this, "Can't access service for purchase");
			getApp().acquireBinding();
			if (timer == null) {
				timer = new Timer();
			}
			timer.schedule(new PurchaseTimerTask(subId, token), 1000L);
		}

	}

	/**
	 * Carries the SKU and token to a later sendSubToServer call, which runs on the Timer's
	 * background thread.
	 */
	class PurchaseTimerTask extends TimerTask {
		private final String subId;
		private final String token;

		PurchaseTimerTask(String subId, String token) {
			this.subId = subId;
			this.token = token;
		}

		@Override
		public void run() {
			TLog.d(this, "Try sending sub to server by timer");
			sendSubToServer(subId, token);
		}
	}

	private TogetherApplication getApp() {
		return TogetherApplication.getInstance();
	}

	/*********************************** Activity --> Presenter ********************************/

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		TLog.d(this, "onActivityResult");
		// Results are forwarded only while a helper exists. After a dispose with no purchase in
		// progress, helper is null and results are dropped.
		if (helper != null) {
			TLog.d(this, "Helper is still alive. Purchase in progress",
					purchaseInProgress);
			helper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/******************* subscriptions ******************************/
	@Subscribe
	public void onNetworkChange(NetworkConnectionChangedEvent event) {
		// Retries the inventory query only if none has succeeded yet, setup is done and the
		// application reports a suitable network.
		if (currentInventory == null && isSetupDone()
				&& app.isNetworkSuiable()) {
			updateSubs();
		}
	}

	/***************** dispose ***********************************/

	public void dispose() { 
		// While a purchase is in progress only the fragment is dropped, so the helper and bus
		// registration remain for the purchase result.
		if (!purchaseInProgress) {
			TLog.d(this, "Dispose");
			if (helper != null) {
				helper.dispose();
			}
			helper = null;
			unsubscribe();
		}
		view = null;
	}

	/**
	 * Clears the purchase flag so that dispose tears everything down.
	 */
	public void forceDispose() {
		TLog.d(this, "Force dispose");
		purchaseInProgress = false;
		dispose();
	}

}
