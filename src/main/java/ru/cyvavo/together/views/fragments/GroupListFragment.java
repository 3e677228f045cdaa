/*
 * Shows the items of one group in a list filled from a content provider cursor, with
 * pull-to-refresh, paging while scrolling, and a contextual action mode for share, edit and
 * delete. A GroupListPresenter built in onViewCreated reads the activity intent, supplies the
 * query URI for the CursorLoader, and is asked for pages of data. Each cursor the loader delivers
 * is swapped into the adapter, the saved scroll position is restored and the refresh spinner is
 * stopped. Deletes go through confirmation dialogs, with the chosen position and dialog title kept
 * in fields between opening a dialog and its positive callback.
 */
package ru.cyvavo.together.views.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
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
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.GroupListActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.presenters.GroupListPresenter;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.views.adapters.GroupForCursorAdapter;
import ru.cyvavo.together.views.contentcontainer.IContentContainer;
import ru.cyvavo.together.views.list.IEditToolActions;

public class GroupListFragment extends BaseActivityListFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, IEditToolActions {
	/**
	 * Identifies the single cursor loader; LoaderManager.initLoader reuses a loader already
	 * registered under this id instead of creating a new one.
	 */
	private static final int LOADER_ID = 556;
   
	/**
	 * Row position waiting for delete confirmation, -1 when none; set in onDeleteItem and reset in
	 * the positive dialog callback once content at that position is found.
	 */
	private int cachedDeleteContentPosition = -1;
    
    /**
     * Position from the latest check-state change in action mode, or null when no row is being
     * acted on; also handed to the adapter as its checked position.
     */
    protected Integer lastLongActionPosition;
    private static final int ITEMS_LIST_FETCH_THRESHOLD = 10;

    protected SimpleCursorAdapter adapter;
    private ActionMode currentActionMode;
    private GroupListPresenter presenter;
    /**
     * Highest bottom position that already triggered a page request; it is only assigned when
     * larger, so scrolling back and forth over the same boundary asks only once.
     */
    private int lastScrollDataRequest;
  
    /**
     * First visible index and its pixel offset, recorded on every scroll so onLoadFinished can put
     * the list back where it was after the cursor is replaced.
     */
    private int lastTopVisiblePosition;
    private int lastTop;
    
    protected SwipeRefreshLayout swipeRefreshLayout;
    
