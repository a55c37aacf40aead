/*
 * One page of the sample-photo tutorial shows a SampleItem's title, title colour, description,
 * image and icon. The nested adapter makes one fragment per item up front and hands them to a
 * ViewPager. setSample must be called before the view is made, because the item is kept in a field
 * rather than in arguments.
 */
package np.com.njs.autophotos.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import io.calrivel.global.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import np.com.njs.autophotos.activities.R;

public class SampleFragment extends Fragment {
    /**
     * When null, the layout's own text and image stay as inflated.
     */
    SampleItem sample;
    ImageView sampleImage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fts, container, false);

        TextView title = root.findViewById(R.id.imgSampleTitle);
        TextView description = root.findViewById(R.id.imgSampleDescription);
        sampleImage = root.findViewById(R.id.imgSampleImage);

        if (sample != null) {
            title.setText(sample.titleRes);
            title.setTextColor(sample.titleColor);
            description.setText(sample.description);
            sampleImage.setImageResource(sample.imageRes);
            // Screen readers get the title text for the image.
            sampleImage.setContentDescription(getString(sample.titleRes));
            ImageUtils.setCompoundDrawables(title, 0, 0, sample.iconRes, 0);
        }

        return root;
    }

    /**
     * Returns this so the adapter can make and fill a fragment in one expression.
     */
    public SampleFragment setSample(SampleItem imageSample) {
        this.sample = imageSample;
        return this;
    }

    /**
     * The fragments are made once in the constructor in item order; getItem hands back the same
     * instance for a position each time.
     */
    public static class SampleAdapter extends FragmentPagerAdapter {
        private final List<SampleFragment> fragments = new ArrayList<>();

        SampleAdapter(FragmentManager fragmentManager, List<SampleItem> samples) {
            super(fragmentManager);
            for (int i = 0; i < samples.size(); i++) {
                fragments.add(new SampleFragment().setSample(samples.get(i)));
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
    }
}
