/*
 * Records one-time UI flags as booleans in the "prefs_states" preferences and keeps a plain-text
 * session log under filesDir/view_binder. initLogFile runs first: it trims old log files, picks a
 * new file name, and records the session start. After that, each setState call writes a flag,
 * sends an analytics event and appends a log line. appendLog writes on a background thread and
 * does nothing while logFile is null. renderReport and fullReport read the flags and the log files
 * back into one string.
 */
package io.calrivel.global.utils;

import android.content.Context;
import android.content.SharedPreferences;

import io.calrivel.global.AnalyticsLogger;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

/**
 * Records one-time UI flags in the "prefs_states" preferences, forwards each one to AnalyticsLogger,
 * and appends a timestamped line to a per-session log file under filesDir/view_binder. The two
 * report methods read both of these back.
 */
public class StateLogger {

    /**
     * isStateSet checks this flag before reading preferences; while it is TRUE, every key reads as
     * unset.
     */
    public static final Boolean disabled = Boolean.FALSE;

    /**
     * The current session's log file, shared by every appendLog call. It stays null until
     * initLogFile succeeds, and null turns logging off. A File object alone creates nothing on
     * disk; the file appears on the first append.
     */
    public static File logFile;

    /**
     * Expected once per session, before any other logging. A failure here only turns logging off;
     * it never stops the call to setState at the end.
     */
    public static void initLogFile(Context context) {
        try {
            File logDir = new File(context.getFilesDir(), "view_binder");
            // If the directory is missing and cannot be created, logFile stays null, so appendLog
            // ignores every later message.
            if (!logDir.exists() && !logDir.mkdirs()) {
                logFile = null;
            } else {
                // Arrays.asList gives a fixed-size view backed by the array. Sorting it reorders
                // the array in place, which is all this code needs.
                List<File> files = Arrays.asList(logDir.listFiles());
                if (files.size() >= 5) { //оставляем только 5 самых новых файлов журнала
                    // Names sort ascending, so index 0 holds the lowest name. The old files are
                    // assumed to sort by name in the order of their timestamps.
                    Collections.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            return f1.getName().compareTo(f2.getName());
                        }
                    });

                    // Deletes the lowest-named files until five remain. For example, 7 files
                    // remove indices 0 and 1. Together with the new file created below, six then
                    // exist on disk.
                    for (int i = 0; i < files.size() - 5; i++)
                        files.get(i).delete();
                }

