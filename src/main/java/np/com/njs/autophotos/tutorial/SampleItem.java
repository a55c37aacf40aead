package np.com.njs.autophotos.tutorial;

import java.io.Serializable;

/**
 * One page of the sample guide: a good or bad example photo with its title, description, colours
 * and check mark. The guide receives a list of them as a serializable extra.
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
