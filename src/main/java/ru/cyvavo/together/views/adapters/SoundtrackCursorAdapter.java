/*
 * Lists soundtrack rows of three kinds, chosen by the cursor's type column: 0 is a section header,
 * 1 is the local library entry and 2 is a track. Column indices are resolved once from the first
 * non-null cursor. The playing id, premium flag and network flag are adapter state; each setter
 * calls notifyDataSetChanged so that visible rows are rebound with the new value.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.sound.IPlaySoundtrack;
import ru.cyvavo.together.views.sound.SoundtrackItemRenderer;

public class SoundtrackCursorAdapter extends SimpleCursorAdapter {

  private boolean columnsInited;
  private int typeColIndex;
  private int localIdColIndex;
  private int remoteIdColIndex;
  private int titleColIndex;
  private int infoColIndex;
  private int durationColIndex;
  private int paidColIndex;
  /**
   * -1 leaves every track inactive until a playing id is set.
   */
  private int currentPlayingId;
  private IPlaySoundtrack playCallback;
  private boolean isPremium;
  private boolean networkSuitable;

  private LayoutInflater inflater;

  public SoundtrackCursorAdapter(Context context, int layout, Cursor c,
      String[] from, int[] to, int flags,boolean networkSuitable) {
    super(context, layout, c, from, to, flags);
    columnsInited = false;
    isPremium = false;
    typeColIndex = localIdColIndex = remoteIdColIndex = titleColIndex = infoColIndex = durationColIndex = paidColIndex = -1;
    currentPlayingId = -1;
    this.networkSuitable = networkSuitable;
    inflater = LayoutInflater.from(context);
    initColumns(c);

  }

  public void setPlayCallback(IPlaySoundtrack callback) {
    playCallback = callback;
  }

  /**
   * Matches the _id column. For example, setPlayingId(5) marks only the track row whose _id is 5
   * as active.
   */
  public void setPlayingId(int localId) {
    currentPlayingId = localId;
    notifyDataSetChanged();
  }

  public void setIsPremium(boolean isPremium) {
    this.isPremium = isPremium;
    notifyDataSetChanged();
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    initColumns(cursor);
    View v = inflater.inflate(R.layout.soundtrack_list_grid, parent, false);
    return v;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {

    if (view != null && cursor != null) {
      SoundtrackItemRenderer content = (SoundtrackItemRenderer) view
          .findViewById(R.id.sound_list_item);
      // Read for every row, though only tracks use it.
      int contentId = cursor.getInt(localIdColIndex);
      if (content != null) {
        int type = cursor.getInt(typeColIndex);
        content.setType(type);
        // A type outside 0 to 2 gets only setType and no other fields.
        switch (type) {
          case 0:
            String remoteId = cursor.getString(remoteIdColIndex);
            if (remoteId != null) {
              // For headers the mongoID column holds a marker, and any value other than the two
              // markers leaves the title unchanged.
              if (remoteId.equals("local_lib")) {
                content.setTitle(R.string.soundtracks_header_local);
              } else if (remoteId.equals("remote_lib")) {
                content.setTitle(R.string.soundtracks_header_remote);
              }
              content.setPaid(false);
            }
            break;
          case 1:
            content.setTitle(R.string.soundtracks_local_library_title);
            content.setPlaySoundtrackListner(playCallback);
            content.setPaid(false);
            break;
          case 2:
            content.setLocalId(contentId);
            content.setPlaySoundtrackListner(playCallback);
            content.setIsCurrentlyActive(contentId == currentPlayingId);
            content.setTitle(cursor.getString(titleColIndex));
            content.setInfo(cursor.getString(infoColIndex));
            // Duration is stored as a float and truncated, so 183.7 becomes 183.
            content.setDuration((int) cursor.getFloat(durationColIndex));
            // A track is marked paid only when its paid flag is positive and the user is not
            // premium.
            content.setPaid(cursor.getInt(paidColIndex) > 0 && !isPremium);
            // Only track rows follow the network flag; headers and the library entry are left as
            // they are.
            content.setEnabled(networkSuitable);
            break;
        }
      }
    }
  }

  private void initColumns(Cursor c) {
    // Indices come from the first non-null cursor only, so later cursors must keep the same column
    // layout.
    if (c != null && !columnsInited) {
      typeColIndex = c.getColumnIndex("type");
      localIdColIndex = c.getColumnIndex("_id");
      remoteIdColIndex = c.getColumnIndex("mongoID");
      titleColIndex = c.getColumnIndex("title");
      infoColIndex = c.getColumnIndex("band");
      durationColIndex = c.getColumnIndex("duration");
      paidColIndex = c.getColumnIndex("paid");
      columnsInited = true;
    }
  }

  public void updateNetworkState(boolean networkSuitable) {
    this.networkSuitable = networkSuitable;
    notifyDataSetChanged();
  }
}
