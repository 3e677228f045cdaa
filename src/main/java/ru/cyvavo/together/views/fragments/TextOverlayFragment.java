/*
 * Edits a text overlay for one recorded video or photo item and burns it into the item's media
 * file. Intent extras identify the item, and a saved overlay from the database can be reopened.
 * Each control's listener writes into the shared currentTextOverlay through an apply* method and
 * mirrors the change in the ContentContainer preview. Compose runs AddTextToVideoCommand on a
 * background executor, and addTextListener marshals its progress back to the UI thread. On success
 * canPlay turns on, every control is locked and the menu switches from compose to save and play.
 * Save stores the overlay through the service and returns the output path to the calling activity.
 */
package ru.cyvavo.together.views.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.intel.inde.mp.effects.text.AnimationType;
import com.intel.inde.mp.effects.text.HorizontalAlign;
import com.intel.inde.mp.effects.text.VerticalAlign;

import java.io.File;
import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.GoPremiumActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TextOverlayActivity;
import ru.cyvavo.together.commands.CommandRunner;
import ru.cyvavo.together.commands.data.TextData;
import ru.cyvavo.together.commands.videoplayer.InitVideoPlaylistCommand;
import ru.cyvavo.together.commands.videoplayer.compose.AddTextToVideoCommand;
import ru.cyvavo.together.commands.videoplayer.compose.ComposerTranscodeCommand;
import ru.cyvavo.together.commands.videoplayer.compose.ICustomProgressListener;
import ru.cyvavo.together.enums.ColorPalete;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.database.tables.TextOverlay;
import ru.cyvavo.together.presenters.PremiumTrackingHelper;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.utils.FileUtils;
import ru.cyvavo.together.utils.PresetsGenerator;
import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.views.adapters.CustomFontsSpinnerAdapter;
import ru.cyvavo.together.views.adapters.PresetsPagerAdapter;
import ru.cyvavo.together.views.contentcontainer.BasePhotoPreviewElement;
import ru.cyvavo.together.views.contentcontainer.ContentContainer;
import ru.cyvavo.together.views.contentcontainer.IndicatedViewPager;
import ru.cyvavo.together.views.editor.ColorChooser;
import ru.cyvavo.together.views.editor.SeekValueView;
import ru.cyvavo.together.views.editor.SegmentBar;
import ru.cyvavo.together.views.editor.ToogleImageChooser;
import ru.cyvavo.together.views.playback.RangeSeekBar;

/**
 * Editor screen with two tabs: a custom tab with free styling controls and a template tab that
 * pages through presets; both write into the same TextOverlay instance and its duration fields.
 */
public class TextOverlayFragment extends BaseActivityFragment {

  /**
   * Bundle keys for onSaveInstanceState and generateValuesOnCreate; each key is written and read
   * in pairs so restoring mirrors saving.
   */
  private static final String PARAM_SELECTED_TAB = "selected_tab";
  private static final String PARAM_CAN_PLAY = "canPlay";
  private static final int DIALOG_PREVIOUS_TEXT_OVERLAY = 3334;
  /**
   * Longest text shown in the reopen dialog before it is cut and suffixed with "..."; for example
   * a 20-character text shows its first 15 characters then "...".
   */
  private static final int MAX_TEXT_LENGTH_IN_DIALOG = 15;
  private static final String PARAM_TEXT_OVERLAY = "textOverlay";
  private static final String PARAM_DESTINATION_PATH = "destinationPath";

  private ContentContainer contentBlock;
  private IndicatedViewPager presetsViewPager;
  private PresetsPagerAdapter presetsPagerAdapter;
  private ToogleImageChooser horizontalAlign, verticalAlign, animation, presetAnimation;
  private SegmentBar durationSegmentBar, durationPresetSegmentBar;
  private SeekValueView sizeBar, alphaBar;
  private ColorChooser textColor, backgroundColor;
  private TextView durationEndText, durationStartText, durationPresetEndText, durationPresetStartText;
  private Spinner fontSpinner;

  /**
   * True once the user chose to edit an overlay found in the database; onPrepareOptionsMenu uses
   * it to offer the remove item.
   */
  private boolean dealingWithFoundText;
  /**
   * Item kind from the intent; "record" selects the record table in readIntent, and any other
   * value is treated as a photo.
   */
  private String contentType = "record";
  /**
   * Local database id of the edited item; -1 means none was passed, which skips both the snapshot
   * lookup and the search for a previous overlay.
   */
  private int contentLocalId = -1;
  /**
   * Item duration in microseconds, used to convert duration-bar progress to time and as the
   * default end of the overlay.
   */
  private int contentDurationInMcrSec = 0;
  private String contentSourcePath = null;
  /**
   * Output path without extension, set by allowProcessing; every consumer appends ".mp4" to it.
   */
  private String dstPath = null;
  /**
   * Becomes true when composition finishes (or when restored as true); from then on the controls
   * are disabled and save and play replace compose in the menu.
   */
  private boolean canPlay = false;
  /**
   * Set when the go-premium dialog was shown, so a non-premium user pressing back afterwards
   * leaves without the discard prompt.
   */
  private boolean goPremiumDialogShown = false;
  private String dialogLabel = "";
  /**
   * Stays false until the overlay fields are initialised, so spinner selections arriving earlier
   * do not overwrite the font fields.
   */
  private boolean dataInitializationComplete = false;
  private TextView tabCustom;
  private TextView tabTemplate;


  /**
   * Maps the checked position of the horizontal chooser to an alignment; positions with no
   * alignment are ignored.
   */
  private RadioGroup.OnCheckedChangeListener onHorizontalAlignChange = new RadioGroup.OnCheckedChangeListener() {

    public void onCheckedChanged(RadioGroup group, int checkedId) {
      HorizontalAlign hAlign = HorizontalAlign.getAlignByPosition(checkedId);
      if (hAlign != null) {
        applyHorizontalAlign(hAlign);
      }
    }
  };

  private RadioGroup.OnCheckedChangeListener onVerticalAlignChange = new RadioGroup.OnCheckedChangeListener() {

    public void onCheckedChanged(RadioGroup group, int checkedId) {
      VerticalAlign vAlign = VerticalAlign.getAlignByPosition(checkedId);
      if (vAlign != null) {
        applyVerticalAlign(vAlign);
      }
    }
  };

  /**
   * Positions 0 to 3 select the four animations; any other id keeps the initial BOUNCE_UP value.
   */
  private RadioGroup.OnCheckedChangeListener onAnimationChange = new RadioGroup.OnCheckedChangeListener() {

    public void onCheckedChanged(RadioGroup group, int checkedId) {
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
      applyAnimation(animationType);
    }
  };

