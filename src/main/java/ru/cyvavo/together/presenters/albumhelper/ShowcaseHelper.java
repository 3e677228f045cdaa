/*
 * Drives a chain of one-time tutorial overlays that point at views in an activity. showShowcase
 * records the requested id, lazily builds one ShowcaseView, and for an id the library reports as
 * already shot goes straight to manageNextShowcase; otherwise it sets the title, text and target
 * for that id and shows the overlay. When the overlay finishes hiding, the listener calls
 * manageNextShowcase, which follows reorder with title and watch with share. hideShowcase can
 * detach that listener to block the chain, unlockQueue resumes it after a delay on the UI thread,
 * and release hides the overlay, drops the activity and cancels the timer.
 */
package ru.cyvavo.together.presenters.albumhelper;

import android.view.View;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.Timer;
import java.util.TimerTask;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.BindingActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.views.fragments.BaseActivityListFragment;

public class ShowcaseHelper
{
	/**
	 * These ids are passed to setSingleShotId and are also cast to int as switch labels, which
	 * works because every value fits in an int.
	 */
	public static final long SHOWCASE_CREATE_MOVIE = 9365;
	public static final long SHOWCASE_ADD_VIDEO_ITEMS = 9366;
	public static final long SHOWCASE_ADD_PHOTO_ITEMS = 9367;
	public static final long SHOWCASE_ADD_SOUNDTRACK = 9368;
	public static final long SHOWCASE_REORDER = 9369;
	public static final long SHOWCASE_TITLE_MOVIE = 9370;
	public static final long SHOWCASE_WATCH_MOVIE = 9371;
	public static final long SHOWCASE_SHARE_MOVIE = 9372;

	private BindingActivity activity = null;
	private BaseActivityListFragment currentFragment = null;
	private ShowcaseView showcaseView;
	/**
	 * Holds the last requested id, 0 until the first request; asking again for the same id returns
	 * at once.
	 */
	private long currentShowcaseId;
	/**
	 * Set only by hideShowcase with blocking and cleared only by the task scheduled in
	 * unlockQueue.
	 */
	private boolean showcaseQueueBlocked;
	private Timer timer;

	/**
	 * A null fragment leaves activity null, so every showShowcase call returns before building the
	 * view.
	 */
	public ShowcaseHelper(BaseActivityListFragment fragment)
	{
		currentFragment = fragment;
		if (currentFragment != null) {
			this.activity = currentFragment.getFragmentActivity();
		}
	}

	public ShowcaseHelper(BindingActivity activity)
	{
		this.activity = activity;
	}

	public void showShowcase(long shotId)
	{
		showShowcase(shotId, false);
	}

	public void showShowcase(long shotId, boolean forceShow)
	{
		// The id is recorded before the activity check, so a call made while activity is null
		// still stores it, and a later call with that same id returns here.
		if (currentShowcaseId == shotId)
			return;
		currentShowcaseId = shotId;
		if (activity == null) {
			return;
		}

		ensureShowcaseView();
		if (showcaseView == null) {
			return;
		}

		// For an id already shot, nothing is displayed and the chain moves on; for example, a shot
		// reorder id leads to a request for the title id.
		showcaseView.setSingleShotId(currentShowcaseId);
		if (showcaseView.hasShot()) {
			manageNextShowcase();
			return;
		}

		TLog.d(this, "Trying to show ", shotId, " showcase");

		Target target = null;
		View view;
		// the add tools panel is never resolved here, so its showcases are skipped
		boolean addToolsShown = false;
		View addToolsParent = null;
		switch ((int) shotId) {
			case (int) SHOWCASE_CREATE_MOVIE:
				if (activity != null) {
					showcaseView.setContentTitle(activity.getResources().getString(R.string.tutorial_create_first_movie_title));
					showcaseView.setContentText(activity.getResources().getString(R.string.tutorial_create_first_movie));
					View v1 = activity.findViewById(R.id.btn_import);
					if (v1 != null) {
						target = new ViewTarget(v1);
						// A view whose target point is null falls back to Target.NONE, which is
						// set on the overlay below but never shown.
						if (target.getPoint() == null) {
							target = Target.NONE;
						}
					}
				}
				break;

			case (int) SHOWCASE_REORDER:
				if (activity != null) {
					showcaseView.setContentTitle(activity.getResources().getString(R.string.tutorial_drag_and_drop));
					// The text is cleared because this step shows a hint image instead.
					showcaseView.setContentText("");
					addDragDropImage();
					View v6 = activity.findViewById(R.id.album_list_arrange);
					if (v6 != null) {
						target = new ViewTarget(v6);
						if (target.getPoint() == null) {
							target = Target.NONE;
						}
					}
				}
				break;

			case (int) SHOWCASE_ADD_SOUNDTRACK:
				if (activity != null) {
					showcaseView.setContentTitle(activity.getResources().getString(R.string.tutorial_add_music_title));
					showcaseView.setContentText(activity.getResources().getString(R.string.tutorial_add_music));
					view = activity.findViewById(R.id.header_soundtrack_btn);
					if (view != null) {
						target = new ViewTarget(view);
					}
				}
				break;
			case (int) SHOWCASE_ADD_VIDEO_ITEMS:
				if (addToolsShown) {
					showcaseView.setContentTitle("");
					showcaseView.setContentText(activity.getResources().getString(R.string.tutorial_add_vids));
					view = addToolsParent.findViewById(R.id.add_tools_video);
					if (view != null) {
						target = new ViewTarget(view);
					}
				} else {
					return;
				}
				break;
			case (int) SHOWCASE_ADD_PHOTO_ITEMS:
				if (addToolsShown) {
					showcaseView.setContentText(activity.getResources().getString(R.string.tutorial_add_photos));
					view = addToolsParent.findViewById(R.id.add_tools_photo);
					if (view != null) {
						target = new ViewTarget(view);
					}
				} else {
					return;
				}
				break;
		}
		// A null target, from a view that was not found or from an id with no case here such as
		// title, watch or share, leaves the overlay untouched. With Target.NONE the target is set
		// but the overlay is not shown and no listener is attached, so the chain does not advance
		// from that id.
		if (target != null) {
			showcaseView.setShowcase(target, true);
			if (target != Target.NONE) {
				if (!showcaseView.isShowing()) {
					showcaseView.show();
				}
				// The listener is attached after showing so that hiding this overlay advances the
				// chain through onShowcaseViewDidHide.
				showcaseView.setOnShowcaseEventListener(showcaseEventListener);
				TLog.d(this, "Showcase ", shotId, " successfully viewed");
			}
		}
	}

