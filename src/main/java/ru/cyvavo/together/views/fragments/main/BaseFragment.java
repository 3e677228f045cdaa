/*
 * Base list screen that shows grouped video data from a cursor loader and lets the user open,
 * play, share or delete a group, or make an album from it. Subclasses supply the adapter, loader,
 * loader id, group type, base URI and empty view through hook methods that return null or 0 here.
 * On every start the list is configured, the adapter is attached and the loader is started; onStop
 * tears them down again. Each finished load swaps in the cursor and restores the saved scroll
 * position. Refreshes go through the download manager in pages of LIMIT items, triggered on
 * resume, by pull-to-refresh and when scrolling reaches a multiple of LIMIT. A long press stores
 * one row's key and album id in shared fields, which the action mode, the delete confirmation and
 * album creation read later.
 */
package ru.cyvavo.together.views.fragments.main;

import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.BindingActivity;
import ru.cyvavo.together.GroupListActivity;
import ru.cyvavo.together.MainListCompatActivity;
import ru.cyvavo.together.PickVideosActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.VideoGroupActivity;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.GroupData;
import ru.cyvavo.together.commands.videoplayer.InitVideoPlaylistCommand;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.manager.DataDownloadManager;
import ru.cyvavo.together.manager.GAManager;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.views.ListRendererTitle;
import ru.cyvavo.together.views.adapters.GroupByCursorAdapter;
import ru.cyvavo.together.views.listview.ObservableScrollViewCallbacks;
import ru.cyvavo.together.views.listview.ObserverableListView;
import ru.cyvavo.together.views.placeholders.PlaceholderBase;

