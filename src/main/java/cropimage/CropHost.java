package cropimage;

/**
 * The activity that holds a CropImageView. The view asks it whether touches may edit the frame
 * and tells it which frame is current.
 */
public interface CropHost {

    /** While true the view ignores touches. */
    boolean isSaving();

    /** Frames move or resize only while this is true; the view turns it on when a drag starts. */
    boolean isCropEnabled();

    void setCropEnabled(boolean enabled);

    /** The frame that was added or taken hold of last. */
    void setCropOverlay(CropOverlay overlay);
}
