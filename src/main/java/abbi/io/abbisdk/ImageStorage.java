/*
 * Reads, writes and deletes bitmaps by file name in the app's private files directory. Each method
 * catches any exception, logs it through SdkLogger and does not rethrow it. A load that fails
 * returns null; a save or delete that fails just leaves the file as it was.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Stores images on disk in "local storage" folder
 */
public class ImageStorage {

    /**
     * Loads a local file into memory
     */
    static public Bitmap loadImage(Context context, String imageName) {
        Bitmap bmp;
        try {
            // The name is resolved inside the private files directory. A missing file throws
            // FileNotFoundException, which the catch below turns into a null result.
            FileInputStream inputStream = context.openFileInput(imageName);
            // decodeStream can also return null without throwing when the bytes are not a
            // decodable image, so callers must handle null either way.
            bmp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception e) {
            SdkLogger.logWithPriority("===ERR getImageBitmap " + imageName + " , err "
                    + e.getLocalizedMessage(), ImageStorage.class.getName(), Log.ERROR);
            bmp = null;
        }
        return bmp;
    }

    /**
     * Saves img into local storage
     */
    static public void saveImage(Context context, Bitmap bitmap, String filename) {
        FileOutputStream outputStream;
        try {
            // MODE_PRIVATE replaces any existing file with the same name instead of appending to
            // it.
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            outputStream.close();
        } catch (Exception e) {
            SdkLogger.logWithPriority("===ERR saveImage FAILED save image " + filename + " , err "
                    + e.getLocalizedMessage(), ImageStorage.class.getName(), Log.ERROR);
        }
    }

    /**
     * Delete image from local storage
     */
    static public void deleteImage(Context context, String filename) {
        try {
            File file = new File(context.getFilesDir(), filename);
            // A name that does not exist is not treated as a failure; only a thrown exception
            // reaches the log.
            file.delete();
        } catch (Exception e) {
            SdkLogger.logWithPriority("===ERR deleteImage FAILED " + filename + " , err "
                    + e.getLocalizedMessage(), ImageStorage.class.getName(), Log.ERROR);
        }
    }
}
