/*
 * A VideoView whose constructors each install a prepared listener that turns on looping as soon as
 * the media player is ready. A later call to setOnPreparedListener replaces this listener, and the
 * clip then plays only once.
 */
package io.calrivel.global.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A video view for the short tutorial clips: it loops the clip once it is prepared.
 */
public class TutorialVideoView extends VideoView {

    public TutorialVideoView(Context context) {
        super(context);
        init();
    }

    public TutorialVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TutorialVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set on the player passed to the callback, because that player exists
                // only after preparation.
                mp.setLooping(true);
            }
        });
    }
}
