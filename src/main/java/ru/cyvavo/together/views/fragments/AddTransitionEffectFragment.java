/*
 * Lets the user pick the transition effect for one slot of an album (none, crossfade, slide-in or
 * center) over a preview of the content named in the intent, play that effect on the preview, and
 * save the choice. readIntent takes the album and content ids and a serialized TransitionData from
 * the host activity's intent, then loads the preview snapshot from a content provider. initAdapter
 * builds the effect list from whether the slot is first, last or inner, and marks the stored
 * effect. currentSelectedPosition is shared by the click, back, play and save paths, with
 * DEFAULT_VALUE meaning no effect. Saving requires a premium account; other users get a go-premium
 * dialog instead.
 */
package ru.cyvavo.together.views.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.Serializable;
import java.util.ArrayList;

import ru.cyvavo.together.AddTransitionEffectActivity;
import ru.cyvavo.together.GoPremiumActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.database.tables.AlbumTransition;
import ru.cyvavo.together.presenters.PremiumTrackingHelper;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.views.adapters.TransitionEffectsAdapter;
import ru.cyvavo.together.views.contentcontainer.BasePhotoPreviewElement;
import ru.cyvavo.together.views.contentcontainer.ContentContainer;

public class AddTransitionEffectFragment extends BaseActivityFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Private dialog id, handled only by createDialog and getDialogTheme here.
     */
    private static final int DIALOG_SELECT_EFFECT = 323;
    /**
     * Bundle key for the adapter's highlighted row across recreation.
     */
    private static final String PARAM_SELECTED_POSITION = "selectedPosition";
    /**
     * Milliseconds for each preview animator and for the alpha reset delay in resetViewState.
     */
    private static final int ANIMATION_DURATION = 400;

    private String localSnapshotUrl;
    private String remoteSnapshotUrl;
    private TransitionData transitionData;
    private ArrayList<TransitionEffectItem> mTransitionItems;
    private ListView listView;
    private ContentContainer contentBlock;
    private TransitionEffectsAdapter adapter;
    /**
     * Defaults used when the intent lacks the extra; any contentType other than "record" is read
     * from the photo table.
     */
    private String contentType = "record";
    private int contentLocalId = -1;
    private int albumLocalId = -1;
    private static final int DEFAULT_VALUE = -1;
    /**
     * True once denyProcessing has opened the go-premium dialog.
     */
    private boolean goPremiumDialogShown = false;
    /**
     * Index into mTransitionItems of the chosen row, or DEFAULT_VALUE when none is chosen.
     * onItemClick stores DEFAULT_VALUE for the None row, while initAdapter stores 0 when the saved
     * transition's type is None.
     */
    private int currentSelectedPosition = DEFAULT_VALUE;

    /**
     * Arrives as the "transition_data" intent extra, hence Serializable. transition is null while
     * the slot has no effect, and allowProcessing fills it in for a new one. index runs from 0 to
     * totalcount inclusive: with totalcount 3, index 0 is first, 3 is last, and 1 and 2 are inner;
     * with totalcount 0 a slot is both first and last.
     */
    public static class TransitionData implements Serializable {
        public AlbumTransition transition;
        public int index;
        public int totalcount;
        public int recordID;

        public TransitionData() {

        }

        public TransitionData(AlbumTransition transition, int index, int totalcount, int recordID) {
            this.transition = transition;
            this.index = index;
            this.totalcount = totalcount;
            this.recordID = recordID;
        }

        public final boolean isLastTransition() {
            return index == totalcount;
        }

        public final boolean isFirstTransition() {
            return index == 0;
        }
    }

    /**
     * Row model for the adapter. effectId holds one of the constants below and is the value stored
     * in AlbumTransition; it can differ from the row position. TRANSITION_EFFECT_PUSH is never
     * added to the list here.
     */
    public class TransitionEffectItem {

        public static final int TRANSITION_EFFECT_NONE = 0;
        public static final int TRANSITION_EFFECT_FADE = 1;
        public static final int TRANSITION_EFFECT_PUSH = 2;
        public static final int TRANSITION_EFFECT_SLIDE_IN = 3;
        public static final int TRANSITION_EFFECT_CENTER = 4;

        public int effectId;
        public String title;
        public String subTitle;
        public int icon;

        public TransitionEffectItem(int effectId, String title, String subtitle, int icon) {
            this.effectId = effectId;
            this.title = title;
            this.subTitle = subtitle;
            this.icon = icon;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the host never calls onCreateOptionsMenu, so the menu carrying the compose
        // item would not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_transition_effect, null, true);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
        // Restores after init so a saved pick overrides the selection initAdapter derived from the
        // stored transition. A restored 0 is the None row and maps back to DEFAULT_VALUE, while
        // the adapter still highlights row 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(PARAM_SELECTED_POSITION)) {
                int restoredPosition = savedInstanceState.getInt(PARAM_SELECTED_POSITION);
                currentSelectedPosition = restoredPosition == 0 ? DEFAULT_VALUE : restoredPosition;
                adapter.setSelectedPosition(restoredPosition);
            }
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    private void init() {
        if (getView() != null) {
            contentBlock = (ContentContainer) getView().findViewById(R.id.video_effect_content_preview);
            contentBlock.setEditable(true);
            contentBlock.getEffectPreview().setScreen("", "");
            // Re-read in onResume, so a premium status that changed while the fragment was paused
            // reaches the preview.
            contentBlock.getEffectPreview().setPremium(model.auth.getIsUserPremium());

            // The play button goes to onClick, which reacts only to this id.
            getView().findViewById(R.id.fragment_transition_item_play).setOnClickListener(this);

            listView = (ListView) getView().findViewById(R.id.fragment_transitions_listview);
            listView.setOnItemClickListener(this);

            // contentBlock is looked up above because readIntent fills its preview. readIntent
            // must come before initAdapter, which reads transitionData.
            readIntent(getActivity().getIntent());

            initAdapter();
        }

    }

    private void initAdapter() {
        // The list and adapter are built only once per fragment instance; a repeated call leaves
        // them untouched.
        if (mTransitionItems == null) {
            mTransitionItems = new ArrayList<>();
            mTransitionItems.add(new TransitionEffectItem(
                    TransitionEffectItem.TRANSITION_EFFECT_NONE,
                    getAppResources().getString(R.string.transition_none_title),
                    getAppResources().getString(R.string.transition_none_subtitle),
                    R.drawable.fragment_transition_none));

            // This condition and the two below are complementary. An edge slot gets [None, Fade]
            // and an inner slot gets [None, Slide in, Center]. transitionData must already have
            // been set by readIntent.
            if (transitionData.isFirstTransition() || transitionData.isLastTransition()) {
                mTransitionItems.add(new TransitionEffectItem(
                        TransitionEffectItem.TRANSITION_EFFECT_FADE,
                        getAppResources().getString(R.string.transition_fade_title),
                        getAppResources().getString(R.string.transition_fade_subtitle),
                        R.drawable.fragment_transition_crossfade));
            }

            if (!transitionData.isFirstTransition() && !transitionData.isLastTransition()) {
                mTransitionItems.add(new TransitionEffectItem(
                        TransitionEffectItem.TRANSITION_EFFECT_SLIDE_IN,
                        getAppResources().getString(R.string.transition_slidein_title),
                        getAppResources().getString(R.string.transition_slidein_subtitle),
                        R.drawable.fragment_transition_slidein));
            }

            if (!transitionData.isFirstTransition() && !transitionData.isLastTransition()) {
                mTransitionItems.add(new TransitionEffectItem(
                        TransitionEffectItem.TRANSITION_EFFECT_CENTER,
                        getAppResources().getString(R.string.transition_center_title),
                        getAppResources().getString(R.string.transition_center_subtitle),
                        R.drawable.fragment_transition_center));
            }

            adapter = new TransitionEffectsAdapter(getActivity(),
                    R.layout.pick_effect_list_item, R.id.pick_effect_title, mTransitionItems);

            listView.setAdapter(adapter);
            if (transitionData != null && transitionData.transition != null) {
                int transitionType = transitionData.transition.getTransitionType();
                // map the stored effect type to its position in the list
                if (transitionType > TransitionEffectItem.TRANSITION_EFFECT_NONE) {
                    // Worked cases: in the inner list of 3, Slide in (3) maps to 3 - 2 = 1 and
                    // Center (4) to 3 - 1 = 2. In an edge list, Fade (1) takes the else branch and
                    // is already at its own position 1.
                    if (transitionType == TransitionEffectItem.TRANSITION_EFFECT_SLIDE_IN) {
                        currentSelectedPosition = adapter.getCount() - 2;
                    } else if (transitionType == TransitionEffectItem.TRANSITION_EFFECT_CENTER) {
                        currentSelectedPosition = adapter.getCount() - 1;
                    } else {
                        currentSelectedPosition = transitionType;
                    }
                } else {
                    // A stored None, or any type at or below it, selects row 0.
                    currentSelectedPosition = TransitionEffectItem.TRANSITION_EFFECT_NONE;
                }
                adapter.setSelectedPosition(currentSelectedPosition);
            }
        }
    }

    private void readIntent(Intent intent) {
        // The host must supply an intent; each extra is optional and leaves the matching field at
        // its default when missing.
        if (intent == null)
            throw new NullPointerException("Intent couldn't be null");
        if (intent.hasExtra("localId")) {
            contentLocalId = intent.getIntExtra("localId", -1);
        }
        if (intent.hasExtra("albumLocalId")) {
            albumLocalId = intent.getIntExtra("albumLocalId", -1);
        }
        if (intent.hasExtra("contentType")) {
            contentType = intent.getStringExtra("contentType");
        }
        if (intent.hasExtra("transition_data")) {
            transitionData = (TransitionData) intent.getSerializableExtra("transition_data");
        }
        // The preview is loaded only when a content id came in; otherwise the postponed enter
        // transition is not started here.
        if (contentLocalId != -1 && contentType != null) {
            contentBlock.setContentId(contentLocalId);
            ContentValues cv = null;
            Uri uri = null;
            if (contentType.equals("record")) {
                uri = Uri.withAppendedPath(Contract.RECORD_CONTENT_URI, String.valueOf(contentLocalId));
            } else {
                uri = Uri.withAppendedPath(Contract.PHOTO_CONTENT_URI, String.valueOf(contentLocalId));
            }

            // Only the first row of the result is used, and the cursor is closed either way.
            Cursor c = getActivity().getContentResolver().query(uri, null, null, null, null);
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

                // Gives the snapshot view the transition name used for the shared-element enter
                // transition before that transition is resumed.
                ViewCompat.setTransitionName(((BasePhotoPreviewElement) contentBlock.getEffectPreview()).getSnapshotView(),
                        getAppResources().getString(R.string.transition_image));
                ActivityCompat.startPostponedEnterTransition(getActivity());
            } else {
                // Resumed even when no row was found, so the activity does not stay waiting on a
                // postponed transition.
                ActivityCompat.startPostponedEnterTransition(getActivity());
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when no row is highlighted, so a restore leaves initAdapter's selection
        // in place.
        if (adapter != null && adapter.getSelectedPosition() != DEFAULT_VALUE) {
            outState.putInt(PARAM_SELECTED_POSITION, adapter.getSelectedPosition());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        contentBlock.getEffectPreview().setPremium(model.auth.getIsUserPremium());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is None and is stored as DEFAULT_VALUE, so allowProcessing treats it as removing
        // the effect. The adapter still highlights the tapped row.
        if (position==0){
            currentSelectedPosition = DEFAULT_VALUE;
        } else {
            currentSelectedPosition = position;
        }
        adapter.setSelectedPosition(position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_text_menu, menu);
    }

    private void onSave() {
        finishWithSuccess();
    }

    private void onCompose() {
        // Only premium users reach the save path; everyone else gets the go-premium dialog.
        if (model.auth.getIsUserPremium()) {
            allowProcessing();
        } else {
            denyProcessing();
        }
    }

    private void allowProcessing() {
        // With no transitionData nothing happens and the screen stays open.
        if (transitionData != null) {

            // New effect: no stored transition and a real effect chosen. The item's effectId, not
            // the row position, becomes the type, and the slot index comes from transitionData.
            if (transitionData.transition == null && currentSelectedPosition > 0) {
                //
                // новый эффект
                //
                if (getService() != null) {
                    // Runs only while getService() is non-null; otherwise control falls through to
                    // finishWithCancelation.
                    transitionData.transition = new AlbumTransition();
                    transitionData.transition.setNeedReorderTransitions(false);
                    transitionData.transition.setTransitionIndex(transitionData.index);
                    TransitionEffectItem item = adapter.getItem(currentSelectedPosition);
                    transitionData.transition.setTransitionType(item.effectId);
                    // пометится true, запустится рендер
                    AlbumData albumData = new AlbumData(albumLocalId, transitionData.transition);
                    albumData.setNeedRetranscode(true);
                    // Sent with the same request codes as the change path below; finishWithSuccess
                    // runs only after the request is handed to the service.
                    getService().uploadData(2, 18, albumData);
                    finishWithSuccess();
                    return;
                }
            } else if (transitionData.transition != null && currentSelectedPosition == DEFAULT_VALUE) {
                //
                // удаление эффекта
                //
                if (getService() != null) {
                    // пометится true, запустится рендер
                    AlbumData albumData = new AlbumData(albumLocalId, transitionData.transition);
                    albumData.setNeedRetranscode(true);
                    // Removal: a stored transition exists and None is chosen. The existing
                    // transition object is sent with a request code that differs from add and
                    // change.
                    getService().uploadData(2, 17, albumData);
                    finishWithSuccess();
                    return;
                }
            } else if (transitionData.transition != null) {
                //
                // изменение эффекта
                //
                TransitionEffectItem item = adapter.getItem(currentSelectedPosition);
                if (item.effectId != transitionData.transition.getTransitionType()) {
                    if (getService() != null) {
                        transitionData.transition.setNeedReorderTransitions(false);
                        transitionData.transition.setTransitionType(item.effectId);
                        // пометится true, запустится рендер
                        AlbumData albumData = new AlbumData(albumLocalId, transitionData.transition);
                        albumData.setNeedRetranscode(true);
                        getService().uploadData(2, 18, albumData);
                        finishWithSuccess();
                        return;
                    }
                }
            }

            // Reached for every case that sent nothing: no transition with no effect chosen, an
            // unchanged effect, or no service.
            finishWithCancelation();
        }
    }

    private void denyProcessing() {
        openDialog(DialogUtil.DIALOG_GO_PREMIUM);
        goPremiumDialogShown = true;
    }

    /**
     * Serves the three dialogs in createDialog that take a callback. The anonymous class holds
     * this fragment, which is why onDestroy clears DialogUtil.currentButtonsCallback when it still
     * points here.
     */
    private DialogUtil.TogetherDialogCallback onDialogClickListener = new DialogUtil.TogetherDialogCallback() {

        @Override
        public void onPositive(MaterialDialog dialog, final int id) {
            closeDialog();
            switch (id) {
                case DialogUtil.DIALOG_GO_PREMIUM:
                    goPremium();
                    break;
                case DialogUtil.DIALOG_SAVE_PROCESSED:
                    onSave();
                    break;
                case DialogUtil.DIALOG_DISCARD_UNPROCESSED:
                    // Discarding leaves without setting a result, so the caller sees the default
                    // RESULT_CANCELED.
                    getActivity().finish();
                    break;
            }
        }

        @Override
        public void onNegative(MaterialDialog dialog, final int id) {
            closeDialog();
            switch (id) {
                case DialogUtil.DIALOG_SAVE_PROCESSED:
                    // Declining to save also finishes without a result.
                    finishWithCancelation();
                    break;
            }
        }
    };

    protected void goPremium() {
        ga.go_premium("Filter");
        Intent intent = new Intent(getActivity(), GoPremiumActivity.class);
        // Tags the premium screen launch with the same feature name that finishWithSuccess
        // reports.
        PremiumTrackingHelper.addTrackingParam(intent, "transition");
        startActivity(intent);
    }

    private void finishWithSuccess() {
        PremiumTrackingHelper.trackFeature("transition");
        // RESULT_OK tells the caller a request was sent; finishWithCancelation sets no result.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    private void finishWithCancelation() {
        getActivity().finish();
    }

    @Override
    public void onBackPressed() {
        // The discard prompt appears only when a chosen effect differs from a stored one. Example:
        // stored Slide in (3), user picks Center (row 2, effect 4). A premium user, or one not yet
        // offered premium, is asked to discard; a non-premium user already offered premium leaves
        // directly. With no stored transition, or None chosen, back just finishes.
        if (currentSelectedPosition != DEFAULT_VALUE) {
            TransitionEffectItem item = adapter.getItem(currentSelectedPosition);
            if (item != null && transitionData != null && transitionData.transition!=null && item.effectId != transitionData.transition.getTransitionType()) {
                if (model.auth.getIsUserPremium() || !goPremiumDialogShown) {
                    openDialog(DialogUtil.DIALOG_DISCARD_UNPROCESSED);
                } else {
                    getActivity().finish();
                }
            } else {
                getActivity().finish();
            }
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_transition_item_play:
                animatePreview();
                break;
        }
    }

    private final void animatePreview() {
        // Nothing plays while None or nothing is selected.
        if (currentSelectedPosition > 0) {
            TransitionEffectItem item = adapter.getItem(currentSelectedPosition);

            AnimatorSet animatorSet = getAnimation(item.effectId);

            // Skips a set with no animators, which getAnimation returns for an effect id it has no
            // branch for.
            if (animatorSet.getChildAnimations() != null
                    && animatorSet.getChildAnimations().size() > 0) {
                animatorSet.start();
            }
        }
    }

    private final AnimatorSet getAnimation(int type) {
        // The preview's own alpha, translation and scale are animated in place.
        final View view = (View) contentBlock.getEffectPreview();
        AnimatorSet aSet = new AnimatorSet();
        if (type == TransitionEffectItem.TRANSITION_EFFECT_FADE) {
            // A crossfade fades in at the first slot and out at the last. With index and
            // totalcount both 0, the first-slot branch wins. The inner branch plays out then in,
            // 400 ms each.
            if (transitionData.isFirstTransition()) {
                view.setAlpha(0f);
                ObjectAnimator a1 = ObjectAnimator.ofFloat(view, "alpha", 0f, 1.0f);
                a1.setDuration(ANIMATION_DURATION);
                aSet.playTogether(a1);
                // setDuration on the set applies 400 ms to every child, the same value each child
                // already has.
                aSet.setDuration(ANIMATION_DURATION);
            } else if (transitionData.isLastTransition()) {
                view.setAlpha(1f);
                ObjectAnimator a2 = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.0f);
                a2.setDuration(ANIMATION_DURATION);
                aSet.playTogether(a2);
                aSet.setDuration(ANIMATION_DURATION);
            } else {
                ObjectAnimator a2 = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.0f);
                a2.setDuration(ANIMATION_DURATION);
                ObjectAnimator a1 = ObjectAnimator.ofFloat(view, "alpha", 0f, 1.0f);
                a1.setDuration(ANIMATION_DURATION);
                aSet.playSequentially(a2, a1);
                aSet.setDuration(ANIMATION_DURATION);
            }
        } else if (type == TransitionEffectItem.TRANSITION_EFFECT_SLIDE_IN) {
            view.setAlpha(0f);
            ObjectAnimator a1 = ObjectAnimator.ofFloat(view, "alpha", 0f, 1.0f);
            a1.setDuration(ANIMATION_DURATION);
            // Starts half a view width to the left and ends at 0 while fading in. Width 600 gives
            // -300, and because of integer division 601 also gives -300.
            ObjectAnimator a2 = ObjectAnimator.ofFloat(view, "translationX", -view.getWidth() / 2, 0);
            a2.setDuration(ANIMATION_DURATION);
            aSet.playTogether(a1, a2);
            aSet.setDuration(ANIMATION_DURATION);
        } else if (type == TransitionEffectItem.TRANSITION_EFFECT_CENTER) {
            view.setAlpha(0f);
            view.setScaleX(0.4f);
            view.setScaleY(0.4f);
            ObjectAnimator a1 = ObjectAnimator.ofFloat(view, "alpha", 0f, 1.0f);
            a1.setDuration(ANIMATION_DURATION);
            // Single-value animators start from the current scale, the 0.4 set above, and end at
            // 1.
            ObjectAnimator a2 = ObjectAnimator.ofFloat(view, "scaleX", 1f);
            a2.setDuration(ANIMATION_DURATION);
            ObjectAnimator a3 = ObjectAnimator.ofFloat(view, "scaleY", 1f);
            a3.setDuration(ANIMATION_DURATION);
            aSet.playTogether(a1, a2, a3);
            aSet.setDuration(ANIMATION_DURATION);
        }
        aSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only alpha needs restoring: translation and scale already end at 0 and 1, but a
                // last-slot fade leaves the view at alpha 0.
                resetViewState(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return aSet;
    }

    private final void resetViewState(final View view) {
        // Total time and tick interval are both 400 ms, so onFinish restores full opacity 400 ms
        // after the animation ends. For example, a last-slot fade-out leaves the preview invisible
        // for that long.
        new CountDownTimer(ANIMATION_DURATION, ANIMATION_DURATION) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                view.setAlpha(1.0f);
            }
        }.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the two items handled here; other items defer to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar Up arrow follows the same discard logic as the back key.
                onBackPressed();
                break;
            case R.id.st_menu_compose:
                onCompose();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected MaterialDialog createDialog(int dialogId) {
        // The select-effect and compose-failed dialogs get no button callback, the three others
        // route to onDialogClickListener, and unknown ids fall back to the superclass.
        MaterialDialog dialog = null;
        switch (dialogId) {
            case DIALOG_SELECT_EFFECT:
                dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(dialogId),
                        dialogId, R.string.message_select_effect, null, 0, 0, null);
                break;
            case DialogUtil.DIALOG_COMPOSE_FAILED:
                dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(dialogId),
                        dialogId, R.string.message_cant_compose_video_effect, null, 0, 0, null);
                break;
            case DialogUtil.DIALOG_GO_PREMIUM:
                dialog = DialogUtil.dialog(getActivity(), getDialogTheme(dialogId), dialogId,
                        0, null, onDialogClickListener);
                break;
            case DialogUtil.DIALOG_SAVE_PROCESSED:
                dialog = DialogUtil.dialog(getActivity(), getDialogTheme(dialogId), dialogId,
                        0, null, onDialogClickListener);
                break;
            case DialogUtil.DIALOG_DISCARD_UNPROCESSED:
                dialog = DialogUtil.dialog(getActivity(), getDialogTheme(dialogId), dialogId,
                        R.string.dialog_discard_unprocessed_video_effect_changes, null,
                        onDialogClickListener);
                break;
            default:
                dialog = super.createDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected String getDialogTheme(int dialogId) {
        // Info theme for the select-effect dialog only, error theme for the four others, and the
        // superclass theme for any id not listed.
        String theme = null;
        switch (dialogId) {
            case DIALOG_SELECT_EFFECT:
                theme = "DialogLightInfo";
                break;
            case DialogUtil.DIALOG_COMPOSE_FAILED:
            case DialogUtil.DIALOG_GO_PREMIUM:
            case DialogUtil.DIALOG_SAVE_PROCESSED:
            case DialogUtil.DIALOG_DISCARD_UNPROCESSED:
                theme = "DialogLightError";
                break;
        }
        if (theme == null) {
            theme = super.getDialogTheme(dialogId);
        }
        return theme;
    }

    @Override
    public AddTransitionEffectActivity getFragmentActivity() {
        // Null when detached or when hosted by any other activity type.
        return getActivity() != null && getActivity() instanceof AddTransitionEffectActivity
                ? (AddTransitionEffectActivity) getActivity() : null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only when it still points at this fragment's listener, so a callback set by
        // another screen is kept and this destroyed fragment is not held through it.
        if (DialogUtil.currentButtonsCallback == onDialogClickListener) {
            DialogUtil.currentButtonsCallback = null;
        }
    }
}