public class BaseFragment extends Fragment implements PlaceholderBase.PlaceholderListener,
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

    /**
     * Page size sent to the download manager. Scrolling requests the next page only when the
     * bottom visible index is a multiple of this value.
     */
    private static final int LIMIT = 10;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Index of the first visible row and that row's pixel offset, saved while scrolling and
     * reapplied after each load so the list keeps its place when the cursor is swapped.
     */
    protected int lastTopVisibleItem;
    protected int lastTop;
    /**
     * Key and album id of the row last checked in the action mode; null and -1 mean nothing is
     * selected. The play, share, delete and album actions read them, and the delete callback
     * resets them.
     */
    protected int lastLongAlbumId = -1;
    protected String lastLongCpKey;
    /**
     * The single dialog currently shown; openDialog dismisses it before showing another one.
     */
    protected MaterialDialog cachedDialog;
    /**
     * Title of an album requested by onCreateAlbum. It is kept until a matching onAlbumCreated
     * event opens that album.
     */
    private String waitingForAlbumCreationTitle;

    protected SimpleCursorAdapter adapter;
    /**
     * Connects the loader to the adapter, delegating loader creation to the subclass hook
     * createLoader.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
            return BaseFragment.this.createLoader();
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // swapCursor hands back the old cursor without closing it, which leaves closing it to
            // the loader.
            BaseFragment.this.adapter.swapCursor(cursor);
            // Reapplies the row and offset saved in onScroll, so a reload does not jump the list
            // back to the top.
            if (listView != null)
                listView.setSelectionFromTop(lastTopVisibleItem, lastTop);
            // A finished load ends any pull or paging indicator that updateData started.
            stopRefreshIndicator();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference to the cursor the loader is about to close.
            BaseFragment.this.adapter.swapCursor(null);
            stopRefreshIndicator();
        }
    };
    protected PlaceholderBase emptyView;
    protected ListView listView;
    protected Model model = Model.getInstance();
    protected TogetherApplication app = TogetherApplication.getInstance();
    /**
     * Taken from the application singleton when the fragment is constructed; onDestroy clears
     * these references.
     */
    protected DataDownloadManager groupManager = app.downloadManager;
    protected GAManager ga = app.ga;
    /**
     * Bottom index seen on the previous scroll callback, so paging fires only when the bottom edge
     * moves further down.
     */
    private int lastBottomVisibleItem = 0;

    /**
     * Contextual action mode for the list. Only one row's key and album id are tracked at a time,
     * however many rows are checked.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the activity's reference to the mode and removes the adapter's checked
            // highlight. It leaves the selection fields as they are.
            updateActionMode(mode, true);
            updateAdapterCheckedItem(null, -1);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            updateActionMode(mode, false);

            MenuInflater inflater = getActivity().getMenuInflater();

            // Album groups and all other groups get different contextual menus.
            if (getGroupType().equals(GroupByActionTypes.BYALBUMS))
                inflater.inflate(R.menu.contextual_albums, menu);
            else
                inflater.inflate(R.menu.contextual_groups, menu);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Actions run only if onItemCheckedStateChanged resolved a row; otherwise the
            // highlight is refreshed and the mode is closed.
            if (lastLongCpKey != null || lastLongAlbumId != -1) {
                switch (item.getItemId()) {

                    case R.id.play_tool:
                        // Builds a playlist for the selected group or album. When the command
                        // reports a fault, that value is passed to openDialog as the dialog type
                        // and the player is not started.
                        InitVideoPlaylistCommand startPlayer = new InitVideoPlaylistCommand(getActivity().getContentResolver(), lastLongCpKey, lastLongAlbumId);
                        startPlayer.run();
                        if (startPlayer.getFault() != null)
                            openDialog(startPlayer.getFault(), null);
                        else
                            startPlayer.startActivity(getActivity());
                        break;

                    case R.id.share_tool:
                        if (getGroupType() != null) {
                            app.sharingController.share(getActivity(), getGroupType(), lastLongAlbumId);
                        }
                        break;

                    case R.id.delete_tool:
                        // Date groups turn the raw key into a readable title for the confirmation;
                        // other groups show the key as it is.
                        String title = lastLongCpKey;
                        if (getGroupType().equals(GroupByActionTypes.BYDATES)) {
                            title = ConvertDataUtil.convertCpKeyToTitle(getActivity(), lastLongCpKey, getGroupType().equals(GroupByActionTypes.BYDATES));
                        }
                        // Only asks for confirmation. The delete itself happens in
                        // dialogConfirmDeleteOnClickListener, which reads the selection fields
                        // still set at that point.
                        openDialog(DialogUtil.DIALOG_CONFIRM_DELETE_GROUP, title);
                        break;

                    case R.id.album_tool:
                        onCreateAlbum();
                        break;
                }
                // Finishing the mode calls onDestroyActionMode, which clears the highlight but
                // keeps lastLongCpKey and lastLongAlbumId for the delete dialog and album
                // creation.
                mode.finish();
            } else {
                updateAdapterCheckedItem(lastLongCpKey, lastLongAlbumId);
                mode.finish();
            }
            return false;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The selection is reset first, so a row whose title view cannot be found leaves
            // nothing selected.
            lastLongCpKey = null;
            lastLongAlbumId = -1;
            View view = null;
            try {
                // Builds a fresh row view for the position and reads the key and album id from its
                // title view. If the adapter throws IllegalStateException, for example when its
                // cursor cannot move there, the error is logged and treated as no selection.
                view = adapter.getView(position, null, null);
            } catch (IllegalStateException e) {
                TLog.e(BaseFragment.this, "onItemCheckChanged getView exception:", e.getMessage());
            }
            if (view != null) {
                ListRendererTitle title = (ListRendererTitle) view.findViewById(R.id.title);

                if (title != null) {
                    lastLongCpKey = title.getKey();
                    lastLongAlbumId = title.getAlbumId();
                }
            }
            // Highlights only the row last touched, so each check or uncheck event replaces the
            // previous selection.
            updateAdapterCheckedItem(lastLongCpKey, lastLongAlbumId);
        }
    };

    /**
     * Casts the subclass adapter to GroupByCursorAdapter. A null key with id -1 clears the
     * highlight.
     */
    protected void updateAdapterCheckedItem(String key, int albumId) {
        if (adapter != null)
            ((GroupByCursorAdapter) adapter).setCheckedKey(key, albumId);
    }

    public BaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fragment's default onCreateView returns null, so this inflates the layout without
        // attaching it to any parent.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.main_fragment_layout, view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swiperefresh_mainlist);
        swipeRefreshLayout.setColorSchemeResources(R.color.dialog_yellow,
                R.color.action_bar_background,
                R.color.action_bar_context_background);
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = (ListView) getView().findViewById(R.id.main_fragment_list);
        // The indicator stays on until the first load finishes or the fragment pauses.
        startRefreshIndicator();
    }

    /**
     * Links the list's touch interception to the activity's content view. When the activity
     * implements ObservableScrollViewCallbacks, it also forwards the list's scroll events to the
     * activity. The cast assumes the list is an ObserverableListView.
     */
    private final void initScrollEffect() {
        ((ObserverableListView) listView).setTouchInterceptionViewGroup((ViewGroup) getActivity().findViewById(R.id.main_list_content));
        if (getActivity() instanceof ObservableScrollViewCallbacks) {
            ((ObserverableListView) listView).setScrollViewCallbacks((ObservableScrollViewCallbacks) getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list listeners, adapter and loader are set up again on every start because onStop
        // tears them down.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks for the first page again, from offset 0.
        updateData(0);
    }

    @Override
    public void onPause() {
        stopRefreshIndicator();
        super.onPause();
    }

    @Override
    public void onStop() {
        TLog.d(this, "onStop");
        // The loader is destroyed here and recreated by init in onStart, so a stopped fragment
        // holds no loader.
        destroyLoader();
        releaseList();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        TLog.d(this, "onDestroy");
        // Drops the fragment's references to the application-wide objects.
        app = null;
        model = null;
        groupManager = null;
        ga = null;
        super.onDestroy();
    }

    private void init() {
        TLog.d(this, "onResume");
        initList();
        adapter = createAdapter();
        listView.setAdapter(adapter);
        initScrollEffect();
        // initLoader reuses a loader that already exists with this id. Otherwise it calls
        // createLoader through loaderCallbacks.
        getLoaderManager().initLoader(getLoaderId(), null, loaderCallbacks);
    }

    private void destroyLoader() {
        getLoaderManager().destroyLoader(getLoaderId());
    }

    private void initList() {
        try {
            if (listView != null) {
                listView.setOnItemClickListener(this);
                listView.setSelector(android.R.color.transparent);
                // Transparent dividers 30 pixels high leave gaps between the rows.
                listView.setDivider(getAppResources().getDrawable(android.R.color.transparent));
                listView.setDividerHeight(30);
                // In modal multiple choice, a long press starts the contextual action mode handled
                // by multiChoiceListener.
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                listView.setMultiChoiceModeListener(multiChoiceListener);
                // Image loading pauses during flings but not during touch scrolls. Scroll events
                // are still forwarded to this fragment's onScroll.
                listView.setOnScrollListener(new PauseOnScrollListener(app.imageLoader, false, true, this));
                // The subclass hook creates and attaches the placeholder; the base version passes
                // null, so there is no empty view.
                listView.setEmptyView(createEmptyView());
            }
        } catch (IllegalStateException e) {
            TLog.e(this, "EnsureList error: ", e.getMessage());
        }
    }

    private void releaseList() {
        try {
            if (listView != null) {
                listView.setEmptyView(null);
                listView.setOnItemClickListener(null);
                ((ViewGroup) listView.getParent()).removeView(emptyView);
                if (emptyView != null) {
                    emptyView.setPlaceholderListener(null);
                    emptyView = null;
                }
            }
        } catch (IllegalStateException e) {
            TLog.e(this, "EnsureList error: ", e.getMessage());
        }
    }

    protected void updateActionMode(ActionMode mode, boolean destroy) {
        // A destroyed mode is stored as null, so the activity never keeps a finished mode.
        if (getActivity() != null && getActivity() instanceof MainListCompatActivity) {
            ((MainListCompatActivity) getActivity()).setCurrentActionMode(destroy ? null : mode);
        }
    }

    /**
     * Hook for subclasses to build the list's empty placeholder; initList calls it on every start.
     */
    protected View createEmptyView() {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view != null) {
            final GroupByActionTypes groupType = getGroupType();
            if (groupType != null) {
                String cpKey = null;
                int albumId = -1;
                ListRendererTitle title = (ListRendererTitle) view.findViewById(R.id.title);

                if (title != null) {
                    cpKey = title.getKey();
                    albumId = title.getAlbumId();
                }

                // Album groups open by album id and other groups by key. A row with no title view,
                // or with a missing value, opens nothing.
                if (GroupByActionTypes.BYALBUMS.equals(groupType)) {
                    if (albumId != -1)
                        goToAlbum(albumId, getBaseUriForGroup());
                } else {
                    if (cpKey != null)
                        goToVideoGroup(cpKey, getBaseUriForGroup(), getGroupType());
                }
            }
        }
    }

    /**
     * Start screen with list of videos on item click event
     *
     * @param cpKey        - key to make search on db(depends on type of grouping)
     * @param baseGroupUri - uri of group by fetcher
     * @param groupType    - some info of how to handle cpKey and baseGroupUri
     */
    protected void goToVideoGroup(String cpKey, Uri baseGroupUri, GroupByActionTypes groupType) {
        // Album groups are excluded here; they open through goToAlbum instead.
        if (cpKey != null && groupType != null && baseGroupUri != null && !groupType.equals(GroupByActionTypes.BYALBUMS)) {
            Intent intent = new Intent(getActivity(), GroupListActivity.class);
            intent.putExtra("baseUri", baseGroupUri);
            intent.putExtra("key", cpKey);
            intent.putExtra("type", groupType.toString());

            startActivity(intent);
        }
    }

    /**
     * Start Album Edit Activity
     *
     * @param albumIdKey
     * @param baseGroupUri
     */
    protected void goToAlbum(int albumIdKey, Uri baseGroupUri) {
        // -1 is the value this class uses to mean no album.
        if (baseGroupUri != null && albumIdKey != -1) {
            Intent intent = new Intent(getActivity(), VideoGroupActivity.class);
            intent.putExtra("baseUri", baseGroupUri);
            intent.putExtra("album_id", albumIdKey);
            startActivity(intent);
        }
    }

    /**
     * Subclass hook; while it returns null, item clicks open nothing.
     */
    protected Uri getBaseUriForGroup() {
        return null;
    }

    /**
     * Subclass hook naming the loader that init starts and destroyLoader removes.
     */
    protected int getLoaderId() {
        return 0;
    }

    /**
     * Subclass hook; the adapter it returns is cast to GroupByCursorAdapter in
     * updateAdapterCheckedItem.
     */
    protected SimpleCursorAdapter createAdapter() {
        return null;
    }

    /**
     * Subclass hook that the LoaderManager calls through loaderCallbacks.
     */
    protected Loader<Cursor> createLoader() {
        return null;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pull-to-refresh is enabled only while the first row is at the top, so the gesture does
        // not compete with scrolling up.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setEnabled(firstVisibleItem == 0);

        // An all-zero callback, such as an empty list produces, is ignored so it does not wipe the
        // saved position.
        if (firstVisibleItem != 0 || visibleItemCount != 0 || totalItemCount != 0) {
            lastTopVisibleItem = firstVisibleItem;
            View v = view.getChildAt(0);
            lastTop = (v == null) ? 0 : v.getTop();
        }
        if (app.isNetworkSuiable()) {
            // Example: first item 5 with 5 visible gives a bottom of 10. If the previous bottom
            // was below 10, then 10 % 10 is 0 and the page at offset 10 is requested. Coming back
            // to 10 from 11 does not repeat the request, because the bottom did not grow.
            int bottomVisibleItem = firstVisibleItem + visibleItemCount;
            if (bottomVisibleItem != 0 && lastBottomVisibleItem < bottomVisibleItem) {
                if (bottomVisibleItem % LIMIT == 0) {
                    startRefreshIndicator();
                    updateData(bottomVisibleItem);
                }
            }
            // Stored only while the network is usable; scrolls made offline keep the previous
            // value.
            lastBottomVisibleItem = bottomVisibleItem;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // USE PauseOnScroll
    }

    @Override
    public void onRefresh() {
        TLog.i("Refresh manually");
        // Without a usable network, the spinner started by the swipe is stopped and an offline
        // message is shown.
        if (TogetherApplication.getInstance().isNetworkSuiable()) {
            startRefreshIndicator();
            updateData(0);
        } else {
            stopRefreshIndicator();
            Toast.makeText(getActivity(), R.string.message_network_status_offline, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The check skips redundant calls and handles a layout that is still null before
     * onViewCreated.
     */
    protected void startRefreshIndicator() {
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    protected void stopRefreshIndicator() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Переходим на асинхронную загрузку данных по группировке
     *
     * @param offset
     */
    public void updateData(int offset) {
        // Requests one page of LIMIT items of this fragment's group type, starting at the given
        // offset. A return code of 1 stops the indicator at once; any other code leaves it to
        // onLoadFinished or onNotModified.
        int updateOperation = groupManager.group(1, getGroupType(),
                new DataDownloadManager.BaseGroupData(LIMIT, offset, null));

        if (updateOperation == 1)
            stopRefreshIndicator();
    }

    public void openDialog(int dialogType, String title) {
        // Only one dialog is kept. An unknown type leaves cachedDialog null after this call, so
        // nothing is shown.
        closeDialog();
        if (getActivity() != null && !getActivity().isFinishing()) {
            switch (dialogType) {
                case DialogUtil.DIALOG_CONFIRM_DELETE_GROUP:
                    // The delete confirmation routes its buttons to
                    // dialogConfirmDeleteOnClickListener.
                    cachedDialog = DialogUtil.dialog(listView.getContext(),
                            getDialogTheme(dialogType),
                            dialogType,
                            DialogUtil.getConfirmDeleteMessage(getGroupType()),
                            title,
                            dialogConfirmDeleteOnClickListener);
                    break;
                case DialogUtil.DIALOG_CANT_OPEN_IMPORT:
                    cachedDialog = DialogUtil.dialog(listView.getContext(),
                            getDialogTheme(dialogType),
                            dialogType);
                    break;
                case DialogUtil.DIALOG_NOTHING_TO_PLAY_IN_ALBUM:
                    cachedDialog = DialogUtil.dialog(listView.getContext(),
                            getDialogTheme(dialogType),
                            dialogType);
                    break;
            }
            if (cachedDialog != null)
                cachedDialog.show();
        }
    }

    /**
     * Maps each dialog type to a theme name; types not listed get null.
     */
    protected String getDialogTheme(int dialogType) {
        String theme = null;

        switch (dialogType) {
            case DialogUtil.DIALOG_CONFIRM_DELETE_GROUP:
            case DialogUtil.DIALOG_NOTHING_TO_PLAY_IN_ALBUM:
                theme = "DialogLightError";
                break;
            case DialogUtil.DIALOG_CANT_OPEN_IMPORT:
                theme = "DialogLightInfo";
                break;
            case DialogUtil.DIALOG_WAIT:
                theme = "DialogLightLoad";
                break;
        }

        return theme;
    }

    /**
     * Handles the delete confirmation, using the selection left behind by the action mode.
     */
    private DialogUtil.TogetherDialogCallback dialogConfirmDeleteOnClickListener = new DialogUtil.TogetherDialogCallback() {
        @Override
        public void onPositive(MaterialDialog dialog, int dialogId) {
            BaseFragment.this.closeDialog();
            // Nothing is sent unless there is a group type and a selection.
            if (getGroupType() != null && (lastLongCpKey != null || lastLongAlbumId != -1)) {
                if (getGroupType().equals(GroupByActionTypes.BYALBUMS)) {
                    // Looks up the album's mongoId by its local id, aliasing albumID as _id. The
                    // delete request then carries both ids.
                    Cursor c = getActivity().getContentResolver().query(ContentUris.withAppendedId(
                            Contract.ALBUM_CONTENT_URI, lastLongAlbumId),
                            new String[]{"albumID as _id",
                                    "mongoId"
                            }, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            String albumMongoId = c.getString(c.getColumnIndex("mongoId"));
                            if (getActivity() != null
                                    && !getActivity().isFinishing()
                                    && getActivity() instanceof BindingActivity) {
                                // If the activity returns no service, the request is dropped
                                // without notice.
                                if (((BindingActivity) getActivity()).getService() != null)
                                    ((BindingActivity) getActivity()).getService().uploadData(
                                            2,
                                            3,
                                            new AlbumData(lastLongAlbumId, albumMongoId, false));
                            }
                        }
                        // The cursor is closed whether or not a row was found.
                        c.close();
                    }
                } else {
                    if (getActivity() != null
                            && !getActivity().isFinishing()
                            && getActivity() instanceof BindingActivity) {
                        if (((BindingActivity) getActivity()).getService() != null)
                            ((BindingActivity) getActivity()).getService().uploadData(
                                    9,
                                    2,
                                    new GroupData(getGroupType(), lastLongCpKey));
                    }
                }
                // The selection is cleared whether or not a request was sent, so a later
                // confirmation cannot reuse it.
                lastLongCpKey = null;
                lastLongAlbumId = -1;
            }
        }

        @Override
        public void onNegative(MaterialDialog dialog, int dialogId) {
            BaseFragment.this.closeDialog();
        }
    };

    public void closeDialog() {
        if (cachedDialog != null) {
            cachedDialog.dismiss();
            cachedDialog = null;
        }
    }

    /**
     * Subclass hook. Several methods call equals or toString on its result directly, so subclasses
     * that reach them must return a value.
     */
    protected GroupByActionTypes getGroupType() {
        return null;
    }

    /**
     * Запускаемся только если это наш Fragment и наш сервис
     *
     * @param method
     */
    public void onNotModified(String method) {
        // Stops the indicator when the method name contains this fragment's group type in lower
        // case. Null or empty names are ignored.
        if (method != null && !method.isEmpty()) {
            if (method.contains(this.getGroupType().toString().toLowerCase())) {
                stopRefreshIndicator();
            }
        }
    }

    @Override
    public void onImport() {
        // While an import is running, an info dialog is shown instead of the video picker.
        if (model.importRecords.isImportRunning()) {
            openDialog(DialogUtil.DIALOG_CANT_OPEN_IMPORT, null);
        } else {
            Intent intent = new Intent(getActivity(), PickVideosActivity.class);
            // onActivityResult below has no case for any request code, so the result is only
            // passed on to the superclass.
            startActivityForResult(intent, 187);
        }
    }

    @Override
    public void onCreateAlbum() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Needs a free album name. The title is kept in waitingForAlbumCreationTitle so that
            // onAlbumCreated can match the event.
            String newAlbumTitle = ContentResolverUtils.getFirstPossibleAlbumName(getActivity().getContentResolver());
            if (newAlbumTitle != null && !newAlbumTitle.isEmpty() && getActivity() instanceof BindingActivity) {
                if (((BindingActivity) getActivity()).getService() != null) {
                    waitingForAlbumCreationTitle = newAlbumTitle;
                    // With no selection, or on the album screen, an empty album is created;
                    // otherwise the album is created from the selected group's key.
                    if ((lastLongCpKey == null && lastLongAlbumId == -1) || getGroupType().equals(GroupByActionTypes.BYALBUMS))
                        ((BindingActivity) getActivity()).getService().uploadData(2,
                                1,
                                new AlbumData(newAlbumTitle));
                    else
                        ((BindingActivity) getActivity()).getService().uploadData(9,
                                1,
                                new GroupData(newAlbumTitle, getGroupType(), lastLongCpKey));
                }
            }
        }
    }

    /**
     * Opens only the album this fragment asked for, matched by title. The wait is cleared after
     * the first match.
     */
    public void onAlbumCreated(String albumTitle, int albumId) {
        if (getActivity() != null
                && !getActivity().isFinishing()
                && waitingForAlbumCreationTitle != null
                && albumTitle != null
                && waitingForAlbumCreationTitle.equals(albumTitle)) {
            TLog.d(this, "Create album event comes, so go album edit screen");
            goToAlbum(albumId, Contract.CONTENT_URI_BY_ALBUM);
            waitingForAlbumCreationTitle = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            default:
                break;
        }
    }

    /**
     * Resources come from the application object rather than from the hosting activity.
     */
    public final Resources getAppResources() {
        return TogetherApplication.getInstance().getResources();
    }
}
