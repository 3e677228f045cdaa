/*
 * The main browsing screen: a tabbed ViewPager of grouped lists, a left drawer, and a floating
 * button that either imports media or creates an album, depending on the selected page. Event-bus
 * handlers react to login, group deletion, album creation, detected import items and not-modified
 * responses by forwarding work to the fragment the adapter last made primary. Lifecycle callbacks
 * drive import detection, version and cloud-limit checks and dialogs, whose answers go through one
 * shared callback. Touch interception on the content layout slides it up by at most the toolbar
 * height, fading the toolbar, and snaps it fully shown or hidden when the gesture ends.
 */
package ru.cyvavo.together;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.eventbus.Subscribe;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.Timer;
import java.util.TimerTask;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.ImportData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.ReportData;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.events.EnableCellularEvent;
import ru.cyvavo.together.events.LoggedInEvent;
import ru.cyvavo.together.events.app.NotModifiedEvent;
import ru.cyvavo.together.events.manager.upload.album.CreateAlbumEvent;
import ru.cyvavo.together.events.manager.upload.group.DeleteGroupEvent;
import ru.cyvavo.together.events.manager.upload.imprt.DetectImportItemsEvent;
import ru.cyvavo.together.manager.DataDownloadManager;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.presenters.albumhelper.ShowcaseHelper;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.views.SlidingTabLayout;
import ru.cyvavo.together.views.actionbars.TogetherStatusBar;
import ru.cyvavo.together.views.floatingbutton.FloatingActionButton;
import ru.cyvavo.together.views.fragments.AuthFragment;
import ru.cyvavo.together.views.fragments.main.BaseFragment;
import ru.cyvavo.together.views.fragments.main.ByAlbumFragment;
import ru.cyvavo.together.views.fragments.main.ByDateFragment;
import ru.cyvavo.together.views.fragments.main.ByLocationFragment;
import ru.cyvavo.together.views.listview.ObservableScrollViewCallbacks;
import ru.cyvavo.together.views.listview.ScrollState;
import ru.cyvavo.together.views.listview.ScrollUtils;
import ru.cyvavo.together.views.listview.Scrollable;
import ru.cyvavo.together.views.listview.TouchInterceptionFrameLayout;

public class MainListCompatActivity extends BindingActivity implements ObservableScrollViewCallbacks{

    /**
     * Static, so it outlives the activity instance within the process. Once true, later detections
     * offer the plain import dialog instead of the import-and-organize one.
     */
    private static boolean dontAskForAutoSplit = false;
    /**
     * Dialog ids handled in createDialog and getDialogTheme next to the DialogUtil ids; they only
     * need to differ from those.
     */
    private static final int DIALOG_AUTO_IMPORT = 8320, DIALOG_AUTO_IMPORT_AND_SPLIT = 8321;
    /**
     * Static page index restored in onCreate, written back in onSaveInstanceState, and reused as
     * the start page by the next instance even when no bundle is passed.
     */
    private static int savedTabId = 3;
    /**
     * Must match the page index whose getItem returns ByAlbumFragment; it picks the button's
     * action and icon.
     */
    private static final int POSITION_ALBUMS = 2;

    private ViewPager pager;
    private TabsAdapter tabsAdapter;
    private SlidingTabLayout tabLayout;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ActionMode currentActionMode;

    /**
     * True while the interception layout is consuming a vertical drag. It disables the
     * horizontal-swipe escape in shouldInterceptTouchEvent and stops the list's own up/cancel
     * callback from also adjusting the toolbar.
     */
    private boolean mScrolled;
    /**
     * Direction of the last intercepted drag, replayed by adjustToolbar when the finger lifts;
     * null until the first interception.
     */
    private ScrollState mLastScrollState;
    /**
     * Scaled touch slop: a horizontal move must exceed it before the gesture is left to the
     * ViewPager.
     */
    private int mSlop;

    /**
     * Count from the last DetectImportItemsEvent; createDialog reads it to word the import
     * dialogs.
     */
    private int countVideosToImport;
    private ShowcaseHelper showcaseHelper;
    /**
     * Limits the newbie showcase to one display per activity instance.
     */
    private boolean needShowcase = true;

