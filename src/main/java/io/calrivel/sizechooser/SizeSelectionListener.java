package io.calrivel.sizechooser;

/**
 * Told of the size the user picked in the size chooser screens and the custom size dialog.
 */
public interface SizeSelectionListener<T> {
    void onSizeSelected(T size);
}
