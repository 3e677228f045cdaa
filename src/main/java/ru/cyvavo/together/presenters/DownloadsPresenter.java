/*
 * Routes pause, resume and remove actions from the downloads screen's progress controls to the
 * upload or download controller chosen by progress type. The bulk actions apply to both
 * controllers, downloads first. Unknown progress types are ignored.
 */
package ru.cyvavo.together.presenters;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.views.controls.ProgressControlsView;
import ru.cyvavo.together.views.fragments.DownloadsFragment;

// Progress types: 0 - upload, 1 - download
public class DownloadsPresenter implements ProgressControlsView.IProgressButtonsListener {

	private DownloadsFragment view;
	/**
	 * The application's controllers are looked up through this reference on each call, not copied.
	 */
	private TogetherApplication app = TogetherApplication.getInstance();

	public DownloadsPresenter(DownloadsFragment view) {
		this.view = view;
	}

	public void init() {

	}

	@Override
	public void onProgressPaused(int localId, int progressType) {
		TLog.d(this, "onProgressPaused", localId);
		switch (progressType) {
		case 0:
			// Each item is addressed by its local id. Passing the same id to the other controller
			// would act on a different transfer.
			app.uploadingController.pause(localId, true);
			break;
		case 1:
			app.downloadingController.pause(localId, true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onProgressResumed(int localId, int progressType) {
		TLog.d(this, "onProgressResumed", localId);
		switch (progressType) {
		case 0:
			app.uploadingController.resume(localId);
			break;
		case 1:
			app.downloadingController.resume(localId);
			break;
		default:
			break;
		}
	}

	@Override
	public void onProgressRemoved(int localId, int progressType) {
		TLog.d(this, "onProgressRemoved", localId);
		switch (progressType) {
		case 0:
			app.uploadingController.remove(localId);
			break;
		case 1:
			app.downloadingController.remove(localId);
			break;
		default:
			break;
		}
	}

	public void onPauseAll() {
		app.downloadingController.pauseAll();
		app.uploadingController.pauseAll();
	}

	public void onResumeAll() {
		app.downloadingController.resumeAll();
		app.uploadingController.resumeAll();
	}

	/**
	 * Cancels every transfer in both directions, not only the visible ones.
	 */
	public void onCancelAll() {
		app.downloadingController.cancelAll();
		app.uploadingController.cancelAll();
	}

}