    private FloatingActionButton actionButton;
    private TouchInterceptionFrameLayout mInterceptionLayout;
    /**
     * Minimum vertical delta, in pixels, before a move counts as up or down; smaller jitter is not
     * intercepted.
     */
    private static final float MIN_DIFF_Y = 0.5f;
    private AuthFragment authFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 21 the window lays out behind the status bar, which is why status-bar height is
        // added to the paddings in initScrollFeature.
        if (Build.VERSION.SDK_INT >= 21) {
            Window w = getWindow();
            w.addFlags(Integer.MIN_VALUE);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        setContentView(R.layout.activity_main_list);

        showcaseHelper = new ShowcaseHelper(this);
        pager = (ViewPager) findViewById(R.id.pager_of_content_lists);

        // The adapter's constructor attaches itself to the pager, so the tab layout below sees a
        // pager that already has an adapter.
        tabsAdapter = new TabsAdapter(this, pager);

        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setViewPager(pager);
        // The adapter is also the page listener: it swaps the button icon and refreshes on idle.
        tabLayout.setOnPageChangeListener(tabsAdapter);

        // May be null when the layout has no auth block; every later use checks for that.
        authFragment = (AuthFragment) getSupportFragmentManager().findFragmentById(R.id.auth_block);

        initActionBar();
        initDrawerLayout();
        subscribe();

        // A saved bundle overrides both static values, so a recreated activity returns to the page
        // it showed.
        if (savedInstanceState != null) {
            savedTabId = savedInstanceState.getInt("tab");
            dontAskForAutoSplit = savedInstanceState.getBoolean("askForAutoSplit");
        }

        pager.setCurrentItem(savedTabId);

        if (authFragment != null) {
            authFragment.onNewIntent(getIntent());
        }

        initFloatingButton();
        initScrollFeature();
    }

