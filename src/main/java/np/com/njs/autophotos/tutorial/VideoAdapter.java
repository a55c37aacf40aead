/*
 * Pager adapter that makes one VideoFragment per tutorial item up front. Only the fragment at
 * selectedPosition is told to play when its view is created. playItem stops every fragment's video
 * and then plays the chosen one.
 */
package np.com.njs.autophotos.tutorial;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

class VideoAdapter extends FragmentPagerAdapter {
    private final List<VideoFragment> fragments = new ArrayList<>();

    VideoAdapter(FragmentManager fragmentManager, List<TutorialItem> items, int selectedPosition) {
        super(fragmentManager);
        for (int i = 0; i < items.size(); i++) {
            fragments.add(new VideoFragment().setItem(items.get(i), i==selectedPosition));
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }


    /**
     * position must be a valid index. Fragments whose VideoView is not made yet ignore both stop
     * and play.
     */
    void playItem(final int position) {
        for(VideoFragment vf : fragments) vf.stopVideo();
        fragments.get(position).playVideo();
    }

}
