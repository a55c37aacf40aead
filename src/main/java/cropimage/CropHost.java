package cropimage;

/**
 * The screen that hosts a CropImageView: the view asks it whether touches may edit the crop and
 * tells it about the active crop overlay.
 */
public interface CropHost {

    /**
     * While true, the view ignores touches.
     */
    boolean isSaving();

    boolean isCropEnabled();

    void setCropEnabled(boolean enabled);

    void setCropOverlay(CropOverlay overlay);
}
