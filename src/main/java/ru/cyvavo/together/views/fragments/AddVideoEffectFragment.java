/*
 * Lets the user pick a video effect for a stored record or photo, preview it, render it into a new
 * video in the background, and then save that video to the gallery or throw it away. readIntent
 * loads the content id, type and source path, and looks up the snapshot through the content
 * provider. Grid clicks update the preview and tell the host activity. The compose item checks the
 * source file, the selection and premium status, then runs AddEffectToVideoCommand on a shared
 * executor. Its listener switches to the UI thread, shows progress and sets canPlay, which swaps
 * the menu, locks the grid and changes what back does.
 */
package ru.cyvavo.together.views.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.AddVideoEffectActivity;
import ru.cyvavo.together.GoPremiumActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.commands.CommandRunner;
import ru.cyvavo.together.commands.videoplayer.InitVideoPlaylistCommand;
import ru.cyvavo.together.commands.videoplayer.compose.AddEffectToVideoCommand;
import ru.cyvavo.together.commands.videoplayer.compose.ComposerTranscodeCommand;
import ru.cyvavo.together.commands.videoplayer.compose.ICustomProgressListener;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.presenters.PremiumTrackingHelper;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.utils.FileUtils;
import ru.cyvavo.together.views.ExpandableHeightGridView;
import ru.cyvavo.together.views.adapters.VideoEffectsAdapter;
import ru.cyvavo.together.views.contentcontainer.BasePhotoPreviewElement;
import ru.cyvavo.together.views.contentcontainer.ContentContainer;
import ru.cyvavo.together.views.fragments.effects.specific.BaseEffectSpecific;

