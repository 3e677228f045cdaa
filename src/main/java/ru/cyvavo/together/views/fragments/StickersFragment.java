/*
 * A screen for putting a sticker onto a video: the user picks a sticker from a grid filled by a
 * CursorLoader, sets an entry animation and a time range, then composes the result on a background
 * executor. The launching intent supplies the record id, source file and duration, and readIntent
 * copies them into the shared StickerOverlay and the preview. The grid, animation chooser and
 * range bar all write into that same StickerOverlay, which AddStickerToVideoCommand later reads.
 * After addEffectListener reports completion, canPlay becomes true, editing is locked, and the
 * menu switches from compose to play and save; save scans the output into the gallery and returns
 * its path as the activity result.
 */
package ru.cyvavo.together.views.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.intel.inde.mp.effects.text.AnimationType;

import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.GoPremiumActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.StickersActivity;
import ru.cyvavo.together.commands.CommandRunner;
import ru.cyvavo.together.commands.videoplayer.InitVideoPlaylistCommand;
import ru.cyvavo.together.commands.videoplayer.compose.AddStickerToVideoCommand;
import ru.cyvavo.together.commands.videoplayer.compose.ComposerTranscodeCommand;
import ru.cyvavo.together.commands.videoplayer.compose.ICustomProgressListener;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.presenters.PremiumTrackingHelper;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.utils.FileUtils;
import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.utils.cache.StaticResources;
import ru.cyvavo.together.views.adapters.StickersGridCursorAdapter;
import ru.cyvavo.together.views.contentcontainer.BasePhotoPreviewElement;
import ru.cyvavo.together.views.contentcontainer.ContentContainer;
import ru.cyvavo.together.views.contentcontainer.PhotoWithImageOverlayPreviewElement;
import ru.cyvavo.together.views.editor.SegmentBar;
import ru.cyvavo.together.views.editor.ToogleImageChooser;
import ru.cyvavo.together.views.playback.RangeSeekBar;
import ru.cyvavo.together.views.snapshot.IStickerClickListener;
import ru.cyvavo.together.views.snapshot.StickerView;

/**
 * Acts as the loader callback for the sticker cursor and as the click listener the grid adapter
 * calls when a sticker is tapped.
 */
public class StickersFragment extends BaseActivityFragment implements LoaderManager.LoaderCallbacks<Cursor>, IStickerClickListener {
	private static final int DIALOG_SELECT_EFFECT = 322;
	private static final int LOADER_ID = 15;
	private static final String KEY_STICKER_DATA = "stickerData";
	private static final String PARAM_CAN_PLAY = "canPlay";
	/**
	 * Columns read for each sticker row; initAdapter binds the "url" column to the item's text1
	 * view.
	 */
	private static final String[] CHILD_PROJECTION = new String[]{
			"_id",
			"remoteId",
			"category",
            "categoryId",
			"url" };
	/**
	 * The one settings object shared by every UI listener and handed to the compose command; it is
	 * serialized into the saved state, and stickerID -1 means no sticker is chosen.
	 */
	private StickerOverlay stickerOverlay = new StickerOverlay();
	private boolean goPremiumDialogShown = false;
	/**
	 * Total content length taken from the "contentDuration" extra, in microseconds, since
	 * applyPresetDurationRange divides it by 1000 to show milliseconds; an int holds at most about
	 * 2147 seconds of microseconds.
	 */
	private int contentDurationInMcrSec = 0;
	/**
	 * Stays -1 when the intent has no "localId", and then readIntent skips loading the snapshot
	 * and setting the range.
	 */
	private int contentLocalId = -1;
	/**
	 * Becomes true once composition has finished; it locks the editing controls, chooses which
	 * menu items are visible and is kept in the saved state.
	 */
	private boolean canPlay = false;

	private ContentContainer contentBlock;

	private StickersGridCursorAdapter adapter;
	private SegmentBar durationPresetSegmentBar;
	private ToogleImageChooser presetAnimation;
	private TextView durationPresetStartText;
	private TextView durationPresetEndText;
	private GridView grid;

