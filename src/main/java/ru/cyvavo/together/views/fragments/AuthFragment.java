/*
 * Shows sign-in controls for three social networks and, once signed in, the user's name, avatar
 * and a cover background, while the AuthPresenter singleton does the login work. The fragment
 * forwards each lifecycle callback and activity result to the presenter, and the presenter calls
 * back into setAuthType, openDialog, closeDialog and the make…LoggedOut methods. All three button
 * clicks go through one shared listener, which chooses login or logout from the button id and the
 * current account kind. One progress or error dialog at a time is tracked by id, so it can be
 * dismissed on stop and reopened on start or after recreation.
 */
package ru.cyvavo.together.views.fragments;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URLDecoder;
import java.util.Random;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.MainListCompatActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.TutorialAuthActivity;
import ru.cyvavo.together.events.LoggedInEvent;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.presenters.AuthPresenter;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.utils.Utils;
import ru.cyvavo.together.views.controls.FacebookLoginButton;
import ru.cyvavo.together.views.controls.IEditTogetherBtnListener;
import ru.cyvavo.together.views.controls.TogetherLoginButton;

public class AuthFragment extends Fragment {
	
	/**
	 * Dialog ids for openDialog. They share openDialog's switch with
	 * DialogUtil.DIALOG_CHECK_INTERNET, so that constant's value must differ from all three or the
	 * switch will not compile.
	 */
	public static final int DIALOG_AUTH = 1;
	public static final int DIALOG_FIND_FACEBOOK_SESSION = 2;
	public static final int DIALOG_FIND_TWITTER_SESSION = 3;
	
	private FacebookLoginButton fbButton;
	private TogetherLoginButton twButton;
	private TogetherLoginButton glButton;
	private View userDataContainer;
	private TextView loggedInLabel;
	private TextView loginLabelMessage;
	/**
	 * Set in onViewCreated and cleared in onDestroy, which is why later callbacks check it for
	 * null.
	 */
	private AuthPresenter presenter;
	private TogetherApplication app = TogetherApplication.getInstance();
	/**
	 * The one dialog currently shown, or null; openDialog always closes it before building
	 * another.
	 */
	private MaterialDialog cachedDialog;
	/**
	 * Id of the dialog now showing, or -1 when none.
	 */
	private int currentDialogId;
	/**
	 * Id of a dialog to reopen on the next onStart, filled in by onStop; -1 when none.
	 */
	private int dialogIdToRestore;
	private Model model = Model.getInstance();
	/**
	 * When true, the login hint stays hidden, and setAuthType skips the cover and user data even
	 * while signed in. It may be set before the view exists, in which case init applies it.
	 */
	private boolean hideInfo = false;
	private View backgroundView;
	private View premiumBackground;
	/**
	 * Set only after a cover image has loaded, so later setAuthType calls while signed in keep
	 * that cover instead of loading it again. Each logout click clears it, so the next account
	 * loads its own cover.
	 */
	private boolean wasCoverSetted = false;
	
