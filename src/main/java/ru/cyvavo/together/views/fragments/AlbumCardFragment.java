/*
 * Shows one album as a scrolling list whose header card, rows and transitions come from three
 * cursor loaders that all feed a single AlbumCursorAdapter. User actions are forwarded to the
 * presenter obtained from AlbumCardPresenter.getInstance(). These actions are the floating add
 * menu, toolbar play, share and delete items, the add context menu, drag reordering and swipe
 * removal with undo. Scrolling drives the toolbar title and the alpha of the status bar and
 * toolbar. It also drives the play item's visibility and the request for the next page of data at
 * every tenth position. The presenter is connected and fed the intent before the views and loaders
 * are built, because the loaders read its URI builder and album id. onDestroy disposes the adapter
 * and presenter, destroys the loaders and dismisses any tip popups.
 */
package ru.cyvavo.together.views.fragments;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.eventbus.Subscribe;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.VideoGroupActivity;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.events.manager.upload.album.TransitionRemovedEvent;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.settings.AppSettings;
import ru.cyvavo.together.presenters.AlbumCardPresenter;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.utils.NestedScrollListener;
import ru.cyvavo.together.views.VariateHeightLayout;
import ru.cyvavo.together.views.actionbars.TogetherStatusBar;
import ru.cyvavo.together.views.adapters.AlbumCursorAdapter;
import ru.cyvavo.together.views.album.AlbumCardView;
import ru.cyvavo.together.views.floatingbutton.FloatingActionButton;
import ru.cyvavo.together.views.floatingbutton.FloatingActionMenu;
import ru.cyvavo.together.views.floatingbutton.SubActionButton;
import ru.cyvavo.together.views.recycler.DragSortRecycler;
import ru.cyvavo.together.views.recycler.SwipeDismissRecyclerViewTouchListener;

/**
 * Acts as its own listener for the pull-to-refresh gesture, for drag-sort moves and for swipe
 * dismissal, so the recycler helpers call back into this fragment.
 */
