package np;

/**
 * Answer of a ColorPickerDialog.
 */
public interface ColorPickerListener {

    /**
     * OK was pressed with this colour.
     */
    void onColorSelected(ColorPickerDialog dialog, int color);

    /**
     * The dialog was closed without a choice.
     */
    default void onCancel(ColorPickerDialog dialog) {
    }
}
