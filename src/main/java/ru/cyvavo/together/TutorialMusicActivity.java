package ru.cyvavo.together;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import ru.cyvavo.together.manager.GAManager;

/**
 * Tutorial music step, between the location and the login steps: it tells that a movie can get a
 * soundtrack, and its button goes on to TutorialAuthActivity.
 */
public class TutorialMusicActivity extends ActionBarActivity {

    private TogetherApplication app = TogetherApplication.getInstance();
    private GAManager ga = this.app.ga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tutorial_music);
    }

    public void onClick(View view) {
        goNext();
    }

    private void goNext() {
        // finish() drops this step from the back stack, as the other tutorial steps do.
        Intent intent = new Intent(this, TutorialAuthActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ga.startActivity(this);
        ga.trackView("Appear to Tutorial Music");
    }

    @Override
    protected void onStop() {
        ga.stopActivity(this);
        super.onStop();
    }
}
