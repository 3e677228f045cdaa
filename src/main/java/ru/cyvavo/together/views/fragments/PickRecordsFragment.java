/*
 * A picker screen lists rows of the local record table through a cursor loader and lets the user
 * tap rows to toggle them in a selection kept on the presenter. The presenter is created in
 * onViewCreated and reads the activity intent, and it also supplies the loader's selection,
 * arguments and sort order. On every resume the adapter and footer are set up again and the
 * presenter is asked for a first page. The search view and scrolling ask the presenter for more
 * data, passing a query and an offset. The ready menu item returns the presenter's result data
 * with RESULT_OK and finishes the activity.
 */
package ru.cyvavo.together.views.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.PickRecordsActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.presenters.PickRecordsPresenter;
import ru.cyvavo.together.views.adapters.PickRecordsCursorAdapter;
import ru.cyvavo.together.views.contentcontainer.IContentContainer;
import ru.cyvavo.together.views.list.PrimitiveListFooter;

public class PickRecordsFragment extends BaseActivityListFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnFocusChangeListener, AbsListView.OnScrollListener {
	/**
	 * Identifies the record cursor loader within this fragment's LoaderManager.
	 */
	private static final int LOADER_ID = 234;
	//Record table fields for list
    protected static final String[] PROJECTION = {  "recordID as _id",
            "title",
            "durationSeconds",
            "snapshotLocalURL",
            "snapshotImageURL",
            "localVideoPath",
            "localDeviceVideoPath",
            "hls",
            "status",
            "downloadState",
            "albumsString",
            "tagsString",
            "locality" };