public class AddVideoEffectFragment  extends BaseActivityFragment implements
		AdapterView.OnItemClickListener {
	private static final String PARAM_CAN_PLAY = "canPlay";
	private static final String PARAM_DESTINATION_PATH = "destinationPath";
	private static final String PARAM_SELECTED_POSITION = "selectedPosition";
	/**
	 * Fragment-local dialog id, matched in createDialog and getDialogTheme next to the DialogUtil
	 * ids; a duplicate case value there would not compile.
	 */
	private static final int DIALOG_SELECT_EFFECT = 322349;

	/**
	 * A contentType of "record" selects the record table and any other value selects the photo
	 * table; a contentLocalId of -1 means no lookup is done.
	 */
	private String contentType = "record";
	private int contentLocalId = -1;
	private int contentDurationInMcrSec = 0;
	private String contentSourcePath = null;

	/**
	 * canPlay becomes true once rendering finishes and drives menu visibility, grid locking and
	 * back handling; dstPath is the output path without ".mp4", which is appended at every use.
	 */
	private boolean canPlay = false;
	/**
	 * Set when a non-premium user has been shown the premium prompt, so that back can leave
	 * without asking to discard.
	 */
	private boolean goPremiumDialogShown = false;
	private String dstPath = null;
	private String localSnapshotUrl;
	private String remoteSnapshotUrl;

	private ContentContainer contentBlock;
	private ExpandableHeightGridView grid;
	private ArrayList<VideoEffectItem> effectsList;
	private VideoEffectsAdapter adapter;
	private BaseEffectSpecific effectSpecific;

	/**
	 * -1 means nothing is selected; the value is restored from saved state and re-applied in
	 * initAdapter.
	 */
	private int currentSelectedPosition = -1;

	/**
	 * Progress callbacks from the effect command, which may arrive off the main thread; each one
	 * returns early if the fragment is detached and otherwise posts its work to the UI thread.
	 */
	private ICustomProgressListener addEffectListener = new ICustomProgressListener() {
		// Looked up once from the wait dialog's custom view on the first progress report, then
		// reused.
		private ProgressBar dialogProgressBar;

		@Override
		public void onStart() {
			final Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					openDialog(DialogUtil.DIALOG_WAIT);
				}
			});
		}

		@Override
		public void onDone() {
			final Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					closeDialog();
					// After applyCanPlay, invalidating the menu makes onPrepareOptionsMenu hide
					// compose and show play and save.
					applyCanPlay(true);
					activity.invalidateOptionsMenu();
				}
			});
		}

		@Override
		public void onProgress(final float progress) {
			final Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Progress is dropped while no wait dialog is showing.
					if (cachedDialog != null && cachedDialog.isShowing()) {
						if (dialogProgressBar == null) {
							ProgressBar bar = (ProgressBar) cachedDialog.getCustomView().findViewById(R.id.dialog_process);
							dialogProgressBar = bar;
						}
						dialogProgressBar.setVisibility(View.VISIBLE);
						// Progress is a fraction scaled to percent and truncated, e.g. 0.427
						// becomes 42.
						dialogProgressBar.setProgress((int) (progress * 100f));
					}
				}
			});
		}

		@Override
		public void onError(Exception e) {
			final Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					closeDialog();
					// The wait dialog is closed before the failure message is opened.
					openDialog(DialogUtil.DIALOG_COMPOSE_FAILED);
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required so the compose, play and save menu callbacks reach this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_video_effect, container,
				false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// init must run first because it finds the views and reads the intent; restored selection
		// and canPlay take effect in onResume through initAdapter.
		init();

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(PARAM_SELECTED_POSITION)) {
				currentSelectedPosition = savedInstanceState.getInt(PARAM_SELECTED_POSITION);
			}
			if (savedInstanceState.containsKey(PARAM_CAN_PLAY)) {
				canPlay = savedInstanceState.getBoolean(PARAM_CAN_PLAY);
			}
			if (savedInstanceState.containsKey(PARAM_DESTINATION_PATH)) {
				dstPath = savedInstanceState.getString(PARAM_DESTINATION_PATH);
			}
			// Rebuilds the menu so a restored canPlay shows the matching items.
			if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	private void init() {
		if (getView() != null) {
			contentBlock = (ContentContainer) getView()
					.findViewById(R.id.video_effect_content_preview);
			contentBlock.setEditable(true);
			// The preview is reset here; readIntent may then supply the snapshot URLs.
			contentBlock.getEffectPreview().setScreen("", "");
			contentBlock.getEffectPreview().setPremium(model.auth.getIsUserPremium());

			grid = (ExpandableHeightGridView) getView().findViewById(
					R.id.video_effect_grid);
			grid.setExpanded(true);
			grid.setOnItemClickListener(this);
			// Runs after contentBlock is assigned, because readIntent writes into it.
			readIntent(getActivity().getIntent());
		}
	}

	/**
	 * Throws on a null intent; each extra overrides its default only when present.
	 */
	private void readIntent(Intent intent) {
		if (intent == null) {
			throw new NullPointerException("Intent couldn't be null");
		}
		if (intent.hasExtra("localId")) {
			contentLocalId = intent.getIntExtra("localId", -1);
		}
		if (intent.hasExtra("contentType")) {
			contentType = intent.getStringExtra("contentType");
		}
		if (intent.hasExtra("contentDuration")) {
			contentDurationInMcrSec = intent.getIntExtra("contentDuration", 0);
		}
		if (intent.hasExtra("contentSource")) {
			contentSourcePath = intent.getStringExtra("contentSource");
		}
		// contentType can be null if the extra was present but empty of a value, which skips the
		// lookup.
		if (contentLocalId != -1 && contentType != null) {
			contentBlock.setContentId(contentLocalId);
			ContentValues cv = null;
			Uri uri;
			if (contentType.equals("record")) {
				uri = Uri.withAppendedPath(Contract.RECORD_CONTENT_URI,
						String.valueOf(contentLocalId));
			} else {
				uri = Uri.withAppendedPath(Contract.PHOTO_CONTENT_URI,
						String.valueOf(contentLocalId));
			}
			// Only the first row is copied into ContentValues, and the cursor is closed whether or
			// not a row was found.
			Cursor c = getActivity().getContentResolver().query(uri, null, null,
					null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					cv = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, cv);
				}
				c.close();
			}
			if (cv != null) {
				localSnapshotUrl = cv.getAsString("snapshotLocalURL");
				remoteSnapshotUrl = cv.getAsString("snapshotImageURL600");
				contentBlock.getEffectPreview().setScreen(remoteSnapshotUrl, localSnapshotUrl);
				// The transition name is set before the postponed enter transition is released;
				// the else branch releases it too, so a missing row does not leave it waiting.
				ViewCompat.setTransitionName(((BasePhotoPreviewElement) contentBlock.getEffectPreview()).getSnapshotView(),  getAppResources().getString(R.string.transition_image));
				ActivityCompat.startPostponedEnterTransition(getActivity());
			} else {
				ActivityCompat.startPostponedEnterTransition(getActivity());
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The selection is stored only when one exists, while canPlay and dstPath (possibly null)
		// are always stored.
		if (adapter != null && adapter.getSelectedPosition() != -1) {
			outState.putInt(PARAM_SELECTED_POSITION, adapter.getSelectedPosition());
		}
		outState.putBoolean(PARAM_CAN_PLAY, canPlay);
		outState.putString(PARAM_DESTINATION_PATH, dstPath);
	}

	@Override
	public void onResume() {
		super.onResume();
		initAdapter();
		// Premium status is read again on resume, for example after coming back from the premium
		// screen.
		contentBlock.getEffectPreview().setPremium(model.auth.getIsUserPremium());
	}

	/**
	 * Builds the effect list and adapter only once; grid positions index this list, so position 2
	 * maps to GrayScale with id 25.
	 */
	private void initAdapter() {
		if (effectsList == null) {
			effectsList = new ArrayList<VideoEffectItem>();

			effectsList.add(new VideoEffectItem(23, "Sepia"));
			effectsList.add(new VideoEffectItem(26, "Blur"));
			effectsList.add(new VideoEffectItem(25, "GrayScale"));
			effectsList.add(new VideoEffectItem(24, "Inverse"));
			effectsList.add(new VideoEffectItem(27, "Sketch"));

			adapter = new VideoEffectsAdapter(getActivity(),
					R.layout.pick_effect_list_item, R.id.pick_effect_title,
					effectsList);
			adapter.setScreen(remoteSnapshotUrl, localSnapshotUrl);
			grid.setAdapter(adapter);
		}
		// Re-applies a restored selection without notifying the activity (backCompat false).
		if (currentSelectedPosition != -1) {
			applySelectedPosition(false);
		}
		// Once rendering has finished, the effect grid stays locked.
		if (canPlay) {
			adapter.setEnabled(false);
			grid.setEnabled(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Picking a different effect drops its custom parameters; tapping the same effect again
		// keeps them.
		if (currentSelectedPosition != position) {
			effectSpecific = null;
		}
		currentSelectedPosition = position;
		applySelectedPosition(true);
	}

	/**
	 * With backCompat true, the chosen effect id is also passed to the host activity's
	 * onSelectEffect.
	 */
	private void applySelectedPosition(boolean backCompat) {
		adapter.setSelectedPosition(currentSelectedPosition);
		VideoEffectItem item = (VideoEffectItem) adapter
				.getItem(currentSelectedPosition);

		if (item != null) {
			contentBlock.getEffectPreview().setEffectId(item.effectId, effectSpecific);
			if (backCompat && getFragmentActivity() != null) {
				getFragmentActivity().onSelectEffect(item.effectId);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_text_menu, menu);
	}

	private void onSave() {
		finishWithSuccess();
	}

	/**
	 * Does nothing when the source path is null, empty or points to no file. With no selection it
	 * asks the user to pick an effect, and non-premium users get the premium dialog.
	 */
	private void onCompose() {
		if (contentSourcePath != null && !contentSourcePath.isEmpty()) {
			if (FileUtils.checkFileExist(contentSourcePath)) {
				if (adapter.getSelectedPosition() == -1) {
					openDialog(DIALOG_SELECT_EFFECT);
				} else {
					if (model.auth.getIsUserPremium()) {
						allowProcessing();
					} else {
						denyProcessing();
					}
				}
			}
		}
	}

	private void allowProcessing() {
		String extension;
		if (contentSourcePath != null && !contentSourcePath.isEmpty()) {
			if (FileUtils.checkFileExist(contentSourcePath)) {
				// Strips the extension and its dot before building the output name: for
				// "/a/clip.mp4", lastIndexOf("mp4") - 1 points at the dot, so "/a/clip" is passed
				// on.
				extension = FileUtils.getFileExtensionFromUrl(contentSourcePath);
				if (extension != null && !extension.isEmpty()) {
					dstPath = FileUtils.getFileName2Gzr(contentSourcePath
							.substring(0, contentSourcePath.lastIndexOf(extension) - 1));
				}
				// If no extension was found, dstPath keeps any earlier value.
				if (dstPath != null) {
					PremiumTrackingHelper.trackFeature("filter");
					int currentEffectId = ((VideoEffectItem) adapter.getItem(adapter.getSelectedPosition())).effectId;
					// effectSpecific may be null when no custom parameters were set for the
					// effect.
					ComposerTranscodeCommand cmd = new AddEffectToVideoCommand(dstPath, contentSourcePath, currentEffectId, addEffectListener, effectSpecific);
					CommandRunner.getInstance().getOtherPurposesExecutor().execute(cmd);
				}
			}
		}
	}

	private void denyProcessing() {
		openDialog(DialogUtil.DIALOG_GO_PREMIUM);
		goPremiumDialogShown = true;
	}

	/**
	 * The grid is disabled whatever value is passed, and the host activity is told that processing
	 * is done.
	 */
	private void applyCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
		adapter.setEnabled(false);
		grid.setEnabled(false);
		if (getFragmentActivity() != null) {
			getFragmentActivity().notifyProcessingDone();
		}
	}

	protected void goPremium() {
		ga.go_premium("Filter");
		Intent intent= new Intent(getActivity(), GoPremiumActivity.class);
		PremiumTrackingHelper.addTrackingParam(intent, "filter");
		startActivity(intent);
	}

	/**
	 * Only works after processing; the playlist command runs synchronously with the ".mp4" output
	 * path before the player is started.
	 */
	protected void goToVideoPlayer() {
		if (canPlay) {
			InitVideoPlaylistCommand cmd = new InitVideoPlaylistCommand(getActivity().getContentResolver(), Integer.valueOf(contentLocalId), dstPath + ".mp4");
			cmd.run();
			cmd.startActivity(getActivity());
		}
	}

	/**
	 * Saving scans the output into the media store, and the activity finishes only in the scan
	 * callback.
	 */
	private void finishWithSuccess() {
		addVideoToGallery(dstPath + ".mp4");
	}

	private final void addVideoToGallery(final String path) {
		SaveVideoMediaScanner scanner = new SaveVideoMediaScanner(getActivity(), path);
		scanner.setCompleteListener(new SaveVideoMediaScanner.ScanCompleteListener() {
			@Override
			public void onMediaScanComplete() {
				// Records the time and returns the output path as "contentDestination" with
				// RESULT_OK.
				model.importRecords.lastTimeRecordCut = Calendar.getInstance().getTimeInMillis();
				Intent i = new Intent();
				i.putExtra("contentDestination",path);
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
			}
		});
		scanner.start();
	}

	/**
	 * Discarding deletes the rendered file and then finishes without setting a result.
	 */
	private void finishWithCancelation() {
		removeTempVideoFile();
		getActivity().finish();
	}

	/**
	 * With rendered output, the user is asked to save it. With only a selection, they are asked to
	 * discard, unless a non-premium user has already seen the premium prompt. Otherwise the screen
	 * just closes.
	 */
	@Override
	public void onBackPressed() {
		if (canPlay && dstPath != null) {
			openDialog(DialogUtil.DIALOG_SAVE_PROCESSED);
		} else if (currentSelectedPosition != -1) {
			if (!model.auth.getIsUserPremium() && goPremiumDialogShown) {
				getActivity().finish();
			} else {
				openDialog(DialogUtil.DIALOG_DISCARD_UNPROCESSED);
			}
		} else {
			getActivity().finish();
		}
	}

	private void removeTempVideoFile() {
		// There is only a file to delete once rendering has finished and a destination was set.
		if (canPlay && dstPath != null) {
			boolean deleted = FileUtils.deleteFile(dstPath + ".mp4", true);
			TLog.d(this, "Temp file has been deleted?", deleted);
		}
	}

	/**
	 * The home button goes through onBackPressed, so up and back show the same prompts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.st_menu_compose:
				onCompose();
				break;
			case R.id.st_menu_play:
				goToVideoPlayer();
				break;
			case R.id.st_menu_save:
				onSave();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Before rendering only compose is visible; afterwards play and save replace it.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem miSave = menu.findItem(R.id.st_menu_save);
		if (miSave != null) {
			miSave.setVisible(canPlay);
		}
		MenuItem miCompose = menu.findItem(R.id.st_menu_compose);
		if (miCompose != null) {
			miCompose.setVisible(!canPlay);
		}
		MenuItem miPlay = menu.findItem(R.id.st_menu_play);
		if (miPlay != null) {
			miPlay.setVisible(canPlay);
		}
	}

	/**
	 * Dialogs built with onDialogClickListener get button handling; the compose-failed and
	 * select-effect dialogs are informational and have no callback.
	 */
	@Override
	protected MaterialDialog createDialog(int dialogType) {
		MaterialDialog dialog;
		switch (dialogType) {
			case DialogUtil.DIALOG_GO_PREMIUM:
				dialog = DialogUtil.dialog(getActivity(), getDialogTheme(dialogType), dialogType, 0, null, onDialogClickListener);
				break;
			case DialogUtil.DIALOG_SAVE_PROCESSED:
				dialog = DialogUtil.dialog(getActivity(), getDialogTheme(dialogType), dialogType, 0, null, onDialogClickListener);
				break;
			case DialogUtil.DIALOG_COMPOSE_FAILED:
				dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(dialogType), dialogType, R.string.message_cant_compose_video_effect, null, 0, 0, null);
				break;
			case DIALOG_SELECT_EFFECT:
				dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(dialogType), dialogType, R.string.message_select_effect, null, 0, 0, null);
				break;
			case DialogUtil.DIALOG_DISCARD_UNPROCESSED:
				dialog = DialogUtil.dialog(getActivity(), getDialogTheme(dialogType), dialogType, R.string.dialog_discard_unprocessed_video_effect_changes, null, onDialogClickListener);
				break;
			default:
				dialog = super.createDialog(dialogType);
				break;
		}
		return dialog;
	}

	/**
	 * Uses the info theme for the selection hint and the error theme for the other four local
	 * dialogs; other ids fall back to the parent.
	 */
	@Override
	protected String getDialogTheme(int dialogType) {
		String theme = null;
		switch (dialogType) {
			case DIALOG_SELECT_EFFECT:
				theme = "DialogLightInfo";
				break;
			case DialogUtil.DIALOG_SAVE_PROCESSED:
			case DialogUtil.DIALOG_DISCARD_UNPROCESSED:
			case DialogUtil.DIALOG_GO_PREMIUM:
			case DialogUtil.DIALOG_COMPOSE_FAILED:
				theme = "DialogLightError";
				break;
			default:
				break;
		}
		if (theme == null) {
			theme = super.getDialogTheme(dialogType);
		}
		return theme;
	}

	@Override
	public AddVideoEffectActivity getFragmentActivity() {
		// Returns null when detached or hosted by another activity, so callers check before use.
		return (getActivity() != null && getActivity() instanceof AddVideoEffectActivity) ? (AddVideoEffectActivity) getActivity() : null;
	}

	/**
	 * Sets custom parameters for the chosen effect and refreshes the preview; the value goes to
	 * the command on compose and is cleared when another grid item is picked.
	 */
	public void applyEffectSpecificValue(int currentSelectedEffect, BaseEffectSpecific selectedValue) {
		effectSpecific = selectedValue;
		contentBlock.getEffectPreview().setEffectId(currentSelectedEffect, effectSpecific);
	}

	private DialogUtil.TogetherDialogCallback onDialogClickListener = new DialogUtil.TogetherDialogCallback() {
		@Override
		public void onPositive(MaterialDialog dialog, int dialogId) {
			closeDialog();
			switch (dialogId) {
				case DialogUtil.DIALOG_DISCARD_UNPROCESSED:
					getActivity().finish();
					break;
				case DialogUtil.DIALOG_GO_PREMIUM:
					goPremium();
					break;
				case DialogUtil.DIALOG_SAVE_PROCESSED:
					onSave();
					break;
				default:
					break;
			}
		}

		@Override
		public void onNegative(MaterialDialog dialog, int dialogId) {
			// Only the save-processed dialog reacts to the negative button, by deleting the
			// rendered file and finishing.
			closeDialog();
			switch (dialogId) {
				case DialogUtil.DIALOG_SAVE_PROCESSED:
					finishWithCancelation();
					break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// DialogUtil keeps the active callback in a static field; it is cleared only if it still
		// points at this fragment's callback.
		if (DialogUtil.currentButtonsCallback == onDialogClickListener) {
			DialogUtil.currentButtonsCallback = null;
		}
	}

	/**
	 * Pairs an effect id passed to the preview and the command with the title shown in the grid.
	 */
	public class VideoEffectItem {

		public int effectId;
		public String title;

		public VideoEffectItem(int effectId, String title) {
			this.effectId = effectId;
			this.title = title;
		}
	}

	/**
	 * Registers one file with the media store: start connects, the connection callback scans the
	 * file, and the listener runs once that path is reported. Set the listener before start.
	 */
	public static class SaveVideoMediaScanner implements
			MediaScannerConnection.MediaScannerConnectionClient {
		public interface ScanCompleteListener {
			void onMediaScanComplete();
		}

		private ScanCompleteListener mScanCompleteListener;
		private String mFile;
		private MediaScannerConnection mMs;

		public SaveVideoMediaScanner(Context context, String path) {
			mFile = path;
			mMs = new MediaScannerConnection(context, this);
		}

		public final void setCompleteListener(ScanCompleteListener listener) {
			mScanCompleteListener = listener;
		}

		public final void start() {
			if (mMs != null) {
				mMs.connect();
			}
		}

		@Override
		public void onMediaScannerConnected() {
			mMs.scanFile(mFile, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// Reports for other paths are ignored; the connection is closed only after the
			// requested file completes.
			if (mFile.equals(path)) {
				if (mScanCompleteListener != null) {
					mScanCompleteListener.onMediaScanComplete();
				}
				mMs.disconnect();
			}
		}
	}

}
