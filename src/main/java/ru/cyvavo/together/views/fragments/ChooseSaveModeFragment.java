/*
 * Lets the user choose between two save modes and returns the choice at once to the calling
 * activity. The starting mode comes from the intent extra "selectedOption" (2 for phone only, 3
 * for phone and cloud, default 3) and is shown as the selected button. A click on either button
 * stores its mode, updates the selection and finishes the activity with RESULT_OK and the mode in
 * "selectedOption".
 */
package ru.cyvavo.together.views.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.cyvavo.together.ChooseSaveModeActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.views.controls.TogetherButton;

public class ChooseSaveModeFragment extends BaseActivityFragment {

    private TogetherButton btnPhone;
    private TogetherButton btnBoth;
    private int currentlySelected;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_save_mode, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        initControls();
        setInitialState();
    }

    private void initControls() {
        btnPhone = (TogetherButton) getView().findViewById(R.id.saveToPhone);
        btnPhone.setOnClickListener(onClickListener);
        btnBoth = (TogetherButton) getView().findViewById(R.id.saveToBoth);
        btnBoth.setOnClickListener(onClickListener);
    }

    private void setInitialState() {

        // 2 - только телефон, 3 - телефон и облако
        currentlySelected = getFragmentActivity().getIntent().getIntExtra("selectedOption", 3);

        updateSelected();

    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A click on any other view keeps the current mode but still finishes.
            if (v == btnPhone) {
                currentlySelected = 2;
            } else {
                if (v == btnBoth) {
                    currentlySelected = 3;
                }
            }

            updateSelected();
            prepareForFinish();
        }
    };


    private void updateSelected() {
        // Values other than 2 or 3 leave both buttons as they are.
        switch (currentlySelected) {
            case 2:
                btnPhone.setSelected(true);
                btnBoth.setSelected(false);
                break;
            case 3:
                btnBoth.setSelected(true);
                btnPhone.setSelected(false);
                break;
        }
    }

    protected void prepareForFinish() {
        Intent intent = new Intent();
        intent.putExtra("selectedOption", currentlySelected);
        // Returned under the same "selectedOption" key it was read from.
        getActivity().setResult(Activity.RESULT_OK, intent);

        getActivity().finish();
    }


    @Override
    public ChooseSaveModeActivity getFragmentActivity() {
        // Null when detached or when the host is another activity type.
        return (getActivity() != null && getActivity() instanceof ChooseSaveModeActivity) ?
                (ChooseSaveModeActivity) getActivity() : null;
    }
}
