/*
 * Keeps bitmaps by URL in three places: a memory map, image files on disk, and a JSON map of store
 * times saved under one preference key. getAsset looks in memory, then in a file named after the
 * URL's last path segment, then downloads, and storeAsset records whatever it found in memory and
 * in the time map. initialize refills memory from the saved map through loadFromDisk, deleting
 * files past fourteen days. getAsset and contains lock the instance, while getInstance and
 * downloadBitmap lock the class.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ImageCache {

    private volatile static ImageCache instance = null;

    /**
     * Preference key whose value is a JSON object mapping each asset URL to the millisecond time
     * it was last stored.
     */
    private String assetsKey = PreferenceStore.appPackage + ".assets.cache";

    private Map assets = new HashMap();

    /**
     * Set on the first memory miss so updateLastInteraction(2L) runs only once per instance.
     */
    private boolean fetchStarted = false;

    private void storeAsset(String assetName, Bitmap bitmap, boolean isBitmapFetchFromNetwork) {
        try {
            assets.put(assetName, bitmap);

            JSONObject assetsJson;
            try {
                // A missing or unparsable saved map starts a fresh one, so earlier store times are
                // dropped on the next write.
                Object value = PreferenceStore.getInstance().getValue(assetsKey);

                if (value != null) {
                    assetsJson = new JSONObject(value.toString());
                } else {
                    assetsJson = new JSONObject();
                }
            } catch (Exception err) {
                SdkLogger.logWithPriority("storeAsset - no shared-p --> new" + err.getLocalizedMessage(), this.getClass().getName(), Log.INFO);
                assetsJson = new JSONObject();
            }

            long timestamp = System.currentTimeMillis();
            assetsJson.put(assetName, timestamp);
            // Only downloads are written to disk; a disk hit just refreshes its timestamp, which
            // restarts its fourteen-day lifetime.
            if (isBitmapFetchFromNetwork) {
                String filename = getFileName(assetName);
                ImageStorage.saveImage(ABBI.getApp(), bitmap, filename);
            }

            ABBI.setVariable(assetsKey, assetsJson.toString());

        } catch (Exception err) {
            SdkLogger.logWithPriority("===ERR Failed storeAsset :" + err.getLocalizedMessage(), this.getClass().getName(), Log.INFO);
        }
    }

    public synchronized static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * Blocks the calling thread on the task's get() until the download finishes; any failure,
     * including interruption, is logged and yields null.
     */
    public synchronized static Bitmap downloadBitmap(String url) {
        SdkLogger.logDebug("called with url: %s", url);

        Bitmap bm = null;
        try {
            BitmapDownloadTask task = new BitmapDownloadTask();
            bm = (Bitmap) task.execute(url).get();
        } catch (Exception e) {
            SdkLogger.logError("Failed getting bitmap. url: %s\nmessage: %s.\nstacktrace: %s", url, e.getMessage(), e.getStackTrace());
        }

        return bm;
    }

    private void loadFromDisk() {
        SdkLogger.logWithPriority("initAssetsCache", this.getClass().getName(), Log.INFO);

        try {
            // When no map is saved and getValue gives null, toString throws; the outer catch logs
            // it and memory stays empty.
            JSONObject assetsJson = new JSONObject(PreferenceStore.getInstance().getValue(assetsKey).toString());
            if (assetsJson != null) {
                SdkLogger.logWithPriority("initAssetsCache - assets found " + assetsJson.toString(), this.getClass().getName(), Log.INFO);
                Iterator<String> itr = assetsJson.keys();
                while (itr.hasNext()) {
                    String assetKey = itr.next();

                    try {
                        String filename = getFileName(assetKey);
                        Bitmap bmp = ImageStorage.loadImage(ABBI.getApp(), filename);
                        if (bmp != null) {

                            // 14 day cache
                            long timestamp = assetsJson.optLong(assetKey, 0);
                            // 24 * 3600 * 1000 * 14 = 1,209,600,000 ms, small enough for int
                            // arithmetic; an asset stored at T stays loadable until T plus that
                            // span, and one whose time reads as 0 is already expired and deleted.
                            long expiryTime = timestamp + (24 * 3600 * 1000 * 14);

                            if (expiryTime > System.currentTimeMillis()) {
                                SdkLogger.logWithPriority("Asset Found in disk :" + filename, this.getClass().getName(), Log.INFO);
                                assets.put(assetKey, bmp);
                            } else {
                                ImageStorage.deleteImage(ABBI.getApp(), filename);
                            }

                        }
                    } catch (Exception err) {
                        SdkLogger.logWithPriority("===ERR Failed to load asset from disk :" + assetKey + ", err " + err.getLocalizedMessage(), this.getClass().getName(), Log.INFO);
                    }
                }
            } else {
                SdkLogger.logWithPriority("Assets cache was not Found", this.getClass().getName(), Log.INFO);
            }
        } catch (Exception err) {
            SdkLogger.logWithPriority("===== ERR initAssetsCache  , err " + err.getLocalizedMessage(), this.getClass().getName(), Log.INFO);
        }
    }

    /**
     * Keeps the text after the last slash: "a/b/c.png" gives "c.png", "a/b/" gives "b" because
     * split drops trailing empty strings, a string with no slash comes back whole, and null comes
     * back null through the catch.
     */
    private String getFileName(String url) {
        try {
            String[] parts = url.split("\\/");
            url = parts[parts.length - 1];
        } catch (Exception err) {

        }
        return url;
    }

    public void initialize() {
        loadFromDisk();
    }

    public synchronized boolean contains(String key) {
        return assets.containsKey(key);
    }

    /**
     * Memory is keyed by the full URL while the disk file uses only its last segment, so URLs
     * ending in the same segment share one file.
     */
    public synchronized Bitmap getAsset(String url) {
        boolean isBitmapFetchFromNetwork = false;
        String filename = getFileName(url);

        // first , look in the cache
        Bitmap bitmap = (Bitmap) assets.get(url);
        if (bitmap != null) {
            SdkLogger.logWithPriority("Asset Found in cache :" + filename, this.getClass().getName(), Log.INFO);
        } else {
            if (!fetchStarted) {
                fetchStarted = true;

                RealtimeSampler.getInstance().updateLastInteraction(2L);
            }
            // then, look in the disk.
            bitmap = ImageStorage.loadImage(ABBI.getApp(), filename);

            if (bitmap != null) {
                SdkLogger.logWithPriority("Asset Found in disk :" + filename, this.getClass().getName(), Log.INFO);
            } else {
                SdkLogger.logWithPriority("Fetch Asset from URI :" + filename, this.getClass().getName(), Log.INFO);
                // finally, fetch from URL
                bitmap = downloadBitmap(url);
                isBitmapFetchFromNetwork = true;
            }

            // A null from every source is not stored, so the next call for that URL tries disk and
            // network again.
            if (bitmap != null) {
                storeAsset(url, bitmap, isBitmapFetchFromNetwork);
            }
        }

        return bitmap;
    }
}
