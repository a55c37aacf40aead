package io.calrivel.sizechooser;

/**
 * The size the user chose last, shared by the whole app. SnipPhotoSize writes the photo fields
 * and SnipPaperSize the paper fields; the crop, background and print screens read them.
 */
public class SizeSelection {

    // the last chosen PhotoSize or PaperSize; App.clearData sets it back to null
    public static Object selection;

    // photo size (SnipPhotoSize)
    public static String photoName;
    public static String detail;
    // px at the chosen DPI
    public static int scaledWidth;
    public static int scaledHeight;
    public static int photoWidth;
    public static int photoHeight;
    public static int widthCopy;
    public static int heightCopy;
    // head height / photo height
    public static float ratio;
    // eye line and chin line, as fractions of the height from the top
    public static float marginX;
    public static float marginY;
    public static int backgroundColor;
    // e.g. "35 mm"
    public static String widthLabel;
    public static String heightLabel;
    public static String country;
    public static boolean certificate;
    // the crop is scaled to photoWidth x photoHeight; else it is centred at 1:1
    public static boolean scaleOutput;

    // paper size (SnipPaperSize), px at the chosen DPI
    public static int widthPx;
    public static int heightPx;
    public static String paperName;

    // crop options (CaptureSettings.modes), free crop without a fixed aspect, a size entered by hand
    public static int captureMode;
    public static int cropMode;
    public static boolean freeCrop;
    public static boolean customSize;
    // sizes offered in the crop screen, with their labels and units; null for the full list
    public static String[] presetSizes;
    public static String[] presetLabels;
    public static String[] presetUnits;
}
