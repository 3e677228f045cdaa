/*
 * Chooses a local-grab runnable by group type, runs it on the current thread with no title filter,
 * and keeps its cursor for getCursor.
 */
package ru.cyvavo.together.download.commands.groupfor.local;

import android.database.Cursor;

import ru.cyvavo.together.download.commands.RunningRunnable;
import ru.cyvavo.together.enums.GroupByActionTypes;

public class GrabForGroupByAction extends RunningRunnable
{
	private Cursor cursor;
	
	private String cpKey;
	
	private int albumId = -1;
	
	private GroupByActionTypes type;
	
	public GrabForGroupByAction(GroupByActionTypes type, String cpKey, int albumId)
	{
		super();
		this.cpKey = cpKey;
		this.type = type;
		this.albumId = albumId;
	}
	
	public void run()
	{
		BaseGrabForGroupRunnable cmd = null;
		// Only dates, albums and locations are mapped; albumId is used by the album case only.
		switch (type)
		{
		case BYDATES:
			cmd = new GrabForDatesRunnable(cpKey, null);
			break;
		case BYALBUMS:
			cmd = new GrabForAlbumRunnable(cpKey, null, albumId);
			break;
		case BYLOCATION:
			cmd = new GrabForLocationRunnable(cpKey, null);
			break;
		// Any other type, tags included, leaves cursor null.
		default:
			break;
		}
		// The cursor is null if no runnable was chosen, or if the chosen one returned none.
		if (cmd!=null)
		{
			cmd.run();
			cursor = cmd.getResultCursor();
		}
	}
	
	public Cursor getCursor()
	{
		return cursor;
	}
}
