/*
 * Shows the app's About screen: a version label, a row that opens the project website, and three
 * social buttons, each opening its link in whatever app handles a view intent. onViewCreated
 * builds the presenter, looks up and styles the views, and wires each button to a presenter
 * method. It then has the presenter push the version into setVersion. The three social buttons are
 * enabled only while app.isNetworkSuiable() reports true, checked when the view is built and again
 * on every resume; the website row is never disabled here. The link targets and the version string
 * come from the Model singleton.
 */
package ru.cyvavo.together.views.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.cyvavo.together.AboutActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.utils.Utils;
import ru.cyvavo.together.views.controls.BaseRowButton;
import ru.cyvavo.together.views.controls.TogetherLoginButton;

public class AboutFragment extends BaseActivityFragment {

    private TextView versionLabel;
    private BaseRowButton goWebSite;
    private TogetherLoginButton goFacebook;
    private TogetherLoginButton goTwitter;
    private TogetherLoginButton goPlus;
    /**
     * Created in onViewCreated before init wires the listeners, so every click handler has a
     * presenter to call.
     */
    private AboutActivityPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = new AboutActivityPresenter(this);
        init();
        // Runs after init because setVersion writes to versionLabel, which init looks up.
        presenter.onViewInitedCall();
    }

    protected void init() {
        // init relies on getView() returning the inflated layout, so it may run only after
        // onCreateView has returned.
        versionLabel = (TextView) getView().findViewById(R.id.version_label);

        goWebSite = (BaseRowButton) getView().findViewById(R.id.btn_go_to_together_website);
        Utils.applyLollipopRipple(goWebSite, R.drawable.ripple_animation_about, R.drawable.content_block_background_9patch);

        goFacebook = (TogetherLoginButton) getView().findViewById(R.id.btn_followFacebook);
        goFacebook.setSquare(true);
        goTwitter = (TogetherLoginButton) getView().findViewById(R.id.btn_followTwitter);
        goTwitter.setSquare(true);
        goPlus = (TogetherLoginButton) getView().findViewById(R.id.btn_followGooglePlus);
        goPlus.setSquare(true);

        setInteraction();
        manageNetwork();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the check made in init, so a change in connectivity while the screen was paused
        // is picked up.
        manageNetwork();
    }

    @Override
    public AboutActivity getFragmentActivity() {
        // Returns null both when detached and when hosted by any activity other than
        // AboutActivity, so callers must check the result.
        return getActivity() != null && getActivity() instanceof AboutActivity ? (AboutActivity) getActivity() : null;
    }

    public void setVersion(String version) {
        // Prefixes the raw version, e.g. "2.1" is shown as "v. 2.1".
        versionLabel.setText("v. " + version);
    }

    private void manageNetwork() {
        // A single reading is applied to all three social buttons: each is enabled when it is true
        // and disabled when it is false. The null checks skip any button that init has not looked
        // up yet.
        boolean networkSuitable = app.isNetworkSuiable();
        if (goFacebook != null)
            goFacebook.setEnabled(networkSuitable);
        if (goTwitter != null)
            goTwitter.setEnabled(networkSuitable);
        if (goPlus != null)
            goPlus.setEnabled(networkSuitable);
    }

    private void setInteraction() {
        goWebSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.goToWebSite();
            }
        });
        // The row button also reports changes through its own listener; that path opens the
        // website too, the same as a plain click.
        goWebSite.setOnChangeListener(new BaseRowButton.OnChangeListener() {
            @Override
            public void onChange(BaseRowButton.ChangeTypes type, Object data) {
                presenter.goToWebSite();
            }
        });
        goFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.goToFacebook();
            }
        });
        goTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.goToTwitter();
            }
        });
        goPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.goToGooglePlus();
            }
        });

    }

    /**
     * Fills the view and opens the configured links in a browser.
     */
    protected class AboutActivityPresenter {
        /**
         * The fragment that receives the version and whose startActivity launches each link.
         */
        protected AboutFragment view;

        public AboutActivityPresenter(AboutFragment view) {

            this.view = view;
        }

        public void onViewInitedCall() {
            // Reads the version from the Model singleton's device info at call time.
            view.setVersion(Model.getInstance().deviceInfo.getAppVersion());
        }

        public void goToWebSite() {
            view.startActivity(getIntentForUrl(Model.getInstance().config.togetherWebsiteUrl));
        }

        public void goToFacebook() {
            view.startActivity(getIntentForUrl(Model.getInstance().config.togetherFacebookUrl));
        }

        public void goToTwitter() {
            view.startActivity(getIntentForUrl(Model.getInstance().config.togetherTwitterUrl));
        }

        public void goToGooglePlus() {
            view.startActivity(getIntentForUrl(Model.getInstance().config.togetherGooglePlusUrl));
        }

        /**
         * ACTION_VIEW with the parsed URL lets Android choose the handler. startActivity throws
         * ActivityNotFoundException if nothing on the device can open it.
         */
        protected Intent getIntentForUrl(String url) {
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            return browseIntent;
        }
    }
}
