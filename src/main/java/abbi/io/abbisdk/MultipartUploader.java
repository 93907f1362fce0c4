/*
 * Builds a multipart/form-data POST by hand. The constructor opens the connection and its body
 * stream, addFilePart writes one part's headers and raw file bytes, and finishAndReadResponse
 * writes the closing boundary and reads the reply. Calls must come in that order, because
 * finishing closes the writer and no part can follow. Header text passes through the PrintWriter
 * in the given charset, while file bytes go straight to outputStream, so the writer is flushed
 * before the raw bytes to keep them in sequence.
 */
package abbi.io.abbisdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MultipartUploader {
    private final String boundary;
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;
    private HttpURLConnection connection;

    public MultipartUploader(String requestURL, String charset)
            throws IOException {
        this.charset = charset;

        // Produces "===" plus the current milliseconds plus "===", and that text must not appear
        // inside any part.
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true); // indicates POST method
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);

        connection.setRequestProperty("User-Agent", "ACME SDK Agent");

        // Every request property must be set before this call, because getOutputStream connects.
        outputStream = connection.getOutputStream();

        // autoFlush acts only on println, printf and format, so the append calls below flush by
        // hand.
        writer = new PrintWriter(
                new OutputStreamWriter(outputStream, charset),
                true);
    }

    public void addFilePart(String fieldName, File uploadFile)
            throws IOException {
        // The part's filename and its guessed Content-Type come from this fixed name, not from
        // uploadFile.
        String fileName = "screenshot.png";
        writer.append("--" + boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"").append("\r\n");
        writer.append(
                "Content-Type: "
                        + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        writer.flush();

        // Copies the file in 4096-byte chunks straight to outputStream, bypassing the writer's
        // charset encoding.
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        writer.append("\r\n");
        writer.flush();
    }

    public List finishAndReadResponse() throws IOException {
        List<String> response = new ArrayList<String>();

        // Ends the last part with a CRLF, then writes the final "--" boundary "--" marker.
        writer.append("\r\n").flush();
        writer.append("--" + boundary + "--").append("\r\n");
        // Closing the writer closes the request body.
        writer.close();

        // Sends the request and waits; any status but 200 becomes an IOException carrying the
        // code.
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            connection.disconnect();
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }

        return response;
    }
}
