/*
 * Shows a premium subscription screen with month and year buy buttons that pass fixed product ids
 * to a shared PremiumPresenter. The views are looked up in onViewCreated before the presenter is
 * connected to this fragment. Public methods let a caller fill in prices, show which subscription
 * is owned, and disable or re-enable the buttons. onStart and onActivityResult are forwarded to
 * the presenter while it exists, and onDestroy disposes of it and clears it.
 */
package ru.cyvavo.together.views.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.GoPremiumActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.presenters.PremiumPresenter;

public class GoPremiumFragment extends BaseActivityFragment {
    private View buttonsLayout;

    private TextView choiceTextView;

    private Button monthBtn;
    private Button yearBtn;

    private View monthLoading;
    private View yearLoading;

    private View effectsRow;

    private PremiumPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_go_premium, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before the presenter is connected, so every view field is set if the presenter
        // calls back into this fragment.
        initView();

        // A shared instance rather than a new one, which is why onDestroy disposes of it and drops
        // the reference.
        presenter = PremiumPresenter.getInstance();
        presenter.connectToFragment(this);
    }

    private void initView() {
        buttonsLayout = getView().findViewById(R.id.premium_btns_holder);
        choiceTextView = (TextView) getView().findViewById(R.id.premium_choice_text);
        monthBtn = (Button) getView().findViewById(R.id.premium_month_btn);
        yearBtn = (Button) getView().findViewById(R.id.premium_year_btn);
        monthLoading = getView().findViewById(R.id.premium_mounth_loading);
        yearLoading = getView().findViewById(R.id.premium_year_loading);
        effectsRow = getView().findViewById(R.id.premium_row_effects);

        // Hides the effects row on API levels below 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) effectsRow.setVisibility(View.GONE);

        Resources res = getAppResources();
        // Joins four string resources with single spaces.
        choiceTextView.setText(res.getText(R.string.premium_choice_text) + " "
                + res.getText(R.string.premium_choice_monthly) + " " + res.getText(R.string.premium_choice_or) + " "
                + res.getText(R.string.premium_choice_annual));

        monthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must match the string compared in updateSubPurchased, or a purchased month plan
                // would not update the text.
                presenter.buy("ru.cyvavo.2gzr.month");
            }
        });

        yearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.buy("ru.cyvavo.2gzr.year");
            }
        });
    }

    /**
     * Each price becomes a bold line over a small per-period label. For example, month "99" gives
     * <b>99</b><br/><small>…</small>. It then reveals the buttons and unblocks them, which also
     * hides both loading indicators.
     */
    public void updatePrices(String month, String year) {
        if (monthBtn != null)
            monthBtn.setText(Html.fromHtml("<b>"+month+"</b>"+"<br/><small>" + getAppResources().getString(R.string.premium_per_month) + "</small>"));

        if (yearBtn != null)
            yearBtn.setText(Html.fromHtml("<b>" + year + "</b>" + "<br/><small>" + getAppResources().getString(R.string.premium_per_year) + "</small>"));

        if (buttonsLayout != null)
            buttonsLayout.setVisibility(View.VISIBLE);
        unblockBuyButtons();
    }

    public void updateSubPurchased(String item) {
        // A null or empty id changes nothing. Unlike the other updaters, the views here are not
        // null-checked, so initView must already have run.
        if (item == null || item.isEmpty()) return;

        buttonsLayout.setVisibility(View.GONE);

        Resources res = getAppResources();
        // Any other non-empty id still hides the buttons but leaves the choice text as initView
        // set it.
        if (item.equals("ru.cyvavo.2gzr.month")) {
            choiceTextView.setText(res.getText(R.string.premium_choice_text) + " " + res.getText(R.string.premium_choice_monthly));
        } else if (item.equals("ru.cyvavo.2gzr.year")) {
            choiceTextView.setText(res.getText(R.string.premium_choice_text) + " " + res.getText(R.string.premium_choice_annual));
        }
    }

    /**
     * Only disables the buttons. The loading indicators are shown or hidden elsewhere, for example
     * by unblockBuyButtons.
     */
    public void blockBuyButtons() {
        if (monthBtn != null)
            monthBtn.setEnabled(false);
        if (yearBtn != null)
            yearBtn.setEnabled(false);
    }

    public void unblockBuyButtons() {
        if (monthBtn != null)
            monthBtn.setEnabled(true);
        if (yearBtn != null)
            yearBtn.setEnabled(true);
        if (monthLoading != null)
            monthLoading.setVisibility(View.GONE);
        if (yearLoading != null)
            yearLoading.setVisibility(View.GONE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded only between onViewCreated and onDestroy, the period when presenter is set.
        if (presenter != null)
            presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) presenter.onFragmentStart();
    }

    @Override
    public void onDestroy() {
        TLog.d(this, "onDestroy");
        if (presenter != null) presenter.dispose();
        // Cleared after dispose, so later onStart or onActivityResult calls skip the disposed
        // instance.
        presenter = null;
        super.onDestroy();
    }

    @Override
    public GoPremiumActivity getFragmentActivity() {
        // Returns null when detached or hosted by another activity type.
        return getActivity() != null && (getActivity() instanceof GoPremiumActivity) ? (GoPremiumActivity) getActivity() : null;
    }

}
