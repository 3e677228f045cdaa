/*
 * Shows a one-time prompt that either opens the app's store page for rating or sends a feedback
 * report through the upload service. The prompt flag is saved before the dialog is shown, so later
 * calls skip it.
 */
package ru.cyvavo.together.presenters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.data.ReportData;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.service.TogetherUploadService;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.views.fragments.BaseActivityFragment;

public class FeedbackPresenter {
	
	public final static void showFeedbackDialogIfNeed(final BaseActivityFragment activity) {
		// Returns at once when there is no fragment or its activity is missing or finishing, which
		// avoids showing a dialog on a dead window.
		if (activity==null||activity.getActivity()==null || activity.getActivity().isFinishing()) {
			return;
		}
		// show the rate dialog only once
		if (! Model.getInstance().config.wasRateAppDialogShown()) {
			// The flag is set before showing, so a dialog that fails to show is still never
			// offered again.
			Model.getInstance().config.setRateAppDialogShown(true, true);
			final Dialog dialog = DialogUtil.dialog(activity.getActivity(),"DialogLightInfo",DialogUtil.DIALOG_FEEDBACK_OR_RATE,new DialogUtil.TogetherDialogCallback() {
				
				@Override
				public void onPositive(MaterialDialog dialog, int id) {
					rateApp(activity.getActivity());
				}
				
				@Override
				public void onNegative(MaterialDialog dialog, int id) {
					sendFeedBack(activity.getService());
				}
			});
			// Any error while showing the dialog is printed instead of propagated.
			try {
				dialog.show();
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
			
			
		}
	}
	public final static void rateApp(Activity activity) {
		String packageName = TogetherApplication.getInstance().getPackageName();
		// The store app's scheme is tried first. If starting it throws, for example because no
		// store app handles it, the catch opens the same page on the web store.
		Uri rateUri = Uri.parse("market://details?id="+packageName);
		Intent rateIntent = new Intent(Intent.ACTION_VIEW, rateUri);
		// NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
		// MULTIPLE_TASK opens it as a separate task.
		rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try{
			activity.startActivity(rateIntent);
		} catch(Throwable e) {
			rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+packageName));
			rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
		                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
		                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			activity.startActivity(rateIntent);
		}//catch
	}
	public final static void sendFeedBack(TogetherUploadService service) {
		// Without a service, the feedback is silently dropped.
		if (service!=null) {
			service.uploadData(11, 2, new ReportData());
		}
	}
}
