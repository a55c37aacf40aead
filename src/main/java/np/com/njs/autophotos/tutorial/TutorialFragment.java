/*
 * Pages of one tutorial item each: the fragment paints a SampleItem's background, title,
 * description, image and icon onto its layout. The nested adapter builds one such fragment per
 * item when it is constructed and hands them to the pager by position.
 */
package np.com.njs.autophotos.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import np.com.njs.autophotos.res.R;

public class TutorialFragment extends Fragment {
    SampleItem tutorial;
    ImageView imageView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fti, container, false);

        TextView title = view.findViewById(R.id.imgTutTitle);
        TextView description = view.findViewById(R.id.imgTutDescription);
        imageView = view.findViewById(R.id.imgTutImage);
        ImageView check = view.findViewById(R.id.imgTutCheck);


        // With no item set, the inflated layout is shown unchanged.
        if (tutorial != null) {
            view.setBackgroundColor(tutorial.backgroundColor);

            title.setText(tutorial.titleRes);
            title.setTextColor(tutorial.titleColor);

            // The description takes the title colour as well.
            description.setText(tutorial.description);
            description.setTextColor(tutorial.titleColor);

            imageView.setImageResource(tutorial.imageRes);
            check.setImageResource(tutorial.iconRes);
        }


        return view;
    }


    /**
     * getItem returns the prebuilt fragments, so positions run from 0 to the item count minus one
     * and each item keeps one fragment instance.
     */
    public static class TutorialPagerAdapter extends FragmentPagerAdapter {
        private final List<TutorialFragment> fragments = new ArrayList<>();

        TutorialPagerAdapter(final FragmentManager fm, final List<SampleItem> tutorials) {
            super(fm);

            for (int i = 0; i < tutorials.size(); i++)
                fragments.add(new TutorialFragment().setTutorial(tutorials.get(i)));
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {

            return fragments.get(position);

        }
    }

    /**
     * Returns this so the adapter can create and fill a fragment in one expression.
     */
    public TutorialFragment setTutorial(final SampleItem tutorial) {
        this.tutorial = tutorial;
        return this;
    }
}
