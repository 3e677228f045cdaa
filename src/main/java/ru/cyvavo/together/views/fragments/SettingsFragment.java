/*
 * Shows the settings screen and turns each row tap into an action run by the inner InfoPresenter:
 * opening other screens, sending feedback, rating the app or choosing the save mode. The fragment
 * is on the event bus from onCreate to onDestroy, and its handlers react to login, finished log
 * reports and cellular being enabled. The save-mode choice goes out to another activity with
 * request code 731. It comes back in onActivityResult as the "selectedOption" extra, which is then
 * stored in the model config. Storage usage is read from the user content provider on resume and
 * after login, and that same read hides the premium row for premium users.
 */
package ru.cyvavo.together.views.fragments;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.eventbus.Subscribe;

import java.io.File;

import ru.cyvavo.together.AboutActivity;
import ru.cyvavo.together.ChooseSaveModeActivity;
import ru.cyvavo.together.DownloadsActivity;
import ru.cyvavo.together.GoPremiumActivity;
import ru.cyvavo.together.MainListCompatActivity;
import ru.cyvavo.together.PickVideosActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.commands.data.ReportData;
import ru.cyvavo.together.events.EnableCellularEvent;
import ru.cyvavo.together.events.LoggedInEvent;
import ru.cyvavo.together.events.manager.upload.report.SendLogsEvent;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.presenters.FeedbackPresenter;
import ru.cyvavo.together.presenters.PremiumPresenter;
import ru.cyvavo.together.presenters.PremiumTrackingHelper;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.views.controls.BaseRowButton;
import ru.cyvavo.together.views.controls.InfoRowButton;
import ru.cyvavo.together.views.controls.PolicyRowButton;
import ru.cyvavo.together.views.controls.UseCellularSwitchButton;

public class SettingsFragment extends BaseActivityFragment
{
	public SettingsFragment()
	{
	}

 	private BaseRowButton aboutButton;
	private BaseRowButton feedBackButton;
	private BaseRowButton downloadsButton;
	private BaseRowButton importButton;
	private BaseRowButton premiumButton;
	private BaseRowButton rateButton;
	private InfoRowButton spaceUsedButton;
	private UseCellularSwitchButton useCellularSwitchButton;
	private PolicyRowButton saveModeButton;
	
	/**
	 * Created in onViewCreated, so it is still null before the view exists, which is why onResume
	 * and onUserLoggedIn check it first.
	 */
	protected InfoPresenter presenter;
	private Model model = Model.getInstance();
	
