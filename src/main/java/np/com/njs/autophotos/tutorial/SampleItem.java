package np.com.njs.autophotos.tutorial;

import java.io.Serializable;

/**
 * One example photo of the photo guide: a title and description (string resources), the photo, a
 * background and a title colour, and the mark shown next to the title (a tick for a good example,
 * an empty mark for a bad one).
 */
public class SampleItem implements Serializable {
    public int titleRes;
    public int description;
    public int imageRes;
    public int backgroundColor;
    public int titleColor;
    public int iconRes;

    public SampleItem(int titleRes, int description, int imageRes, int backgroundColor, int titleColor, int iconRes) {
        this.titleRes = titleRes;
        this.description = description;
        this.imageRes = imageRes;
        this.backgroundColor = backgroundColor;
        this.titleColor = titleColor;
        this.iconRes = iconRes;
    }
}