	/**
	 * Created in onViewCreated, so it exists before onResume uses it; its selectedIds list is
	 * shared with the adapter.
	 */
	private PickRecordsPresenter presenter;
    private PickRecordsCursorAdapter adapter;
    private PrimitiveListFooter footer;
    /**
     * Bottom list position of the last paging request; reset to 0 whenever the query changes, so
     * paging starts again from the top.
     */
    private int lastScrollDataRequest;
    /**
     * Stays null until the first search event, which the change checks below treat as a changed
     * query.
     */
    private String lastSearchQuery = null;
    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which builds the search view and the ready
        // item.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_records, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = new PickRecordsPresenter(this);
        presenter.readIntent(getActivity().getIntent());
    }
	@Override
	public void onResume() {
		super.onResume();
        TLog.i(this, "onResume");
        // Runs on every resume, so a new adapter is built each time; initLoader reuses an existing
        // loader with the same id and hands its cursor to the callbacks, which fill the new
        // adapter.
        init();
        // A null query with offset 0 asks for the first page.
        presenter.askForData(null, 0);
	}

    private void init() {
        initLoader();
        initList();
    }

	private void initLoader() {
		// Starts with no cursor; rows appear only once onLoadFinished swaps one in.
		adapter = new PickRecordsCursorAdapter(getActivity(), 0, null, new String[] {}, null, 0);
        setListAdapter(adapter);
        // Carries the presenter's current selection over to the new adapter, so marks survive a
        // pause and resume.
        if (presenter.selectedIds != null)
            adapter.setSelectedIds(presenter.selectedIds);
        getLoaderManager().initLoader(LOADER_ID, null, loaderCallbaks);
	}

    private void initList() {
        try {
            if (getListView() != null) {
                getListView().setCacheColorHint(0);
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                getListView().setOnScrollListener(this);

                // The footer check keeps repeated resumes from stacking footers; the false
                // argument makes the footer unselectable.
                if (getListView().getFooterViewsCount() == 0) {
                    footer = new PrimitiveListFooter(getListView().getContext());
                    footer.setPadding(0, 10, 0, 10);
                    getListView().addFooterView(footer, null, false);
                }

            }
        } catch (IllegalStateException e) {
            // getListView can throw IllegalStateException when the list view is not available;
            // list setup is then skipped and only logged.
            TLog.e(this, "EnsureList error: ", e.getMessage());
        }
    }

	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbaks = new LoaderManager.LoaderCallbacks<Cursor>() {
	    @Override
		public void onLoaderReset(Loader<Cursor> loader) {
	        // Drops the adapter's reference so it no longer reads a cursor the loader is
	        // releasing.
	        adapter.swapCursor(null);
	    }
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	        adapter.swapCursor(cursor);
		}
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle data) {

            // The presenter's query fields are read only when the loader is created, so changing
            // them later affects only a newly created loader.
            return new CursorLoader(getFragmentActivity(),
                    Contract.RECORD_CONTENT_URI,
                    PROJECTION,
                    presenter.selection,
                    presenter.selectionArgs,
                    presenter.sortOrder);
		}
	};

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if(v != null) {
            IContentContainer content = (IContentContainer) v.findViewById(R.id.pick_records_list_item_renderer);
            if (content != null) {
                // The row's id comes from the renderer view, not from the position or id
                // arguments.
                int localId = content.getContentId();
                if (presenter.selectedIds == null)
                    presenter.selectedIds = new ArrayList<Integer>();
                // Toggles membership: for example, with [5, 9] a tap on 9 finds index 1 and
                // removes it, leaving [5]; findIndex is an int, so remove works by index and not
                // by value.
                int findIndex = presenter.selectedIds.indexOf(localId);
                if (findIndex == -1)
                    presenter.selectedIds.add(localId);
                else
                    presenter.selectedIds.remove(findIndex);

                // Passes the updated list to the adapter so the row marks are redrawn.
                adapter.setSelectedIds(presenter.selectedIds);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //Ignored
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Paging requests are made only when the app reports a suitable network.
        if (app.isNetworkSuiable()) {
            int bottomReached = firstVisibleItem + visibleItemCount;
            // Fires when the visible bottom is a positive multiple of 10 and larger than the last
            // request: 4 first plus 6 visible gives 10, which asks for offset 10; scrolling back
            // to 10 does nothing, and reaching 20 asks again. A jump from 9 to 11 skips the
            // request.
            if (bottomReached != 0 && lastScrollDataRequest < bottomReached && bottomReached % 10 == 0) {
                lastScrollDataRequest = bottomReached;
                // An empty query is sent as null.
                String query = (lastSearchQuery != null && !lastSearchQuery.isEmpty()) ? lastSearchQuery : null;
                presenter.askForData(query, lastScrollDataRequest);
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        TLog.d(this, "onTyping ", newText);
        // Only text that differs from the last query triggers a first-page request and resets
        // paging.
        if(lastSearchQuery == null || (lastSearchQuery != null && !lastSearchQuery.equals(newText))) {
            lastSearchQuery = newText;
            lastScrollDataRequest = 0;
            presenter.askForData(newText, 0);
        }
        // Returning false leaves SearchView to run its default handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        TLog.d(this, "onSubmit ", query);
        searchView.clearFocus();
        if(lastSearchQuery == null || (lastSearchQuery != null && !lastSearchQuery.equals(query))) {
            lastSearchQuery = query;
            lastScrollDataRequest = 0;
            presenter.askForData(query, 0);
        }
        return false;
    }

    @Override
    public boolean onClose() {
        TLog.d(this, "On SearchView Close ");
        searchView.clearFocus();
        // The current query text, or null, becomes the query for the reloaded first page.
        lastSearchQuery = searchView.getQuery() == null ? null : searchView.getQuery().toString();
        lastScrollDataRequest = 0;
        presenter.askForData(lastSearchQuery, 0);

        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        TLog.d(this, "OnFocusChange");
        // Reacts only when the search field loses focus, reloading the first page with its current
        // text.
        if (v == searchView && !hasFocus) {
            lastScrollDataRequest = 0;
            searchView.clearFocus();
            lastSearchQuery = searchView.getQuery() == null ? null : searchView.getQuery().toString();
            presenter.askForData(lastSearchQuery, 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Built with the toolbar's context so the view takes the toolbar's theme; the activity
        // must be a PickRecordsActivity here.
        searchView = new SearchView(getFragmentActivity().getToolbar().getContext());
        searchView.setQueryHint(getAppResources().getString(R.string.Search));
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);
        searchView.setOnCloseListener(this);
        inflater.inflate(R.menu.pick_records_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.pr_menu_search);
        // The search view is attached only if the inflated menu has the search item.
        if (searchItem != null)
        {
            searchItem.setActionView(searchView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.pr_menu_ready:
                // Clears the model's album exclusion before returning the picked records.
                model.record.excludeAlbumOnImport = null;
                getActivity().setResult(Activity.RESULT_OK, presenter.getResultData());
                getActivity().finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        presenter.dispose();
        super.onDestroy();
    }

    /**
     * Maps sort type "date" or "geo" to an analytics view name; null or any other value tracks
     * nothing.
     */
    public void trackGA(String sortType){
        if(sortType != null) {
            if (sortType.equals("date")) {
                ga.trackView("Appear to Import Videos by date");
            } else if (sortType.equals("geo")) {
                ga.trackView("Appear to Import Videos by location");
            }
        }
    }

    @Override
    public void onBackPressed() {
        getActivity().finish();
    }

    @Override
    public PickRecordsActivity getFragmentActivity() {
        // Returns null when the fragment is detached or hosted by another activity type.
        return (getActivity() != null && getActivity() instanceof PickRecordsActivity) ? (PickRecordsActivity)getActivity() : null;
    }
}
