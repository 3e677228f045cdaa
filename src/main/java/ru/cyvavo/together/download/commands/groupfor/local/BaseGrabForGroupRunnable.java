/*
 * Base for runnables that read one group's records from the local content provider into a Cursor.
 * run first loads the current user's local id, then calls the subclass query, and keeps the result
 * for getResultCursor. The cursor is not closed here, so whoever takes it owns it.
 */
package ru.cyvavo.together.download.commands.groupfor.local;

import android.database.Cursor;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.download.commands.RunningRunnable;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.model.Model;

public abstract class BaseGrabForGroupRunnable extends RunningRunnable
{
	protected Model model = Model.getInstance();
	
	protected Cursor cursor;
	
	/**
	 * -1 means no local user was found; most subclasses then return no cursor.
	 */
	protected int ownerLocalId = -1;
	
	protected String key;
	
	protected String query;
	
	protected GroupByActionTypes type;
	
	public BaseGrabForGroupRunnable (String cpKey, String query)
	{
		key = cpKey;
		this.query = query;
	}
	
	@Override
	public void run() 
	{
		// The order matters: subclass queries read ownerLocalId, which is only set here.
		prepareLocal();
		cursor = grabRecordsLocal();
	}
	
	protected void prepareLocal()
	{
		// получение id данных пользователя в локальной базе
		ownerLocalId = model.auth.getUserLocalId();
	}
	
	abstract protected Cursor grabRecordsLocal();
	
	public Cursor getResultCursor()
	{
		// Null before run, or when the subclass query did not run or returned null.
		return cursor;
	}
	
	protected void onFault(Exception e)
	{
		TLog.e(this, e.getMessage());
	}
}
