/*
 * Shows category rows from a group cursor and border thumbnails as their children in an expandable
 * list. Each group's children are loaded through the fragment's LoaderManager, using the group's
 * _id as the loader id. getChildrenCursor records which list position each group id had when the
 * load was requested, and getGroupMap exposes that map. One selected border is tracked by its
 * remote id plus the view last shown checked. bindChildView reapplies that selection on every
 * bind, and setSelectedChildRemoteId moves it between views.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.views.fragments.BordersFragment;
import ru.cyvavo.together.views.snapshot.BorderView;

public class ExpandableGridCursorAdabter extends SimpleCursorTreeAdapter {
	private BordersFragment mFragment;
	/**
	 * Maps a group's _id to its group position at the moment its children were requested, so
	 * results keyed by loader id can be traced back to a list position.
	 */
	private SparseIntArray mGroupMap;
	/**
	 * Column indices are looked up on first bind and then reused; -1 means not looked up yet, so
	 * every cursor after that is assumed to have the same column layout.
	 */
	private int urlFieldIndex = -1;
	private int categoryFieldIndex = -1;
	private int childRemoteIdIndex = -1;
	
	/**
	 * -1 means no border is selected; each child's remoteId is compared against it while binding.
	 */
	private int selectedChildRemoteId = -1;
	/**
	 * The view currently drawn as checked, kept so a new selection can uncheck it without
	 * rebinding the list.
	 */
	private BorderView lastSelectedChild = null;
	
	public ExpandableGridCursorAdabter(Context context, BordersFragment fragment, int groupLayout,
			int childLayout, String[] groupFrom, int[] groupTo, String[] childrenFrom, int[] childrenTo) {
		// No group cursor is passed, so the list stays empty until a cursor is set on the adapter.
		super(context, null, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
		mFragment = fragment;
		mGroupMap = new SparseIntArray();
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// Children of the group are delivered asynchronously by the fragment's loader
		// with the group id, so no cursor is returned here
		int groupPos = groupCursor.getPosition();
		// The group _id doubles as the loader id, so it must not clash with any other loader id in
		// the fragment's LoaderManager.
		int groupId = groupCursor.getInt(groupCursor.getColumnIndex("_id"));
		
		TLog.d(this, "getChildrenCursor() for groupPos " + groupPos);
		TLog.d(this, "getChildrenCursor() for groupId " + groupId);
		
		mGroupMap.put(groupId, groupPos);
		Loader<Cursor> loader = mFragment.getLoaderManager().getLoader(groupId);
		// A live loader is restarted so it queries again; a missing or reset one is created
		// through initLoader with the fragment as callbacks.
		if (loader != null && !loader.isReset()) {
			mFragment.getLoaderManager().restartLoader(groupId, null, mFragment);
		} else {
			mFragment.getLoaderManager().initLoader(groupId, null, mFragment);
		}
		return null;
	}
	
	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {
		if (view != null) {
		    BorderView borderView =(BorderView)(view.findViewById(R.id.pick_border_item));
		    if (urlFieldIndex == -1) urlFieldIndex = cursor.getColumnIndex("url");
		    if (childRemoteIdIndex == -1) childRemoteIdIndex = cursor.getColumnIndex("remoteId");
		    String url = cursor.getString(urlFieldIndex);
		    int remoteId = cursor.getInt(childRemoteIdIndex);
		    borderView.setOnBorderClickListener(mFragment);
		    borderView.setScreen(url, null);
		    borderView.setBorderRemoteId(remoteId);
		    // Child views are recycled, so the checked state is set on every bind, to false as
		    // well as true; the matching view becomes lastSelectedChild so a later selection can
		    // clear it.
		    boolean isSelected = (remoteId == selectedChildRemoteId);
		    borderView.setChecked(isSelected);
		    if (isSelected) lastSelectedChild = borderView;
		}
	}
	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {

		if (view != null) {
		    TextView categoryLabel = (TextView)view.findViewById(R.id.pick_border_category);
		    ImageView expandIndicator = (ImageView)view.findViewById(R.id.pick_border_expander);
		    if (categoryFieldIndex == -1) categoryFieldIndex = cursor.getColumnIndex("category");
		    String categoryName = cursor.getString(categoryFieldIndex);
		    categoryLabel.setText(categoryName);
		    // The indicator follows isExpanded: the "less" icon while the group is open, the
		    // "more" icon while it is closed.
		    int imgResourse = (isExpanded) ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
		    expandIndicator.setImageResource(imgResourse);
		}
	}
	public SparseIntArray getGroupMap() {
		return mGroupMap;
	}
	
	/**
	 * Remembers the newly selected border and unchecks the previously selected view.
	 */
	public void setSelectedChildRemoteId(BorderView selectedView, int remoteId) {
		// Reselecting the same id does nothing, even if a different view is passed. The old view
		// is unchecked only when it is not the new one. The new view's own checked state is not
		// set here.
		if (selectedChildRemoteId != remoteId) {
		    if (lastSelectedChild != null && lastSelectedChild.equals(selectedView) == false)
		    	lastSelectedChild.setChecked(false);
		    lastSelectedChild = selectedView;
		    selectedChildRemoteId = remoteId;
		}
	}

	public int getSelectedChildRemoteId() {
		return selectedChildRemoteId;
	}
}
