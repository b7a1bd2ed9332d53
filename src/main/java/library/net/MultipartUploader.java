/*
 * Sends a multipart/form-data POST built from a parameter map on an AsyncTask. "url" gives the
 * target. The keys "picture" and "pending_locations_file", in any case, are read as file paths and
 * streamed as file parts; every other entry, "url" included, becomes a text field. The upload
 * starts in the constructor. The background task opens the connection and writes the parts through
 * the shared writer and outputStream fields, then readResponse ends the body and reads the reply,
 * which reaches the ResultCallback on the main thread.
 */
package library.net;

import android.app.Activity;
import android.os.AsyncTask;

import com.br.homodriver.provider.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import library.util.AppUtils;

public class MultipartUploader {

    /**
     * Fixed per instance as "===" + current millis + "===". It separates the parts and must match
     * the boundary named in the Content-Type header.
     */
    private final String boundary;
    private static final String LINE_FEED = "\r\n";
    /**
     * connection, outputStream and writer are set only inside UploadTask.upload. addFilePart,
     * addFormField and readResponse depend on them, so they work only after that setup.
     */
    private HttpURLConnection connection;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;
    private ResultCallback callback;
    private String url;
    private UploadTask uploadTask;
    Map<String, String> params;
    int callbackId;

    public MultipartUploader(Activity activity, Map<String,String> params, int callbackId, ResultCallback callback) {
        this.params=params;
        this.callbackId = callbackId;
        charset = "UTF-8";
        url =params.get("url");
        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";

        // The upload starts here, at construction, once the callback is set. When offline there is
        // no upload and no result is delivered.
        if (AppUtils.isNetworkAvailable(activity)) {

            // The callback is stored only on this path, next to the task start.
            this.callback = callback;
            // The task ignores its argument and reads the url field instead.
            uploadTask=(UploadTask) new UploadTask().execute(new String[]{params.get("url")});
        } else {
            AppUtils.showToast(activity.getResources().getString(R.string.toast_no_internet), activity);
        }

    }

    /**
     * Must be the last step on the stream: it writes the closing boundary and closes the writer
     * before asking for the status. Only status 200 is accepted; any other code, even another 2xx,
     * throws. The body lines are joined with their line breaks dropped, so "a\nb" comes back as
     * "ab".
     */
    public String readResponse() throws IOException {

        String ret = "";

        // request response
        writer.flush();
        // Each part already ends with a line break. The trailing "--" after the boundary marks the
        // end of the multipart body.
        writer.append("--" + boundary + "--").append(LINE_FEED);
        writer.close();

        int status = connection.getResponseCode();

        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {

                ret += line;
            }
            reader.close();
            connection.disconnect();
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }

        return ret;

    }

    /**
     * The part headers go through the writer, but the file bytes go straight to outputStream.
     * Flushing the writer first keeps the buffered headers ahead of the data.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        writer.append(
                "Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            // Copies in 4096-byte chunks; the finally block closes the file even when a write
            // throws.
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        // The line break after the raw bytes ends the part before the next boundary line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * A text part: the value is written as-is in UTF-8 and followed by CRLF.
     */
    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(
                LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    class UploadTask extends AsyncTask {

        protected String upload(String... urls) {

            try {
                try {
                    // Uses the url field; the urls argument is ignored.
                    URL mUrl = new URL(url);
                    connection = (HttpURLConnection) mUrl.openConnection();
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Content-Type",
                            "multipart/form-data; boundary=" + boundary);
                    connection.setRequestProperty("User-Agent", "CodeJava Agent");
                    connection.setRequestProperty("Test", "Bonjour");
                    outputStream = connection.getOutputStream();
                    writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                            true);

                    // The map's iteration order decides the order of the parts in the body.
                    for (String key : params.keySet()) {
                        if (key.equalsIgnoreCase("picture")||key.equalsIgnoreCase("pending_locations_file")) {
                            File file=new File(params.get(key));
                            addFilePart(key, file);
                        } else {
                            addFormField(key, params.get(key));
                        }
                    }

                    return readResponse();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                // Reached only after a caught I/O-type exception. onPostExecute hands "" to the
                // callback on the main thread.
                return "";
            } catch (Exception e) {
                // Any other exception, or an OutOfMemoryError after a GC request, makes the task
                // return null.
                e.printStackTrace();
            } catch (java.lang.OutOfMemoryError e) {
                System.gc();
            }

            return null;
        }

        /**
         * callback can be null only if the caller passed null, since the task runs only on the
         * path that sets it.
         */
        protected void deliverResult(String result) {
            if (callback != null) {
                callback.onResult(result, callbackId);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute received a String[], which Java passes as the varargs array itself, so this
            // cast holds.
            return upload((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread, so the callback can touch UI directly.
            deliverResult((String)o);
        }


    }
}