	public AuthFragment() {
		super();
		// -1 is the "no dialog" value checked throughout.
		currentDialogId = -1;
		dialogIdToRestore = -1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.auth_fragment, container);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View statusBar = view.findViewById(R.id.status_bar);
		if(getActivity() instanceof TutorialAuthActivity){
			statusBar.setVisibility(View.GONE);
		}
		// init runs here rather than in the constructor because it looks up views through
		// getView(), which returns the inflated view only after onCreateView.
		presenter = AuthPresenter.getInstance();
		presenter.connectToView(this);
		init(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The presenter gets the saved state before any saved dialog is reopened.
		presenter.onActivityCreated(savedInstanceState);
        // Reopens the dialog that was open when the state was saved, then clears the id so it is not
        // restored twice.
        if(savedInstanceState != null && savedInstanceState.containsKey("dialogToRestore")) {
        	dialogIdToRestore = savedInstanceState.getInt("dialogToRestore", -1);
    		if(dialogIdToRestore != -1) {
    			openDialog(dialogIdToRestore);
    			dialogIdToRestore = -1;
        	}
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The dialog still open, else the value copied from currentDialogId in onStop, or -1.
    	outState.putInt("dialogToRestore", currentDialogId != -1 ? currentDialogId : dialogIdToRestore);
    }
	
	/**
	 * Fragment has no onNewIntent callback of its own, so this runs only when other code calls it.
	 * It does nothing once onDestroy has cleared the presenter.
	 */
	public void onNewIntent(Intent intent) {
 		if(presenter != null) {
 			presenter.onNewIntent(intent);
 		}
 	}
	
	@Override
	public void onStart() {
		TLog.d(this,"onStart");
		super.onStart();
		if(presenter != null) {
			// The view is connected again on every start, not only in onViewCreated.
			presenter.connectToView(this);
			presenter.onActivityStarted();
		}
		// Reopens the dialog that onStop closed.
		if(dialogIdToRestore != -1) {
			openDialog(dialogIdToRestore);
			dialogIdToRestore = -1;
		}
	}
	
	@Override
	public void onResume () {
		TLog.d(this,"onResume");
		super.onResume();
		if(presenter != null) {
			presenter.onActivityResumed();
		}
		// Button enabled state is refreshed on each resume, because connectivity may have changed
		// while paused.
		manageNetwork();
	}
	
	@Override
	public void onPause () {
		TLog.d(this,"onPause");
		super.onPause();
		if(presenter != null) {
			presenter.onActivityPaused();
		}
	}
	
	@Override
	public void onStop() {
		TLog.d(this,"onStop");
		// closeDialog clears both ids, so the open one is set aside and kept for onStart.
		int openDialogId = currentDialogId;
		closeDialog();
		dialogIdToRestore = openDialogId;
		if(presenter != null) {
			presenter.onActivityStopped();
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		TLog.d(this,"onDestroy");
		if(presenter != null) {
			presenter.onActivityDestroyed();
			// Clearing the presenter makes the null checks in onNewIntent, onActivityResult and
			// the click listener skip it from now on.
			presenter = null;
		}
		super.onDestroy();
	}
	
	@SuppressLint("InlinedApi")
	private void init(Bundle savedInstanceState) {
		
		ViewGroup fragmentContainer = (ViewGroup) getView().findViewById(R.id.auth_fragment_container);
		// From Jelly Bean on, the container's existing layout transition also animates children
		// changing size, for example when setAuthType hides buttons; older versions drop the
		// transition entirely.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			fragmentContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		} else {
			fragmentContainer.setLayoutTransition(null);
		}

		fbButton = ((FacebookLoginButton) getView().findViewById(R.id.authWithFacebookBtn));
		twButton = ((TogetherLoginButton) getView().findViewById(R.id.authWithTwitterBtn));
		glButton = ((TogetherLoginButton) getView().findViewById(R.id.authWithGoogleBtn));

		// Must run before any setAuthType call, because setImageBackground uses backgroundView and
		// premiumBackground.
		initBackgroundViewSize();

		userDataContainer = getView().findViewById(R.id.auth_fragment_user_data_container);
		loggedInLabel = (TextView) getView().findViewById(R.id.logged_in_message);
		loginLabelMessage = (TextView) getView().findViewById(R.id.login_label_message);
		
		// Applies a setHideInfo call made before the label had been looked up.
		if(hideInfo){
			loginLabelMessage.setVisibility(View.GONE);
		}

		fbButton.setEditButtonListener(onSocialNetworkClick);
		twButton.setEditButtonListener(onSocialNetworkClick);
		glButton.setEditButtonListener(onSocialNetworkClick);
		// Inside MainListCompatActivity, the buttons' parent takes the navigation drawer
		// background color.
		if(getActivity() instanceof MainListCompatActivity){
			((View)fbButton.getParent()).setBackgroundColor(getAppResources().getColor(R.color.navi_drawer_background));
		}
		manageNetwork();
	}

	/**
	 * Caches the container and premium layer used by setImageBackground; here the premium layer is
	 * only made visible, for premium users.
	 */
	private final void initBackgroundViewSize() {
		backgroundView = getView().findViewById(R.id.auth_fragment_container);
		premiumBackground = getView().findViewById(R.id.auth_fragment_premium_bg);
		if(Model.getInstance().auth.getIsUserPremium()){
			premiumBackground.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Works before or after the view exists: the flag is always stored, and the label changes only
	 * if init has already found it.
	 */
	public void setHideInfo(boolean hide){
		hideInfo = hide;
		if(loginLabelMessage != null){
			loginLabelMessage.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Redraws the buttons for account kind type: 1 logged off, 2 Facebook, 3 Google, 4 Twitter,
	 * the same codes the click listener passes to the presenter. Any other value leaves the button
	 * styles alone, but still counts as logged out for the labels and background and is still
	 * posted. Needs init to have run, because it uses the view fields directly.
	 */
	public void setAuthType(int type) {
		boolean isLoggedIn = false;
		switch (type) {
		case 1: { // logged off
			fbButton.setEditMode(false);
			twButton.setEditMode(false);
			glButton.setEditMode(false);
			// Removes the background, icon and padding left by a signed-in state, so returning to
			// logged off gives plain buttons.
			fbButton.setBackgroundDrawable(null);
			fbButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			twButton.setButtonBackgound(null);
			twButton.setIcon(0);
			twButton.setPadding(0,0,0,0);
			glButton.setButtonBackgound(null);
			glButton.setIcon(0);
			glButton.setPadding(0,0,0,0);
	
			// The Facebook button shows the upper-cased network name both as its text and as its
			// logout text.
			String fbText = getAppResources().getString(R.string.name_facebook).toUpperCase();
			fbButton.setLogOutText(fbText);
			fbButton.setText(fbText);
			fbButton.setTextColor(getAppResources().getColor(R.color.navi_auth_fb));
			twButton.setText(getString(R.string.name_twitter).toUpperCase());
			twButton.setTextVisibility(View.VISIBLE);
			twButton.setTextColor(getAppResources().getColor(R.color.navi_auth_tw));
			glButton.setText(getString(R.string.name_google_plus).toUpperCase());
			glButton.setTextVisibility(View.VISIBLE);
			glButton.setTextColor(getAppResources().getColor(R.color.navi_auth_gl));
			
			// The ripple style depends on the host: drawer style in MainListCompatActivity,
			// tutorial style elsewhere.
			if(getActivity() instanceof MainListCompatActivity){
				Utils.applyLollipopRipple(twButton, R.drawable.ripple_animation_auth);
				Utils.applyLollipopRipple(fbButton, R.drawable.ripple_animation_auth);
				Utils.applyLollipopRipple(glButton, R.drawable.ripple_animation_auth);
			} else {
				Utils.applyLollipopRipple(twButton, R.drawable.ripple_animation_tutorial);
				Utils.applyLollipopRipple(fbButton, R.drawable.ripple_animation_tutorial);
				Utils.applyLollipopRipple(glButton, R.drawable.ripple_animation_tutorial);
			}
			fbButton.setVisibility(View.VISIBLE);
			twButton.setVisibility(View.VISIBLE);
			glButton.setVisibility(View.VISIBLE);
			break;
		}
		case 2: { // Facebook
			isLoggedIn = true;
			// The signed-in name becomes the Facebook button's logout text; the Facebook button
			// stays visible and the other two are hidden.
			String userFullName = ContentResolverUtils.getCurrentUserFullName(getActivity().getContentResolver());
			fbButton.setLogOutText(userFullName);
			fbButton.setEditMode(true);
			fbButton.setBackgroundColor(getAppResources().getColor(R.color.navi_auth_fb));
			fbButton.setTextColor(Color.WHITE);
			twButton.setTextVisibility(View.GONE);
			glButton.setTextVisibility(View.GONE);
			fbButton.setVisibility(View.VISIBLE);
			twButton.setVisibility(View.GONE);
			glButton.setVisibility(View.GONE);
			break;
		}
		case 3: { // Google
			isLoggedIn = true;
			glButton.setLoggedIn(true);
			String googleName = ContentResolverUtils.getCurrentUserFullName(getActivity().getContentResolver());
			glButton.setText(googleName);
			glButton.setEditMode(true);
			glButton.setIcon(R.drawable.cross_auth_google_icon);
			glButton.setBackgroundColor(getAppResources().getColor(R.color.navi_auth_gl));
			glButton.setTextVisibility(View.VISIBLE);
			twButton.setTextVisibility(View.GONE);
			// The Facebook text is cleared, since only the Google button stays visible in this
			// state.
			fbButton.setText("");
			fbButton.setVisibility(View.GONE);
			twButton.setVisibility(View.GONE);
			glButton.setVisibility(View.VISIBLE);
			break;
		}
		case 4: { // Twitter
			isLoggedIn = true;
			twButton.setLoggedIn(true);
			String twitterName = ContentResolverUtils.getCurrentUserFullName(getActivity().getContentResolver());
			twButton.setText(twitterName);
			twButton.setEditMode(true);
			twButton.setIcon(R.drawable.cross_auth_twitter_icon);
			twButton.setBackgroundColor(getAppResources().getColor(R.color.navi_auth_tw));
			twButton.setTextVisibility(View.VISIBLE);
			fbButton.setText("");
			glButton.setTextVisibility(View.GONE);
			fbButton.setVisibility(View.GONE);
			twButton.setVisibility(View.VISIBLE);
			glButton.setVisibility(View.GONE);
			break;
		}
		default:
			break;
		}
		// After the switch, all three buttons get the same logged-in flag, whichever one is
		// visible.
		fbButton.setLoggedIn(isLoggedIn);
		twButton.setLoggedIn(isLoggedIn);
		glButton.setLoggedIn(isLoggedIn);
		// For example, type 2 with hideInfo false hides both labels. Type 1 with hideInfo true
		// hides the login hint but shows loggedInLabel, which is visible only when logged out.
		loginLabelMessage.setVisibility(isLoggedIn || hideInfo ? View.GONE : View.VISIBLE);
		loggedInLabel.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);

		if (isLoggedIn && !hideInfo) {
			if(!wasCoverSetted){
				// The old background is cleared first, so the container wraps its content while
				// the new cover is chosen or loaded.
				setImageBackground(null);
				String cover = ContentResolverUtils.getCurrentUserCover(getActivity().getContentResolver());
				TLog.d("user cover = " + cover);
				// A missing or empty cover falls back to one of the four bundled backgrounds,
				// picked at random.
				if (cover == null || cover.isEmpty()) {
					setImageBackground(getRandomImageForBackground());
				} else {
					// The stored cover is URL-decoded before loading, and the loader calls back
					// later. Only success sets wasCoverSetted, so after a failed load the random
					// fallback is shown and the next setAuthType tries the cover again.
					ImageLoader.getInstance().loadImage(URLDecoder.decode(cover), new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							wasCoverSetted = true;
							setImageBackground(new BitmapDrawable(loadedImage));
						}
	
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							setImageBackground(getRandomImageForBackground());
						}
					});
				}
			}
			
			userDataContainer.setVisibility(View.VISIBLE);
			// setup avatar
			String avatar = ContentResolverUtils.getCurrentUserAvatar(getActivity().getContentResolver());
			TLog.d("user cover avatar = " + avatar);
			ImageView imageAvatar = (ImageView) userDataContainer.findViewById(R.id.auth_fragment_avatar);
			// The avatar is URL-decoded as well and loaded straight into its ImageView on every
			// call, unlike the cover.
			ImageLoader.getInstance().displayImage(URLDecoder.decode(avatar), imageAvatar);
		} else {
			// Logged out, or info hidden: the background shrinks back and the name and avatar
			// block is hidden.
			setImageBackground(null);
			userDataContainer.setVisibility(View.GONE);
		}

		// Posted on every call, including repeats of the same type, so event bus subscribers
		// always learn the current account kind.
		app.eventBus.post(new LoggedInEvent(type));
	}

	private final void setImageBackground(int drawableRes) {
		setImageBackground(getAppResources().getDrawable(drawableRes));
	}
	
	/**
	 * Sets the drawable as the container background at once, then resizes the container on the
	 * next global layout. With a drawable, the container is full width and as tall as
	 * drawer_back4's bounds, read through inJustDecodeBounds without decoding pixels, and the
	 * premium layer is shown for premium users. With null, the container wraps its content and the
	 * premium layer is hidden.
	 */
	private final void setImageBackground(final Drawable drawable) {
		backgroundView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
			@Override
            public void onGlobalLayout() {
                // The listener removes itself on its first run, so each call resizes once and
                // listeners do not pile up across layout passes.
                backgroundView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                android.view.ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
                if(drawable != null){
                	BitmapFactory.Options bo = new BitmapFactory.Options();
                	bo.inJustDecodeBounds = true;
                	BitmapFactory.decodeResource(getAppResources(), R.drawable.drawer_back4, bo);
                	layoutParams.width = LayoutParams.MATCH_PARENT;
                    layoutParams.height = bo.outHeight;  
                    if(Model.getInstance().auth.getIsUserPremium()){
                    	premiumBackground.setVisibility(View.VISIBLE);
                    }
                } else {
                	layoutParams.width = LayoutParams.MATCH_PARENT;
                    layoutParams.height = LayoutParams.WRAP_CONTENT; 
                    premiumBackground.setVisibility(View.GONE);
                }
                backgroundView.setLayoutParams(layoutParams);
            }
		});
		// setBackground exists only from Jelly Bean; older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			backgroundView.setBackground(drawable);
		} else {
			backgroundView.setBackgroundDrawable(drawable);
		}
	}
	
	private final int getRandomImageForBackground() {
		// nextInt(4) returns 0 to 3, one index per entry, each equally likely; for example, n = 2
		// returns drawer_back3.
		int n= new Random().nextInt(4);
        int[]array={R.drawable.drawer_back1,
        			R.drawable.drawer_back2,
        			R.drawable.drawer_back3, 
        			R.drawable.drawer_back4};
         return array[n];
	}

	/**
	 * Only leaves edit mode; text, icon and visibility change on the next setAuthType.
	 */
	public void makeGoogleButtonLoggedOut() {
		glButton.setEditMode(false);
	}

	public void makeTwitterButtonLoggedOut() {
		twButton.setEditMode(false);
	}

	/**
	 * Shared by all three buttons. onCleanBtnClick does nothing without a suitable network, while
	 * onChangeClick lets processClick's own check show the no-internet dialog.
	 */
	private IEditTogetherBtnListener onSocialNetworkClick = new IEditTogetherBtnListener() {
		@Override
		public void onCleanBtnClick(View v) {
			if (app.isNetworkSuiable()) {
				processClick(v);
			}
		}

		@Override
		public void onChangeClick(View v) {
			processClick(v);
		}
		
		// Uses code 2 for the Facebook button, 4 for Twitter and 3 for Google. It logs out if the
		// model says the user is already signed in with that network, otherwise it logs in. With
		// no suitable network, checkInternet opens the no-internet dialog and manageNetwork then
		// disables the buttons.
		private void processClick(View v) {
			if (checkInternet()) {
				if(presenter != null) {
					switch (v.getId()) {
					case R.id.authWithFacebookBtn: {
						if (model.auth.isFacebookUser()) {
							wasCoverSetted = false;
							presenter.logOutUser(2);
						} else {
							presenter.loginUser(2);
						}
						break;
					}
					case R.id.authWithTwitterBtn: {
						if (model.auth.isTwitterUser()) {
							wasCoverSetted = false;
							presenter.logOutUser(4);
						} else {
							presenter.loginUser(4);
						}
						break;
					}
					case R.id.authWithGoogleBtn: {
						if (model.auth.isGoogleUser()) {
							wasCoverSetted = false;
							presenter.logOutUser(3);
						} else {
							presenter.loginUser(3);
						}
						break;
					}
		
					default:
						break;
					}
				}
			} else {
				manageNetwork();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TLog.d(this, "onActivityResult");
		// A cancelled result dismisses any progress dialog before the presenter handles the
		// result.
		if (resultCode == Activity.RESULT_CANCELED) {
			closeDialog();
		}
		if(presenter != null) {
			presenter.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shows the no-internet dialog as a side effect before returning false.
	 */
	private boolean checkInternet() {
		if (!app.isNetworkSuiable()) {// no Internet
			openDialog(DialogUtil.DIALOG_CHECK_INTERNET);
			return false;
		}
		return true;
	}
	
	/**
	 * All three buttons are enabled only while the application reports a suitable network.
	 */
	public void manageNetwork() {
		boolean suitable = app.isNetworkSuiable();
		fbButton.setEnabled(suitable);
		twButton.setEnabled(suitable);
		glButton.setEnabled(suitable);
	}
	
	/**
	 * Shows the dialog for type and records it in currentDialogId. The three progress ids get a
	 * load-themed dialog with their own message, and the no-internet id gets an error-themed one.
	 * For an unknown type cachedDialog stays null, because closeDialog has just cleared it, so
	 * currentDialogId falls back to -1.
	 */
	public void openDialog(int type) {
		closeDialog();  //Just to be sure
		TLog.d(this, "openDialog");
		currentDialogId = type;
		int dialogStringId;
		switch (type) {
		case DIALOG_AUTH:
			dialogStringId = R.string.message_authorizatoin;
			cachedDialog = DialogUtil.buildDialog(getActivity(), "DialogLightLoad", type, dialogStringId ,null, 0, 0,null);
			break;
		case DIALOG_FIND_FACEBOOK_SESSION:
			dialogStringId = R.string.message_search_facebook_session;
			cachedDialog = DialogUtil.buildDialog(getActivity(), "DialogLightLoad", type, dialogStringId ,null, 0, 0, null);
			break;
		case DIALOG_FIND_TWITTER_SESSION:
			dialogStringId = R.string.message_search_twitter_session;
			cachedDialog = DialogUtil.buildDialog(getActivity(), "DialogLightLoad", type, dialogStringId ,null, 0, 0, null);
			break;
		case DialogUtil.DIALOG_CHECK_INTERNET: // no Internet
			cachedDialog = DialogUtil.dialog(getActivity(), "DialogLightError", type);
			break;
		default:
			break;
		}
		if (cachedDialog == null) {
			currentDialogId = -1;
		} else {
			cachedDialog.show();
		}
	}

	/**
	 * Dismisses and drops the current dialog and resets both ids; with no dialog open it only
	 * resets the ids.
	 */
	public void closeDialog(){
		TLog.d(this,"closeDialog");
		currentDialogId = -1;
		// A dialog closed while stopped, as the work ended meanwhile, is not reopened on start.
		dialogIdToRestore = -1;
		if (cachedDialog != null) {
			cachedDialog.dismiss();
			cachedDialog = null;
		}
	}
	
	/**
	 * Reads resources through the application instance instead of the fragment, so it does not
	 * need the fragment to be attached to an activity.
	 */
	private final Resources getAppResources() {
		return TogetherApplication.getInstance().getResources();
	}
}
