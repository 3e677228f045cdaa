/*
 * Shows sticker thumbnails in a grid from a cursor of url and remoteId rows, starting with no
 * cursor until one is supplied. The single selected remote id drives each cell's checked state,
 * and one enabled flag applies to all cells. Clicks go to the owning fragment.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.fragments.StickersFragment;
import ru.cyvavo.together.views.snapshot.StickerView;

public class StickersGridCursorAdapter extends SimpleCursorAdapter{
  private int urlFieldIndex = -1;
  private int childRemoteIdIndex = -1;
  /**
   * -1 means no sticker is selected.
   */
  private int selectedChildRemoteId = -1;
  private boolean isEnabled = true;
  private StickersFragment fragment;

  public StickersGridCursorAdapter(Context context, StickersFragment fragment, int layout, String[] childFrom, int[] childTo) {
    super(context, layout, null, childFrom, childTo, 0);
    this.fragment = fragment;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    if (view != null) {
      StickerView borderView = (StickerView) view.findViewById(R.id.pick_border_item);
      // Indices are resolved on the first bind and reused, since the constructor has no cursor to
      // read them from.
      if (urlFieldIndex == -1) {
        urlFieldIndex = cursor.getColumnIndex("url");
      }
      if (childRemoteIdIndex == -1) {
        childRemoteIdIndex = cursor.getColumnIndex("remoteId");
      }

      String url = cursor.getString(urlFieldIndex);
      int remoteId = cursor.getInt(childRemoteIdIndex);
      borderView.setOnBorderClickListener(fragment);
      borderView.setScreen(url, null);
      borderView.setBorderRemoteId(remoteId);
      // Exactly the cell whose remote id matches is checked, and all others are cleared on rebind.
      borderView.setChecked(remoteId == selectedChildRemoteId);
      borderView.setEnabled(isEnabled);
    }
  }

  public void setSelectedChildRemoteId(int remoteId) {
    // Rebinding happens only when the selection actually changes.
    if (selectedChildRemoteId != remoteId) {
      selectedChildRemoteId = remoteId;
      notifyDataSetChanged();
    }
  }

  public void setEnabled(boolean enabled) {
    isEnabled = enabled;
    notifyDataSetChanged();
  }

  public int getSelectedChildRemoteId() {
    return selectedChildRemoteId;
  }
}