	private void addShareImage()
	{
		if (showcaseView != null) {
			showcaseView.showHintImage(R.drawable.tutorial_sharing);
		}
	}

	private void addDragDropImage()
	{
		if (showcaseView != null) {
			showcaseView.showHintImage(R.drawable.tutorial_drag_drop);
		}
	}

	/**
	 * Each chained request carries an id that differs from the current one, so it passes the
	 * repeat check in showShowcase; ids without a case here end the chain.
	 */
	protected void manageNextShowcase()
	{
		if (currentShowcaseId != 0) {
			switch ((int) currentShowcaseId) {
				case (int) SHOWCASE_REORDER:
					showShowcase(SHOWCASE_TITLE_MOVIE, false);
					break;

				case (int) SHOWCASE_WATCH_MOVIE:
					showShowcase(SHOWCASE_SHARE_MOVIE, false);
					break;
			}
		}
	}

	private OnShowcaseEventListener showcaseEventListener = new OnShowcaseEventListener()
	{
		@Override
		public void onShowcaseViewShow(ShowcaseView showcaseView)
		{

		}

		@Override
		public void onShowcaseViewHide(ShowcaseView showcaseView)
		{

		}

		@Override
		public void onShowcaseViewDidHide(ShowcaseView showcaseView)
		{
			manageNextShowcase();
		}
	};

	/**
	 * Does nothing unless the overlay is showing. When blocking, the listener is removed before
	 * hide, so the hide does not trigger manageNextShowcase.
	 */
	public void hideShowcase(boolean blockShowcaseQueue)
	{
		if (showcaseView != null && showcaseView.isShowing()) {
			if (blockShowcaseQueue) {
				showcaseQueueBlocked = true;
				showcaseView.setOnShowcaseEventListener(null);
			}
			showcaseView.hide();
		}
	}

	/**
	 * Unblocks the showcase queue after 2 seconds if it was blocked
	 */
	public void unlockQueue()
	{
		// The TimerTask runs on the timer's thread, so the flag check and manageNextShowcase are
		// posted to the UI thread. If the queue was not blocked, or the activity was released,
		// nothing happens.
		getTimer().schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if (activity != null) {
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (showcaseQueueBlocked) {
								showcaseQueueBlocked = false;
								manageNextShowcase();
							}
						}
					});
				}
			}
		}, 2000);
	}

	/**
	 * One Timer is reused across calls; after release clears it, the next call creates a new one.
	 */
	private Timer getTimer()
	{
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}

	/**
	 * Built once with the activity known at the first call and reused for every later id.
	 */
	private void ensureShowcaseView()
	{
		if (showcaseView == null) {
			showcaseView = (new ShowcaseView.Builder(activity, true))
					.setStyle(R.style.ShowcaseView_Together)
					.build();
		}
	}

	public boolean isShowcaseShowing(long nowShowingId)
	{
		return showcaseView != null && currentShowcaseId == nowShowingId && showcaseView.isShowing();
	}

	/**
	 * Hides with blocking so that the hide during release does not start the next showcase.
	 */
	public void release()
	{
		hideShowcase(true);
		activity = null;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