  /**
   * Shared by sizeBar and alphaBar: a change from sizeBar sets text size, any other non-null view
   * is taken as the alpha bar.
   */
  private SeekValueView.OnSeekValueChangeListener onSeekValueChange = new SeekValueView.OnSeekValueChangeListener() {

    public void onValueChanged(SeekValueView view, int value) {
      if (view != null) {
        if (view.equals(sizeBar)) {
          applyTextSize(value);
        } else {
          applyBackgroundAlpha(value);
        }
      }
    }
  };

  /**
   * Registered on the preview text and on each preset page's first field; only afterTextChanged
   * matters, storing the final text.
   */
  private TextWatcher onTextChange = new TextWatcher() {

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void afterTextChanged(Editable s) {
      applyText(s.toString());
    }
  };

  /**
   * Receives the second text field of preset pages and stores it as secondaryText.
   */
  private TextWatcher onSecondaryTextChange = new TextWatcher() {

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void afterTextChanged(Editable s) {
      applySecondaryText(s.toString());
    }
  };

  private AdapterView.OnItemSelectedListener onFontSelected = new AdapterView.OnItemSelectedListener() {
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

      // Position 0 is the built-in sans-serif entry; every other position is a custom font, looked
      // up through the adapter by its name.
      if (dataInitializationComplete) {
        switch (position) {
          case 0:
            currentTextOverlay.fontFamily = "sans-serif";
            currentTextOverlay.fontStyle = Typeface.NORMAL;
            currentTextOverlay.typeface = Typeface.DEFAULT;
            break;
          default:
            final CustomFontsSpinnerAdapter adapter = (CustomFontsSpinnerAdapter) parent.getAdapter();
            String fontName = adapter.getItem(position);
            currentTextOverlay.fontFamily = fontName;
            currentTextOverlay.fontStyle = Typeface.NORMAL;
            currentTextOverlay.typeface = adapter.getFont(fontName);
            break;
        }
        // Only the preview is refreshed here, because the font fields were already written to the
        // overlay above.
        applyTypeface();
      }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }
  };

  /**
   * Shared by the text and background choosers; any non-null chooser other than textColor is taken
   * as the background.
   */
  private ColorChooser.OnColorChangeListener onColorChange = new ColorChooser.OnColorChangeListener() {

    public void onColorChange(ColorChooser view, int color) {
      if (view != null) {
        if (view.equals(textColor)) {
          applyTextColor(color);
        } else {
          applyBackgroundColor(color);
        }
      }
    }
  };

  /**
   * Bar values are progress units; TimeUtil.progressToTimer scales them by the content duration to
   * get microseconds before storing.
   */
  private RangeSeekBar.OnRangeSeekBarChangeListener<Integer> onDurationSegmentChange = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
      if (minValue != null && maxValue != null) {
        int mcrsecMin = TimeUtil.progressToTimer(minValue, contentDurationInMcrSec);
        int mcrsecMax = TimeUtil.progressToTimer(maxValue, contentDurationInMcrSec);
        applyDurationRange(mcrsecMin, mcrsecMax);
      }
    }
  };

  /**
   * Routes dialog button presses by dialog id; the dialog is closed first so the chosen action can
   * open another one.
   */
  private DialogUtil.TogetherDialogCallback onDialogClickListener = new DialogUtil.TogetherDialogCallback() {
    public void onPositive(MaterialDialog dialog, int dialogId) {
      closeDialog();
      switch (dialogId) {
        // Positive on the reopen dialog loads the found overlay into the views; negative starts a
        // fresh overlay instead.
        case DIALOG_PREVIOUS_TEXT_OVERLAY:
          initValuesForFoundTextOverlay();
          break;

        // For the save-processed dialog, positive saves the composed result and negative deletes
        // the temporary output before finishing.
        case DialogUtil.DIALOG_SAVE_PROCESSED:
          onSave();
          break;
        case DialogUtil.DIALOG_DISCARD_UNPROCESSED:
          onDiscard();
          break;
        case DialogUtil.DIALOG_GO_PREMIUM:
          goPremium();
          break;
      }
    }

    public void onNegative(MaterialDialog dialog, int dialogId) {
      closeDialog();
      switch (dialogId) {
        case DIALOG_PREVIOUS_TEXT_OVERLAY:
          initValueForNewTextOverlay();
          break;
        case DialogUtil.DIALOG_SAVE_PROCESSED:
          finishWithCancelation();
          break;
      }
    }
  };

  /**
   * Called from the background composition job, so each callback posts its work to the UI thread
   * and does nothing once the fragment has no activity.
   */
  private ICustomProgressListener addTextListener = new ICustomProgressListener() {
    // Progress bar inside the wait dialog, looked up lazily on the first progress update and
    // reused afterwards.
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
    public void onProgress(final float progress) {
      final Activity activity = getActivity();
      if (activity == null) return;
      activity.runOnUiThread(new Runnable() {
        public void run() {
          // Progress is drawn only while the wait dialog from onStart is showing; earlier or later
          // updates are dropped.
          if (cachedDialog != null && cachedDialog.isShowing()) {
            if (dialogProgressBar == null)
              dialogProgressBar = (ProgressBar) cachedDialog.getCustomView().findViewById(R.id.dialog_process);
            dialogProgressBar.setVisibility(View.VISIBLE);
            // The fraction is scaled to whole percent, e.g. 0.42 becomes 42.
            dialogProgressBar.setProgress((int) (progress * 100));
          }
        }
      });
    }

    @Override
    public void onDone() {
      final Activity activity = getActivity();
      if (activity == null) return;
      activity.runOnUiThread(new Runnable() {
        public void run() {
          closeDialog();
          // Marks the result as playable and locks all controls; invalidateOptionsMenu then makes
          // onPrepareOptionsMenu show save and play.
          applyCanPlay(true);
          activity.invalidateOptionsMenu();
        }
      });
    }

    @Override
    public void onError(Exception e) {
      final Activity activity = getActivity();
      if (activity == null) return;
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          closeDialog();
          // The wait dialog is replaced by a failure message; canPlay stays false so compose
          // remains offered.
          openDialog(DialogUtil.DIALOG_COMPOSE_FAILED);
        }
      });
    }
  };
  /**
   * Tapping the preview container outside the text field hides the soft keyboard.
   */
  private View.OnClickListener lostFocusListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      hideKeyboard();
    }
  };
  /**
   * Holds the view id of the selected tab button, not an index; it decides which branch
   * allowProcessing and onSaveInstanceState take.
   */
  private int currentVisibleTab = R.id.text_overlay_btn_custom;
  private TextOverlay currentTextOverlay = new TextOverlay();

  /**
   * Switches panels: the custom tab shows the styling controls and the preview, the template tab
   * shows the preset pager and hides the preview with INVISIBLE so it keeps its place in the
   * layout.
   */
  private View.OnClickListener mTabsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      currentVisibleTab = v.getId();
      if (tabCustom.equals(v)) {
        setTabsState(tabCustom, tabTemplate);
        getView().findViewById(R.id.text_overlay_tab_custom).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.text_overlay_tab_template).setVisibility(View.GONE);
        presetsViewPager.setVisibility(View.INVISIBLE);
        contentBlock.setVisibility(View.VISIBLE);
      } else {
        setTabsState(tabTemplate, tabCustom);
        getView().findViewById(R.id.text_overlay_tab_custom).setVisibility(View.GONE);
        getView().findViewById(R.id.text_overlay_tab_template).setVisibility(View.VISIBLE);
        presetsViewPager.setVisibility(View.VISIBLE);
        contentBlock.setVisibility(View.INVISIBLE);
      }

    }
  };

  /**
   * Selected tab gets white text and a "selected" background, the other gets orange text; left and
   * right drawables depend on which of the two is the custom tab.
   */
  private final void setTabsState(TextView clickedView, TextView disabledView) {
    clickedView.setTextColor(getAppResources().getColor(android.R.color.white));
    disabledView.setTextColor(getAppResources().getColor(R.color.dialog_orange));
    if (clickedView.equals(tabCustom)) {
      clickedView.setBackgroundResource(R.drawable.text_overlay_tab_left_selected);
      disabledView.setBackgroundResource(R.drawable.text_overlay_tab_right);
    } else {
      clickedView.setBackgroundResource(R.drawable.text_overlay_tab_right_selected);
      disabledView.setBackgroundResource(R.drawable.text_overlay_tab_left);
    }
  }

  /**
   * Same position-to-animation mapping as onAnimationChange, for the chooser on the template tab;
   * both write the same overlay field.
   */
  private RadioGroup.OnCheckedChangeListener onPresetAnimationChange = new RadioGroup.OnCheckedChangeListener() {

    public void onCheckedChanged(RadioGroup group, int checkedId) {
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
      applyAnimation(animationType);
    }
  };

  /**
   * Template-tab counterpart of onDurationSegmentChange; it updates the same start and end fields
   * but shows them in the preset labels.
   */
  private RangeSeekBar.OnRangeSeekBarChangeListener<Integer> onPresetDurationSegmentChange = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
      if (minValue != null && maxValue != null) {
        int mcrsecMin = TimeUtil.progressToTimer(minValue, contentDurationInMcrSec);
        int mcrsecMax = TimeUtil.progressToTimer(maxValue, contentDurationInMcrSec);
        applyPresetDurationRange(mcrsecMin, mcrsecMax);
      }
    }
  };

  public TextOverlayFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_text_overlay, container, false);
  }

  /**
   * All views and listeners are wired first because readIntent and generateValuesOnCreate write
   * into them; readIntent must run before generateValuesOnCreate, which needs the id, type and
   * duration it reads.
   */
  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    contentBlock = (ContentContainer) view.findViewById(R.id.overlay_text_content_preview);
    contentBlock.setEditable(true);
    contentBlock.getTextPreview().setScreen("", "");
    contentBlock.getTextPreview().setPremium(model.auth.getIsUserPremium());
    contentBlock.getTextPreview().setTextChangeCallback(onTextChange);
    contentBlock.setOnClickListener(lostFocusListener);
    fontSpinner = (Spinner) view.findViewById(R.id.overlay_text_font);
    fontSpinner.setAdapter(new CustomFontsSpinnerAdapter(getFragmentActivity()));
    fontSpinner.setOnItemSelectedListener(onFontSelected);
    sizeBar = (SeekValueView) view.findViewById(R.id.overlay_text_size);
    sizeBar.setOnSeekValueChangeListener(onSeekValueChange);
    alphaBar = (SeekValueView) view.findViewById(R.id.overlay_text_alpha);
    alphaBar.setOnSeekValueChangeListener(onSeekValueChange);
    textColor = (ColorChooser) view.findViewById(R.id.overlay_text_color);
    textColor.setOnColorChangeListener(onColorChange);
    backgroundColor = (ColorChooser) view.findViewById(R.id.overlay_background_color);
    backgroundColor.setOnColorChangeListener(onColorChange);
    horizontalAlign = (ToogleImageChooser) view.findViewById(R.id.overlay_text_horizontal_align);
    horizontalAlign.setOnCheckedChangeListener(onHorizontalAlignChange);
    verticalAlign = (ToogleImageChooser) view.findViewById(R.id.overlay_text_vertical_align);
    verticalAlign.setOnCheckedChangeListener(onVerticalAlignChange);
    animation = (ToogleImageChooser) view.findViewById(R.id.overlay_text_animation);
    animation.setOnCheckedChangeListener(onAnimationChange);
    durationSegmentBar = (SegmentBar) view.findViewById(R.id.overlay_text_duration_bar);
    durationSegmentBar.setOnRangeSeekBarChangeListener(onDurationSegmentChange);
    durationStartText = (TextView) view.findViewById(R.id.overlay_text_duration_start);
    durationEndText = (TextView) view.findViewById(R.id.overlay_text_duration_end);

    presetsViewPager = (IndicatedViewPager) view.findViewById(R.id.overlay_text_presets_viewpager);

    // The adapter gets both text watchers so typing on a preset page updates text and
    // secondaryText like the custom tab does.
    presetsPagerAdapter = new PresetsPagerAdapter(getFragmentActivity(), onTextChange, onSecondaryTextChange);
    presetsViewPager.setAdapter(presetsPagerAdapter);

    tabCustom = (TextView) view.findViewById(R.id.text_overlay_btn_custom);
    tabCustom.setOnClickListener(mTabsClickListener);
    tabTemplate = (TextView) view.findViewById(R.id.text_overlay_btn_template);
    tabTemplate.setOnClickListener(mTabsClickListener);

    presetAnimation = (ToogleImageChooser) view.findViewById(R.id.overlay_text_preset_animation);
    presetAnimation.setOnCheckedChangeListener(onPresetAnimationChange);
    durationPresetSegmentBar = (SegmentBar) view.findViewById(R.id.overlay_text_preset_duration_bar);
    durationPresetSegmentBar.setOnRangeSeekBarChangeListener(onPresetDurationSegmentChange);
    durationPresetStartText = (TextView) view.findViewById(R.id.overlay_text_preset_duration_start);
    durationPresetEndText = (TextView) view.findViewById(R.id.overlay_text_preset_duration_end);

    readIntent(getActivity().getIntent());
    generateValuesOnCreate(savedInstanceState);
  }

  /**
   * presetId records the template page when that tab is active, or -1 otherwise;
   * initStartValuesInView reopens the template tab only for a value other than -1.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (currentVisibleTab == R.id.text_overlay_btn_template) {
      currentTextOverlay.presetId = presetsViewPager.getCurrentItem();
    } else {
      currentTextOverlay.presetId = -1;
    }
    outState.putParcelable(PARAM_TEXT_OVERLAY, currentTextOverlay);
    outState.putBoolean(PARAM_CAN_PLAY, canPlay);
    outState.putString(PARAM_DESTINATION_PATH, dstPath);
    outState.putInt(PARAM_SELECTED_TAB, currentVisibleTab);
  }

  /**
   * Refreshed on every resume so a user returning from GoPremiumActivity sees the preview's
   * premium state updated.
   */
  @Override
  public void onResume() {
    super.onResume();
    contentBlock.getTextPreview().setPremium(model.auth.getIsUserPremium());
  }


  /**
   * Copies the item extras over the field defaults, then loads the item's snapshot for the
   * preview; a null intent throws immediately.
   */
  private void readIntent(Intent intent) {
    if (intent == null) throw new NullPointerException("Intent couldn't be null");
    if (intent.hasExtra("localId"))
      contentLocalId = intent.getIntExtra("localId", -1);
    if (intent.hasExtra("contentType"))
      contentType = intent.getStringExtra("contentType");
    if (intent.hasExtra("contentDuration"))
      contentDurationInMcrSec = intent.getIntExtra("contentDuration", 0);
    if (intent.hasExtra("contentSource"))
      contentSourcePath = intent.getStringExtra("contentSource");

    // The database lookup and the postponed enter transition are only handled when an item id was
    // given.
    if (contentLocalId != -1 && contentType != null) {
      contentBlock.setContentId(contentLocalId);

      ContentValues cv = null;
      Uri uri;
      // "record" items live behind the record URI; every other type is looked up under the photo
      // URI.
      if (contentType.equals("record")) {
        uri = Uri.withAppendedPath(Contract.RECORD_CONTENT_URI, String.valueOf(contentLocalId));
      } else {
        uri = Uri.withAppendedPath(Contract.PHOTO_CONTENT_URI, String.valueOf(contentLocalId));
      }
      Cursor c = getActivity().getContentResolver().query(uri, null, null, null, null);
      if (c != null) {
        // Only the first row is read; with no row cv stays null and the preview keeps its empty
        // screen.
        if (c.moveToFirst()) {
          cv = new ContentValues();
          DatabaseUtils.cursorRowToContentValues(c, cv);
        }
        c.close();
      }
      if (cv != null) {
        // The preview receives the remote 600 image URL and the local snapshot path from the row.
        String local = cv.getAsString("snapshotLocalURL");
        String remote = cv.getAsString("snapshotImageURL600");
        contentBlock.getTextPreview().setScreen(remote, local);
        // The snapshot view gets the shared transition name before the postponed enter transition
        // is released on the next line.
        ViewCompat.setTransitionName(((BasePhotoPreviewElement) contentBlock.getTextPreview()).getSnapshotView(), getAppResources().getString(R.string.transition_image));
        ActivityCompat.startPostponedEnterTransition(getActivity());
      } else {
        ActivityCompat.startPostponedEnterTransition(getActivity());
      }
    }
  }

  /**
   * On a fresh start it looks for a saved overlay and asks the user whether to edit it, else
   * starts a new one; on recreation it restores the bundle and repopulates the views directly.
   */
  private void generateValuesOnCreate(Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      boolean found = findPreviousTextOverlay();
      if (found) {
        // Label for the reopen dialog: the saved text, cut to MAX_TEXT_LENGTH_IN_DIALOG characters
        // plus "...", or the hint string when the text is null or empty.
        dialogLabel = (currentTextOverlay.text != null && !currentTextOverlay.text.isEmpty()) ?
                ((currentTextOverlay.text.length() > MAX_TEXT_LENGTH_IN_DIALOG) ? (currentTextOverlay.text.subSequence(0, MAX_TEXT_LENGTH_IN_DIALOG) + "...") : currentTextOverlay.text) : getAppResources().getString(R.string.hint_enter_text);
        // Initialisation waits for the user's answer; dataInitializationComplete stays false until
        // onDialogClickListener calls one of the init methods.
        openDialog(DIALOG_PREVIOUS_TEXT_OVERLAY);

      } else {
        initValueForNewTextOverlay();
      }
    } else {
      if (savedInstanceState.containsKey(PARAM_TEXT_OVERLAY))
        currentTextOverlay = savedInstanceState.getParcelable(PARAM_TEXT_OVERLAY);
      if (savedInstanceState.containsKey(PARAM_CAN_PLAY)) {
        canPlay = savedInstanceState.getBoolean(PARAM_CAN_PLAY);
        // A restored composed state disables the controls again and refreshes the menu to show
        // save and play.
        if (canPlay) {
          applyCanPlay(canPlay);
          if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
        }
      }
      if (savedInstanceState.containsKey(PARAM_DESTINATION_PATH))
        dstPath = savedInstanceState.getString(PARAM_DESTINATION_PATH);
      if (savedInstanceState.containsKey(PARAM_SELECTED_TAB))
        currentVisibleTab = savedInstanceState.getInt(PARAM_SELECTED_TAB);
      // Views are filled from the restored overlay, including the tab, which initStartValuesInView
      // derives from presetId.
      initStartValuesInView();
      dataInitializationComplete = true;
    }
  }


  /**
   * Creates the default overlay; isChanged compares against these same values, so a default here
   * must change there too.
   */
  private void initValueForNewTextOverlay() {
    currentTextOverlay = new TextOverlay();
    currentTextOverlay.verticalAlign = VerticalAlign.CENTER.toString();
    currentTextOverlay.horizontalAlign = HorizontalAlign.CENTER.toString();
    currentTextOverlay.animation = AnimationType.BOUNCE_UP.toString();
    currentTextOverlay.backRGBColor = getAppResources().getColor(R.color.dialog_dark);
    currentTextOverlay.backAlphaPercent = 50;
    currentTextOverlay.textColor = Color.WHITE;
    currentTextOverlay.textSize = 16;
    currentTextOverlay.durationStart = 0;
    // By default the text spans the whole item, from 0 to its full duration in microseconds.
    currentTextOverlay.durationEnd = contentDurationInMcrSec;
    currentTextOverlay.typeface = Typeface.create("sans-serif", Typeface.NORMAL);
    currentTextOverlay.fontFamily = "sans-serif";
    currentTextOverlay.fontStyle = Typeface.NORMAL;

    // Uses fixed chooser positions instead of looking them up, then marks data as initialised so
    // font selections are accepted.
    initDefaultStartValuesInView();
    dataInitializationComplete = true;
  }

  /**
   * Completes an overlay loaded from the database: the typeface is rebuilt from the font name and
   * the merged background colour is split back into RGB and a percent.
   */
  private void initValuesForFoundTextOverlay() {
    dealingWithFoundText = true;
    if (getActivity() != null)
      getActivity().invalidateOptionsMenu();
    // The adapter resolves custom fonts by name; if it returns null, the system is asked for the
    // family and style instead.
    currentTextOverlay.typeface = ((CustomFontsSpinnerAdapter) fontSpinner.getAdapter()).getFont(currentTextOverlay.fontFamily);
    if (currentTextOverlay.typeface == null)
      currentTextOverlay.typeface = Typeface.create(currentTextOverlay.fontFamily, currentTextOverlay.fontStyle);
    currentTextOverlay.backRGBColor = Color.rgb(Color.red(currentTextOverlay.backgroundColor), Color.green(currentTextOverlay.backgroundColor), Color.blue(currentTextOverlay.backgroundColor));
    // Alpha 0..255 becomes a percent with integer division; for example alpha 127 gives
    // 127*100/255 = 49.
    currentTextOverlay.backAlphaPercent = (Color.alpha(currentTextOverlay.backgroundColor) * 100 / 255);

    initStartValuesInView();
    dataInitializationComplete = true;
  }

  /**
   * Returns true only when a saved overlay exists for this item and its previousSource file still
   * exists on disk; the found row also replaces currentTextOverlay either way.
   */
  private boolean findPreviousTextOverlay() {
    boolean found = false;
    if (contentLocalId != -1) {
      String localIdValueToSearch = String.valueOf(contentLocalId);
      // Matches overlays by item id and type; both are passed as strings in the selection
      // arguments.
      Cursor c = getActivity().getContentResolver().query(Contract.TEXT_CONTENT_URI,
              null,
              "refId=? and refType=?",
              new String[]{localIdValueToSearch, String.valueOf(contentType)},
              null);
      if (c != null) {
        // With no sort order, the last row in the provider's result order is taken.
        if (c.moveToLast()) {
          ContentValues cv = new ContentValues();
          DatabaseUtils.cursorRowToContentValues(c, cv);
          currentTextOverlay = ConvertDataUtil.convertTextContentValues(cv);
          found = true;
        }
        c.close();
      }
    }
    if (found) {
      if (currentTextOverlay.previousSource != null && !currentTextOverlay.previousSource.isEmpty() && FileUtils.checkFileExist(currentTextOverlay.previousSource))
        found = true;
      else
        found = false;
    }
    return found;
  }

  /**
   * Compares each field with the defaults of initValueForNewTextOverlay; any difference counts as
   * a change.
   */
  private boolean isChanged() {
    boolean changed = false;
    changed |= !VerticalAlign.CENTER.toString().equals(currentTextOverlay.verticalAlign);
    changed |= !HorizontalAlign.CENTER.toString().equals(currentTextOverlay.horizontalAlign);
    changed |= !AnimationType.BOUNCE_UP.toString().equals(currentTextOverlay.animation);
    changed |= currentTextOverlay.backRGBColor != getAppResources().getColor(R.color.dialog_dark);
    changed |= currentTextOverlay.backAlphaPercent != 50;
    changed |= currentTextOverlay.textColor != Color.WHITE;
    changed |= currentTextOverlay.textSize != 16;
    // The text counts as unchanged only when it equals the hint string; any other value, null
    // included, counts as changed.
    changed |= !getAppResources().getString(R.string.hint_enter_text).equals(currentTextOverlay.text);
    changed |= currentTextOverlay.durationStart != 0;
    changed |= currentTextOverlay.durationEnd != contentDurationInMcrSec;
    changed |= !"sans-serif".equals(currentTextOverlay.fontFamily);
    changed |= currentTextOverlay.fontStyle != Typeface.NORMAL;
    return changed;
  }


  /**
   * Pushes the default overlay into the views, calling each apply method so the preview and the
   * overlay agree.
   */
  private void initDefaultStartValuesInView() {
    verticalAlign.check(1);
    applyVerticalAlign(VerticalAlign.valueOf(currentTextOverlay.verticalAlign));
    horizontalAlign.check(1);
    applyHorizontalAlign(HorizontalAlign.valueOf(currentTextOverlay.horizontalAlign));

    animation.check(0);
    applyAnimation(AnimationType.valueOf(currentTextOverlay.animation));

    applyBackgroundAlpha(currentTextOverlay.backAlphaPercent);

    backgroundColor.check(2);
    applyBackgroundColor(currentTextOverlay.backRGBColor);

    textColor.check(1);
    applyTextColor(currentTextOverlay.textColor);

    applyTextSize(currentTextOverlay.textSize);
    applyText(currentTextOverlay.text);

    applyDurationRange(currentTextOverlay.durationStart, currentTextOverlay.durationEnd);

    applyTypeface();


    // The template tab's animation chooser and duration labels get the same defaults as the custom
    // tab.
    presetAnimation.check(0);
    applyAnimation(AnimationType.valueOf(currentTextOverlay.animation));
    applyPresetDurationRange(currentTextOverlay.durationStart, currentTextOverlay.durationEnd);
  }

  /**
   * Pushes a loaded or restored overlay into every control, checking chooser positions that match
   * the stored values.
   */
  private void initStartValuesInView() {
    VerticalAlign vAlign = VerticalAlign.valueOf(currentTextOverlay.verticalAlign);
    verticalAlign.check(VerticalAlign.getPosition(vAlign));
    applyVerticalAlign(vAlign);
    HorizontalAlign hAlign = HorizontalAlign.valueOf(currentTextOverlay.horizontalAlign);
    horizontalAlign.check(HorizontalAlign.getPosition(hAlign));
    applyHorizontalAlign(hAlign);

    AnimationType animType = AnimationType.valueOf(currentTextOverlay.animation);
    animation.check(AnimationType.getPosition(animType));
    applyAnimation(animType);


    applyBackgroundAlpha(currentTextOverlay.backAlphaPercent);
    alphaBar.setValue(currentTextOverlay.backAlphaPercent);

    // A palette position above 0 is checked directly; otherwise the colour is applied as a custom
    // colour while the chooser is disabled, and it is re-enabled only if the result has not been
    // composed.
    int backColorPosition = ColorPalete.getPosOfColor(currentTextOverlay.backRGBColor, getAppResources());
    if (backColorPosition > 0) {
      backgroundColor.check(backColorPosition);
    } else {
      backgroundColor.setEnabled(false);
      backgroundColor.applyCustomColor(currentTextOverlay.backRGBColor);
      backgroundColor.setEnabled(!canPlay);
    }
    applyBackgroundColor(currentTextOverlay.backRGBColor);

    int textColorPosition = ColorPalete.getPosOfColor(currentTextOverlay.textColor, getAppResources());
    if (textColorPosition > 0) {
      textColor.check(textColorPosition);
    } else {
      textColor.setEnabled(false);

      textColor.applyCustomColor(currentTextOverlay.textColor);
      textColor.setEnabled(!canPlay);
    }
    applyTextColor(currentTextOverlay.textColor);

    applyTextSize(currentTextOverlay.textSize);
    sizeBar.setValue(currentTextOverlay.textSize);
    applyText(currentTextOverlay.text);
    // The text callback is detached while setting the text so the preview's watcher is not
    // triggered by this programmatic change.
    contentBlock.getTextPreview().setTextChangeCallback(null);
    contentBlock.getTextPreview().setText(currentTextOverlay.text);
    contentBlock.getTextPreview().setTextChangeCallback(onTextChange);

    applyDurationRange(currentTextOverlay.durationStart, currentTextOverlay.durationEnd);
    // Stored microseconds become bar progress through TimeUtil.getProgressPercentage against the
    // content duration, cast to int.
    durationSegmentBar.setSelectedMinValue((int) TimeUtil.getProgressPercentage(currentTextOverlay.durationStart, contentDurationInMcrSec));
    durationSegmentBar.setSelectedMaxValue((int) TimeUtil.getProgressPercentage(currentTextOverlay.durationEnd, contentDurationInMcrSec));
    // The spinner listener is detached during setSelection so onFontSelected does not replace the
    // loaded font fields; an unknown family leaves the selection unchanged.
    fontSpinner.setOnItemSelectedListener(null);
    int selectedPosition = ((CustomFontsSpinnerAdapter) fontSpinner.getAdapter()).getFontPosition(currentTextOverlay.fontFamily);
    if (selectedPosition >= 0)
      fontSpinner.setSelection(selectedPosition);
    fontSpinner.setOnItemSelectedListener(onFontSelected);

    applyTypeface();


    // A stored preset id switches to the template tab through the tab click handler and restores
    // that page's texts before showing it.
    if (currentTextOverlay.presetId != -1) {
      currentVisibleTab = R.id.text_overlay_btn_template;
      mTabsClickListener.onClick(getView().findViewById(currentVisibleTab));
      presetsPagerAdapter.restoreState(currentTextOverlay.presetId, currentTextOverlay.text, currentTextOverlay.secondaryText);
      presetsViewPager.setCurrentItem(currentTextOverlay.presetId);
    }
    animType = AnimationType.valueOf(currentTextOverlay.animation);
    presetAnimation.check(AnimationType.getPosition(animType));
    applyAnimation(animType);
    applyPresetDurationRange(currentTextOverlay.durationStart, currentTextOverlay.durationEnd);
    durationPresetSegmentBar.setSelectedMinValue((int) TimeUtil.getProgressPercentage(currentTextOverlay.durationStart, contentDurationInMcrSec));
    durationPresetSegmentBar.setSelectedMaxValue((int) TimeUtil.getProgressPercentage(currentTextOverlay.durationEnd, contentDurationInMcrSec));
  }


  /**
   * Each apply method writes one overlay field and, where the preview shows it, updates the
   * preview too.
   */
  protected void applyVerticalAlign(VerticalAlign vAlign) {
    currentTextOverlay.verticalAlign = vAlign.toString();
    contentBlock.getTextPreview().setVerticalAlign(vAlign);
  }

  protected void applyHorizontalAlign(HorizontalAlign hAlign) {
    currentTextOverlay.horizontalAlign = hAlign.toString();
    contentBlock.getTextPreview().setHorizontalAlign(hAlign);
  }

  /**
   * Only stored; the preview does not show the animation.
   */
  protected void applyAnimation(AnimationType animationType) {
    currentTextOverlay.animation = animationType.toString();
  }

  /**
   * Alpha and RGB are kept separately and merged into backgroundColor whenever either one changes.
   */
  protected void applyBackgroundAlpha(int value) {
    currentTextOverlay.backAlphaPercent = value;
    mergeBackgroundColor();
  }

  protected void applyBackgroundColor(int color) {
    currentTextOverlay.backRGBColor = color;
    mergeBackgroundColor();
  }

  /**
   * Combines backRGBColor with backAlphaPercent into the ARGB backgroundColor used for the preview
   * and for composing.
   */
  private void mergeBackgroundColor() {
    final int red = Color.red(currentTextOverlay.backRGBColor);
    final int green = Color.green(currentTextOverlay.backRGBColor);
    final int blue = Color.blue(currentTextOverlay.backRGBColor);
    // Percent to 0..255 with float scaling then truncation; for example 50 gives 127.5, stored as
    // 127.
    final int alpha = (int) (currentTextOverlay.backAlphaPercent * 255 / 100.f);

    final int resultBackColor = Color.argb(alpha, red, green, blue);

    currentTextOverlay.backgroundColor = resultBackColor;

    contentBlock.getTextPreview().setBackColor(resultBackColor);
  }

  protected void applyTextColor(int color) {
    currentTextOverlay.textColor = color;
    contentBlock.getTextPreview().setTextColor(currentTextOverlay.textColor);
  }

  protected void applyTextSize(int value) {
    currentTextOverlay.textSize = value;
    contentBlock.getTextPreview().setTextSize(currentTextOverlay.textSize);
  }

  /**
   * Only stored; the text is typed directly into the preview, which already shows it.
   */
  protected void applyText(String text) {
    currentTextOverlay.text = text;
  }

  protected void applySecondaryText(String text) {
    currentTextOverlay.secondaryText = text;
  }

  /**
   * Durations arrive in microseconds and are divided by 1000 because the label formatter takes
   * milliseconds; for example 5,000,000 becomes 5000.
   */
  protected void applyDurationRange(int minValueInMicroSec, int maxValueInMicroSec) {
    currentTextOverlay.durationStart = minValueInMicroSec;
    currentTextOverlay.durationEnd = maxValueInMicroSec;
    durationStartText.setText(TimeUtil.milliSecondsToTimer(currentTextOverlay.durationStart / 1000));
    durationEndText.setText(TimeUtil.milliSecondsToTimer(currentTextOverlay.durationEnd / 1000));
  }

  /**
   * Writes the same start and end fields as applyDurationRange, so both tabs share one time range;
   * only the labels differ.
   */
  protected void applyPresetDurationRange(int minValueInMicroSec, int maxValueInMicroSec) {
    currentTextOverlay.durationStart = minValueInMicroSec;
    currentTextOverlay.durationEnd = maxValueInMicroSec;
    durationPresetStartText.setText(TimeUtil.milliSecondsToTimer(currentTextOverlay.durationStart / 1000));
    durationPresetEndText.setText(TimeUtil.milliSecondsToTimer(currentTextOverlay.durationEnd / 1000));
  }

  protected void applyTypeface() {
    contentBlock.getTextPreview().setTypeface(currentTextOverlay.typeface);
  }

  /**
   * Called with true after composition; nothing here re-enables the controls.
   */
  private void applyCanPlay(boolean canPlay) {
    this.canPlay = canPlay;
    disableAllComponents();
  }

  /**
   * Locks every editing control, on both tabs, so the composed output stays matched to the overlay
   * that will be saved.
   */
  private void disableAllComponents() {
    TLog.d(this, "Disable all comps");
    ((View) contentBlock.getTextPreview()).setEnabled(false);
    fontSpinner.setEnabled(false);
    sizeBar.setEnabled(false);
    textColor.setEnabled(false);
    backgroundColor.setEnabled(false);
    alphaBar.setEnabled(false);
    horizontalAlign.setEnabled(false);
    verticalAlign.setEnabled(false);
    durationSegmentBar.setEnabled(false);
    animation.setEnabled(false);
    presetAnimation.setEnabled(false);
    presetsViewPager.setEnabled(false);
    tabCustom.setEnabled(false);
    tabTemplate.setEnabled(false);
    durationPresetSegmentBar.setEnabled(false);
    durationPresetStartText.setEnabled(false);
    durationPresetEndText.setEnabled(false);
  }

  /**
   * Composition starts only when the source file exists; premium users go on to processing, others
   * get the go-premium dialog.
   */
  private void onCompose() {
    hideKeyboard();
    if (contentSourcePath != null && !contentSourcePath.isEmpty() && FileUtils.checkFileExist(contentSourcePath))
      if (model.auth.getIsUserPremium())
        allowProcessing();
      else
        denyProcessing();
  }

  /**
   * Used by the save menu item and by the positive button of the save-processed dialog.
   */
  private void onSave() {
    hideKeyboard();
    finishWithSuccess();
  }


  /**
   * Records that the dialog was shown so onBackPressed can leave without asking to discard.
   */
  private void denyProcessing() {
    openDialog(DialogUtil.DIALOG_GO_PREMIUM);
    goPremiumDialogShown = true;
  }

  /**
   * Logs an analytics event and opens the premium screen with the "text" tracking parameter.
   */
  protected void goPremium() {
    ga.go_premium("Text");
    Intent intent = new Intent(getActivity(), GoPremiumActivity.class);
    PremiumTrackingHelper.addTrackingParam(intent, "text");
    startActivity(intent);
  }

  /**
   * Only after composition; the playlist command runs synchronously to prepare the output file
   * before the player activity starts.
   */
  protected void goToVideoPlayer() {
    if (canPlay) {
      InitVideoPlaylistCommand cmd = new InitVideoPlaylistCommand(getActivity().getContentResolver(), contentLocalId, dstPath + ".mp4");
      cmd.run();
      cmd.startActivity(getActivity());
    }
  }

  /**
   * Builds the final overlay for the active tab and starts composing it in the background; results
   * arrive through addTextListener.
   */
  private void allowProcessing() {
    // A reopened overlay is composed from the source it was recorded with, not from the current
    // item file.
    if(currentTextOverlay.previousSource != null && !currentTextOverlay.previousSource.isEmpty()){
        contentSourcePath = currentTextOverlay.previousSource;
    }
    if (contentSourcePath != null && !contentSourcePath.isEmpty() && FileUtils.checkFileExist(contentSourcePath)) {

      // Output base path: the part before the extension, one separator character also dropped,
      // passed through FileUtils.getFileName2Gzr; for example a source ending in "clip.mp4" gives
      // a base ending in "clip".
      String extension = FileUtils.getFileExtensionFromUrl(contentSourcePath);
      if (extension != null && !extension.isEmpty()) {
        dstPath = FileUtils.getFileName2Gzr(contentSourcePath.substring(0, contentSourcePath.lastIndexOf(extension) - 1));
      }

      // Custom tab: empty text falls back to the hint string, and the joined text sent to the
      // composer is that text alone.
      if (currentVisibleTab == R.id.text_overlay_btn_custom) {
        if (currentTextOverlay.text == null || currentTextOverlay.text.isEmpty()) {
          currentTextOverlay.text = getAppResources().getString(R.string.hint_enter_text);
        }

        currentTextOverlay.joinedText = currentTextOverlay.text;

      } else {

        // Template tab: the current page's preset gives at least two text entries whose texts are
        // replaced only by non-empty user input.
        TextOverlay[] preset = PresetsGenerator.getOverLayForPresetPosition(getFragmentActivity(), presetsViewPager.getCurrentItem());
        String input1 = currentTextOverlay.text;
        String input2 = currentTextOverlay.secondaryText;

        if (input1 != null && !input1.isEmpty())
          preset[0].text = input1;

        if (input2 != null && !input2.isEmpty())
          preset[1].text = input2;

        // The preset entries are merged into one overlay; only its text size and joined text are
        // copied back.
        TextOverlay tempOverlay = PresetsGenerator.generateOverlayForTranscode(preset);

        currentTextOverlay.textSize = tempOverlay.textSize;
        currentTextOverlay.joinedText = tempOverlay.joinedText;

        // Preset output uses fixed styling, so typeface, alignment, colour and background are
        // overridden here regardless of the custom-tab settings.
        currentTextOverlay.typeface = null;
        currentTextOverlay.horizontalAlign = HorizontalAlign.CENTER.toString();
        currentTextOverlay.verticalAlign = VerticalAlign.CENTER.toString();
        currentTextOverlay.textColor = Color.WHITE;
        currentTextOverlay.backgroundColor = getAppResources().getColor(R.color.transparent);

        // Reference fields and the preset page are also filled here, as storeTextEffectInDB does
        // before saving.
        currentTextOverlay.refId = contentLocalId;
        currentTextOverlay.refType = contentType;
        currentTextOverlay.previousSource = contentSourcePath;
        currentTextOverlay.presetId = presetsViewPager.getCurrentItem();

      }
      // The job is started only once an output path exists, which requires the source path to have
      // an extension.
      if (currentTextOverlay != null && dstPath != null) {
        PremiumTrackingHelper.trackFeature("text");
        ComposerTranscodeCommand cmd = new AddTextToVideoCommand(dstPath, contentSourcePath, currentTextOverlay, addTextListener);
        CommandRunner.getInstance().getOtherPurposesExecutor().execute(cmd);
      }
    }

  }

  /**
   * Sends the current overlay to the service for storage, first filling its item reference, source
   * path and, on the template tab, the preset page.
   */
  private void storeTextEffectInDB() {
    if (getService() != null) {
      currentTextOverlay.refId = contentLocalId;
      currentTextOverlay.refType = contentType;
      currentTextOverlay.previousSource = contentSourcePath;

      if (currentVisibleTab == R.id.text_overlay_btn_template) {
        currentTextOverlay.presetId = presetsViewPager.getCurrentItem();
      }

      ContentValues textCV = ConvertDataUtil.convertTextOverlay(currentTextOverlay);
      getService().uploadData(17, 1, new TextData(textCV));
    }
  }

  /**
   * Asks the service to remove the stored overlay for this item's id and type.
   */
  private void removeLastTextOverlayFormDB() {
    if (getService() != null) {
      getService().uploadData(17, 2, new TextData(contentLocalId, contentType));
    }
  }


  /**
   * For an overlay loaded from the database, the activity returns RESULT_OK with the current
   * source path; a new overlay just closes.
   */
  private void onDiscard() {
    if (currentTextOverlay != null && currentTextOverlay._id != -1) {
      hideKeyboard();
      Intent i = new Intent();
      i.putExtra("contentDestination", contentSourcePath);
      getActivity().setResult(Activity.RESULT_OK, i);
      getActivity().finish();
    } else {
      getActivity().finish();
    }
  }

  /**
   * For a stored overlay, removes it and returns its previousSource as the item's file; otherwise
   * the activity simply closes.
   */
  private void onRemoveText() {
    if (currentTextOverlay != null && currentTextOverlay._id != -1) {
      removeLastTextOverlayFormDB();
      Intent i = new Intent();
      i.putExtra("contentDestination", currentTextOverlay.previousSource);
      getActivity().setResult(Activity.RESULT_OK, i);
    }
    hideKeyboard();
    getActivity().finish();
  }

  /**
   * The order matters: the overlay is stored, the new file is announced to the media scanner, then
   * the activity returns the output path with RESULT_OK.
   */
  private void finishWithSuccess() {
    storeTextEffectInDB();
    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(dstPath + ".mp4"))));
    // Records the current time as the last import cut time in the shared model.
    Model.getInstance().importRecords.lastTimeRecordCut = Calendar.getInstance().getTimeInMillis();
    hideKeyboard();
    Intent i = new Intent();
    i.putExtra("contentDestination", dstPath + ".mp4");
    getActivity().setResult(Activity.RESULT_OK, i);
    getActivity().finish();
  }

  /**
   * Deletes the composed temporary file, if any, before closing without a result.
   */
  private void finishWithCancelation() {
    removeTempVideoFile();
    hideKeyboard();
    getActivity().finish();
  }

  /**
   * Back has three outcomes: a composed result asks whether to save, an unsaved change asks
   * whether to discard, and otherwise the screen closes.
   */
  @Override
  public void onBackPressed() {
    if (canPlay && dstPath != null) {
      openDialog(DialogUtil.DIALOG_SAVE_PROCESSED);
    } else if (currentTextOverlay != null && isChanged()) {
      // A non-premium user who already saw the go-premium dialog leaves without the discard
      // prompt.
      if (!model.auth.getIsUserPremium() && goPremiumDialogShown) {
        hideKeyboard();
        getActivity().finish();
      } else {
        openDialog(DialogUtil.DIALOG_DISCARD_UNPROCESSED);
      }
    } else {
      hideKeyboard();
      getActivity().finish();
    }
  }

  /**
   * Deletes the output file only when a composed result exists.
   */
  private void removeTempVideoFile() {
    if (canPlay && dstPath != null) {

      boolean deleted = FileUtils.deleteFile(dstPath + ".mp4", true);
      TLog.d(this, "Temp file has been deleted?", deleted);
    }
  }

  /**
   * Deletes the given file when the path is non-null and non-empty, logging whether it succeeded.
   */
  private void removeProcessedVideoFile(String path) {
    if (path != null && !path.isEmpty()) {
      boolean deleted = FileUtils.deleteFile(path, true);
      TLog.d(this, "Processed file has been deleted?", deleted);
    }
  }

  /**
   * Builds the dialogs this screen owns by id; unknown ids go to the base class.
   */
  @Override
  protected MaterialDialog createDialog(int dialogId) {
    MaterialDialog dialog;
    switch (dialogId) {
      case DIALOG_PREVIOUS_TEXT_OVERLAY:
        // The reopen dialog shows dialogLabel and offers editing the existing overlay or adding a
        // new one.
        dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(dialogId), dialogId, R.string.dialog_change_previous_text_effect,
                dialogLabel, R.string.dialog_btn_change_existing, R.string.dialog_btn_add_new, onDialogClickListener);
        break;
      case DialogUtil.DIALOG_COMPOSE_FAILED:
        // The failure dialog has no button callback or button texts.
        dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(dialogId), dialogId, R.string.message_cant_compose_text,
                null, 0, 0, null);
        break;
      case DialogUtil.DIALOG_SAVE_PROCESSED:
        dialog = DialogUtil.dialog(getActivity(), getDialogTheme(dialogId), dialogId, 0,
                null, onDialogClickListener);
        break;
      case DialogUtil.DIALOG_GO_PREMIUM:
        dialog = DialogUtil.dialog(getActivity(), getDialogTheme(dialogId), dialogId, 0,
                null, onDialogClickListener);
        break;
      case DialogUtil.DIALOG_DISCARD_UNPROCESSED:
        dialog = DialogUtil.dialog(getActivity(), getDialogTheme(dialogId), dialogId, R.string.dialog_discard_unprocessed_text_changes, null, onDialogClickListener);
        break;
      default:
        dialog = super.createDialog(dialogId);
        break;
    }
    return dialog;
  }

  /**
   * The reopen dialog uses the info theme; failure, premium, save and discard dialogs use the
   * error theme.
   */
  @Override
  protected String getDialogTheme(int id) {
    String theme;
    switch (id) {
      case DIALOG_PREVIOUS_TEXT_OVERLAY:
        theme = "DialogLightInfo";
        break;
      case DialogUtil.DIALOG_COMPOSE_FAILED:
      case DialogUtil.DIALOG_GO_PREMIUM:
      case DialogUtil.DIALOG_SAVE_PROCESSED:
      case DialogUtil.DIALOG_DISCARD_UNPROCESSED:
        theme = "DialogLightError";
        break;
      default:
        theme = super.getDialogTheme(id);
        break;
    }
    return theme;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.save_text_menu, menu);
  }

  /**
   * The toolbar home button goes through onBackPressed so it asks the same save or discard
   * questions as the back key.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.st_menu_remove:
        onRemoveText();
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
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return handled;
  }

  /**
   * Before composing, compose is shown and remove only for a reopened overlay; after composing,
   * save and play replace them.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem miSave = menu.findItem(R.id.st_menu_save);
    if (miSave != null)
      miSave.setVisible(canPlay);

    MenuItem miCompose = menu.findItem(R.id.st_menu_compose);
    if (miCompose != null)
      miCompose.setVisible(!canPlay);

    MenuItem miRemove = menu.findItem(R.id.st_menu_remove);
    if (miRemove != null)
      miRemove.setVisible(dealingWithFoundText && !canPlay);

    MenuItem miPlay = menu.findItem(R.id.st_menu_play);
    if (miPlay != null)
      miPlay.setVisible(canPlay);
  }

  /**
   * Does nothing before the view exists, since the window token comes from contentBlock.
   */
  public void hideKeyboard() {
    if (contentBlock != null) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(contentBlock.getWindowToken(), 0);
    }
  }

  /**
   * Returns null when detached or hosted by any other activity.
   */
  @Override
  public TextOverlayActivity getFragmentActivity() {
    return (getActivity() != null && getActivity() instanceof TextOverlayActivity) ? (TextOverlayActivity) getActivity() : null;
  }

  /**
   * Detaches and destroys the preset adapter; the static dialog callback is cleared only if it
   * still points at this fragment's listener.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    presetsViewPager.setAdapter(null);
    presetsPagerAdapter.onDestroy();
    presetsPagerAdapter = null;
    if (DialogUtil.currentButtonsCallback == onDialogClickListener) DialogUtil.currentButtonsCallback = null;
  }
}
