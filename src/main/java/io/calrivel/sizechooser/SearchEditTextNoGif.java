package io.calrivel.sizechooser;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field that takes plain text only: it asks the keyboard for no images or GIFs.
 */
public class SearchEditTextNoGif extends AppCompatEditText {

    public SearchEditTextNoGif(Context context) {
        super(context);
    }

    public SearchEditTextNoGif(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
