package np;

/**
 * Result of a ColorPickerDialog: OK with the chosen colour, or cancel.
 */
public interface ColorPickerListener {
    void onOk(ColorPickerDialog dialog, int color);

    default void onCancel(ColorPickerDialog dialog) {
    }
}