public class AlbumCardFragment extends BaseActivityFragment
                implements SwipeRefreshLayout.OnRefreshListener, DragSortRecycler.OnItemMovedListener, SwipeDismissRecyclerViewTouchListener.DismissCallbacks {
    /**
     * Handled by createDialog and getDialogTheme next to DialogUtil ids in the same switch
     * statements, so its value must differ from those constants or the switches will not compile.
     */
    public static final int DIALOG_PROBLEM_DELETE_ALBUM = 4;
    /**
     * Item ids for the add-video context menu, passed to menu.add and matched again in
     * onContextItemSelected.
     */
    private static final int ADD_VIDEO_BY_IMPORT = 777;
    private static final int ADD_VIDEO_BY_DATE = 778;
    private static final int ADD_VIDEO_BY_LOCATION = 779;
    // Loaders
    // общий
    private static final int LOADER_ID = 556;
    // для переходов
    private static final int LOADER_TRANSITIONS_ID = 558;
    // для заголовка
    private static final int LOADER_CARD_ID = 557;

    // Floating menu
    private FloatingActionMenu actionMenu;
    /**
     * Given to the adapter as its measurer in initList and exposed through getVariateLayout.
     */
    private VariateHeightLayout variateLayout;
    /**
     * Holds every tutorial tip popup created in showTutorialIfNeed, so onDestroy can dismiss the
     * ones still showing.
     */
    private ArrayList<PopupWindow> popups = new ArrayList<PopupWindow>();
    /**
     * Highest last-visible position at which a data page was already requested; it starts at 0 and
     * only grows.
     */
    private int lastScrollDataRequest;
    private int bottomVisiblePosition;
    /**
     * Start and end angles of the arc along which the floating menu lays out its sub buttons.
     */
    private static final int FLOATING_MENU_START_ANGLE = 180;
    private static final int FLOATING_MENU_END_ANGLE = 270;
    /**
     * View ids set on the two sub buttons; menuClickListener dispatches on them.
     */
    private static final int ID_VIDEO = 0;
    private static final int ID_PHOTO = 1;
    private AlbumCardPresenter presenter;

    private TogetherStatusBar statusBar;
    private LinearLayoutManager mRecyclerLayoutManager;
    /**
     * Written by the scroll listener and read in onPrepareOptionsMenu to show or hide the play
     * item.
     */
    private boolean canShowPlay = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_album, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The shared Configuration object is changed in place when it has no locale, so later
        // resource lookups get the default one.
        Configuration config = getAppResources().getConfiguration();
        if (config.locale == null){
            config.locale = Locale.getDefault();
        }

        // The order matters: the presenter is connected, restored and given the intent before the
        // first askForData(0) and before initializeViews, whose loaders read presenter.uribuilder
        // and presenter.albumLocalId.
        presenter = AlbumCardPresenter.getInstance();
        presenter.connectToFragment(this);
        presenter.restoreState(savedInstanceState);
        presenter.readIntent(getActivity().getIntent());
        presenter.askForData(0);

        initializeViews();
    }

    /**
     * Finds the views, applies the scroll-dependent state for the top of the list, then builds the
     * list and the floating button.
     */
    private final void initializeViews(){
        final View parent = (View) getToolbar().getParent();
        if (parent != null) {
            statusBar = (TogetherStatusBar) parent.findViewById(R.id.status_bar);
        }
        recyclerView = (RecyclerView)(getView().findViewById(R.id.album_list));
        // Calling onScrolled with zero deltas applies the state for scrollOffset 0 before any real
        // scroll. With a positive play-button offset this hides the play item, clears the title
        // and sets both alphas to 0.
        recyclerScrollListener.onScrolled(recyclerView, 0, 0);
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.dialog_yellow, R.color.action_bar_background, R.color.action_bar_context_background);
        swipeRefreshLayout.setOnRefreshListener(this);
        variateLayout = (VariateHeightLayout)getView().findViewById(R.id.variate_height_layout);
        // Enables layout-change animation on the refresh layout through AlbumCardView's helper.
        AlbumCardView.setAnimateLayoutChanges(swipeRefreshLayout, true);
        initList();
        initFloatingButton();
    }

    /**
     * Builds the floating button with a video and a photo sub button on the 180 to 270 degree arc,
     * then posts the one-time tutorial check 500 ms later.
     */
    private final void initFloatingButton(){
        final FloatingActionButton actionButton = new FloatingActionButton.Builder(getActivity())
                .setBackgroundDrawable(R.drawable.selector_floating_button)
                .build();

        SubActionButton menuBtn1 = getMenuButton(R.drawable.selector_floating_button_video);
        menuBtn1.setOnClickListener(menuClickListener);
        menuBtn1.setId(ID_VIDEO);
        SubActionButton menuBtn2 = getMenuButton(R.drawable.selector_floating_button_photo);
        menuBtn2.setOnClickListener(menuClickListener);
        menuBtn2.setId(ID_PHOTO);

        actionMenu = new FloatingActionMenu.Builder(getActivity())
                .addSubActionView(menuBtn1)
                .addSubActionView(menuBtn2)
                .setStartAngle(FLOATING_MENU_START_ANGLE)
                .setEndAngle(FLOATING_MENU_END_ANGLE)
                .attachTo(actionButton)
                .build();
        actionButton.setPosition(4, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // show the tutorial with a delay
        actionButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                showTutorialIfNeed();
            }
        }, 500);
    }

    /**
     * Closes the menu with animation, then routes by the clicked view id. The presenter null
     * checks matter because onDestroy sets presenter to null.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            actionMenu.close(true);
            switch (v.getId()){
                case ID_VIDEO:
                    if (presenter != null) {
                        presenter.onAddVideo();
                    }
                    break;
                case ID_PHOTO:
                    if (presenter != null) {
                        presenter.onAddPhoto();
                    }
                    break;
            }
        }
    };
    /**
     * Wraps a drawable resource in a SubActionButton built for the current activity.
     */
    private final SubActionButton getMenuButton(int drawableResource){
        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(getActivity());
        itemBuilder = itemBuilder.setBackgroundDrawable(getAppResources().getDrawable(drawableResource));
        return itemBuilder.build();
    }

    /**
     * Runs only while the stored flag is false. The flag is written before the menu opens, so the
     * tips appear at most once even if showing them fails.
     */
    private final void showTutorialIfNeed(){
        if (!checkforTutorial()){
            Model.getInstance().config.setAlbumCardTutorialshown(true, true);
            // show a tip popup next to each submenu item
            actionMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
                @Override
                public void onMenuOpened(FloatingActionMenu menu) {
                    // textArray[i] pairs with the i-th sub item, so its order follows the order
                    // the buttons were added in initFloatingButton: video first, then photo.
                    int[] textArray = new int[]{R.string.context_menu_add_video_title,
                                                R.string.context_create_photo_title};
                    // Clearing the listener on the first opening makes it one-shot, so later
                    // openings of the menu show no tips.
                    actionMenu.setStateChangeListener(null);
                    List<FloatingActionMenu.Item> items = actionMenu.getSubActionItems();
                    int x;
                    int y;
                    for (int i = 0; i < items.size(); i++) {
                        FloatingActionMenu.Item item = items.get(i);
                        final PopupWindow popup = getTipsView(textArray[i]);
                        Paint paint = ((TextView)popup.getContentView()).getPaint();
                        // Places the tip to the left of the item by the item's half width plus the
                        // measured text width. For example, item.x 600, view width 100 and text
                        // width 200 give x = 600 - 50 - 200 = 350.
                        x = item.x - item.view.getWidth()/2 - (int)paint.measureText(getString(textArray[i]));
                        // Lowers the tip by a fifth of the item height; a 100 px item at y 800
                        // gives y = 820.
                        y = item.y + (int)(item.view.getHeight() * 0.2f);
                        // Final copies so the posted Runnable can capture this iteration's
                        // coordinates.
                        final int posx = x;
                        final int posy = y;
                        // Shown 400 ms later, after the menu's opening animation has had time to
                        // run. Any exception from showAtLocation is printed and swallowed inside
                        // the posted task.
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    popup.showAtLocation(getView(), Gravity.NO_GRAVITY, posx, posy);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }, 400);
                        // Recorded at once, before the delayed show, so onDestroy can find every
                        // popup.
                        popups.add(popup);
                    }
                }

                @Override
                public void onMenuClosed(FloatingActionMenu menu) {}
            });
            actionMenu.open(true);
        }
    }

    /**
     * Reads the persisted flag that showTutorialIfNeed sets through the model config.
     */
    private final boolean checkforTutorial(){
        AppSettings settingsWorker = AppSettings.getInstance();
        Boolean onceShown =  settingsWorker.albumCardTutorialShown();
        return onceShown;
    }

    /**
     * Builds a tip as a PopupWindow around a padded TextView. Because the window layout mode is
     * WRAP_CONTENT for both axes, the popup sizes to its text rather than to the 1 px width and
     * height set below.
     */
    private final PopupWindow getTipsView(int textResourceId){
        TextView content = new TextView(getActivity());
        content.setText(textResourceId);

        int padding = getAppResources().getDimensionPixelOffset(R.dimen.activity_margin_left);
        content.setPadding(padding, padding, padding, padding);
        // The dimension is already in pixels, so COMPLEX_UNIT_PX avoids scaling it a second time.
        content.setTextSize(TypedValue.COMPLEX_UNIT_PX, getAppResources().getDimensionPixelSize(R.dimen.text_medium));
        PopupWindow view = new PopupWindow(getActivity());
        view.setContentView(content);
        view.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        view.setBackgroundDrawable(getAppResources().getDrawable(R.drawable.content_bkgr_not_transparent));
        // Lets a touch outside the tip reach the popup's outside-touch handling instead of only
        // the tip itself.
        view.setOutsideTouchable(true);
        view.setAnimationStyle(android.R.style.Animation_Dialog);
        view.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setHeight(1);
        view.setWidth(1);
        return view;
    }

    @Override
    public void onBackPressed() {
        // After the default handling, the hosting activity is finished so back always leaves this
        // screen.
        super.onBackPressed();
        getActivity().finish();
    }

    /**
     * Returns null when the fragment is detached or hosted by any other activity type.
     */
    @Override
    public VideoGroupActivity getFragmentActivity() {
        return (getActivity() != null && getActivity() instanceof VideoGroupActivity) ? (VideoGroupActivity)getActivity() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results from started activities are handed to the presenter, which owns the add, import
        // and share flows.
        if (presenter != null) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here and read back by presenter.restoreState in onViewCreated.
        presenter.saveInstanceState(outState);
    }

    protected AlbumCursorAdapter mAdapter;
    private RecyclerView recyclerView;

    /**
     * Starts the adapter with no cursor and lets the three loaders supply data. initLoader
     * reconnects to an existing loader with the same id, so a recreated view gets the last loaded
     * data.
     */
    private void initList() {
        mAdapter = new AlbumCursorAdapter(null);
        mAdapter.setMeasurer(variateLayout);
        recyclerView.setAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
        getLoaderManager().initLoader(LOADER_CARD_ID, null, loaderCallbacks);
        getLoaderManager().initLoader(LOADER_TRANSITIONS_ID, null, loaderCallbacks);

        mRecyclerLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mRecyclerLayoutManager);

        // убираем анимацию
        recyclerView.setItemAnimator(null);

        // Dragging starts only from the reorder icon inside a row; the dragged copy is drawn at
        // 40% alpha, and scrollListener is handed over to receive scroll events for paging.
        DragSortRecycler dragSortRecycler = new DragSortRecycler();
        dragSortRecycler.setViewHandleId(R.id.album_item_reorder_icon);
        dragSortRecycler.setFloatingAlpha(0.4f);
        dragSortRecycler.setOnItemMovedListener(this);
        dragSortRecycler.setCustomScrollListener(scrollListener);
        recyclerView.addItemDecoration(dragSortRecycler);
        recyclerView.addOnItemTouchListener(dragSortRecycler);

        // Swipe-to-dismiss takes the recycler's touch events and reports through canDismiss and
        // onDismiss.
        SwipeDismissRecyclerViewTouchListener swipeDismissRecycler = new SwipeDismissRecyclerViewTouchListener(recyclerView, this);
        // интерполируем со скроллом драгндропа и нашими
        swipeDismissRecycler.setCustomScrollListener(dragSortRecycler.getScrollListener());
        recyclerView.setOnTouchListener(swipeDismissRecycler);
        // The swipe helper's own scroll listener is chained into recyclerScrollListener, which is
        // then set as the recycler's one scroll listener.
        recyclerScrollListener.addOnScrollListener(swipeDismissRecycler.makeScrollListener());
        recyclerView.setOnScrollListener(recyclerScrollListener);
    }

    protected SwipeRefreshLayout swipeRefreshLayout;

    // scroll track
    private NestedScrollListener recyclerScrollListener = new NestedScrollListener() {
        int scrollOffset = 0;
        private int playBtnOffset = 0;
        private int editTextOffset = 0;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (mAdapter != null) {
                // Passes each scroll state change on to the adapter.
                mAdapter.setScrollState(newState);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The offset is a running sum from the top, so it stays correct only while every
            // scroll delta passes through here.
            scrollOffset += dy;
            if (scrollOffset > getPlayBtnOffset()) {
                canShowPlay = true;
            }else {
                canShowPlay = false;
            }
            // The menu is invalidated on every scroll event so onPrepareOptionsMenu picks up the
            // new canShowPlay.
            getFragmentActivity().supportInvalidateOptionsMenu();
            if(scrollOffset > getEditTextOffset()){
                getToolbar().setTitle(presenter.albumTitle);
            }else{
                getToolbar().setTitle("");
            }
            // Both alphas grow linearly up to the play-button offset. For example, a scrollOffset
            // of 150 against an offset of 300 gives a status bar alpha of 0.5 and a toolbar alpha
            // of 127. mutate() keeps the alpha change from reaching other users of the same
            // background drawable state.
            statusBar.setAlpha(getAlphaByScrollPosition(scrollOffset));
            getToolbar().getBackground().mutate().setAlpha(getAlphaForToolbarByScrollPosition(scrollOffset));
            getToolbar().invalidate();
        }
        // Ratio of the scroll offset to the play-button offset, capped at 1 but not clamped below.
        private final float getAlphaByScrollPosition(float dy){
            float percent = dy / (float)getPlayBtnOffset();
            if (percent > 1){
                percent = 1;
            }
            return percent;
        }

        // Same ratio as above, scaled to the 0 to 255 range that Drawable.setAlpha expects.
        private final int getAlphaForToolbarByScrollPosition(float dy){
            float percent = dy / (float)getPlayBtnOffset();
            if (percent > 1){
                percent = 1;
            }
            return (int)(255 * percent);
        }

        // Computed lazily as half the gap between a card at 30% of the screen height and the play
        // drawable. For example, a 1920 px screen gives a 576 px card; with a 96 px drawable that
        // is (576 - 96) / 2 = 240. The value is cached only when positive, otherwise it is
        // recomputed on each call.
        private final int getPlayBtnOffset(){
            int offset;
            if (playBtnOffset > 0){
                offset = playBtnOffset;
            }else{
                DisplayMetrics metrics = getAppResources().getDisplayMetrics();
                int cardHeight = (int) (metrics.heightPixels * 0.3f);
                int playBtnHeight = getAppResources().getDrawable(R.drawable.video_preview_play).getIntrinsicHeight();
                int finalOffset = (cardHeight - playBtnHeight) / 2;
                playBtnOffset = finalOffset;
                offset = playBtnOffset;
            }
            return offset;
        }

        // Uses the same formula with its own cache, so the title appears at the same scroll point
        // where the play item becomes visible.
        private final int getEditTextOffset(){
            int offset;
            if (editTextOffset > 0){
                offset = editTextOffset;
            }else{
                DisplayMetrics metrics = getAppResources().getDisplayMetrics();
                int cardHeight = (int) (metrics.heightPixels * 0.3f);
                int playBtnHeight = getAppResources().getDrawable(R.drawable.video_preview_play).getIntrinsicHeight();
                int finalOffset = (cardHeight - playBtnHeight) / 2;
                editTextOffset = finalOffset;
                offset = editTextOffset;
            }
            return offset;
        }
    };
    /**
     * Requests the next page whenever the last visible position reaches a multiple of 10 beyond
     * the last request. For example, after a request at 10, reaching 20 calls askForData(20) and
     * starts the spinner; scrolling back to 10 requests nothing.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            bottomVisiblePosition = mRecyclerLayoutManager.findLastVisibleItemPosition();
            // Position 0 is skipped, since 0 % 10 == 0 would otherwise trigger a request while
            // only the first row is in view.
            if (bottomVisiblePosition == 0){
                return;
            }
            if (lastScrollDataRequest < bottomVisiblePosition && (bottomVisiblePosition % 10 == 0)) {
                lastScrollDataRequest = bottomVisiblePosition;
                startRefreshIndicator();
                presenter.askForData(lastScrollDataRequest);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.album_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Share is offered only while the adapter holds at least one basic item, counted after the
        // last cursor change.
        menu.findItem(R.id.vg_menu_play).setVisible(canShowPlay);
        menu.findItem(R.id.vg_menu_share).setVisible(mAdapter.getBasicItemCount() > 0);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Delete opens the confirm dialog; the actual deletion happens in dialogOnClickListener's
     * positive branch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            case R.id.vg_menu_play:
                AlbumCardPresenter.getInstance().playVideo();
                break;
            case R.id.vg_menu_share:
                presenter.shareVideo();
                break;
            case R.id.vg_menu_delete:
                openDialog(DialogUtil.DIALOG_CONFIRM_DELETE_GROUP);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected MaterialDialog createDialog(int dialogId){
        MaterialDialog dialog = null;
        switch(dialogId){
            case DialogUtil.DIALOG_CONFIRM_DELETE_GROUP:
                dialog = DialogUtil.dialog(getActivity(), getDialogTheme(dialogId), dialogId, DialogUtil.getConfirmDeleteMessage(GroupByActionTypes.BYALBUMS), presenter.albumTitle, dialogOnClickListener);
                break;
            case DialogUtil.DIALOG_CANT_OPEN_IMPORT:
            case DialogUtil.DIALOG_NOTHING_TO_PLAY_IN_ALBUM:
                dialog = DialogUtil.dialog(getActivity(), getDialogTheme(dialogId), dialogId);
                break;
            case DIALOG_PROBLEM_DELETE_ALBUM:
                dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(dialogId), dialogId, R.string.message_problem_delete_album,
                        null, 0, 0, null);
                break;
            default:
                dialog = super.createDialog(dialogId);
        }
        return dialog;
    }

    // themes for dialogs
    @Override
    protected String getDialogTheme(int dialogId){
        // Returns a theme name for each dialog id: the error theme for confirm-delete,
        // nothing-to-play and the delete-problem dialog, and the info theme for the import dialog.
        String theme = null;
        switch (dialogId){
            case DialogUtil.DIALOG_NOTHING_TO_PLAY_IN_ALBUM:
            case DialogUtil.DIALOG_CONFIRM_DELETE_GROUP:
            case DIALOG_PROBLEM_DELETE_ALBUM:
                theme = "DialogLightError";
                break;
            case DialogUtil.DIALOG_CANT_OPEN_IMPORT:
                theme = "DialogLightInfo";
                break;
            default:
                theme = super.getDialogTheme(dialogId);
                break;
        }
        return theme;
    }

    /**
     * Both buttons close the dialog first; only a positive answer carrying the confirm-delete id
     * asks the presenter to delete the group.
     */
    private final DialogUtil.TogetherDialogCallback dialogOnClickListener = new DialogUtil.TogetherDialogCallback() {
        @Override
        public void onPositive(MaterialDialog dialog, int buttonId) {
            closeDialog();
            switch(buttonId){
                case DialogUtil.DIALOG_CONFIRM_DELETE_GROUP:
                    if (presenter != null){
                        presenter.deleteVideoGroup();
                    }
                    break;
            }
        }

        @Override
        public void onNegative(MaterialDialog dialog, int buttonId) {
            closeDialog();
        }
    };

    /**
     * The import item appears only when the content resolver reports more videos to import than
     * already imported. It is added unconditionally when there is no activity to query; the date
     * and location items are always added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.context_menu_add_video_title);
        ContentResolver cr = null;
        if (getActivity() != null) {
            cr = getActivity().getContentResolver();
        }
        if (cr != null) {
            if (ContentResolverUtils.getNumberOfVideosToImport(cr) > ContentResolverUtils.getNumberOfImportedVideos(cr)) {
                menu.add(0, ADD_VIDEO_BY_IMPORT, 0, getAppResources().getString(R.string.context_menu_add_video_by_import));
            }
        }else{
            menu.add(0, ADD_VIDEO_BY_IMPORT, 0, getAppResources().getString(R.string.context_menu_add_video_by_import));
        }
        menu.add(0, ADD_VIDEO_BY_DATE, 0, getAppResources().getString(R.string.context_menu_add_video_by_date));
        menu.add(0, ADD_VIDEO_BY_LOCATION, 0, getAppResources().getString(R.string.context_menu_add_video_by_location));
    }

    /**
     * Dispatches the three add actions to the presenter and always returns the base class result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case ADD_VIDEO_BY_IMPORT:
                presenter.onImport();
                break;
            case ADD_VIDEO_BY_DATE:
                presenter.onAddByDate();
                break;
            case ADD_VIDEO_BY_LOCATION:
                presenter.onAddByLocation();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * One callback object serves all three loaders and routes each by its id.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader cursorLoader = null;

            switch(id){
                case LOADER_ID:
                    // The main list query comes entirely from the presenter's URI builder, with no
                    // projection, selection or sort order.
                    cursorLoader = new CursorLoader(getActivity(), presenter.uribuilder.build(), null, null, null, null);
                    break;
                case LOADER_CARD_ID:
                    // The header row is read from the album URI with "/" and the presenter's local
                    // album id appended.
                    Uri albumUri = Uri.withAppendedPath(Contract.ALBUM_CONTENT_URI, "/" + String.valueOf(presenter.albumLocalId));
                    cursorLoader = new CursorLoader(getActivity(), albumUri, null, null, null, null);
                    break;
                case LOADER_TRANSITIONS_ID:
                    // Transitions are filtered by the album id bound as the string argument of
                    // albumID=?.
                    cursorLoader = new CursorLoader(getActivity(), Contract.ALBUM_TRANSITION_CONTENT_URI, null,
                            "albumID=?", new String[]{ "" + presenter.albumLocalId}, null);
                    break;
            }
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // проверяем, что мы все еще на экране
            if (getActivity().isFinishing()){ return; }
            switch(loader.getId()){
                case LOADER_ID:
                    // A new main cursor also triggers the one-time entry animation and a menu
                    // refresh for share visibility. It also ends any paging spinner, and marks
                    // data changed only when the cursor has rows.
                    mAdapter.changeCursor(data);
                    startAnimation();
                    getActivity().supportInvalidateOptionsMenu();
                    stopRefreshIndicator();
                    if (data.getCount() > 0) {
                        presenter.setDataWasChanged(true);
                    }
                    break;
                case LOADER_CARD_ID:
                    mAdapter.changeHeaderCursor(data);
                    break;
                case LOADER_TRANSITIONS_ID:
                    mAdapter.changeTransitionsCursor(data);
                    break;
            }

        }

        // Uses the recycler's tag as a first-run marker: null means not yet animated, and any
        // non-null value blocks repeats. Children are hidden at the next layout, then 500 ms later
        // each one slides up and fades in.
        private final void startAnimation(){
            // в первый раз запускаем анимацию
            if (recyclerView.getTag() == null){
                recyclerView.setTag(false);
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removed at once so the animation runs on one layout pass only.
                                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                int maxY = getAppResources().getDisplayMetrics().heightPixels;

                                // Child 0 is left as is. Children 1 to 5 are animated until the
                                // first one that is missing or whose top lies below the screen
                                // height.
                                for (int i = 1; i < 6; i++){
                                    View v = recyclerView.getChildAt(i);
                                    if (v == null){
                                        break;
                                    }
                                    int[] coords = new int[2];
                                    v.getLocationOnScreen(coords);
                                    if (coords[1] > maxY){
                                        break;
                                    }

                                    // Each row starts three of its own heights lower; a 200 px row
                                    // slides up from 600 px.
                                    Animator anim1 = ObjectAnimator.ofFloat(v, "translationY", 3 * v.getMeasuredHeight(), 0);
                                    Animator anim2 = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);

                                    AnimatorSet set = new AnimatorSet();
                                    // каждый следующий элемент с небольшой задержкой
                                    set.setStartDelay((i - 1) * 100);
                                    set.setDuration(400);
                                    set.playTogether(anim1, anim2);
                                    set.start();
                                }
                            }
                        });
                    }
                }, 500);
                hideVisibleChildren();
            }
        }

        // Sets the same children to alpha 0 at once on the next layout, so they stay invisible
        // until the delayed animation fades them in.
        private final void hideVisibleChildren(){
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int maxY = getAppResources().getDisplayMetrics().heightPixels;

                    for (int i = 1; i < 6; i++){
                        View v = recyclerView.getChildAt(i);
                        if (v == null){
                            break;
                        }
                        int[] coords = new int[2];
                        v.getLocationOnScreen(coords);
                        if (coords[1] > maxY){
                            break;
                        }

                        Animator anim = ObjectAnimator.ofFloat(v, "alpha", 1, 0);
                        anim.setDuration(0);
                        anim.start();
                    }
                }
            });
        }

        // Clears whichever adapter cursor belonged to the reset loader. A reset of the main list
        // also stops the spinner.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // проверяем, что мы все еще на экране
            if (getActivity().isFinishing()){ return; }

            switch(loader.getId()){
                case LOADER_ID:
                    mAdapter.changeCursor(null);
                    stopRefreshIndicator();
                    break;
                case LOADER_CARD_ID:
                    mAdapter.changeHeaderCursor(null);
                    break;
                case LOADER_TRANSITIONS_ID:
                    mAdapter.changeTransitionsCursor(null);
                    break;
            }
        }
    };

    public VariateHeightLayout getVariateLayout(){
        return variateLayout;
    }

    // реализация DragSortRecycler
    @Override
    public void onItemMoved(int from, int to) {
        // A drop at the original position changes nothing and is ignored.
        if (from != to) {
            TLog.d(this, "onItemMoved from", from, "to", to);
            mAdapter.notifyDataSetChanged();
            // Adapter positions count the header at 0, so the presenter gets data indexes one
            // lower; a move from 3 to 1 becomes 2 to 0.
            presenter.onItemMoved(from - 1, to - 1); // смещение для заголовка
            // если затронут первый элемент, прокручиваем к началу
            if (from == 1 || to == 1) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    // реализация Dismiss
    @Override
    public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions) {
        if (reverseSortedPositions == null || reverseSortedPositions.length == 0) return;
        TLog.d(this, "onDismiss", Arrays.toString(reverseSortedPositions));
        for (int i = 0; i < reverseSortedPositions.length; ++i) {
            int position = reverseSortedPositions[i];
            mAdapter.notifyItemRemoved(position);
            presenter.setTempRemovePosition(mAdapter.getCursor(), position - 1);
            showUndoSnackBar();
        }
    }

    @Subscribe
    public void onTransitionRemoved(TransitionRemovedEvent event){
        if (event != null){
            if (event.getIsCompleted() && event.getInternalData() != null){
                // обновляем список переходов текущего альбома
                AlbumData eventData = (AlbumData) event.getInternalData();
                if (eventData.getAlbumLocalId() == AlbumCardPresenter.getInstance().albumLocalId){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Resets the presenter's removed-item index to -1 before the
                            // transitions loader reloads.
                            AlbumCardPresenter.getInstance().setItemRemovedIndex(-1);
                            getLoaderManager().restartLoader(LOADER_TRANSITIONS_ID, null, loaderCallbacks);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean canDismiss(int position) {
        // нельзя удалять нулевую запись
        return position != 0;
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Checks isRefreshing first and tolerates a missing layout before initializeViews.
     */
    public void startRefreshIndicator(){
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing() == false) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    public void stopRefreshIndicator(){
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shows a long single-line undo bar through the application context. The floating menu is
     * moved up by the bar's height while the bar shows and back down when it hides.
     */
    private void showUndoSnackBar() {
        SnackbarManager.show(
                Snackbar.with(getActivity().getApplicationContext())
                        .type(SnackbarType.SINGLE_LINE)
                        .text(R.string.dialog_item_removed)
                        .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                        .animation(true)
                        .actionLabel(R.string.undo)
                        .actionColor(getAppResources().getColor(R.color.dialog_green))
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                TLog.d(this, "onUndo");
                                presenter.undoRemoval();
                            }
                        })
                        .eventListener(new EventListener() {
                            @Override
                            public void onShow(Snackbar snackbar) {
                                if (actionMenu != null) {
                                    actionMenu.moveUp(snackbar.getHeight());
                                }
                            }

                            @Override
                            public void onShowByReplace(Snackbar snackbar) {
                            }

                            @Override
                            public void onShown(Snackbar snackbar) {
                            }

                            @Override
                            public void onDismiss(Snackbar snackbar) {
                                if (actionMenu != null) {
                                    actionMenu.moveDown(snackbar.getHeight());
                                }                            }

                            @Override
                            public void onDismissByReplace(Snackbar snackbar) {
                                TLog.d(this, "Snackbar onDismissedByReplace");
                                presenter.confirmRemoval();
                            }

                            @Override
                            public void onDismissed(Snackbar snackbar) {
                                TLog.d(this, "Snackbar onDismissed");
                                presenter.confirmRemoval();
                            }
                        })
                , getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing the bar here fires its dismiss callbacks, so a pending removal is settled
        // when the screen pauses.
        SnackbarManager.dismiss();
    }

    /**
     * Public hook to reload only the transitions cursor without touching the list or header.
     */
    public final void restartTransitionsLoader(){
        if (getLoaderManager() != null){
            getLoaderManager().restartLoader(LOADER_TRANSITIONS_ID, null, loaderCallbacks);
        }
    }

    public final AlbumCursorAdapter getAdapter(){
        return mAdapter;
    }

    @Override
    public void onDestroy() {
        // Tear-down order: dispose the adapter and presenter and null the field, so later listener
        // callbacks skip their presenter calls. Then destroy the loaders, detach and dispose the
        // scroll listener, and dismiss the tip popups.
        super.onDestroy();
        if (mAdapter != null){
            mAdapter.dispose();
        }
        if (presenter != null){
            presenter.dispose();
        }
        presenter = null;
        if (getLoaderManager() != null){
            getLoaderManager().destroyLoader(LOADER_ID);
            getLoaderManager().destroyLoader(LOADER_CARD_ID);
            getLoaderManager().destroyLoader(LOADER_TRANSITIONS_ID);
        }
        if (recyclerView != null){
            recyclerView.setOnScrollListener(null);
        }
        recyclerScrollListener.dispose();
        recyclerScrollListener = null;
        menuClickListener = null;
        actionMenu = null;
        if (popups.size() > 0){
            for(PopupWindow popupWindow : popups){
                if (popupWindow.isShowing()){
                    try{
                        // Any error from dismissing a popup is printed and ignored so the rest of
                        // the cleanup still runs.
                        popupWindow.dismiss();
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            }
            popups.clear();
        }
    }
}
