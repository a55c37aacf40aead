package np.com.njs.autophotos.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Slider of the background editor's tools (brush size, tolerance, magic offset). A plain seek bar;
 * the range comes from the layout.
 */
public class ToolSlider extends AppCompatSeekBar {

    public ToolSlider(Context context) {
        super(context);
    }

    public ToolSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
