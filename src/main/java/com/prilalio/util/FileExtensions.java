/*
 * Classifies a path by its extension, matching case-insensitively against fixed suffix lists.
 */
package com.prilalio.util;

import java.util.Locale;

public class FileExtensions {

    /**
     * Holds exactly the entries of simpleAudioExtensions and compressedAudioExtensions combined.
     */
    private static String[] audioExtensions = { ".wav",  ".caf", ".3gp", ".mp3",  ".mp4", ".aac", ".m4a", ".m4b", ".m4p", ".wma" };
    private static String[] simpleAudioExtensions = { ".wav",  ".caf", ".mp3" };
    private static String[] compressedAudioExtensions = { ".3gp",  ".mp4", ".aac", ".m4a", ".m4b", ".m4p", ".wma" };
    private static String[] imageExtensions = { ".png", ".jpg", ".jpeg", ".gif", ".tif", ".tiff", ".bmp" };
    private static String[] projectExtensions = { ".audionote", ".rtfd" };
    private static String[] documentExtensions = { ".pdf" };

    public static boolean isAudioFile(String path) {
        // Locale.US keeps lower-casing independent of the device locale, so "SONG.MP3" matches
        // ".mp3" on every device.
        path = path.toLowerCase(Locale.US);
        boolean audio = false;
        for (String ext : audioExtensions) {
            // The suffix includes the dot, so "x.mp3" matches and "xmp3" does not.
            if (path.endsWith(ext)) {
                audio = true;
                break;
            }
        }
        return audio;
    }

    public static boolean isImageFile(String path) {
        path = path.toLowerCase(Locale.US);
        boolean image = false;
        for (String ext : imageExtensions) {
            if (path.endsWith(ext)) {
                image = true;
                break;
            }
        }
        return image;
    }

}
