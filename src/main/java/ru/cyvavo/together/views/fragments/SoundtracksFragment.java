/*
 * Lists soundtracks from the soundtrack content provider through a CursorLoader, with free tracks
 * first, in an adapter that plays items through the presenter. The presenter lives from onStart to
 * onStop: it is created lazily, dropped on stop, and may be created again by onActivityResult.
 * Each onResume builds a new adapter and attaches it to the same loader. The home item leads to
 * finishWithNothing, and the disable item leads to finishWithRemoteSound(null).
 */
package ru.cyvavo.together.views.fragments;

import android.content.Intent;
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

import com.afollestad.materialdialogs.MaterialDialog;

import ru.cyvavo.together.R;
import ru.cyvavo.together.SoundtracksActivity;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.presenters.SoundtracksPresenter;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.views.adapters.SoundtrackCursorAdapter;

public class SoundtracksFragment extends BaseActivityListFragment
{
	public SoundtracksFragment()
	{
	}
	/**
	 * createDialog here builds only this id; for any other id it returns null and does not ask the
	 * superclass.
	 */
	public static final int DIALOG_SUPPORTED_SOUNDTRACK_MIME_TYPES = 6;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_soundtracks, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		ensurePresenter();
		// ensurePresenter must run first because onStop sets the presenter to null.
		presenter.onActivityStart();
	}

	private void ensurePresenter()
	{
		if(presenter == null)
		{
			presenter = new SoundtracksPresenter(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// onStart runs before onResume, so the presenter already exists when init passes it to the
		// adapter as the play callback.
		init();
	}

	@Override
	public void onStop()
	{
		if(presenter != null)
		{
			presenter.onActivityStop();
		}
		// Cleared so that the next onStart builds a new presenter.
		presenter = null;
		super.onStop();
	}

	private void initList()
	{
	}

	private void init()
	{
		initList();
		initLoader();
	}

	private void initLoader()
	{
		// The adapter starts with no cursor and is filled by onLoadFinished. Network suitability
		// is read once here and updated later only through updateNetworkState.
		adapter = new SoundtrackCursorAdapter(getActivity(), 0, null,
			new String[]{}, null, 0, app.isNetworkSuiable());
		adapter.setPlayCallback(presenter);
		setListAdapter(adapter);
		// On later resumes initLoader reuses the loader with the same id. The callbacks read the
		// adapter field, so they feed the cursor to the adapter that was just created.
		getLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
		adapter.setIsPremium(Model.getInstance().auth.getIsUserPremium());
	}

	public void setCurrentlyPlayingId(int id)
	{
		if(adapter != null)
		{
			adapter.setPlayingId(id);
		}
	}

	public void updateNetworkState()
	{
		if(adapter != null)
		{
			adapter.updateNetworkState(app.isNetworkSuiable());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result can arrive before onStart, while the presenter is null, so it is created here.
		ensurePresenter();
		if(presenter != null)
		{
			presenter.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.sountracks_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		if(item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			handled = true;
		}
		else if(item.getItemId() == R.id.soundratck_disable)
		{
			if(presenter != null)
			{
				// Finishes with a null remote sound, which takes effect only when a presenter
				// exists.
				presenter.finishWithRemoteSound(null);
			}
			handled = true;
		}
		if(!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed()
	{
		if(presenter != null)
		{
			presenter.finishWithNothing();
		}
	}

	@Override
	public SoundtracksActivity getFragmentActivity()
	{
		return (getActivity() != null
			&& getActivity() instanceof SoundtracksActivity)
			? (SoundtracksActivity) getActivity() : null;
	}

	@Override
	protected MaterialDialog createDialog(int dialogType)
	{
		MaterialDialog dialog = null;
		switch (dialogType)
		{
			case DIALOG_SUPPORTED_SOUNDTRACK_MIME_TYPES:
				dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(dialogType), dialogType,
					R.string.message_soundtrack_supported_mime_types, null, 0, 0, null);
				break;
			default:
				break;
		}
		return dialog;
	}

	@Override
	protected String getDialogTheme(int dialogType)
	{
		String dialogTheme = null;
		switch (dialogType)
		{
			case DIALOG_SUPPORTED_SOUNDTRACK_MIME_TYPES:
				dialogTheme = "DialogLightError";
				break;
			default:
				dialogTheme = super.getDialogTheme(dialogType);
				break;
		}
		return dialogTheme;
	}

	private SoundtracksPresenter presenter;
	private SoundtrackCursorAdapter adapter;
	/**
	 * Loader id used only with this fragment's loader manager.
	 */
	private static final int LOADER_ID = 295;
	/**
	 * Columns requested from the soundtrack provider for each list row.
	 */
	private String[] projection = { "_id",
		"mongoID", "title", "type",
		"audioUrl", "styles", "band",
		"duration", "paid"};

	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks
		= new LoaderManager.LoaderCallbacks<Cursor>()
	{
		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			// Drops the adapter's cursor because the loader is resetting its data.
			adapter.swapCursor(null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data)
		{
			adapter.swapCursor(data);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			// Orders by paid ascending, so rows with a lower paid value, the free ones, come
			// first.
			return new CursorLoader(getActivity(),
				Contract.SOUNDTRACK_CONTENT_URI, projection,
				null, null, "paid ASC"); //Сначала бесплатные
		}
	};
}