    /**
     * Title for the next delete dialog; it must be set before openDialog because createDialog
     * reads it.
     */
    private String lastTitleForDialog = null;
    
    
    public GroupListFragment() {}
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_group_list, container, false);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter must exist and read the intent before init, because init reads
        // presenter.groupName and initLoader uses its uribuilder and askForData.
        presenter = new GroupListPresenter(this);
        presenter.readIntent(getActivity().getIntent());
        init();
    }
	
	private void init() {
       swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swiperefresh);
	    swipeRefreshLayout.setColorSchemeResources(R.color.dialog_yellow, R.color.action_bar_background,
	    		R.color.action_bar_context_background);
	    swipeRefreshLayout.setOnRefreshListener(this);
	    
	    if (getFragmentActivity() != null)
	    	getFragmentActivity().getSupportActionBar().setTitle((presenter.groupName != null && !presenter.groupName.isEmpty()) ? presenter.groupName : "Undefined");
	    
	   initList();
	   initLoader();
	}
	
	private void initLoader() {
		// The adapter starts without a cursor; rows appear only after onLoadFinished swaps one in.
		adapter = new GroupForCursorAdapter(getActivity(), R.layout.album_list_grid_item, null, new String[] {"durationSeconds"}, new int[] {}, 0);
	    setListAdapter(adapter);
	    // On the first call this creates the loader through loaderCallbacks.onCreateLoader.
	    getLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
	    startRefreshIndicator();
	    // Offset 0 requests the first page, the same request onRefresh makes.
	    presenter.askForData(null, 0);
	}
	
	private void initList() {	
		// If the list cannot be obtained the error is only logged and the list is left without
		// choice mode or scroll listener.
		try {
			if (getListView() != null) {
				// group list
				getListView().setCacheColorHint(0);
				// Modal multiple choice starts an action mode on long press and routes its events
				// to multiChoiceListener.
				getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
				getListView().setMultiChoiceModeListener(multiChoiceListener);
				getListView().setOnScrollListener(this);
		  
			}
        } catch(IllegalStateException e) {
        		TLog.e(this, "EnsureList error: ", e.getMessage());
        }

	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (v != null) {
			// The renderer view inside the row carries the content id and type used to open the
			// editor.
			IContentContainer content = (IContentContainer) v.findViewById(R.id.album_list_item_renderer);
			if (content != null)
				presenter.goToEditActivity(content.getContentId(), content.getType());
		}
	}
	
	/**
	 * Example: firstVisibleItem 13 and visibleItemCount 7 give bottomVisibleItem 20; 20 % 10 is 0
	 * and lastScrollDataRequest 10 is below 20, so page offset 20 is requested and stored; later
	 * calls still ending at 20 do nothing.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastTopVisiblePosition = firstVisibleItem;
        View v = view.getChildAt(0);
        // Offset is 0 when the list has no child views yet.
        lastTop = (v == null) ? 0 : v.getTop();

        // No paging requests while the network is not suitable.
        if (app.isNetworkSuiable()) {
            int bottomVisibleItem = firstVisibleItem + visibleItemCount;

            // The non-zero check excludes an empty list, where 0 % 10 would also be 0.
            if ((bottomVisibleItem != 0) &&
                    lastScrollDataRequest < bottomVisibleItem && (bottomVisibleItem % ITEMS_LIST_FETCH_THRESHOLD == 0)) {
                
            	lastScrollDataRequest = bottomVisibleItem;
                startRefreshIndicator();
                presenter.askForData(null, lastScrollDataRequest);
            }
        }
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onRefresh() {
		TLog.d(this, "Refresh from start");
        // Online, the spinner started by the swipe keeps running until onLoadFinished; offline, it
        // is stopped here at once and a toast is shown.
        if (TogetherApplication.getInstance().isNetworkSuiable()) {
            presenter.askForData(null, 0);
        } else {
        	stopRefreshIndicator();
            Toast.makeText(getActivity(), R.string.message_network_status_offline, Toast.LENGTH_LONG).show();
        }
        
	}
	
    public void startRefreshIndicator() {
    	// Guards allow calls before init and avoid redundant setRefreshing calls.
    	if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
    		swipeRefreshLayout.setRefreshing(true);
    	}
    }
    
    public void stopRefreshIndicator() {
    	if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
    		swipeRefreshLayout.setRefreshing(false);
    	}
    }
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Handled items return true; unknown ids take the result of the base class.
       boolean processed = true;
       switch (item.getItemId()) {
	       case android.R.id.home:
	    	    finish();
	            break;
           case R.id.gl_menu_album:
        	   presenter.сreateAlbum();
               break;
	       case R.id.gl_menu_delete:
	    	   // The group delete dialog shows the group name as its title.
	    	   lastTitleForDialog = presenter.groupName;
	    	   openDialog(DialogUtil.DIALOG_CONFIRM_DELETE_GROUP);
               break;      
	       default:
               processed = super.onOptionsItemSelected(item);
       }
       
	   return processed;
    }
    
    //*********************************
    // IEditToolActions
    //*********************************
    
    @Override
	public void onDeleteItem(int position) {
    	// The position is cached before the type check; only "record" and "photo" open a dialog,
    	// records showing their title and photos none.
    	IContentContainer content = getContentItem(position);
		if (content != null) {
			cachedDeleteContentPosition = position;
			if (content.getType().equals("record")) {
				lastTitleForDialog = content.getRecordInfo().getTitle();
				openDialog(DialogUtil.DIALOG_CONFIRM_DELETE_RECORD);
			}
			else if (content.getType().equals("photo")) {
				lastTitleForDialog = null;
				openDialog(DialogUtil.DIALOG_CONFIRM_DELETE_IMAGE);
			}
		}
	}

	@Override
	public void onShareItem(int position) {
		IContentContainer content = getContentItem(position);
		if (content != null) {
			presenter.goToSharing(content.getContentId());
		}
	}
	
	@Override
	public void onEditItem(int position) {
		IContentContainer content = getContentItem(position);
		if (content != null) {
			presenter.goToEditActivity(content.getContentId(), content.getType());
		}
	}
	
	/**
	 * Builds a fresh row view for the position, with no convertView or parent, and looks up its
	 * renderer; returns null when there is no adapter, when getView throws IllegalStateException
	 * (as a cursor adapter does when its cursor is invalid or cannot move to the position), or
	 * when the renderer is missing.
	 */
	private IContentContainer getContentItem(int position) {
		IContentContainer result = null;
		if (adapter != null) {
			View view = null;
			try {
				view = adapter.getView(position, null, null);
			} catch(IllegalStateException e) {
				TLog.e(this, "getContentItem() trouble for position:", position, TLog.getStackTraceString(e));
			}
			
			if (view != null)
				result = (IContentContainer) view.findViewById(R.id.album_list_item_renderer);
		}
		return result;
	}
    
    protected void updateAdapterCheckedPosition() {
		// Casts to GroupForCursorAdapter; a null position is passed on as is when no row is
		// active.
		if (getListAdapter() != null)
			((GroupForCursorAdapter) getListAdapter()).setCheckedItemPosition(lastLongActionPosition);
	}
    
    //**************************
	// Open Dialog
	//**************************
	
    // dialog callback
    private DialogUtil.TogetherDialogCallback dialogOnClickListener = new DialogUtil.TogetherDialogCallback() {
        @Override
		public void onPositive(MaterialDialog dialog, int iDialog) {
			// The dialog is closed before acting, in both the positive and negative paths.
			closeDialog();
			
			switch (iDialog) {
				case DialogUtil.DIALOG_CONFIRM_DELETE_GROUP :
					if (presenter != null)
						presenter.deleteVideoGroup();
					break;
					
				case DialogUtil.DIALOG_CONFIRM_DELETE_RECORD :
				case DialogUtil.DIALOG_CONFIRM_DELETE_IMAGE :
					// at first, check content for correct and exist
					if (cachedDeleteContentPosition != -1) {
						IContentContainer content = getContentItem(cachedDeleteContentPosition);
						// delete
						if (content != null) {
							presenter.deleteAlbumContent(content.getContentId(), content.getType());
							// invalidate
							cachedDeleteContentPosition = -1;
						}
					}
					break;
					
				default: break;
			}
		}
        
        @Override
        public void onNegative(MaterialDialog dialog, int iDialog) {
		    // close dialog
            closeDialog();
        }
    };
	
	@Override
	protected MaterialDialog createDialog(int iDialog) {
		MaterialDialog dialog = null;
		switch(iDialog) {
		 
			case DialogUtil.DIALOG_CONFIRM_DELETE_GROUP:
				 // The group dialog's message depends on presenter.groupType, while record and
				 // image dialogs pass 0 as their message.
				 dialog =   DialogUtil.dialog(getActivity(), 
						 									getDialogTheme(iDialog), 
						 									iDialog, 
						 									DialogUtil.getConfirmDeleteMessage(presenter.groupType),
						 									lastTitleForDialog,
	        			 									dialogOnClickListener);
				 break;
			case DialogUtil.DIALOG_CONFIRM_DELETE_RECORD:	   
			case DialogUtil.DIALOG_CONFIRM_DELETE_IMAGE:
				 dialog =   DialogUtil.dialog(getActivity(), 
						 									getDialogTheme(iDialog), 
						 									iDialog, 
						 									0,
						 									lastTitleForDialog,
	        			 									dialogOnClickListener);
				 break;

			 default: 	dialog = super.createDialog(iDialog);
		 }
		return dialog;
	}
	
	@Override
	protected String getDialogTheme(int iDialog) {
		// All three delete dialogs use "DialogLightError"; any other dialog takes the base class
		// theme.
		String theme = null;
		boolean isDefaultTheme = false;
		
        switch(iDialog) {
        			case DialogUtil.DIALOG_CONFIRM_DELETE_GROUP:
        			case DialogUtil.DIALOG_CONFIRM_DELETE_RECORD:
        			case DialogUtil.DIALOG_CONFIRM_DELETE_IMAGE:  theme = "DialogLightError"; break;
        			default:		isDefaultTheme = true;
        }
	    if (isDefaultTheme) 	theme =  super.getDialogTheme(iDialog);
	    return theme;
	}
	
    //**************************
	// loader + cursor
	//**************************
    
    //load data
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>(){
    	@Override
        public void onLoaderReset(Loader<Cursor> loader) {
        	// Once the activity is finishing, cursor and spinner updates are skipped.
        	if (!getActivity().isFinishing()){
            	adapter.swapCursor(null);
            	stopRefreshIndicator();    		
        	}
        }
    	
    	@Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	   if (!getActivity().isFinishing()){
		       adapter.swapCursor(cursor);
		       if (getListView() != null) {
		    	   // Restores the first visible row and its offset saved in onScroll.
		    	   getListView().setSelectionFromTop(lastTopVisiblePosition, lastTop);
		       }
		       
		       stopRefreshIndicator();
    	   }
        }
    	
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Null projection, selection and sort order request every column and row of the
            // presenter's URI in provider order.
            return new CursorLoader(getActivity(), presenter.uribuilder.build(), null, null, null, null);
        }
    };
    
    //***************************
   	// Multi-Choice list
   	//***************************	
   	
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {   		
   		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        // Returning false tells the framework the menu was not changed.
	        return false;
		}
   		
		@Override 
   	    public void onDestroyActionMode(ActionMode mode) {
			// Clearing both fields and telling the adapter removes the checked highlight when the
			// mode ends.
			currentActionMode = null;
			lastLongActionPosition = null;
			
			updateAdapterCheckedPosition();
   	    }
		
   	    @Override
   	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
   	       currentActionMode = mode;
   	       getActivity().getMenuInflater().inflate(R.menu.contextual_video_group, menu);
   	       return true;
   	    }
   	    
   	    @Override
   	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
   	    	
			// With no tracked position the mode is just closed.
			if (lastLongActionPosition == null) {
			    mode.finish();
                updateAdapterCheckedPosition();
            } else {
                switch (item.getItemId()) {
                    case R.id.vg_context_menu_share:
                    	onShareItem(lastLongActionPosition);
                    	break;
                    case R.id.vg_context_menu_edit:
                    	onEditItem(lastLongActionPosition);
                    	break;
                    case R.id.vg_context_menu_delete:
                    	onDeleteItem(lastLongActionPosition);
                        break;
                }

                // The position is cleared before finish; onDestroyActionMode clears it again.
                lastLongActionPosition = null;
                mode.finish();
                updateAdapterCheckedPosition();
            }

   	    	return false;
   	    }

   	    @Override
   	    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
      		// Only the latest changed position is kept, even in multiple choice mode and also when
      		// a row is unchecked.
      		lastLongActionPosition = position;
      		
      		updateAdapterCheckedPosition();
      		
      		// Share is shown only for records, and the delete title names record or image to match
      		// the content type.
      		if (lastLongActionPosition != null && lastLongActionPosition != -1) {
      			 IContentContainer content = getContentItem(lastLongActionPosition);
      			 if (content != null) {
      		        // hide 'share' menu button for Image
      		        MenuItem shareItem = mode.getMenu().findItem(R.id.vg_context_menu_share);
      		        if (shareItem != null)
      		        	shareItem.setVisible(content.getType().equals("record"));
      		        // change 'delete' menu button title for Image
      		        MenuItem deleteItem = mode.getMenu().findItem(R.id.vg_context_menu_delete);
      		        if (deleteItem != null)
      		        		deleteItem.setTitle(content.getType().equals("record") 
      		        								? R.string.action_bar_btn_delete_record
      		        								: R.string.action_bar_btn_delete_image);		
      			 }
      		}
   	    }
   	};
	
	@Override
	public void onBackPressed() {
	    // Back first closes an open action mode; only a back with no mode open finishes the
	    // activity.
	    if (currentActionMode != null) {
	        currentActionMode.finish();
	    } else {
	    	finish();
	    }
	}
	
	public void finish() {
		if (getActivity() != null)
			getActivity().finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        if (presenter != null) {
            // The presenter is disposed and then dropped, so later dialog callbacks see null and
            // skip the group delete.
            presenter.dispose();
        }
		
		presenter = null;
	}
	
	@Override
	public GroupListActivity getFragmentActivity() {
		// Returns null unless the host is a GroupListActivity, which init checks before setting
		// the title.
		return ((getActivity() == null) || !(getActivity() instanceof GroupListActivity)) ? null : (GroupListActivity) getActivity();
	}
}
