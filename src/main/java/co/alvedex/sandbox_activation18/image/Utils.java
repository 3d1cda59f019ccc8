/*
 * Turns a file path into a file-scheme Uri through Uri.fromFile.
 */
package co.alvedex.sandbox_activation18.image;

import android.net.Uri;

import java.io.File;

public class Utils {
    public static Uri getImageUri(String path) {
        return Uri.fromFile(new File(path));
    }
}
