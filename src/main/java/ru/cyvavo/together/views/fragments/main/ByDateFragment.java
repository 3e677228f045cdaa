/*
 * Shows items grouped by calendar day in a grid, with the newest day first. The adapter and the
 * loader both read from the URI that getBaseUriForGroup returns. The adapter's first column name
 * is the same strftime expression the loader sorts by. Each resume reports a screen view to the ga
 * tracker, and the empty-state placeholder is built once, added to the list's parent and given
 * this fragment as its listener.
 */
package ru.cyvavo.together.views.fragments.main;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import ru.cyvavo.together.R;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.views.adapters.GroupByCursorAdapter;
import ru.cyvavo.together.views.placeholders.PlaceholderByDate;

public class ByDateFragment extends BaseFragment {

    private static final int LOADER_ID = 111;

    @Override
    public void onResume() {
        super.onResume();
        ga.startActivity("Date Browser");
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        // The strftime expression serves as a column name and gives each group an eight-digit
        // year-month-day key; the empty view-id array leaves the binding to GroupByCursorAdapter.
        return new GroupByCursorAdapter(getActivity(), R.layout.groupped_by_grid_item, null,
                new String[]{"strftime('%Y%m%d', date)", "total_count"},
                new int[]{}, 0, getBaseUriForGroup());
    }

    @Override
    protected Uri getBaseUriForGroup() {
        return Contract.CONTENT_URI_BY_DATE;
    }

    @Override
    protected int getLoaderId() {
        return LOADER_ID;
    }

    @Override
    protected Loader<Cursor> createLoader() {
        // A descending sort on the same day key puts the most recent day at the top of the grid.
        return new CursorLoader(getActivity(), getBaseUriForGroup(),null, null, null,
                 "strftime('%Y%m%d', date) DESC");
    }

    @Override
    protected GroupByActionTypes getGroupType() {
        return GroupByActionTypes.BYDATES;
    }

    @Override
    protected View createEmptyView() {
        // The null check makes repeated calls reuse one placeholder instead of adding another view
        // to the parent.
        if (emptyView == null) {
            emptyView = new PlaceholderByDate(listView.getContext());
            emptyView.setPlaceholderListener(this);
            ((ViewGroup)listView.getParent()).addView(emptyView);
        }
        return emptyView;
    }

}
