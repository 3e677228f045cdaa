/*
 * Lists the current user's records whose download or upload state is 3 or 5, loaded through a
 * CursorLoader into a ProgressCursorAdapter. Row pause, resume and remove callbacks from the
 * adapter, and the menu's stop-all, resume-all and cancel-all items, are passed to a
 * DownloadsPresenter created in onViewCreated. Network and cellular-setting events received
 * between onStart and onStop go through manageNetworkState, which sets a status code on the list
 * header. Every onResume builds a new adapter and re-attaches the loader. Every finished load
 * invalidates the options menu, so onPrepareOptionsMenu recomputes which items are visible.
 */
package ru.cyvavo.together.views.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.google.common.eventbus.Subscribe;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.DownloadsActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.events.app.NetworkConnectionChangedEvent;
import ru.cyvavo.together.events.app.UseCellularSettingChangedEvent;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.presenters.DownloadsPresenter;
import ru.cyvavo.together.views.adapters.ProgressCursorAdapter;
import ru.cyvavo.together.views.controls.ProgressControlsView;
import ru.cyvavo.together.views.list.DownloadsListHeader;
import ru.cyvavo.together.views.placeholders.DownloadsPlaceholder;

public class DownloadsFragment extends BaseActivityListFragment
        implements ProgressControlsView.IProgressButtonsListener {
    /**
     * initLoader with an id the fragment's LoaderManager already holds reuses that loader instead
     * of creating a new one.
     */
    private final static int              LOADER_ID       = 0x124;

    private SimpleCursorAdapter           adapter;
    private DownloadsListHeader           header;
    private DownloadsPlaceholder          emptyView;

    private DownloadsPresenter            presenter;

    /**
     * recordID is aliased to _id because CursorAdapter requires an _id column.
     */
    private String[] projection = {
            "recordID as _id",
            "title",
            "durationSeconds",
            "snapshotLocalURL",
            "snapshotImageURL",
            "status",
            "downloadState",
            "uploadState"
    };
    /**
     * The five placeholders are filled in onCreateLoader: two state values for downloadState, the
     * same two for uploadState, then the user's local id.
     */
    private String selection = "(downloadState in (?,?) or uploadState in (?,?) ) and userID=?";

    //
    // Fragment overrides
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu below are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }


    //
    // Fragments overrides
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloads, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter gets this fragment as its view and is created once per view creation, not
        // on each resume.
        presenter = new DownloadsPresenter(this);
        presenter.init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list setup, adapter and header network state are refreshed
        // each time the fragment returns to the foreground.
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unsubscribe() in onStop, so the @Subscribe handlers are registered only
        // while the fragment is started.
        subscribe();
    }

    @Override
    public void onStop() {
        unsubscribe();
        super.onStop();
    }

    private void init(){
        initList();
        initLoader();
        // Seeds the header from the current flags, so it is right before any change event arrives.
        manageNetworkState(app.getIsNetworkConnected(), app.getIsNetworkWifi(), Model.getInstance().config.isUseCellular());
    }

    private void initList(){
        try {
            if (getListView() != null) {
                // initList runs on every resume, and this check keeps it from stacking a second
                // header each time.
                if( getListView().getHeaderViewsCount() == 0 ) {
                    // setup list header
                    header = new DownloadsListHeader(getListView().getContext());
                    getListView().addHeaderView(header);
                }

                getListView().setEmptyView(createEmptyView() );
            }
        } catch (IllegalStateException e) {
            TLog.e(this, "EnsureList error: ", e.getMessage());
        }
    }

    private View createEmptyView(){
        // The placeholder is created once and added to the list's parent, which must be a
        // ViewGroup, so setEmptyView can toggle it. Later calls reuse it instead of adding another
        // copy.
        if( emptyView == null ) {
            emptyView = new DownloadsPlaceholder(getListView().getContext());

            ((ViewGroup)getListView().getParent()).addView(emptyView);
        }

        return emptyView;
    }

    private void initLoader(){
        // The adapter starts with a null cursor. Because the loader is reused, initLoader hands
        // its existing cursor to onLoadFinished, which fills this new adapter.
        adapter = new ProgressCursorAdapter(getActivity(), 0, null,
                new String[0], null, 0, this); // 0 flags means no autoRequery

        setListAdapter(adapter);
        getLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
    }

    @Override
    public void onProgressPaused( int localId, int progressType ){
        // Passes the row's local id and progress type on unchanged. All the handling is the
        // presenter's.
        presenter.onProgressPaused( localId,progressType );
    }

    @Override
    public void onProgressResumed( int localId, int progressType ){
        presenter.onProgressResumed( localId, progressType );
    }

    @Override
    public void onProgressRemoved( int localId, int progressType ){
        presenter.onProgressRemoved( localId, progressType );
    }

    @Subscribe
    public void onCellularChange( UseCellularSettingChangedEvent event ){
        if( event != null )
            manageNetworkState(app.getIsNetworkConnected(), app.getIsNetworkWifi(), event.getUseCellular());
    }

    @Subscribe
    public void onNetworkChange( NetworkConnectionChangedEvent event ){
        if( event != null )
            manageNetworkState( event.getIsConnected(), event.getIsWiFi(), Model.getInstance().config.isUseCellular() );
    }

    // header status: 0 - no connection usable, 1 - cellular, 2 - wifi
    private void manageNetworkState( boolean isConnected, boolean isWifi, boolean useCellular ) {
        int state;

        if( !isConnected ) {
            state = 0;
        } else {
            if( isWifi ){
                state = 2;
            } else {
                if( useCellular ) {
                    state = 1;
                }else{
                    state = 0;
                }
            }
        }

        // header is null if initList never added one, for example when getListView threw.
        if( header != null )
            header.setNetworkStatus( state );
    }

    //
    //  Menu interface
    //
    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        // adapter is null until the first onResume has run initLoader.
        if( menu == null || adapter == null )
            return;

        MenuItem stop   = menu.findItem(R.id.du_menu_stop);
        MenuItem resume = menu.findItem(R.id.du_menu_resume);
        MenuItem cancel = menu.findItem(R.id.du_menu_cancel);

        if( stop == null || resume == null || cancel == null )
            return;

        if( adapter.getCount() == 0 ){
            stop.setVisible(false);
            resume.setVisible(false);
            cancel.setVisible(false);
        } else {
            Cursor c = adapter.getCursor();

            if( c != null ) {
                int upStateIndex   = -1;
                int downStateIndex = -1;
                int count          = c.getCount();
                int blockedNum     = 0;

                // Checks every row. The column indexes are looked up only on the first row the
                // cursor can move to.
                for (int i = 0; i < count; i++) {
                    if (c.moveToPosition(i)) {
                        if (downStateIndex == -1)
                            downStateIndex = c.getColumnIndex("downloadState");
                        if (upStateIndex == -1)
                            upStateIndex = c.getColumnIndex("uploadState");

                        final int downloadState = c.getInt(downStateIndex);
                        final int uploadState = c.getInt(upStateIndex);

                        // A row counts when either its download or its upload state is 5.
                        if (downloadState == 5 || uploadState == 5) {
                            blockedNum++;
                        }
                    }
                }

                // Only when every row counts are resume and cancel shown. Example: with 3 rows of
                // which 2 count, 2 != 3, so only stop is visible.
                if( blockedNum == count ){
                    stop.setVisible(false);
                    resume.setVisible(true);
                    cancel.setVisible(true);
                } else {
                    stop.setVisible(true);
                    resume.setVisible(false);
                    cancel.setVisible(false);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        inflater.inflate(R.menu.download_menu,menu);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result = true;
        int id = item.getItemId();

        switch( id ){
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.du_menu_stop:
                presenter.onPauseAll();
                break;
            case R.id.du_menu_resume:
                presenter.onResumeAll();
                break;
            case R.id.du_menu_cancel:
                presenter.onCancelAll();
                break;
            // Items this fragment does not own fall through to the superclass. Those it does own
            // return true.
            default:result = super.onOptionsItemSelected( item );
        }

        return result;
    }

    //
    //  Loader callbacks
    //

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference when the loader resets, so the list stops reading a
            // cursor the loader is about to release.
            adapter.swapCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            adapter.swapCursor(cursor);
            // The menu depends on the row states, so it is rebuilt after each new cursor.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The user id is read when the loader is created, so a loader reused by initLoader
            // keeps the id it was first built with. The selection args follow the order of the
            // placeholders, and no sort order is given.
            CursorLoader loader = new CursorLoader(getActivity(),
                    Contract.RECORD_CONTENT_URI, projection,
                    selection,
                    new String[]{
                            String.valueOf(3),
                            String.valueOf(5),
                            String.valueOf(3),
                            String.valueOf(5),
                            String.valueOf(Model.getInstance().auth.getUserLocalId())
                    },
                    null);

            return loader;
        }
    };

    @Override
    public DownloadsActivity getFragmentActivity(){
        // Returns null when detached or when hosted by a different activity type.
        return getActivity()!=null && (getActivity() instanceof DownloadsActivity) ? (DownloadsActivity)getActivity() : null;
    }
}
