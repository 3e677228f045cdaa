/*
 * Gets the device's last known location through Google Play services, turns it into a locality
 * name by reverse geocoding, and turns text queries into address lists, publishing results as
 * LocalityEvent on the application's event bus. Callers go through the singleton: askForLocality
 * and askForAddresses record the pending operation and the activity, then check the client; if it
 * is not yet connected they start connecting, and onConnected or onActivityResult replays the
 * recorded operation. Geocoding runs on a shared executor inside the inner runnables, which write
 * the shared last* fields and send messages to a lazily built Handler that turns them into events.
 * getLocalityInTheSameThread runs the same lookup synchronously and returns the name directly.
 */
package ru.cyvavo.together.utils.location;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.CommandRunner;
import ru.cyvavo.together.events.locality.LocalityEvent;
import ru.cyvavo.together.model.Model;

public class GoogleLocationUtil implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Age limit in milliseconds used by isLocalityFresh: a fix taken 29 minutes ago counts as
	 * fresh, one taken 31 minutes ago does not.
	 */
	private static final long MAX_FRESH_DELTA = 1800000; // 30 минут

	/**
	 * Values of Message.what sent from the worker runnables to the callback built in
	 * ensureHandler.
	 */
	private static final int MESSAGE_GEOCODER_ERROR = 7;
	private static final int MESSAGE_POST_ADDRESSES = 6;
	private static final int MESSAGE_POST_LOCALITY = 5;
	private static final int MESSAGE_LOCATION_CLIENT_ERROR = 8;

	/**
	 * Values of lastOperation; onConnected and onActivityResult replay only OPERATION_GET_LOCALITY
	 * and OPERATION_GET_ADDRESSES, so the in-thread operation is never replayed.
	 */
	private static final int OPERATION_GET_ADDRESSES = 2;
	private static final int OPERATION_GET_LOCALITY = 1;
	private static final int OPERATION_GET_LOCALITY_IN_THREAD = 3;
	private static final int OPERATION_NONE = 0;

	/**
	 * Request code handed to the Play services error dialog; onActivityResult reacts only to this
	 * code.
	 */
	public final static int SETUP_GOOGLE_PLAY_SERVICES = 535;

	protected static GoogleLocationUtil instance = new GoogleLocationUtil();

	/**
	 * Volatile because executor threads read it while leaveActivity or the ask methods may change
	 * it; the runnables copy it once before use.
	 */
	private volatile Activity cachedActivity;
	private String cachedQuery;
	private GoogleApiClient mLocationClient;

	private boolean geocoderErrorHasBeenShown;
	private List<Address> lastAddresses;
	private String lastLocality;
	private Location lastLocation;
	private Date lastLocationGettingDate;

	/**
	 * Reset to OPERATION_NONE only after work is dispatched on a connected client, so a request
	 * made while disconnected survives until the connection callback replays it.
	 */
	private int lastOperation = OPERATION_NONE;

	protected Model model = Model.getInstance();
	protected EventBus eventBus = TogetherApplication.getInstance().eventBus;

	private Executor executor = CommandRunner.getInstance()
			.getOtherPurposesExecutor();

	private Handler handler;
	private Handler.Callback handlerCallback;

	public static GoogleLocationUtil getInstance() {
		return instance;
	}

    /**
     * Registers this object for both success and failure callbacks and adds only the location API.
     */
    protected synchronized void buildGoogleApiClient(Context c) {
        mLocationClient = new GoogleApiClient.Builder(c)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

	/**
	 * Returns true only if Play services are available and the client is already connected;
	 * otherwise it starts a connection, building the client on first use, and returns false so the
	 * caller's request waits for onConnected.
	 */
	public boolean areServicesConnected(final Activity activity) {
		boolean isConnected = false;
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);

		TLog.d(this, "result code = " + resultCode);

		// If Google Play services is available
		if (resultCode == ConnectionResult.SUCCESS) {
			TLog.d(this,
					"Location Updates. Google Play services are available.");

			// Create a new location client, using the enclosing class to handle
			// callbacks.
			if (mLocationClient == null) {
                buildGoogleApiClient(activity);
				connect();
			} else if (!mLocationClient.isConnected()){
                connect();
            } else {
				isConnected = true;
			}
		} else {

			TLog.e(this, "Location Updates. Google Play services is unavailable.");

			// The error dialog appears only while the user record still allows Play services;
			// cancelling it switches that setting off, so the dialog stops reappearing.
			if (model.record.getIsUsingGooglePlayServices()) {
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
						resultCode, activity, SETUP_GOOGLE_PLAY_SERVICES,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								model.record.setUsingGooglePlayServices(false,
										true);
							}
						});

				if (errorDialog != null) {
					errorDialog.show();
				}
			}
		}
		return isConnected;
	}

	/**
	 * Asks for the current locality; lastOperation and the activity are stored first so the
	 * request can be replayed after the client connects.
	 */
	public void askForLocality(Activity activity) {

		TLog.d(this, "Trying to get locality");

		lastOperation = OPERATION_GET_LOCALITY;

		cachedActivity = activity;

		if (areServicesConnected(activity)) {

			// The handler must exist before the runnable sends messages to it.
			ensureHandler();

			Location location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);

			if (location != null) {
				GetLocalityRunnable getLocalityRun = new GetLocalityRunnable(location);
				executor.execute(getLocalityRun);
			} else {

				// A missing last location is reported as an event carrying a numeric code in place
				// of locality data.
				TLog.e(this, "Can't get Location from LocationClient. Need to turn on GPS&Internet services");

				if (handler != null) {
					handler.sendMessage(handler
							.obtainMessage(MESSAGE_LOCATION_CLIENT_ERROR));
				}
			}

			lastOperation = OPERATION_NONE;
		}

	}

	/**
	 * Runs the lookup on the caller's thread with isCurrent false, so the name is kept in the
	 * runnable and lastLocality is left alone, though lastAddresses is still overwritten. Returns
	 * null when either coordinate is null, when no activity is cached, when the geocoder is
	 * unavailable or when nothing is found.
	 */
	public String getLocalityInTheSameThread(Activity activity, Float lat, Float lon) {

		TLog.d(this, "Trying to get locality in the same thread");

		String result = null;

		if (lat != null && lon != null) {

			// The previous value is restored afterwards so an asynchronous request still waiting
			// for a connection is not lost.
			int previousOperation = lastOperation;
			lastOperation = OPERATION_GET_LOCALITY_IN_THREAD;

			// A null argument keeps the previously cached activity.
			if (activity != null) {
				cachedActivity = activity;
			}

			GetLocalityRunnable getLocalityRun = new GetLocalityRunnable(lat,
					lon, false);
			getLocalityRun.run();

			lastOperation = previousOperation;

			result = getLocalityRun.getNotCurrentLocality();

			TLog.d(this, "Locality in the same thread is " + result);

		} else {
			TLog.d(this, "Null latitude/longitude values. Can't get locality");
		}

		return result;
	}

	/**
	 * Stores the query alongside the activity so a replay after connecting can repeat the same
	 * search.
	 */
	public void askForAddresses(Activity activity, String query) {

		TLog.d(this, "Trying to get addresses");

		lastOperation = OPERATION_GET_ADDRESSES;

		cachedActivity = activity;
		cachedQuery = query;

		if (areServicesConnected(activity)) {

			ensureHandler();

			GetAddressesRunnable getAddressesRun = new GetAddressesRunnable(
					query);
			executor.execute(getAddressesRun);

			lastOperation = OPERATION_NONE;
		}

	}

	/**
	 * False until some lookup has stored a fix; the timestamp is set by a successful location
	 * lookup and by returnLocationOnly.
	 */
	public boolean isLocalityFresh() {
		if (lastLocationGettingDate != null) {
			Date currentDate = Calendar.getInstance().getTime();
			long delta = currentDate.getTime()
					- lastLocationGettingDate.getTime();
			return delta <= MAX_FRESH_DELTA;
		} else {
			return false;
		}
	}

	private void showGeocoderError() {
		if (!geocoderErrorHasBeenShown) {

			geocoderErrorHasBeenShown = true;
		}
	}

	/**
	 * Returns null until a locality lookup has stored addresses; each locality lookup clears them
	 * first, so a failed one also yields null.
	 */
	public ArrayList<String> getLastAddresses() {
		return lastAddresses == null ? null : convertAddresses(lastAddresses);
	}

	public String getLastLocality() {
		return lastLocality;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	private ArrayList<String> convertAddresses(List<Address> addresses) {
		ArrayList<String> addressesAsStrings = new ArrayList<String>();

		// Добавляем название только самого первого по списку адреса
		if (addresses.size() > 0
				&& addresses.get(0).getLocality() != null) {
			addressesAsStrings.add(addresses.get(0).getLocality());
		}

		// все адреса
		for (Address a : addresses) {

			String addressStr = String.format("%s %s %s",
                    (a.getMaxAddressLineIndex() > 0 ? (a.getAddressLine(0) + ",") : "")
                    , a.getLocality() == null ? "" : (a.getLocality() + ",")
                    , a.getCountryName() == null ? "" : a.getCountryName());

			// An address with no usable parts formats to two spaces and is skipped.
			if (addressStr != null && !addressStr.isEmpty()
					&& !addressStr.equals("  ")) {
				addressesAsStrings.add(addressStr);
			}

		}

		return addressesAsStrings;
	}

	/**
	 * Builds the callback and handler once. With a live activity, runOnUiThread runs the creation
	 * at once on the UI thread but only queues it from other threads, so the handler can still be
	 * null just after this returns; hence the null checks at the send sites. Without an activity,
	 * creation runs on the current thread, which needs a Looper for the Handler constructor.
	 */
	private void ensureHandler() {
		if (handler == null || handlerCallback == null) {
			Runnable createHandlerRunnable = new Runnable() {
				public void run() {

					handlerCallback = new Handler.Callback() {

						@Override
						public boolean handleMessage(final Message msg) {

							switch (msg.what) {
							case MESSAGE_POST_LOCALITY:
								TLog.d(this,
										"Return geo-data: Locality - "
												+ lastLocality
												+ ", Location - "
												+ (lastLocation == null ? null
														: lastLocation.getLatitude()
																+ "x"
																+ lastLocation
																		.getLongitude()));

								// Reads the shared fields when the message is handled, not when it
								// was sent, so a later lookup can change what is posted.
								eventBus.post(new LocalityEvent(lastLocality,
										lastLocation));
								break;
							case MESSAGE_POST_ADDRESSES:

								@SuppressWarnings("unchecked")
								ArrayList<Address> addresses = (ArrayList<Address>) msg.obj;

								if (addresses != null) {
									TLog.d(this,
											"Return list of Addresses. Size = "
													+ addresses.size());
									eventBus.post(new LocalityEvent(
											convertAddresses(addresses)));
								}
								break;
							case MESSAGE_GEOCODER_ERROR:
								showGeocoderError();
								break;
							case MESSAGE_LOCATION_CLIENT_ERROR:
								eventBus.post(new LocalityEvent(333));
								break;

							default:
								break;
							}
							// Returning false lets the Handler also call its own handleMessage,
							// which does nothing for a plain Handler.
							return false;
						}
					};

					handler = new Handler(handlerCallback);
				}
			};

			if (cachedActivity != null && !cachedActivity.isFinishing()) {
				// Если сейчас главный тред, то исполнить сразу, просто иначе
				// запустить в тред наш Activity
				cachedActivity.runOnUiThread(createHandlerRunnable);
			} else {
				createHandlerRunnable.run();
			}
		}
	}

	/**
	 * The connection result arrives later through onConnected or onConnectionFailed; exceptions
	 * thrown here are only printed.
	 */
	private void connect() {
		if (mLocationClient != null && !mLocationClient.isConnected()) {
			try {
				mLocationClient.connect();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only disconnects; the client object is kept, so a later areServicesConnected reconnects it.
	 */
	public void dispose() {

		TLog.d(this, "Dispose");

		if (mLocationClient != null
				&& (mLocationClient.isConnected() || mLocationClient
						.isConnecting())) {
			mLocationClient.disconnect();
		}

	}

	// call this method from onActivityResult(...)
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After setup succeeds the pending operation is replayed with the cached activity and
		// query; a cancel switches Play services use off in the record; other result codes are
		// ignored.
		if (requestCode == GoogleLocationUtil.SETUP_GOOGLE_PLAY_SERVICES) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				switch (lastOperation) {
				case OPERATION_GET_LOCALITY:
					askForLocality(cachedActivity);
					break;
				case OPERATION_GET_ADDRESSES:
					askForAddresses(cachedActivity, cachedQuery);
					break;
				default:
					break;
				}
				break;

			case Activity.RESULT_CANCELED:
				model.record.setUsingGooglePlayServices(false, true);
				break;
			}
		}

	};

	/*
	 * Called by Location Services when the request to connect the client
	 * finishes successfully. At this point, you can request the current
	 * location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle dataBundle) {

		TLog.d(this, "Connected");

		// After leaveActivity there is nothing to replay against, and lastOperation stays set.
		if (cachedActivity == null) {
			return;
		}

		// The client is connected now, so the ask method dispatches the work and clears
		// lastOperation.
		switch (lastOperation) {
		case OPERATION_GET_LOCALITY:
			askForLocality(cachedActivity);
			break;
		case OPERATION_GET_ADDRESSES:
			askForAddresses(cachedActivity, cachedQuery);
			break;
		default:
			break;
		}
	}

	/*
	 * Called by Location Services if the attempt to connect to Location
	 * Services fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {

		TLog.e(this, "Connection failed: ConnectionResult.getErrorCode() = "
				+ result.getErrorCode());

	}

	/*
	 * Called by Location Services if the connection to the location client
	 * is suspended; tries to reconnect.
	 */
	@Override
	public void onConnectionSuspended(int i) {

		TLog.d(this, "Connection suspended. Cause", i);

		// Reconnecting leads back to onConnected, which replays any pending operation.
		connect();
	}

	private boolean isNetworkSuitable() {
		TogetherApplication app = TogetherApplication.getInstance();
		return app.isNetworkSuiable();
	}

	/**
	 * Queued runnables then return without work, and onConnected stops replaying.
	 */
	public final void leaveActivity() {
		cachedActivity = null;
	}

	/**
	 * Looks up at most 10 addresses for the query on an executor thread and sends the list, or a
	 * geocoder error, to the handler.
	 */
	private class GetAddressesRunnable implements Runnable {

		private String query;

		public GetAddressesRunnable(String query) {
			this.query = query;
		}

		@Override
		public void run() {
			final Activity activity = cachedActivity;
			if (activity != null) {

				if (Geocoder.isPresent() && isNetworkSuitable()) {

					Geocoder coder = new Geocoder(activity, Locale
							.getDefault());

					ArrayList<Address> addresses = null;

					try {

						// Failures other than IOException are only logged, so listeners get no
						// message.
						addresses = (ArrayList<Address>) coder.getFromLocationName(query, 10);

					} catch (IOException e) {

						handler.sendMessage(handler
								.obtainMessage(MESSAGE_GEOCODER_ERROR));
						TLog.e(this, e.getMessage());
						e.printStackTrace();

					} catch (Exception e) {

						TLog.e(this, e.getMessage());
						e.printStackTrace();

					}

					if (addresses != null) {
						handler.sendMessage(handler.obtainMessage(
								MESSAGE_POST_ADDRESSES, addresses));
					}

				} else {

					TLog.e(this, "Geocoder is not presented");

					handler.sendMessage(handler
							.obtainMessage(MESSAGE_GEOCODER_ERROR));

				}

			}
		}

	}

	/**
	 * Works in two modes: built from a Location it is "current", asks for 10 results and publishes
	 * lastLocation and lastLocality; built from coordinates with isCurrent false it asks for 3
	 * results and keeps the name in notCurrentLocality.
	 */
	private class GetLocalityRunnable implements Runnable {

		private boolean isCurrent = true;
		private float lat;
		private float lon;
		private Location location;
		private String notCurrentLocality;

		public GetLocalityRunnable(float lat, float lon, boolean isCurrent) {
			this.lat = lat;
			this.lon = lon;
			this.isCurrent = isCurrent;
		}

		public GetLocalityRunnable(Location location) {
			this.location = location;
		}

		@Override
		public void run() {
			final Activity activity = cachedActivity;
			if (activity != null) {

				if (Geocoder.isPresent() && isNetworkSuitable()) {

					Geocoder coder = new Geocoder(activity, Locale
							.getDefault());

					int amount = isCurrent ? 10 : 3;

					// Cleared so a failed lookup does not leave results from an earlier one.
					lastAddresses = null;
					try {

						if (location != null) {
							// The fix and its time are stored before geocoding, so they stay even
							// if the geocoder fails.
							lastLocation = location;
							lastLocationGettingDate = Calendar.getInstance()
									.getTime();
							lastAddresses = coder.getFromLocation(location.getLatitude(),
									location.getLongitude(), amount);
						} else {
							lastAddresses = coder.getFromLocation(lat, lon,
									amount);
						}
					} catch (IOException e) {

						if (handler != null) {
							handler.sendMessage(handler
									.obtainMessage(MESSAGE_GEOCODER_ERROR));
						}

						// On a network or I/O failure listeners still get the location, with a
						// null locality.
						returnLocationOnly();

						TLog.e(this, e.getMessage());
						e.printStackTrace();

					} catch (Exception e) {

						TLog.e(this, e.getMessage());
						e.printStackTrace();

					}

					if (lastAddresses != null && lastAddresses.size() > 0) {

						Address address = lastAddresses.get(0);

						if (isCurrent) {
							lastLocality = address.getLocality();

							if (lastLocality == null
									&& address.getMaxAddressLineIndex() > 1) {
								lastLocality = address.getAddressLine(1);
							} else if (lastLocality == null
									&& address.getMaxAddressLineIndex() > 0) {
								lastLocality = address.getAddressLine(0);
							}

							if (handler != null) {
								handler.sendMessage(handler
										.obtainMessage(MESSAGE_POST_LOCALITY));
							}
						} else {
							notCurrentLocality = address.getLocality();

							if (notCurrentLocality == null
									&& address.getMaxAddressLineIndex() > 1) {
								notCurrentLocality = address.getAddressLine(1);
							} else if (notCurrentLocality == null
									&& address.getMaxAddressLineIndex() > 0) {
								notCurrentLocality = address.getAddressLine(0);
							}

						}

					} else {

						// Empty results, or a failure other than IOException, fall back to
						// publishing the location alone.
						returnLocationOnly();

					}

				} else {

					TLog.e(this, "Geocoder is not presented");

					if (handler != null) {
						handler.sendMessage(handler
								.obtainMessage(MESSAGE_GEOCODER_ERROR));
					}

					returnLocationOnly();
				}

			}
		}

		/**
		 * Acts only in current mode with a Location; it stores the fix, clears lastLocality and
		 * asks the handler to post, and does nothing for coordinate lookups.
		 */
		private void returnLocationOnly() {
			if (isCurrent && location != null) {

				lastLocation = location;
				lastLocationGettingDate = Calendar.getInstance().getTime();
				lastLocality = null;

				if (handler != null) {
					handler.sendMessage(handler
							.obtainMessage(MESSAGE_POST_LOCALITY));
				}
			}
		}

		public String getNotCurrentLocality() {
			return notCurrentLocality;
		}
	}

}
