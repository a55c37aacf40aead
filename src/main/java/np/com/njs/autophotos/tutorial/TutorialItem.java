package np.com.njs.autophotos.tutorial;

import java.io.Serializable;

/**
 * One page of a video tutorial: a raw video resource and the text shown under it.
 */
public class TutorialItem implements Serializable {
    public int videoRes;
    public String description;

    public TutorialItem(int videoRes, String description) {
        this.videoRes = videoRes;
        this.description = description;
    }
}
