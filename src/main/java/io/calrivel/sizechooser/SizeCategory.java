package io.calrivel.sizechooser;

import java.util.List;

/**
 * One group of the photo size list, such as the recent or the country sizes.
 */
public class SizeCategory {
    public String name;
    public List<PhotoSize> sizes;
}