    private final void initDrawerLayout() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle callbacks slide the floating button out of the way while the drawer is open.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                toolbar, 0, 0) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Closing the drawer is one of the points where import detection runs; it is also
                // the path used after the first-run drawer opens from onResume.
                detectImportItems();
                // Slides the button back from one button width to its resting place over 400 ms,
                // mirroring onDrawerOpened.
                ObjectAnimator.ofFloat(actionButton, "translationX",
                        actionButton.getWidth(), 0).setDuration(400).start();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                ObjectAnimator.ofFloat(actionButton, "translationX",
                        0, actionButton.getWidth()).setDuration(400).start();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private final void initFloatingButton() {

        actionButton = new FloatingActionButton.Builder(this)
                .setBackgroundDrawable(R.drawable.selector_floating_button_create_album)
                .build();
        actionButton.setId(R.id.btn_import);
        // The int passed to setPosition selects the anchor inside FloatingActionButton; its
        // meaning lives there.
        actionButton.setPosition(4, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mobile-network warning is shown only when it was never shown before and
                // Wi-Fi is off. Otherwise the action runs directly. The dialog's answers also end
                // in importOrCreate.
                final boolean dontAskForMobileNetworkMessage = Model.getInstance().config.wasMobileNetworkDialogShown();
                final boolean isMobile = !TogetherApplication.getInstance().getIsNetworkWifi();
                if(!dontAskForMobileNetworkMessage && isMobile){
                    openDialog(DialogUtil.DIALOG_CONNECTED_MOBILE_NETWORK);
                }else{
                    importOrCreate();
                }
            }
        });
    }

    /**
     * On the albums page the current fragment creates an album, and on any other page it imports.
     * It does nothing until the adapter has a primary fragment, and it hides the showcase first.
     */
    private final void importOrCreate(){
        if(pager.getCurrentItem() == POSITION_ALBUMS){
            if(tabsAdapter != null && tabsAdapter.getCurrentFragment() != null){
                showcaseHelper.hideShowcase(true);
                ((BaseFragment)tabsAdapter.getCurrentFragment()).onCreateAlbum();
            }
        }else {
            if(tabsAdapter != null && tabsAdapter.getCurrentFragment() != null){
                showcaseHelper.hideShowcase(true);
                ((BaseFragment)tabsAdapter.getCurrentFragment()).onImport();
            }
        }
    }

    private final void initScrollFeature(){
        ViewConfiguration vc = ViewConfiguration.get(this);
        mSlop = vc.getScaledTouchSlop();

        mInterceptionLayout = (TouchInterceptionFrameLayout) findViewById(R.id.main_list_content);
        mInterceptionLayout.setScrollInterceptionListener(mInterceptionListener);
        // Paddings need the tab layout's measured height, so they are set on the first global
        // layout and the listener removes itself to run only once. For example, 48 px tabs, a 56
        // px action bar and a 24 px status bar give a top padding of 128 px.
        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from Jelly Bean; older versions use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    tabLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                final int tabHeight = tabLayout.getHeight();
                ((View)pager.getParent()).setPadding(0, tabHeight + getActionBarSize() + TogetherStatusBar.getStatusbarHeightApiDepended(MainListCompatActivity.this), 0, 0);
            }
        });

        ((View)toolbar.getParent()).setPadding(0, TogetherStatusBar.getStatusbarHeightApiDepended(this), 0, 0);
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels. It returns -1 when the attribute is
     * not defined.
     */
    protected int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] textSizeAttr = new int[] { R.attr.actionBarSize };
        int indexOfAttrTextSize = 0;
        TypedArray a = obtainStyledAttributes(typedValue.data, textSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        // TypedArray instances must be recycled after use.
        a.recycle();

        return actionBarSize;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the drawer indicator with the drawer's restored open or closed state once the
        // view hierarchy is restored.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        subscribe();
        ConvertDataUtil.invalidateDateSorter();
        // Re-authorizes on every start with the session id stored in the model.
        app.downloadManager.authorize(0, null, Model.getInstance().auth.getSessionId());
    }

    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_together);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The hardware menu key toggles the left drawer and is consumed; other keys fall
            // through to the superclass.
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }

            handled = true;
        }

        if (!handled)
            handled = super.onKeyUp(keyCode, event);

        return handled;
    }

    /**
     * Stored so that tab selection and onStop can finish the mode.
     */
    public void setCurrentActionMode(ActionMode mActionMode) {
        currentActionMode = mActionMode;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Also updates the static copy, so a later instance starts on this page.
        savedTabId = pager.getCurrentItem();
        outState.putInt("tab", savedTabId);
        outState.putBoolean("askForAutoSplit", dontAskForAutoSplit);

        super.onSaveInstanceState(outState);
    }

    @Subscribe
    public void onLoggedIn(LoggedInEvent event) {
        if (event == null)
            return;

        // Only when a primary fragment exists does the current list reload and, if the service is
        // bound, a report go out.
        if(tabsAdapter != null && tabsAdapter.getCurrentFragment() != null) {
            ((BaseFragment)tabsAdapter.getCurrentFragment()).updateData(0);
            if (getService() != null) {
                getService().uploadData(11, 5, new ReportData());
            }
        }
    }

    @Subscribe
    public void onDeleteGroup(DeleteGroupEvent event) {
        // Faulted deletions are ignored; a successful one re-selects the current page.
        if (event != null && !event.getIsFault()) {
            TLog.d(this, "DeleteGroupEvent come");
            updateDataForCurrentPosition();
        }
    }

    @Subscribe
    public void onAlbumCreated(CreateAlbumEvent event) {
        // Ignored when faulted, or while no fragment is primary yet.
        if (event == null || event.getIsFault() || tabsAdapter == null || tabsAdapter.getCurrentFragment() == null) {
            return;
        }

        InternalData data = event.getInternalData();
        // Only AlbumData carries the title and local id that the fragment needs; other payloads
        // are dropped.
        if (data == null || !(data instanceof AlbumData)) {
            return;
        }

        final String albumTitle = ((AlbumData)data).getAlbumTitle();
        final int id = ((AlbumData) data).getAlbumLocalId();
        ((BaseFragment)tabsAdapter.getCurrentFragment()).onAlbumCreated(albumTitle, id);
    }

    @Subscribe
    public void onImportItemsDetected(DetectImportItemsEvent event) {
        // Skipped while a dialog is cached, so a second detection cannot stack a dialog on top of
        // one already shown.
        if (event == null || event.getIsFault() || cachedDialog != null || event.getInternalData() == null)
            return;

        countVideosToImport = ((ImportData)event.getInternalData()).getNumVideosToImport();

        if (countVideosToImport > 0) {
            Model model = Model.getInstance();
            // A newbie straight from the tutorial gets the organizing dialog unless that was
            // already answered. A non-newbie straight from the tutorial gets no dialog and a
            // zeroed count. Everyone else gets the plain import dialog. Both tutorial branches
            // clear the flag, so the special handling happens once.
            if (model.auth.getIsUserNewbie() && model.auth.isJustWentThroughTutorial()) {
                if (dontAskForAutoSplit) {
                    openDialog(DIALOG_AUTO_IMPORT);
                    ga.trackView("Appear to Import new records");
                } else {
                    openDialog(DIALOG_AUTO_IMPORT_AND_SPLIT);
                    ga.trackView("Appear to Import Albums");
                }
                model.auth.setJustWentThroughTutorial(false);
            } else if(model.auth.isJustWentThroughTutorial()) {
                countVideosToImport = 0;
                model.auth.setJustWentThroughTutorial(false);
            }else {
                openDialog(DIALOG_AUTO_IMPORT);
                ga.trackView("Appear to Import new records");
            }
        } else {
            // With nothing to import, the newbie showcase may appear immediately instead of after
            // a dialog.
            showcase();
        }
    }

    @Subscribe
    public void onNotModified(final NotModifiedEvent ev) {
        if (ev == null || ev.method == null)
            return;
        // Events whose group data is a DataDownloadManager.GroupForData are not forwarded to the
        // list fragment.
        if (ev.groupData instanceof DataDownloadManager.GroupForData)
            return;
        // The fragment is updated on the UI thread, whichever thread posted the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tabsAdapter != null && tabsAdapter.getCurrentFragment() != null)
                    ((BaseFragment)tabsAdapter.getCurrentFragment()).onNotModified(ev.method);
            }
        });
    }

    private void showcase() {
        if (needShowcase) {
            if (Model.getInstance().auth.getIsUserNewbie()) {
                // After one successful call, needShowcase stays false for this instance even if
                // the showcase is dismissed.
                showcaseHelper.showShowcase(9365L);
                needShowcase = false;
            }
        }
    }

    /**
     * Requests detection only while the app is bound to the service; the result arrives later as a
     * DetectImportItemsEvent.
     */
    private void detectImportItems() {
        if (app.getBound()) {
            getService().uploadData(10, 2, new ImportData());
        }
    }

    private void invalidateAppVersion() {
        Model model = Model.getInstance();
        // A report is sent when the app version differs from the last recorded one, or when the
        // registration id is null, empty or the "settings.none.value" placeholder.
        if (!model.deviceInfo.getAppVersion().equals(model.config.getLastAppVersion()) || model.config.getRegistrationId() == null || model.config.getRegistrationId().isEmpty() || model.config.getRegistrationId().equals("settings.none.value")) {
            if (getService() != null) {
                getService().uploadData(11, 5, new ReportData());
            }
        }

        // Runs after the first check, so both see the old stored version. Only while bound is the
        // version-change report sent and the new version saved; otherwise the check repeats on the
        // next resume.
        if (!model.deviceInfo.getAppVersion().equals(model.config.getLastAppVersion()) && app.getBound()) {
            if (getService() != null) {
                getService().uploadData(11, 4, new ReportData());
            }
            model.config.setLastAppVersion(model.deviceInfo.getAppVersion(), true);
        }
    }

    private void invalidateCloudSpace() {
        Model model = Model.getInstance();
        // The flag is cleared whether or not the limit is reached, so the cloud-limit dialog shows
        // at most once per time the flag is set elsewhere.
        if (model.config.doNeedNotifyCloudExceed()) {
            if (model.auth.checkHasReachedCloudLimit()) {
                openDialog(DialogUtil.DIALOG_CLOUD_LIMIT);
            }
            model.config.setNeedNotifyCloudExceed(false, true);
        }
    }

    private boolean isDrawerShown() {
        if (mDrawerLayout == null)
            return false;

        Model model = Model.getInstance();
        // First run only: the drawer opens one second later, marshalled to the UI thread because
        // Timer runs on its own thread. It returns true so onResume skips import detection;
        // closing the drawer triggers detection instead.
        if (!model.config.isDrawerOnceShown()) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MainListCompatActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDrawerLayout.openDrawer(Gravity.LEFT);
                        }
                    });
                }
            }, 1000);
            model.config.setDrawerOnceShown(true, true);
            return true;
        }

        return false;
    }

    private void updateDataForCurrentPosition() {
        if (pager != null) {
            int item = pager.getCurrentItem();
            updateDataOnPosition(item);
        }
    }

    /**
     * Logs the position and smooth-scrolls the pager to it; the fragments are not called directly.
     */
    public void updateDataOnPosition(int position) {
        TLog.d(this, "Update data for list id:", position);

        pager.setCurrentItem(position, true);
    }

    protected void goPremium(){
        Intent it = new Intent(this, GoPremiumActivity.class);
        startActivity(it);
    }

    /**
     * Shared by all dialogs built here; which carries the dialog id, so each branch handles one
     * kind of dialog.
     */
    private DialogUtil.TogetherDialogCallback dialogListener = new DialogUtil.TogetherDialogCallback() {
        @Override
        public void onPositive(MaterialDialog dialog, int which) {
            if (which == DialogUtil.DIALOG_CLOUD_LIMIT) {
                goPremium();
                closeDialog();
            }else if(which == DialogUtil.DIALOG_CONNECTED_MOBILE_NETWORK){
                // Accepting cellular use saves the choice, tells listeners through the event bus
                // and then runs the pending action. With no connection at all, the wireless
                // settings screen opens too.
                Model.getInstance().config.setUseCellular(true, true);
                TogetherApplication.getInstance().eventBus.post(new EnableCellularEvent());
                importOrCreate();
                if(!TogetherApplication.getInstance().getIsNetworkConnected())
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }else {
                // Remaining ids are the two import dialogs. Each starts its own import mode while
                // bound and, either way, sets dontAskForAutoSplit and may show the showcase.
                if (app.getBound()) {
                    if (which == DIALOG_AUTO_IMPORT) {
                        getService().uploadData(10, 1, new ImportData());
                    } else if (which == DIALOG_AUTO_IMPORT_AND_SPLIT) {
                        getService().uploadData(10, 3, new ImportData());
                    }
                    Toast.makeText(getApplicationContext(), R.string.message_import_will_start_soon, Toast.LENGTH_LONG).show();
                }
                closeDialog();

                dontAskForAutoSplit = true;
                showcase();
            }
        }

        @Override
        public void onNegative(MaterialDialog dialog, int which) {
            closeDialog();
            // Declining mobile data still runs the pending action without enabling cellular.
            // Declining an import dialog marks the question as answered, the same as accepting it.
            if(which == DialogUtil.DIALOG_CONNECTED_MOBILE_NETWORK){
                importOrCreate();
            }else
            if (which != DialogUtil.DIALOG_CLOUD_LIMIT) {
                dontAskForAutoSplit = true;
                showcase();
            }
        }
    };

    @Override
    protected MaterialDialog createDialog(int which) {
        switch (which) {
            case DIALOG_AUTO_IMPORT: {
                String param1 = null;
                int textStringId;
                // One video uses the singular text with no parameter; any other count is passed as
                // text, for example "3" for three videos.
                if (countVideosToImport == 1) {
                    textStringId = R.string.dialog_wish_to_import_single;
                } else {
                    param1 = String.valueOf(countVideosToImport);
                    textStringId = R.string.dialog_wish_to_import;
                }
                return DialogUtil.buildDialog(this, getDialogTheme(which), which, textStringId, param1, R.string.yes, R.string.no, dialogListener);
            }
            case DIALOG_AUTO_IMPORT_AND_SPLIT:
                return DialogUtil.buildDialog(this, getDialogTheme(which), which, R.string.dialog_wish_to_import_and_organize, String.valueOf(countVideosToImport), R.string.yes, R.string.no, dialogListener);
            case DialogUtil.DIALOG_CLOUD_LIMIT:
                // The limit figure in the text depends only on whether the user is premium.
                return DialogUtil.dialog(this, getDialogTheme(which), which, R.string.dialog_cloud_limit, Model.getInstance().auth.getIsUserPremium() ? "128" : "10", dialogListener);
            case DialogUtil.DIALOG_CONNECTED_MOBILE_NETWORK:
                return DialogUtil.dialog(this, getDialogTheme(which), which, dialogListener);
            default:
                return super.createDialog(which);
        }
    }

    @Override
    protected String getDialogTheme(int which) {
        // Ids not listed here, and the null left by them, fall back to the superclass theme.
        String style = null;
        switch (which) {
            case DIALOG_AUTO_IMPORT:
            case DIALOG_AUTO_IMPORT_AND_SPLIT:
                style = "DialogLightInfo";
                break;
            case DialogUtil.DIALOG_CONNECTED_MOBILE_NETWORK:
            case DialogUtil.DIALOG_CLOUD_LIMIT:
                style = "DialogLightError";
                break;
        }
        if (style == null) {
            style = super.getDialogTheme(which);
        }
        return style;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (authFragment != null) {
            authFragment.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (authFragment != null) {
            authFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TLog.d(this, "onResume");

        updateDataForCurrentPosition();

        boolean isDrawerShown = isDrawerShown();
        if (!isDrawerShown) {
            detectImportItems();
        }

        invalidateAppVersion();
        invalidateCloudSpace();

        app.downloadManager.checkoutBorders();
        app.downloadManager.checkoutStickers();
        app.ga.startActivity(this);
        app.ga.trackView("Appear to Browser");
    }

    @Override
    protected void onStop() {
        // Unsubscribing first stops event handlers from touching fragments or dialogs while the
        // activity is stopped. It pairs with subscribe in onStart.
        unsubscribe();

        if (currentActionMode != null) {
            currentActionMode.finish();
            currentActionMode = null;
        }

        clearFragmentsInstances();
        showcaseHelper.hideShowcase(true);
        app.ga.stopActivity(this);
        super.onStop();
    }

    private void clearFragmentsInstances() {
    }

    @Override
    public void onDestroy() {
        TLog.d(this, "onDestroy");
        showcaseHelper.release();
        app.sharingController.disposeContext();
        super.onDestroy();
    }

    /**
     * Builds a page fragment for each position and records the fragment the pager makes primary.
     * getCurrentFragment returns null until the pager first calls setPrimaryItem.
     */
    public class TabsAdapter extends FragmentPagerAdapter
            implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
        private Fragment mCurrentFragment;
        private final ViewPager mViewPager;

        public TabsAdapter(FragmentActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mViewPager = pager;
            mViewPager.setAdapter(this);
        }

        @Override
        public int getCount() {
            // The number of pages follows the GroupByActionTypes enum, while getItem builds
            // fragments only for positions 0 to 2.
            return GroupByActionTypes.values().length;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new ByDateFragment();
                    break;
                case 1:
                    fragment = new ByLocationFragment();
                    break;
                case 2:
                    fragment = new ByAlbumFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = "";
            switch (position) {
                case 0:
                    title = "DATES";
                    break;
                case 1:
                    title = "LOCATIONS";
                    break;
                case 2:
                    title = "MOVIES";
                    break;
                default:
                    // Positions past the fixed titles are named after their GroupByActionTypes
                    // entry.
                    title = GroupByActionTypes.getTypeByPosition(position).toString();
            }
            return title;
        }

        @Override
        public void onTabReselected(android.support.v7.app.ActionBar.Tab tab,
                                    FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

            // Switching tabs ends any open action mode so it cannot act on the page being left.
            if (currentActionMode != null)
                currentActionMode.finish();
            currentActionMode = null;

            int position = tab.getPosition();
            mViewPager.setCurrentItem(position);

            invalidateOptionsMenu();
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            int buttonResource;
            // The albums page shows the create-album icon; every other page shows the import icon.
            // This mirrors the branch in importOrCreate.
            if (position == POSITION_ALBUMS) {
                buttonResource = R.drawable.selector_floating_button_create_album;
            } else {
                buttonResource = R.drawable.selector_floating_button_import;
            }

            if (actionButton != null)
                actionButton.setBackgroundResource(buttonResource);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When a swipe settles, the page it settled on is re-selected through
            // updateDataOnPosition.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (mViewPager != null)
                    updateDataOnPosition(mViewPager.getCurrentItem());
            }
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            // The pager calls this on each primary-item change; keeping the reference is what lets
            // the activity reach the visible fragment.
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // no-op
    }

    @Override
    public void onDownMotionEvent() {
        // no-op
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Ignored while the interception layout owns the drag, because its own up/cancel handler
        // adjusts the toolbar then.
        if (!mScrolled) {
            adjustToolbar(scrollState);
        }
    }

    private final void setActionBarAlpha(float translationY, boolean isMovingToBottom){
        // Alpha falls as the layout rises. With a 100 px toolbar and translationY -50, alpha is 1
        // - (0.5 - 0.05) = 0.55; at -100 it is 0.05. When moving toward the shown position, any
        // value from 0.2 to 1 jumps straight to 1.
        float actionBarAlpha = 1f - (Math.abs(translationY /toolbar.getHeight()) - 0.05f);
        if(isMovingToBottom && actionBarAlpha >= 0.2f && actionBarAlpha <= 1f){
            actionBarAlpha = 1f;
        }
        toolbar.setAlpha(actionBarAlpha);
    }

    private TouchInterceptionFrameLayout.TouchInterceptionListener mInterceptionListener = new TouchInterceptionFrameLayout.TouchInterceptionListener() {
        @Override
        public boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving, float diffX, float diffY) {
            // Before a vertical drag starts, a move wider than the slop and wider than it is tall
            // goes to the ViewPager as a page swipe.
            if (!mScrolled && mSlop < Math.abs(diffX) && Math.abs(diffY) < Math.abs(diffX)) {
                // Horizontal scroll is maybe handled by ViewPager
                return false;
            }

            Scrollable scrollable = getCurrentScrollable();
            if (scrollable == null) {
                mScrolled = false;
                return false;
            }

            // If interceptionLayout can move, it should intercept.
            // And once it begins to move, horizontal scroll shouldn't work any longer.
            int toolbarHeight = toolbar.getHeight();
            int translationY = (int) ViewHelper.getTranslationY(mInterceptionLayout);
            // Positive diffY with the layout partly hidden is intercepted to bring the toolbar
            // back (state UP). Negative diffY while not fully hidden is intercepted to push it
            // away (state DOWN). For a 112 px toolbar at -40, a diffY of -3 is intercepted because
            // -112 < -40.
            boolean scrollingUp = 0 < diffY && MIN_DIFF_Y < Math.abs(diffY);
            boolean scrollingDown = diffY < 0 && MIN_DIFF_Y < Math.abs(diffY);
            if (scrollingUp) {
                if (translationY < 0) {
                    mScrolled = true;
                    mLastScrollState = ScrollState.UP;
                    return true;
                }
            } else if (scrollingDown) {
                if (-toolbarHeight < translationY) {
                    mScrolled = true;
                    mLastScrollState = ScrollState.DOWN;
                    return true;
                }
            }
            mScrolled = false;
            return false;
        }

        @Override
        public void onDownMotionEvent(MotionEvent ev) {
        }

        @Override
        public void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY) {
            // The new offset is passed to ScrollUtils.getFloat with the bounds -toolbar height and
            // 0.
            float translationY = ScrollUtils.getFloat(ViewHelper.getTranslationY(mInterceptionLayout) + diffY, -toolbar.getHeight(), 0);
            // True when the offset moves toward 0, which setActionBarAlpha treats as returning to
            // the shown position.
            final boolean isMovingToUpDirection = ViewHelper.getTranslationY(mInterceptionLayout) < translationY;
            ViewHelper.setTranslationY(mInterceptionLayout, translationY);
            if (translationY < 0) {
                ViewGroup.LayoutParams lp = mInterceptionLayout.getLayoutParams();
                // The layout grows by the distance it moved up so its bottom stays at the screen
                // edge. For example, a 1920 px screen at -112 gives 2032 px; before Lollipop the
                // status bar height is subtracted as well.
                lp.height = (int) (-translationY + getScreenHeight());
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    lp.height -= TogetherStatusBar.getStatusbarHeight(MainListCompatActivity.this);
                mInterceptionLayout.setLayoutParams(lp);
                mInterceptionLayout.requestLayout();

                setActionBarAlpha(translationY, isMovingToUpDirection);
            }
        }

        @Override
        public void onUpOrCancelMotionEvent(MotionEvent ev) {
            // Ends the drag and snaps the toolbar according to the last intercepted direction.
            mScrolled = false;
            adjustToolbar(mLastScrollState);
        }
    };

    private final int getScreenHeight(){
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    private Scrollable getCurrentScrollable() {
        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            return null;
        }

        View view = fragment.getView();
        if (view == null) {
            return null;
        }

        // The fragment's list must have id main_fragment_list and implement Scrollable; otherwise
        // no scrollable is returned.
        return (Scrollable) view.findViewById(R.id.main_fragment_list);
    }

    private void adjustToolbar(ScrollState scrollState) {
        int toolbarHeight = toolbar.getHeight();
        final Scrollable scrollable = getCurrentScrollable();
        if (scrollable == null) {
            return;
        }

        int scrollY = scrollable.getCurrentScrollY();

        // DOWN always shows the toolbar. UP hides it only when the list is scrolled at least one
        // toolbar height; for example, with a 112 px toolbar and scrollY 50, it is shown. A null
        // state changes nothing.
        if (scrollState == ScrollState.DOWN) {
            showToolbar();
        } else if (scrollState == ScrollState.UP) {
            if (toolbarHeight <= scrollY) {
                hideToolbar();
            } else {
                showToolbar();
            }
        }
    }

    private Fragment getCurrentFragment() {
        return tabsAdapter.getCurrentFragment();
    }

    private boolean toolbarIsShown() {
        // Exact float comparison with the two end offsets; any offset in between counts as neither
        // shown nor hidden.
        return ViewHelper.getTranslationY(mInterceptionLayout) == 0;
    }

    private boolean toolbarIsHidden() {
        return ViewHelper.getTranslationY(mInterceptionLayout) == -toolbar.getHeight();
    }

    private void showToolbar() {
        animateToolbar(0);
    }

    private void hideToolbar() {
        animateToolbar(-toolbar.getHeight());
    }

    private void animateToolbar(final float toY) {
        float layoutTranslationY = ViewHelper.getTranslationY(mInterceptionLayout);
        // Nothing runs when the layout already sits at the target. Otherwise a 200 ms animation
        // starts from the current offset.
        if (layoutTranslationY != toY) {
            ValueAnimator animator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(mInterceptionLayout), toY).setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float translationY = (Float) animation.getAnimatedValue();
                    ViewHelper.setTranslationY(mInterceptionLayout, translationY);
                    if (translationY < 0) {
                        ViewGroup.LayoutParams lp = mInterceptionLayout.getLayoutParams();
                        // Keeps the same height and alpha rules as a manual drag, so animated and
                        // dragged positions look alike. Alpha is treated as moving toward shown
                        // only when the target is 0.
                        lp.height = (int) (-translationY + getScreenHeight());
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            lp.height -= TogetherStatusBar.getStatusbarHeight(MainListCompatActivity.this);
                        mInterceptionLayout.setLayoutParams(lp);
                        mInterceptionLayout.requestLayout();

                        setActionBarAlpha(translationY, toY == 0);
                    }
                }
            });
            animator.start();
        }
    }
}
