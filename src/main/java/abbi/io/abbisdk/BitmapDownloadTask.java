/*
 * Downloads an image off the calling thread: doInBackground hands its parameters to fetchBitmap,
 * which treats the first one's toString as a URL, reads the response through a buffered stream and
 * decodes it into a Bitmap, returning null if connecting or reading throws an IOException.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class BitmapDownloadTask extends AsyncTask {

    protected Bitmap fetchBitmap(Object... params) {
        Bitmap bm = null;
        String url = null;
        try {
            url = params[0].toString();
            URL bitmapUrl = new URL(url);

            URLConnection connection = bitmapUrl.openConnection();

            connection.connect();
            InputStream input = connection.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(input);

            // decodeStream returns null for bytes it cannot decode, so a null result covers both
            // bad image data and a failed download.
            bm = BitmapFactory.decodeStream(bufferedInputStream);

            bufferedInputStream.close();
            input.close();
        } catch (IOException e) {
            SdkLogger.logWithPriority("Failed to retrieve image from S3", this.getClass().getName(), Log.ERROR);
        }

        return bm;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchBitmap(params);
    }
}