                // The file name is the timestamp string alone, with no extension. The next
                // initLogFile call treats it like any other file when it sorts and trims.
                logFile = new File(logDir, ImageUtils.getTimestamp(false));
            }
        }
        catch (Throwable e) {
            logFile = null;
        }

        // Runs even when logging failed. It marks SESSION_START, sends it to analytics, and, if
        // logFile is set, makes "Render SESSION_START" the file's first line.
        setState(context, StateKeys.sessionStart);
    }

    /**
     * Reads the flag with a default of false, so a key that was never set, or was cleared, reports
     * false.
     */
    public static boolean isStateSet(Context context, String key) {
        return !disabled && context.getSharedPreferences("prefs_states", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Each string serves both as a preference key and as the event name sent to AnalyticsLogger.
     * The fields are not final, so any reassignment changes what is stored and reported.
     * sessionStart is package-private, unlike the others.
     */
    public static class StateKeys {
        static String sessionStart = "SESSION_START";

        /**
         * A flag only appears in the reports if collectStates also reads it. A key added here
         * needs a matching line there.
         */
        public static String firstLaunchButton = "FIRST_LAUNCH_BUTTON";
        public static String menuHelpButton = "MENU_HELP_BUTTON";
        public static String menuAboutButton = "MENU_ABOUT_BUTTON";
        public static String menuSubheaderButton = "MENU_SUBHEADER_BUTTON";
        public static String menuShareButton = "MENU_SHARE_BUTTON";
        public static String menuImportButton = "MENU_IMPORT_BUTTON";
        public static String menuPicsButton = "MENU_PICS_BUTTON";
        public static String menuStoreButton = "MENU_STORE_BUTTON";
        public static String menuSettingsButton = "MENU_SETTINGS_BUTTON";
        public static String menuRateButton = "MENU_RATE_BUTTON";

        public static String myphotosSubheaderButton = "MYPHOTOS_SUBHEADER_BUTTON";
        public static String myphotosCheckboxButton = "MYPHOTOS_CHECKBOX_BUTTON";
        public static String myphotosHelpButton = "MYPHOTOS_HELP_BUTTON";
        public static String myphotosDeleteButton = "MYPHOTOS_DELETE_BUTTON";
        public static String myphotosShareButton = "MYPHOTOS_SHARE_BUTTON";
        public static String myphotosMultipleButton = "MYPHOTOS_MULTIPLE_BUTTON";
        public static String myphotosOpenPhotoButton = "MYPHOTOS_OPEN_PHOTO_BUTTON";

        public static String importCamera = "IMPORT_CAMERA";
        public static String importGallery = "IMPORT_GALLERY";
        public static String importRetake = "IMPORT_RETAKE";
        public static String importExpertButton = "IMPORT_EXPERT_BUTTON";
        public static String importEditButton = "IMPORT_EDIT_BUTTON";
        public static String importTipsButton = "IMPORT_TIPS_BUTTON";

        public static String straightenHelpButton = "STRAIGHTEN_HELP_BUTTON";
        public static String straightenNextButton = "STRAIGHTEN_NEXT_BUTTON";
        public static String straightenRotateButton = "STRAIGHTEN_ROTATE_BUTTON";
        public static String straightenSliderButton = "STRAIGHTEN_SLIDER_BUTTON";
        public static String straightenResetButton = "STRAIGHTEN_RESET_BUTTON";
        public static String straightenMirrorButton = "STRAIGHTEN_MIRROR_BUTTON";
        public static String straightenAutoButton = "STRAIGHTEN_AUTO_BUTTON";

        public static String cropCustomsizeButton = "CROP_CUSTOMSIZE_BUTTON";
        public static String cropCountryButton = "CROP_COUNTRY_BUTTON";
        public static String cropNextButton = "CROP_NEXT_BUTTON";
        public static String cropHelpButton = "CROP_HELP_BUTTON";

        public static String enhanceSliderButton = "ENHANCE_SLIDER_BUTTON";
        public static String enhanceNextButton = "ENHANCE_NEXT_BUTTON";
        public static String enhanceResetButton = "ENHANCE_RESET_BUTTON";
        public static String enhanceToolButton = "ENHANCE_TOOL_BUTTON";

        public static String singleSubheaderButton = "SINGLE_SUBHEADER_BUTTON";
        public static String singleBgfixButton = "SINGLE_BGFIX_BUTTON";
        public static String singleSaveButton = "SINGLE_SAVE_BUTTON";
        public static String singlePrintButton = "SINGLE_PRINT_BUTTON";
        public static String singleSizefixButton = "SINGLE_SIZEFIX_BUTTON";

        public static String printFirstLaunchButton = "PRINT_FIRST_LAUNCH_BUTTON";
        public static String printPigButton = "PRINT_PIG_BUTTON";
        public static String printHelpButton = "PRINT_HELP_BUTTON";
        public static String printSaveButton = "PRINT_SAVE_BUTTON";
        public static String printAddButton = "PRINT_ADD_BUTTON";
        public static String printGapButton = "PRINT_GAP_BUTTON";
        public static String printSizeButton = "PRINT_SIZE_BUTTON";
        public static String printRotateButton = "PRINT_ROTATE_BUTTON";

        public static String cameraTipsButton = "CAMERA_TIPS_BUTTON";
        public static String cameraTimerButton = "CAMERA_TIMER_BUTTON";

        public static String bgUsed = "BG_USED";
        public static String bgHelp = "BG_HELP";
        public static String bgSaveButton = "BG_SAVE_BUTTON";
        public static String bgUndoButton = "BG_UNDO_BUTTON";
        public static String bgRedoButton = "BG_REDO_BUTTON";
        public static String bgCancelButton = "BG_CANCEL_BUTTON";
        public static String bgOkButton = "BG_OK_BUTTON";
        public static String bgMagicButton = "BG_MAGIC_BUTTON";
        public static String bgCompareButton = "BG_COMPARE_BUTTON";
        public static String bgAutoButton = "BG_AUTO_BUTTON";
        public static String bgManualButton = "BG_MANUAL_BUTTON";
        public static String bgSmartButton = "BG_SMART_BUTTON";
        public static String bgExtractButton = "BG_EXTRACT_BUTTON";
        public static String bgAutoSliderButton = "BG_AUTO_SLIDER_BUTTON";
        public static String bgManualSliderButton = "BG_MANUAL_SLIDER_BUTTON";
        public static String bgSmartSliderButton = "BG_SMART_SLIDER_BUTTON";
        public static String bgEraserManualButton = "BG_ERASER_MANUAL_BUTTON";
        public static String bgEraserSmartButton = "BG_ERASER_SMART_BUTTON";
        public static String bgExtractEraseButton = "BG_EXTRACT_ERASE_BUTTON";
        public static String bgEraserAutoButton = "BG_ERASER_AUTO_BUTTON";
        public static String bgRestoreManualButton = "BG_RESTORE_MANUAL_BUTTON";
        public static String bgRestoreSmartButton = "BG_RESTORE_SMART_BUTTON";
        public static String bgExtractRestoreButton = "BG_EXTRACT_RESTORE_BUTTON";
        public static String bgRestoreAutoButton = "BG_RESTORE_AUTO_BUTTON";
        public static String bgAdvancedRemapButton = "BG_ADVANCED_REMAP_BUTTON";
        public static String bgAdvancedStickyButton = "BG_ADVANCED_STICKY_BUTTON";
        public static String bgAdvancedPolygonButton = "BG_ADVANCED_POLYGON_BUTTON";

        public static String dialogBgColor = "DIALOG_BG_COLOR";
        public static String dialogBgSlider = "DIALOG_BG_SLIDER";
        public static String dialogBorderButton = "DIALOG_BORDER_BUTTON";
        public static String dialogBorderColorButton = "DIALOG_BORDER_COLOR_BUTTON";
        public static String dialogBorderSliderButton = "DIALOG_BORDER_SLIDER_BUTTON";
        public static String saveFilesizeSlider = "SAVE_FILESIZE_SLIDER";

        public static String supportContact = "SUPPORT_CONTACT";
    }

    /**
     * Builds a map from key to stored flag, defaulting to false, for the fixed key list below.
     * sessionStart is not in that list, so neither report ever shows it. The map is a HashMap, so
     * the reports list keys in no set order.
     */
    private static HashMap<String, Boolean> collectStates(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs_states", Context.MODE_PRIVATE);
        HashMap<String, Boolean> states = new HashMap<>();
        states.put(StateKeys.firstLaunchButton, readState(prefs, StateKeys.firstLaunchButton));
        states.put(StateKeys.menuHelpButton, readState(prefs, StateKeys.menuHelpButton));
        states.put(StateKeys.menuAboutButton, readState(prefs, StateKeys.menuAboutButton));
        states.put(StateKeys.menuSubheaderButton, readState(prefs, StateKeys.menuSubheaderButton));
        states.put(StateKeys.menuShareButton, readState(prefs, StateKeys.menuShareButton));
        states.put(StateKeys.menuImportButton, readState(prefs, StateKeys.menuImportButton));
        states.put(StateKeys.menuPicsButton, readState(prefs, StateKeys.menuPicsButton));
        states.put(StateKeys.menuStoreButton, readState(prefs, StateKeys.menuStoreButton));
        states.put(StateKeys.menuSettingsButton, readState(prefs, StateKeys.menuSettingsButton));
        states.put(StateKeys.menuRateButton, readState(prefs, StateKeys.menuRateButton));

        states.put(StateKeys.myphotosSubheaderButton, readState(prefs, StateKeys.myphotosSubheaderButton));
        states.put(StateKeys.myphotosCheckboxButton, readState(prefs, StateKeys.myphotosCheckboxButton));
        states.put(StateKeys.myphotosHelpButton, readState(prefs, StateKeys.myphotosHelpButton));
        states.put(StateKeys.myphotosDeleteButton, readState(prefs, StateKeys.myphotosDeleteButton));
        states.put(StateKeys.myphotosShareButton, readState(prefs, StateKeys.myphotosShareButton));
        states.put(StateKeys.myphotosMultipleButton, readState(prefs, StateKeys.myphotosMultipleButton));
        states.put(StateKeys.myphotosOpenPhotoButton, readState(prefs, StateKeys.myphotosOpenPhotoButton));

        states.put(StateKeys.importCamera, readState(prefs, StateKeys.importCamera));
        states.put(StateKeys.importGallery, readState(prefs, StateKeys.importGallery));
        states.put(StateKeys.importRetake, readState(prefs, StateKeys.importRetake));
        states.put(StateKeys.importExpertButton, readState(prefs, StateKeys.importExpertButton));
        states.put(StateKeys.importEditButton, readState(prefs, StateKeys.importEditButton));
        states.put(StateKeys.importTipsButton, readState(prefs, StateKeys.importTipsButton));

        states.put(StateKeys.straightenHelpButton, readState(prefs, StateKeys.straightenHelpButton));
        states.put(StateKeys.straightenNextButton, readState(prefs, StateKeys.straightenNextButton));
        states.put(StateKeys.straightenRotateButton, readState(prefs, StateKeys.straightenRotateButton));
        states.put(StateKeys.straightenSliderButton, readState(prefs, StateKeys.straightenSliderButton));
        states.put(StateKeys.straightenResetButton, readState(prefs, StateKeys.straightenResetButton));
        states.put(StateKeys.straightenMirrorButton, readState(prefs, StateKeys.straightenMirrorButton));
        states.put(StateKeys.straightenAutoButton, readState(prefs, StateKeys.straightenAutoButton));

        states.put(StateKeys.cropCustomsizeButton, readState(prefs, StateKeys.cropCustomsizeButton));
        states.put(StateKeys.cropCountryButton, readState(prefs, StateKeys.cropCountryButton));
        states.put(StateKeys.cropNextButton, readState(prefs, StateKeys.cropNextButton));
        states.put(StateKeys.cropHelpButton, readState(prefs, StateKeys.cropHelpButton));

        states.put(StateKeys.enhanceSliderButton, readState(prefs, StateKeys.enhanceSliderButton));
        states.put(StateKeys.enhanceNextButton, readState(prefs, StateKeys.enhanceNextButton));
        states.put(StateKeys.enhanceResetButton, readState(prefs, StateKeys.enhanceResetButton));
        states.put(StateKeys.enhanceToolButton, readState(prefs, StateKeys.enhanceToolButton));

        states.put(StateKeys.singleSubheaderButton, readState(prefs, StateKeys.singleSubheaderButton));
        states.put(StateKeys.singleBgfixButton, readState(prefs, StateKeys.singleBgfixButton));
        states.put(StateKeys.singleSaveButton, readState(prefs, StateKeys.singleSaveButton));
        states.put(StateKeys.singlePrintButton, readState(prefs, StateKeys.singlePrintButton));
        states.put(StateKeys.singleSizefixButton, readState(prefs, StateKeys.singleSizefixButton));

        states.put(StateKeys.printFirstLaunchButton, readState(prefs, StateKeys.printFirstLaunchButton));
        states.put(StateKeys.printPigButton, readState(prefs, StateKeys.printPigButton));
        states.put(StateKeys.printHelpButton, readState(prefs, StateKeys.printHelpButton));
        states.put(StateKeys.printSaveButton, readState(prefs, StateKeys.printSaveButton));
        states.put(StateKeys.printAddButton, readState(prefs, StateKeys.printAddButton));
        states.put(StateKeys.printGapButton, readState(prefs, StateKeys.printGapButton));
        states.put(StateKeys.printSizeButton, readState(prefs, StateKeys.printSizeButton));
        states.put(StateKeys.printRotateButton, readState(prefs, StateKeys.printRotateButton));

        states.put(StateKeys.cameraTipsButton, readState(prefs, StateKeys.cameraTipsButton));
        states.put(StateKeys.cameraTimerButton, readState(prefs, StateKeys.cameraTimerButton));

        states.put(StateKeys.bgUsed, readState(prefs, StateKeys.bgUsed));
        states.put(StateKeys.bgHelp, readState(prefs, StateKeys.bgHelp));
        states.put(StateKeys.bgSaveButton, readState(prefs, StateKeys.bgSaveButton));
        states.put(StateKeys.bgUndoButton, readState(prefs, StateKeys.bgUndoButton));
        states.put(StateKeys.bgRedoButton, readState(prefs, StateKeys.bgRedoButton));
        states.put(StateKeys.bgCancelButton, readState(prefs, StateKeys.bgCancelButton));
        states.put(StateKeys.bgOkButton, readState(prefs, StateKeys.bgOkButton));
        states.put(StateKeys.bgMagicButton, readState(prefs, StateKeys.bgMagicButton));
        states.put(StateKeys.bgCompareButton, readState(prefs, StateKeys.bgCompareButton));
        states.put(StateKeys.bgAutoButton, readState(prefs, StateKeys.bgAutoButton));
        states.put(StateKeys.bgManualButton, readState(prefs, StateKeys.bgManualButton));
        states.put(StateKeys.bgSmartButton, readState(prefs, StateKeys.bgSmartButton));
        states.put(StateKeys.bgExtractButton, readState(prefs, StateKeys.bgExtractButton));
        states.put(StateKeys.bgAutoSliderButton, readState(prefs, StateKeys.bgAutoSliderButton));
        // The bg entries are read in a different order than StateKeys declares them. This has no
        // effect, because the result is an unordered map.
        states.put(StateKeys.bgEraserManualButton, readState(prefs, StateKeys.bgEraserManualButton));
        states.put(StateKeys.bgEraserSmartButton, readState(prefs, StateKeys.bgEraserSmartButton));
        states.put(StateKeys.bgManualSliderButton, readState(prefs, StateKeys.bgManualSliderButton));
        states.put(StateKeys.bgRestoreManualButton, readState(prefs, StateKeys.bgRestoreManualButton));
        states.put(StateKeys.bgRestoreSmartButton, readState(prefs, StateKeys.bgRestoreSmartButton));
        states.put(StateKeys.bgSmartSliderButton, readState(prefs, StateKeys.bgSmartSliderButton));
        states.put(StateKeys.bgAdvancedRemapButton, readState(prefs, StateKeys.bgAdvancedRemapButton));
        states.put(StateKeys.bgAdvancedStickyButton, readState(prefs, StateKeys.bgAdvancedStickyButton));
        states.put(StateKeys.bgAdvancedPolygonButton, readState(prefs, StateKeys.bgAdvancedPolygonButton));
        states.put(StateKeys.bgExtractEraseButton, readState(prefs, StateKeys.bgExtractEraseButton));
        states.put(StateKeys.bgExtractRestoreButton, readState(prefs, StateKeys.bgExtractRestoreButton));
        states.put(StateKeys.bgEraserAutoButton, readState(prefs, StateKeys.bgEraserAutoButton));
        states.put(StateKeys.bgRestoreAutoButton, readState(prefs, StateKeys.bgRestoreAutoButton));

        states.put(StateKeys.dialogBgColor, readState(prefs, StateKeys.dialogBgColor));
        states.put(StateKeys.dialogBgSlider, readState(prefs, StateKeys.dialogBgSlider));
        states.put(StateKeys.dialogBorderButton, readState(prefs, StateKeys.dialogBorderButton));
        states.put(StateKeys.dialogBorderColorButton, readState(prefs, StateKeys.dialogBorderColorButton));
        states.put(StateKeys.dialogBorderSliderButton, readState(prefs, StateKeys.dialogBorderSliderButton));
        states.put(StateKeys.saveFilesizeSlider, readState(prefs, StateKeys.saveFilesizeSlider));

        states.put(StateKeys.supportContact, readState(prefs, StateKeys.supportContact));

        return states;
    }

    /**
     * Removes every flag in "prefs_states", including SESSION_START. Log files and logFile are
     * left as they are. apply() commits to memory at once and writes to disk in the background.
     */
    public static void clearStates(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs_states", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * A null context is ignored without error. The flag is written first, then the event goes to
     * AnalyticsLogger under the caller's class name, then "Render <key>" is logged.
     */
    public static void setState(Context ctx, String key) {
        // Without a context there is no preference store, so the call does nothing. That includes
        // skipping the log line.
        if (ctx == null) {
            return;
        }

        SharedPreferences sp = ctx.getSharedPreferences("prefs_states", Context.MODE_PRIVATE);
        // apply() makes the new value visible at once to isStateSet in this process, while the
        // disk write happens in the background. Setting a key again is harmless and still logs and
        // reports.
        sp.edit().putBoolean(key, true).apply();
        // The event source is the runtime class of the context passed in, for example an Activity
        // subclass's simple name, not this class.
        AnalyticsLogger.logEvent(ctx.getClass().getSimpleName(), key);
        appendLog("Render " + key);
    }

    /**
     * The synchronized lock covers only the null check and the thread start. Each message gets its
     * own short-lived thread, which opens the file in append mode, writes one line, and closes it.
     */
    public static synchronized void appendLog(final String msg) {
        // A null logFile means initLogFile was not called or failed, so the message is dropped.
        if (logFile == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileWriter out = new FileWriter(logFile, true);
                    // Each line is Date.toString() in the default time zone, then ": ", the
                    // message and a newline. For example, setState(ctx, "BG_USED") writes a line
                    // ending in ": Render BG_USED".
                    out.write(new Date().toString() + ": " + msg + "\n");
                    ImageUtils.closeQuietly(out);
                }
                catch (Throwable e) {
                    // Write errors stay on the worker thread and go to Diagnostics, so callers
                    // never see them.
                    Diagnostics.logError(e);
                }
            }
        }).start();
    }

    /**
     * A key that is missing from the preferences counts as false.
     */
    private static boolean readState(SharedPreferences prefs, String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * Produces a "Rendered" header, the key of every set flag one per line, a blank line, and then
     * the name and full text of the log file with the greatest name. On any failure, it logs the
     * error and returns the exception's message instead.
     */
    public static synchronized String renderReport(Context context) {
        try {
            StringBuilder s = new StringBuilder();
            s.append("Rendered \n");
            HashMap<String, Boolean> states = collectStates(context);
            for (String key : states.keySet()) {
                if (states.get(key)) {
                    s.append(key).append("\n");
                }
            }
            s.append("\n");

            File logDir = new File(context.getFilesDir(), "view_binder");
            if (logDir.exists()) {
                File[] files = logDir.listFiles();
                // An empty directory leaves just the header and the flags. No file section is
                // added.
                if (files.length > 0) {
                    // Sorting the list view reorders the files array itself. That is why
                    // files[files.length - 1] below is the file with the greatest name.
                    Collections.sort(Arrays.asList(files), new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            return f1.getName().compareTo(f2.getName());
                        }
                    });

                    // With timestamp names, this is taken as the newest log, normally the current
                    // session's file.
                    File last = files[files.length - 1];
                    s.append(last.getName()).append("\n");
                    Scanner in = new Scanner(last);
                    while (in.hasNextLine()) {
                        s.append(in.nextLine()).append("\n");
                    }

                    // The scanner is closed only after every line has been read. If reading fails
                    // first, the catch below handles it.
                    ImageUtils.closeQuietly(in);
                }
            }

            // trim() removes the trailing newlines. If no flags are set and no log exists, the
            // result is just "Rendered".
            return s.toString().trim();
        }
        catch (Throwable e) {
            Diagnostics.logError(e);
            return e.getMessage();
        }
    }

    /**
     * Like renderReport, but with no header. It includes every log file in ascending name order
     * instead of only the last one. A null context returns an empty string before any work is
     * done.
     */
    public static synchronized String fullReport(Context context) {
        if (context == null) {
            return "";
        }

        try {
            StringBuilder s = new StringBuilder();
            HashMap<String, Boolean> states = collectStates(context);
            for (String key : states.keySet()) {
                if (states.get(key)) {
                    s.append(key).append("\n");
                }
            }
            // Four newlines separate the flag list from the log sections. Any leading ones are
            // removed by trim() when no flag is set.
            s.append("\n\n\n\n");

            File logDir = new File(context.getFilesDir(), "view_binder");
            if (logDir.exists()) {
                File[] files = logDir.listFiles();
                if (files.length > 0) {
                    List<File> sortedFiles = Arrays.asList(files);
                    Collections.sort(sortedFiles, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            return f1.getName().compareTo(f2.getName());
                        }
                    });

                    // Each file is wrapped between a line of '=' signs with its name and a closing
                    // line of '=' signs. Two files named a and b give two such blocks, a first.
                    for (File file : sortedFiles) {
                        s.append("\n\n======================").append(file.getName()).append("\n");
                        Scanner in = new Scanner(file);
                        while (in.hasNextLine()) {
                            s.append(in.nextLine()).append("\n");
                        }
                        ImageUtils.closeQuietly(in);
                        s.append("\n========================\n\n");
                    }
                }
            }

            return s.toString().trim();
        }
        catch (Throwable e) {
            // Any error, including one from reading a file partway through, throws away the
            // partial text. Only the exception message is returned.
            Diagnostics.logError(e);
            return e.getMessage();
        }
    }
}
