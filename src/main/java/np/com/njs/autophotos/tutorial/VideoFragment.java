/*
 * One tutorial video page: a looping VideoView plays a raw resource, with a description and a
 * close button that finishes the host activity. setItem runs before the view exists, so a
 * requested start is kept in playOnCreate and carried out in onCreateView. A resource id of -1
 * means no video, and then playVideo and stopVideo do nothing.
 */
package np.com.njs.autophotos.tutorial;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.calrivel.global.utils.Diagnostics;

import np.com.njs.autophotos.activities.R;

public class VideoFragment extends Fragment {
    /**
     * -1 until setItem runs; playVideo and stopVideo check it.
     */
    private int videoResId = -1;
    private String description = "";
    private boolean playOnCreate = false;

    private VideoView videoView;
    private Button closeButton;

    public void playVideo() {
        if (videoView == null || videoResId == -1) return;
        videoView.setVideoPath("android.resource://" + getContext().getPackageName() + "/" + videoResId);
        videoView.start();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ftv, container, false);

        TextView descriptionView = root.findViewById(R.id.descriptionView);
        descriptionView.setText(description);

        videoView = root.findViewById(R.id.videoView);
        // Puts the video surface above the window so the rest of the page does not cover it.
        videoView.setZOrderOnTop(true);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The clip repeats until stopVideo. Keeping the screen on can throw, so that error
                // is logged and playback goes on.
                mp.setLooping(true);
                try {
                    mp.setScreenOnWhilePlaying(true);
                }catch(Exception e){
                    Diagnostics.logError(e);
                }
                // The view's background shows only until the video is ready.
                videoView.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        if(playOnCreate){//videoview is null at setitem method calltime, hence use delayed call.
            playVideo();
            // Cleared so a later re-creation of the view does not start playing again by itself.
            playOnCreate = false;
        }
        closeButton = root.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The close button ends the whole tutorial activity, not just this page.
                getActivity().finish();
            }
        });
        return root;
    }

    /**
     * Only copies the item's values; the view is built later from them. Returns this for chaining.
     */
    public VideoFragment setItem(TutorialItem item, boolean playOnCreate) {
        this.videoResId = item.videoRes;
        this.description = item.description;
        this.playOnCreate = playOnCreate;
        return this;
    }

    public void stopVideo() {
        if (videoView == null || videoResId == -1) return;
        // stopPlayback releases the player, which is why playVideo sets the path again.
        videoView.stopPlayback();
    }
}