	/**
	 * Dialog ids passed to openDialog; createDialog here builds only DIALOG_CANT_SEND_LOGS and
	 * hands every other id, including DIALOG_CANT_OPEN_IMPORT, to the superclass.
	 */
	private static final int DIALOG_CANT_OPEN_IMPORT = 5;
	private static final int DIALOG_CANT_SEND_LOGS = 7;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The subscription is made before any view exists and lasts until onDestroy, so event
		// handlers can run while the view or activity is absent.
		subscribe();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		presenter = new InfoPresenter(this);
		// Overwrites the callback held in the shared auth state with the cross-auth URL each time
		// this view is created.
		model.auth.currentTwitterCallback = model.config.togetherTwitterCallbackUrlCrossAuth;
		init();
	}

	@SuppressLint("InlinedApi")
	protected void init()
	{
		ViewGroup topContainer = (ViewGroup) getView().findViewById(R.id.top_container);
		// enableTransitionType needs API 16, and the InlinedApi suppression on this method covers
		// the CHANGING constant used here.
		if(Build.VERSION.SDK_INT >= 16)
		{
			topContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		}
		aboutButton = (BaseRowButton) getView().findViewById(R.id.btn_about_app);
		feedBackButton = (BaseRowButton) getView().findViewById(R.id.btn_feedback);
		downloadsButton = (BaseRowButton) getView().findViewById(R.id.btn_down_up_loads);
		importButton = (BaseRowButton) getView().findViewById(R.id.btn_import);
		premiumButton = (BaseRowButton) getView().findViewById(R.id.btn_premium);
		rateButton = (BaseRowButton) getView().findViewById(R.id.btn_rate);
		spaceUsedButton = (InfoRowButton) getView().findViewById(R.id.btn_space_used);
		saveModeButton = (PolicyRowButton) getView().findViewById(R.id.addToLibrarySwitcher);
		// Starts from the stored policy; onActivityResult updates it after the user picks another
		// mode.
		saveModeButton.setCondition(model.config.getSavePolicy());
		useCellularSwitchButton = (UseCellularSwitchButton) getView().findViewById(R.id.btn_use_cellular);
		// Each row gets both a view click listener and the row's own change listener, and both
		// call the same presenter method, so either path triggers the action.
		aboutButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				presenter.goToAbout();
			}
		});
		aboutButton.setOnChangeListener(new BaseRowButton.OnChangeListener()
		{
			@Override
			public void onChange(BaseRowButton.ChangeTypes type, Object data)
			{
				presenter.goToAbout();
			}
		});
		feedBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				presenter.sendFeedback();
			}
		});
		feedBackButton.setOnChangeListener(new BaseRowButton.OnChangeListener()
		{
			@Override
			public void onChange(BaseRowButton.ChangeTypes type, Object data)
			{
				presenter.sendFeedback();
			}
		});
		downloadsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				presenter.goToDownloads();
			}
		});
		downloadsButton.setOnChangeListener(new BaseRowButton.OnChangeListener()
		{
			@Override
			public void onChange(BaseRowButton.ChangeTypes type, Object data)
			{
				presenter.goToDownloads();
			}
		});
		importButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				presenter.goToImport();
			}
		});
		importButton.setOnChangeListener(new BaseRowButton.OnChangeListener()
		{
			@Override
			public void onChange(BaseRowButton.ChangeTypes type, Object data)
			{
				presenter.goToImport();
			}
		});
		premiumButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				presenter.goPremium();
			}
		});
		premiumButton.setOnChangeListener(new BaseRowButton.OnChangeListener()
		{
			@Override
			public void onChange(BaseRowButton.ChangeTypes type, Object data)
			{
				presenter.goPremium();
			}
		});
		rateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				presenter.rateTheApp();
			}
		});
		rateButton.setOnChangeListener(new BaseRowButton.OnChangeListener()
		{
			@Override
			public void onChange(BaseRowButton.ChangeTypes type, Object data)
			{
				presenter.rateTheApp();
			}
		});
		saveModeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				presenter.goToPolicy();
			}
		});
		saveModeButton.setOnChangeListener(new BaseRowButton.OnChangeListener()
		{
			@Override
			public void onChange(BaseRowButton.ChangeTypes type, Object data)
			{
				presenter.goToPolicy();
			}
		});
	}
	
	private final CharSequence getLabelFroPremium()
	{
		return Html.fromHtml(getAppResources().getString(
			R.string.settings_premium_full));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// onResume refreshes the storage line on every return to this screen, for example after
		// coming back from downloads or import.
		if(presenter != null)
			presenter.invalidateSpaceUsed();
	}

	public void onStart()
	{
		super.onStart();
		ga.trackView("Appear to Settings");
	}

	@Override
	public void onDestroy()
	{
		unsubscribe();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Disposes the premium presenter before going back to the main list activity.
		PremiumPresenter.getInstance().forceDispose();
		presenter.goToMainList();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			// Matches the request code used by goToPolicy.
			case 731:
				if(resultCode != Activity.RESULT_CANCELED)
				{
					// If the extra is missing, the current condition is kept. The value is then
					// shown on the row and saved to config with the second argument true.
					int condition = data.getIntExtra("selectedOption",
						saveModeButton.getCondition());
					saveModeButton.setCondition(condition);
					model.config.setSavePolicy(condition, true);
				}
				break;
			default:
				break;
		}
	}

	@Subscribe
	public void onUserLoggedIn(LoggedInEvent evt)
	{
		// The activity and view must exist, because invalidateSpaceUsed queries through
		// getActivity() and writes to the row views.
		if(presenter != null && getView() != null && getActivity() != null)
			presenter.invalidateSpaceUsed();
	}
	
	@Override
	protected MaterialDialog createDialog(int dialogType)
	{
		MaterialDialog dialog = null;
		switch (dialogType)
		{
			case DIALOG_CANT_SEND_LOGS:
				dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(dialogType), dialogType,
					R.string.message_cant_create_logs, null, 0, 0, null);
				break;
			default:
				dialog = super.createDialog(dialogType);
				break;
		}
		return dialog;
	}

	@Override
	protected String getDialogTheme(int dialogType)
	{
		String dialogTheme = null;
		switch (dialogType)
		{
			case DIALOG_CANT_SEND_LOGS:
				dialogTheme = "DialogLightError";
				break;
			default:
				dialogTheme = super.getDialogTheme(dialogType);
				break;
		}
		return dialogTheme;
	}

	/**
	 * Launches through the outer fragment's startActivity and startActivityForResult, so results
	 * come back to this fragment's onActivityResult.
	 */
	protected class InfoPresenter
	{
		public InfoPresenter(Fragment view)
		{
			this.view = view;
		}

		public void goToPolicy()
		{
			Intent intent = new Intent(view.getActivity(), ChooseSaveModeActivity.class);
			intent.putExtra("selectedOption", model.config.getSavePolicy());
			startActivityForResult(intent, 731);
		}

		public void goToImport()
		{
			// While an import is running, a dialog is shown instead of the video picker.
			if(model.importRecords.isImportRunning())
			{
				openDialog(DIALOG_CANT_OPEN_IMPORT);
			}
			else
			{
				Intent intent = new Intent(view.getActivity(), PickVideosActivity.class);
				startActivity(intent);
			}
		}

		public void goToDownloads()
		{
			Intent intent = new Intent(view.getActivity(), DownloadsActivity.class);
			startActivity(intent);
		}

		public void goToAbout()
		{
			Intent intent = new Intent(view.getActivity(), AboutActivity.class);
			startActivity(intent);
		}

		public void goPremium()
		{
			ga.go_premium("Settings");
			Intent intent = new Intent(view.getActivity(), GoPremiumActivity.class);
			// Adds the "settings" tracking parameter to the intent for the premium screen.
			PremiumTrackingHelper.addTrackingParam(intent, "settings");
			startActivity(intent);
		}

		public void rateTheApp()
		{
			FeedbackPresenter.rateApp(getActivity());
		}

		public void sendFeedback()
		{
			// Nothing happens if no service is available. Otherwise the wait dialog stays open
			// until onReportSent closes it.
			if(getService() != null)
			{
				openDialog(DialogUtil.DIALOG_WAIT);
					FeedbackPresenter.sendFeedBack(getService());
			}
		}

		public void goToMainList()
		{
			Intent intent = new Intent(view.getActivity(), MainListCompatActivity.class);
			startActivity(intent);
		}

		/**
		 * Uses -1 to mean unknown, which is the result when no user is logged in, the cursor is
		 * null or the user row is missing. In those cases the row shows the "calculating" text and
		 * isUserPremium stays false, so the premium row stays visible.
		 */
		public void invalidateSpaceUsed()
		{
			float spaceUsed = -1;
			boolean isUserPremium = false;
			if(model.auth.getUserLocalId() != -1)
			{
				// userID is aliased as _id, so the "_id=?" selection matches the user's local id.
				Cursor userCursor = getActivity().getContentResolver()
					.query(Contract.USER_CONTENT_URI,
						new String[]{
							"userID as _id",
							"spaceUsed",
							"premium"
						},
						"_id=?", new String[]{
							String.valueOf(model.auth
								.getUserLocalId())
						}, null);
				if(userCursor != null)
				{
					if(userCursor.moveToFirst())
					{
						spaceUsed = userCursor.getFloat(
							userCursor.getColumnIndex("spaceUsed"));
						isUserPremium = userCursor.getInt(userCursor.getColumnIndex("premium")) == 1;
					}
					userCursor.close();
				}
			}

			if(spaceUsed == -1)
			{
				spaceUsedButton.setInfoText(
					getAppResources().getText(R.string.space_used_calculating));
			}
			else
			{
				// For a non-premium user with spaceUsed 2500, the limit is 10 and
				// convertSpaceUsedToPercent gets 2500 and 10000. The text is then the percent, the
				// preposition, "10" and the unit string.
				int limitGb = isUserPremium ? 128 : 10; //Гигибайты
				spaceUsedButton.setInfoText(ConvertDataUtil.convertSpaceUsedToPercent(spaceUsed,
					limitGb*1000) + "% "
					+ getAppResources().getString(R.string.space_used_preposition) + " "
					+ limitGb + " "
					+ getAppResources().getString(R.string.space_used_gigibytes));
				// The config flag is only ever set to true here, never cleared, when the auth
				// model reports that the cloud limit has been reached.
				boolean notify = model.auth.checkHasReachedCloudLimit();
				if(notify)
				{
					model.config.setNeedNotifyCloudExceed(true, true);
				}
			}
			premiumButton.setVisibility(isUserPremium ? View.GONE : View.VISIBLE);
		}

		protected Fragment view;
	}

	@Override
	public MainListCompatActivity getFragmentActivity()
	{
		// Returns null when the fragment is detached or hosted by a different activity type.
		return (getActivity() != null
			&& getActivity() instanceof MainListCompatActivity)
			? (MainListCompatActivity) getActivity() : null;
	}

	@Subscribe
	public void onReportSent(SendLogsEvent evt)
	{
		// Closes the wait dialog that sendFeedback opened, whatever the outcome.
		closeDialog();
		// Events without internal data stop here, after the dialog is closed.
		if(evt != null && evt.getInternalData() != null)
		{
			if(evt.getIsCompleted())
			{
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					"Together [Android] " + model.deviceInfo.appVersion);
				emailIntent.putExtra(Intent.EXTRA_TEXT,
					getAppResources().getString(R.string.settings_feedback_text));
				ReportData data = (ReportData) evt.getInternalData();
				// The log file is attached as a stream only when the report has a non-empty file
				// name.
				if(data!=null && data.getLogsFileName()!=null && !data.getLogsFileName().isEmpty())
				{
					File logsFile = new File(data.getLogsFileName());
					emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logsFile));
				}

				try
				{
					startActivity(
						Intent.createChooser(emailIntent, "Send mail..."));
				}
				catch (ActivityNotFoundException ex)
				{
					// No e-mail client installed
				}
			}
			else
			{
				// The report was not completed, so an error dialog is shown instead of the mail
				// chooser.
				openDialog(DIALOG_CANT_SEND_LOGS);
			}
		}
	}

	@Subscribe
	public void onCellularEnabled(EnableCellularEvent evt)
	{
		// The switch field is null until init has run.
		if(useCellularSwitchButton != null)
		{
			useCellularSwitchButton.setIsSwitched(true);
		}
	}
}
