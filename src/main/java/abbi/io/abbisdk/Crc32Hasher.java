package abbi.io.abbisdk;

import android.util.Log;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Computes CRC-32 checksums of strings as decimal text.
 */
public class Crc32Hasher {

    /**
     * Hashes the platform-default charset bytes. The result is the unsigned value as decimal, 0 to
     * 4294967295. Returns an empty string on failure.
     */
    public static String crc32(String str) {
        String strValue = "";
        try {
            //Converting the String to bytes
            byte bytes[] = str.getBytes();
            Checksum checksum = new CRC32();
            // update the current checksum with the specified array of bytes
            checksum.update(bytes, 0, bytes.length);
            // get the current checksum value
            long checksumValue = checksum.getValue();
            strValue = String.valueOf(checksumValue);
        } catch(Exception ex) {
            SdkLogger.logWithPriority("Failed to Encrypt CRC32" + ex.getLocalizedMessage(), Crc32Hasher.class.getName(), Log.ERROR);
        }
        return strValue;
    }
}