	/**
	 * A quarter of the screen width; the loader keeps only stickers whose width falls in
	 * [optimalWidth, optimalWidth + 50], e.g. 1080 px gives 270..320.
	 */
	private int optimalWidth = model.deviceInfo.pixelsWidth / 4;

	/**
	 * Serializable so it can go into the instance-state Bundle; durationStart and durationEnd are
	 * in microseconds, and dstPath is kept without an extension because ".mp4" is appended
	 * wherever it is used.
	 */
	public static class StickerOverlay implements Serializable {
		public AnimationType animationType;

		public long durationStart;
		public long durationEnd;
		public int stickerID = -1;
		public String contentSourcePath = null;
        public String dstPath = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stickers, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// init runs with a fresh overlay first; a restored overlay then replaces the whole object,
		// so the saved values override whatever readIntent wrote into the fresh one.
		init();

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_STICKER_DATA)) {
				stickerOverlay = (StickerOverlay) savedInstanceState
						.getSerializable(KEY_STICKER_DATA);
			}
			if (savedInstanceState.containsKey(PARAM_CAN_PLAY)) {
				canPlay = savedInstanceState.getBoolean(PARAM_CAN_PLAY);
			}
		}

		// Re-applies a restored selection: the grid highlights it and the preview loads a version
		// sized to 30% of the screen height, e.g. 1920 px gives 576.
		if (stickerOverlay.stickerID != -1) {
			if (adapter != null) {
				adapter.setSelectedChildRemoteId(stickerOverlay.stickerID);
			}
			if (contentBlock != null) {
				DisplayMetrics metrics = getAppResources().getDisplayMetrics();
				contentBlock.getImageOverlayPreview().setOverlay(ContentResolverUtils.getStickerBySize(
                        getActivity().getContentResolver(), stickerOverlay.stickerID, (int) (metrics.heightPixels * 0.3)));
			}
		}
		// Locks the controls again when composition had already finished before the view was
		// recreated.
		applyCanPlay(canPlay);

		if (stickerOverlay != null && stickerOverlay.animationType != null) {
			// Moves the chooser back to the position that matches the restored animation type.
			presetAnimation.check(AnimationType
					.getPosition(stickerOverlay.animationType));
		}

        // set initial transform
        ((PhotoWithImageOverlayPreviewElement)contentBlock.getImageOverlayPreview()).getOverlayView().setScaleType(ImageView.ScaleType.CENTER);
	}

	private void init() {
		// The order inside init matters: readIntent needs contentBlock and the duration text
		// views, initAdapter needs grid, and initLoader must run after adapter is set so
		// onLoadFinished has somewhere to swap the cursor.
		contentBlock = (ContentContainer) getView().findViewById(R.id.sticker_content_preview);
		contentBlock.setEditable(true);
		// Empty screen URLs clear the preview until readIntent supplies the record's snapshot.
		contentBlock.getImageOverlayPreview().setScreen("","");

		presetAnimation = (ToogleImageChooser) getView().findViewById(R.id.overlay_text_preset_animation);
		presetAnimation.setOnCheckedChangeListener(onPresetAnimationChange);
		durationPresetSegmentBar = (SegmentBar) getView().findViewById(R.id.overlay_text_preset_duration_bar);
		durationPresetSegmentBar.setNotifyWhileDragging(false);
		durationPresetSegmentBar.setOnRangeSeekBarChangeListener(onPresetDurationSegmentChange);
		durationPresetStartText = (TextView) getView().findViewById(R.id.overlay_text_preset_duration_start);
		durationPresetEndText = (TextView) getView().findViewById(R.id.overlay_text_preset_duration_end);

		grid = (GridView) getView().findViewById(R.id.sticker_grid);
		// On API 16 and up, resize changes in the grid are animated through the CHANGING
		// transition type, which exists only from that level; on older devices the layout
		// transition is removed.
		if (Build.VERSION.SDK_INT >= 16) {
			grid.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		}else{
			grid.setLayoutTransition(null);
		}


		readIntent(getActivity().getIntent());
		initAdapter();
		initLoader();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		TLog.d(this, "onCreateLoader for loader_id " + id);
		// The id argument is only logged; one query serves this fragment, with inclusive width
		// bounds and no sort order.
		Uri contactsUri = Contract.STICKER_CONTENT_URI;
		String selection = "(width>= ? AND width<= ?)";
		String[] selectionArgs = new String[] {
				String.valueOf(optimalWidth), String.valueOf(optimalWidth + 50) };
		return new CursorLoader(getActivity(), contactsUri, CHILD_PROJECTION,
				selection, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (adapter != null) {
			// The adapter shows whatever cursor the loader delivers; swapping in null on reset
			// drops the reference to a cursor the loader is about to close.
			adapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (stickerOverlay != null) {
			// Copies a selection held only by the adapter into the overlay before saving, so it
			// survives recreation; -1 means nothing is selected.
			if (adapter != null && adapter.getSelectedChildRemoteId()!=-1) {
				stickerOverlay.stickerID = adapter.getSelectedChildRemoteId();
			}
			outState.putSerializable(KEY_STICKER_DATA, stickerOverlay);
		}
		outState.putBoolean(PARAM_CAN_PLAY, canPlay);
	}

	/**
	 * Each extra overwrites its field only when present, so missing extras keep the defaults; a
	 * null intent throws at once.
	 */
	private void readIntent(Intent intent) {
		if (intent == null) {
			throw new NullPointerException("Intent couldn't be null");
		}

		if (intent.hasExtra("localId")) {
			contentLocalId = intent.getIntExtra("localId", -1);
		}
		if (intent.hasExtra("contentSource")) {
			stickerOverlay.contentSourcePath = intent.getStringExtra("contentSource");
		}
		if (intent.hasExtra("contentDuration")) {
			contentDurationInMcrSec = intent.getIntExtra("contentDuration", 0);
		}

		if(contentLocalId != -1) {
			contentBlock.setContentId(contentLocalId);

			ContentValues cv = null;
			// Loads the record row by appending its id to RECORD_CONTENT_URI, copies only the
			// first row into ContentValues and closes the cursor either way.
			Uri uri = Uri.withAppendedPath(Contract.RECORD_CONTENT_URI, String.valueOf(contentLocalId));
			Cursor cursor = getActivity().getContentResolver().query(uri,null,null,null,null);
			if(cursor!=null) {
				if(cursor.moveToFirst()) {
					cv = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, cv);
				}
				cursor.close();
			}
			if(cv!=null){
				String local = cv.getAsString("snapshotLocalURL");
				String remote = cv.getAsString("snapshotImageURL600");
				contentBlock.getImageOverlayPreview().setScreen(remote, local);

				// The snapshot view gets the shared transition name before the postponed enter
				// transition is released; the else branch releases it too, so the transition is
				// started whether or not the row was found.
				ViewCompat.setTransitionName(((BasePhotoPreviewElement)contentBlock.getImageOverlayPreview()).getSnapshotView(), getAppResources().getString(R.string.transition_image));
				ActivityCompat.startPostponedEnterTransition(getActivity());
			}
			else {
				ActivityCompat.startPostponedEnterTransition(getActivity());
			}

			// The initial range runs from durationStart (0 on a fresh overlay) to the full
			// duration, and applying it also draws the preview frame.
			applyPresetDurationRange((int) stickerOverlay.durationStart,contentDurationInMcrSec);
		}
	}

	private void initLoader() {
		// A loader that already exists and is not reset is restarted so its results reach this
		// instance; otherwise a new one is created.
		Loader loader = getLoaderManager().getLoader(LOADER_ID);
		if (loader != null && !loader.isReset()) {
			getLoaderManager().restartLoader(LOADER_ID, null, this);
		} else {
			getLoaderManager().initLoader(LOADER_ID, null, this);
		}
	}

	private void initAdapter() {
		adapter = new StickersGridCursorAdapter(getActivity(), // Context.
				this, //IStickerClickListener
				R.layout.pick_sticker_grid_item, new String[] {"url"}, new int[]{android.R.id.text1});
		grid.setAdapter(adapter);
		// Unlike onViewCreated, which tests for -1, this restores the highlight only for ids above
		// zero.
		if (stickerOverlay.stickerID > 0) {
			adapter.setSelectedChildRemoteId(stickerOverlay.stickerID);
		}
	}

	@Override
	public void onStickerClick(StickerView v, int borderRemoteId) {
		TLog.d(this, "onStickerClick remoteId=",  borderRemoteId);
		// Records the id in the overlay and the adapter, then asks for a sticker version sized to
		// the preview's current height; when no URL comes back the preview keeps its previous
		// overlay.
		stickerOverlay.stickerID = borderRemoteId;
		if(adapter!=null){
			adapter.setSelectedChildRemoteId(borderRemoteId);
		}
		String bigUrl = ContentResolverUtils.getStickerBySize(
				getActivity().getContentResolver(), borderRemoteId, ((View) contentBlock.getImageOverlayPreview()).getHeight());
		if(bigUrl!=null && !bigUrl.isEmpty()) {
			contentBlock.getImageOverlayPreview().setOverlay(bigUrl);
		}
	}

	
	protected void applyPresetDurationRange(int minValueInMicroSec,
			int maxValueInMicroSec) {
		// Stores both bounds in microseconds and shows them as timers in milliseconds, e.g.
		// 2,500,000 becomes 2500, before redrawing the preview.
		stickerOverlay.durationStart = minValueInMicroSec;
		stickerOverlay.durationEnd = maxValueInMicroSec;
		durationPresetStartText.setText(TimeUtil.milliSecondsToTimer(stickerOverlay.durationStart / 1000));
		durationPresetEndText.setText(TimeUtil.milliSecondsToTimer(stickerOverlay.durationEnd / 1000));

        updatePreview();
	}

    /**
     * Opens the source file and passes its descriptor to MediaMetadataRetriever, then shows the
     * frame at durationStart in the snapshot view; if opening fails it logs, releases what it
     * opened and returns with the preview unchanged.
     */
    private final void updatePreview(){
        //update preview
        MediaMetadataRetriever mm = null;
        try {
            mm = new MediaMetadataRetriever();
            FileInputStream inputSource = null;
            try {
                inputSource = new FileInputStream(
                        stickerOverlay.contentSourcePath);
                mm.setDataSource(inputSource.getFD());
                inputSource.close();
            } catch (Throwable e) {
                TLog.e(
                        this,
                        "Can't setDataSource: (filename = "
                                + stickerOverlay.contentSourcePath + ") " + e.getMessage());
                if (inputSource != null) {
                    try { inputSource.close(); } catch (java.io.IOException ignored) { }
                }
                try { mm.release(); } catch (java.io.IOException re) { TLog.e(this, "release failed: ", re.getMessage()); }
                return;
            }
            // getFrameAtTime takes microseconds, matching durationStart; OPTION_CLOSEST_SYNC
            // returns the nearest sync frame, so the preview can sit slightly away from the exact
            // start.
            Bitmap screen = mm.getFrameAtTime(stickerOverlay.durationStart, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            try { mm.release(); } catch (java.io.IOException e) { TLog.e(this, "release failed: ", e.getMessage()); }

            ((ImageView)((PhotoWithImageOverlayPreviewElement)contentBlock.getImageOverlayPreview()).getSnapshotView()).setImageBitmap(screen);
        } catch (Throwable e) {
            throw e;
        }
    }

	private void onSave() {
		// Save is only visible once canPlay is true, so the composed file already exists when this
		// runs.
		finishWithSuccess();
	}

	private void finishWithCancelation() {
		if(getActivity()!=null)
			getActivity().finish();
	}
	
	private final void finishWithSuccess() {
		// dstPath is stored without an extension, so ".mp4" is appended here and in
		// goToVideoPlayer to name the composed file.
		addVideoToGallery(stickerOverlay.dstPath + ".mp4");
	}
	
	/**
	 * Runs a media scan of the output; when it completes, it records the cut time, returns the
	 * path as "contentDest" with RESULT_OK and finishes the activity.
	 */
	private final void addVideoToGallery(final String path) {
		AddVideoEffectFragment.SaveVideoMediaScanner mediaScanner = new AddVideoEffectFragment.SaveVideoMediaScanner(
				getActivity(), path);
		mediaScanner
				.setCompleteListener(new AddVideoEffectFragment.SaveVideoMediaScanner.ScanCompleteListener() {

					@Override
					public void onMediaScanComplete() {
						model.importRecords.lastTimeRecordCut = Calendar
								.getInstance().getTimeInMillis();

						Intent i = new Intent();
						i.putExtra("contentDest", path);
						getActivity().setResult(Activity.RESULT_OK, i);
						getActivity().finish();
					}

				});
		mediaScanner.start();
	}

	private void allowProcessing() {
        // Stops without feedback when the source path is null, empty or not an existing file.
        if(stickerOverlay!=null && (stickerOverlay.contentSourcePath==null
                || stickerOverlay.contentSourcePath.isEmpty() ||
                !FileUtils.checkFileExist(stickerOverlay.contentSourcePath)))
            return;

        String extension = FileUtils.getFileExtensionFromUrl(stickerOverlay.contentSourcePath);
        if(extension!=null && !extension.isEmpty()) {
            // If the extension comes back without its dot, e.g. "mp4" for "/v/clip.mp4",
            // lastIndexOf minus one lands on the dot, so "/v/clip" is passed on to build dstPath.
            stickerOverlay.dstPath =
                    FileUtils.getFileName2Gzr(
                            stickerOverlay.contentSourcePath.substring(0, stickerOverlay.contentSourcePath.lastIndexOf(extension)-1));
        }

        //start command to process
		if(stickerOverlay!=null && stickerOverlay.dstPath!=null) {
            PremiumTrackingHelper.trackFeature("sticker");
			ComposerTranscodeCommand cmd = new AddStickerToVideoCommand(stickerOverlay, addEffectListener);
			CommandRunner.getInstance().getOtherPurposesExecutor().execute(cmd);
		}
	}

	private void applyCanPlay(boolean canPlay) {
		// The single place that switches between edit mode and play mode; it is called on view
		// creation and when composition finishes.
		this.canPlay = canPlay;

		adapter.setEnabled(!canPlay);
		grid.setEnabled(!canPlay);

		presetAnimation.setEnabled(!canPlay);
		durationPresetSegmentBar.setEnabled(!canPlay);
		durationPresetStartText.setEnabled(!canPlay);
		durationPresetEndText.setEnabled(!canPlay);
	}

	@Override
	public void onResume() {
		super.onResume();
        ((PhotoWithImageOverlayPreviewElement)contentBlock.getImageOverlayPreview()).setPremium(model.auth.getIsUserPremium());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_text_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		case R.id.st_menu_save:
			consumed = true;
			onSave();
			break;
		case R.id.st_menu_play:
			consumed = true;
			goToVideoPlayer();
			break;
		case R.id.st_menu_compose:
			consumed = true;
			onCompose();
			break;
		case android.R.id.home: // back button
			consumed = true;
			onBackPressed();
			break;
		}
		// Items this fragment does not handle fall through to the base implementation.
		return consumed ? consumed : super.onOptionsItemSelected(item);
	}

	private void onCompose() {
		// Checks run in order: take the grid selection when the overlay has none and return if
		// there is still none, then require the source file, then ask for a sticker, and only then
		// apply the premium gate.
		if(stickerOverlay!=null && stickerOverlay.stickerID==-1 && adapter!=null){
			stickerOverlay.stickerID = adapter.getSelectedChildRemoteId();
            if(stickerOverlay.stickerID==-1)
                return;
		}
        if(stickerOverlay!=null && (stickerOverlay.contentSourcePath==null
                || stickerOverlay.contentSourcePath.isEmpty() ||
                !FileUtils.checkFileExist(stickerOverlay.contentSourcePath)))
            return;

		// Reached only when adapter is null, since a null adapter skips the first block, which
		// would otherwise return on -1.
		if(stickerOverlay!=null && stickerOverlay.stickerID==-1){
			openDialog(DIALOG_SELECT_EFFECT);
			return;
		}
        if (model.auth.getIsUserPremium()) {
            allowProcessing();
        }
        else denyProcessing();
	}

    private void denyProcessing() {
        // Opens the go-premium dialog; its positive button leads to goPremium through
        // onDialogClickListener.
        openDialog(DialogUtil.DIALOG_GO_PREMIUM);
        goPremiumDialogShown = true;
    }

    protected void goToVideoPlayer() {
		if(canPlay){
			// Builds a playlist of the record and the composed file, runs it on the calling
			// thread, then starts the player.
			InitVideoPlaylistCommand cmd = new InitVideoPlaylistCommand(getActivity().getContentResolver(), contentLocalId, stickerOverlay.dstPath + ".mp4");
			cmd.run();
			cmd.startActivity(getActivity());
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Before composition only compose is shown; afterwards save and play replace it, and
		// onDone invalidates the menu so this runs again.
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

	@Override
	public void onDetach() {
		super.onDetach();
		StaticResources.clearViewOptions();
	}

	@Override
	public void onBackPressed() {
		// When a sticker is chosen the user is asked first: positive composes, negative leaves
		// without a result.
		if(stickerOverlay!=null && stickerOverlay.stickerID!=-1) {
			openDialog(DialogUtil.DIALOG_SAVE_PROCESSED);
		}else{
			finishWithCancelation();
		}
	}

	private final RadioGroup.OnCheckedChangeListener onPresetAnimationChange =
            new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Chooser positions 0 to 3 map to the four animation types; any other id keeps the
			// BOUNCE_UP default.
			AnimationType animationType = AnimationType.BOUNCE_UP;
			switch (checkedId) {
			case 0:
				animationType = AnimationType.BOUNCE_UP;
				break;
			case 1:
				animationType = AnimationType.BOUNCE_RIGHT;
				break;
			case 2:
				animationType = AnimationType.FADE_IN;
				break;
			case 3:
				animationType = AnimationType.FADE_MOVE_RIGHT;
				break;
			}
			stickerOverlay.animationType = animationType;
		}
	};

	private final RangeSeekBar.OnRangeSeekBarChangeListener<Integer> onPresetDurationSegmentChange =
            new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

		@Override
		public void onRangeSeekBarValuesChanged(
				RangeSeekBar<?> bar,
				Integer minValue,
				Integer maxValue) {
			// Both thumb values are turned into microseconds of content with progressToTimer and
			// the total duration before the range is applied; a null thumb is ignored.
			if (minValue != null && maxValue != null) {
				int mcrsecMin = TimeUtil.progressToTimer(minValue,
						contentDurationInMcrSec);
				int mcrsecMax = TimeUtil.progressToTimer(maxValue,
						contentDurationInMcrSec);
				applyPresetDurationRange(mcrsecMin, mcrsecMax);
			}
		}
	};

    /**
     * Composition may report from a background thread, so each callback moves its work onto the UI
     * thread and returns early when the fragment has no activity.
     */
    private ICustomProgressListener addEffectListener = new ICustomProgressListener() {
        // Looked up in the dialog's custom view on the first progress update and cached for later
        // ones.
        private ProgressBar dialogProgressBar;
        @Override
        public void onStart() {
            final Activity activity = getActivity();
            if (activity == null) return;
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
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeDialog();
                    applyCanPlay(true);
                    activity.invalidateOptionsMenu();
                }
            });
		}

		@Override
		public void onProgress(final float progress) {
            final Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(cachedDialog!=null && cachedDialog.isShowing()) {
                        if(dialogProgressBar==null) {
                            ProgressBar pb = (ProgressBar)cachedDialog.getCustomView().findViewById(R.id.dialog_process);
                            dialogProgressBar = pb;
                        }
                        dialogProgressBar.setVisibility(View.VISIBLE);
                        // Progress is scaled by 100 and truncated, so 0.427 shows as 42.
                        dialogProgressBar.setProgress((int) (progress * 100));
                    }
                }
            });
		}

        @Override
        public void onError(final Exception e) {
            final Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeDialog();
                    // The wait dialog is closed before the failure dialog opens, so only the
                    // failure dialog stays on screen.
                    openDialog(DialogUtil.DIALOG_COMPOSE_FAILED);
                }
            });
        }
    };
	
	@Override
	protected MaterialDialog createDialog(int type){
		MaterialDialog dialog;
		switch (type) {
        case DIALOG_SELECT_EFFECT:
            dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(type),
                type, R.string.message_select_effect, null, 0, 0, null);
            break;
        case DialogUtil.DIALOG_GO_PREMIUM:
            dialog = DialogUtil.dialog(getActivity(), getDialogTheme(type), type,
                0, null, onDialogClickListener);
            break;
        case DialogUtil.DIALOG_SAVE_PROCESSED:
            dialog = DialogUtil.dialog(getActivity(), getDialogTheme(type), type,
                0, null, onDialogClickListener);
            break;
		default:
			dialog = super.createDialog(type);
			break;
		}
		return  dialog;
	}

	@Override
	protected String getDialogTheme(int id) {
		String theme;
		// Select-effect uses the info theme, save-processed and go-premium share the error theme,
		// and the rest come from the base class.
		switch (id) {
		case DIALOG_SELECT_EFFECT:
			theme = "DialogLightInfo";
		break;
        case DialogUtil.DIALOG_SAVE_PROCESSED:
        case DialogUtil.DIALOG_GO_PREMIUM:
            theme = "DialogLightError";
            break;
		default:
			theme = super.getDialogTheme(id);
			break;
		}
		return theme;
	}

    private final DialogUtil.TogetherDialogCallback onDialogClickListener =
            new DialogUtil.TogetherDialogCallback() {
        @Override
        public void onPositive(MaterialDialog dialog, int type) {
            // Positive on go-premium opens the premium screen and positive on save-processed
            // composes; other dialog types are ignored here.
            switch (type) {
                case DialogUtil.DIALOG_GO_PREMIUM:
                    goPremium();
                    break;
                case DialogUtil.DIALOG_SAVE_PROCESSED:
                    onCompose();
                    break;
            }
        }
        @Override
        public void onNegative(MaterialDialog dialog, int type) {
            switch (type) {
                case DialogUtil.DIALOG_SAVE_PROCESSED:
                    finishWithCancelation();
                break;
            }
        }
    };
    protected void goPremium() {
        ga.go_premium("Text");
        Intent intent = new Intent(getActivity(), GoPremiumActivity.class);
        // Tags the intent with the "sticker" feature for premium tracking before opening the
        // premium screen.
        PremiumTrackingHelper.addTrackingParam(intent, "sticker");
        startActivity(intent);
    }

	@Override
	public StickersActivity getFragmentActivity(){
		// Returns the host only when it is a StickersActivity, and null otherwise.
		return (getActivity()!=null && getActivity() instanceof StickersActivity)?
				(StickersActivity)getActivity():
				null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// DialogUtil's static callback is cleared only while it still points at this fragment's
		// listener, so one set by another screen is left as it is.
		if(DialogUtil.currentButtonsCallback == onDialogClickListener)
			DialogUtil.currentButtonsCallback = null;
        getActivity().getLoaderManager().destroyLoader(LOADER_ID);
	}
}
