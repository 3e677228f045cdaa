/*
 * Plays a soundtrack after resolving its URL through the inherited redirect mechanism. setUrl
 * stores the path and starts the redirect, and onRedirectDone swaps in the resolved URL and
 * continues initialization. The SoundtracksPresenter receives the prepared, completion and error
 * callbacks.
 */
package ru.cyvavo.together.views.helpers;

import ru.cyvavo.together.events.RedirectEvent;
import ru.cyvavo.together.presenters.SoundtracksPresenter;

public class AudioSoundtrackMediaPlayer extends SoundRedirectableMediaPlayer {
    private SoundtracksPresenter helper;

    public AudioSoundtrackMediaPlayer(SoundtracksPresenter helper) {
        super();
        this.helper = helper;
    }

    public void setUrl(String url) {
        path = url;
        redirect();
    }

    @Override
    protected void onRedirectDone(RedirectEvent event) {
        // On a redirect error nothing further happens, so the player stays uninitialized.
        if (!event.getIsError()) {
            path = event.getNewUrl();
            this.continueInit();
        }
    }

    @Override
    protected void manageMediaPlayerListeners() {
        this.setOnPreparedListener(helper);
        this.setOnCompletionListener(helper);
        this.setOnErrorListener(helper);
    }

    @Override
    public void stop() throws IllegalStateException {
        // The listeners are detached before stopping, so the presenter is no longer registered for
        // this player's callbacks.
        setOnPreparedListener(null);
        setOnCompletionListener(null);
        setOnErrorListener(null);
        super.stop();
    }
}
