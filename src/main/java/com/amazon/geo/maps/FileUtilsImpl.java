package com.amazon.geo.maps;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is responsible for managing the local files with respect to their local names and
 * locations. This class also directly manages the GET'ing of remote data.
 */
class FileUtilsImpl implements FileUtils {
    private static final String TAG = "Map-FileUtilsImpl";
    private static final boolean DEBUG = false;

    /**
     * This variable references an HttpURLConnection object that is optionally injected as a test.
     * Tests may set this value via the {@link #setHttpURLConnection} method. If this remains null,
     * then {@link #getHttpURLConnection} will create an HttpURLConnection object.
     */
    private volatile HttpURLConnection mInjectedHttpURLConnection;

    /**
     * Open a "private" file associated with our app for input.
     *
     * @param context
     * @param localFileName The name of the file to open.
     * @return An InputStream, from which bytes can be read from the file.
     * @throws IOException if the file cannot be found.
     */
    @Override
    public InputStream openLocalFileForInput(Context context, String localFileName) throws IOException {
        return context.openFileInput(localFileName);
    }

    /**
     * Open a "private" file associated with our app for output.
     *
     * @param context
     * @param localFileName The name of the file to open.
     * @return An OutputStream, to which bytes can be written to the file.
     * @throws IOException if the file cannot be found.
     */
    @Override
    public OutputStream openLocalFileForOutput(Context context, String localFileName)
            throws IOException {
        // Context.MODE_PRIVATE: the file is private to the app, and an existing file is
        // overwritten.
        return context.openFileOutput(localFileName, Context.MODE_PRIVATE);
    }

    /**
     * Remove a file associated with our app from the filesystem.
     * 
     * @param context
     * @param localFileName The name of the file to remove
     * @return true if success, false is failed
     */
    @Override
    public boolean deleteLocalFile(Context context, String localFileName) {
        return context.deleteFile(localFileName);
    }

    /**
     * Get a file from an HTTP URL.
     * 
     * @param url
     * @param statusCode.value - filled in with this HTTP response, see values below
     * @return the input stream to read the contents of a file. null if error ocurred
     * @throws IOException
     */
    @Override
    public InputStream openRemoteFileForInput(URL url, MutableInt statusCode) throws IOException {
        InputStream inputStream = null;
        // Stays -1 when opening the connection or reading the response code throws, because the
        // assignment below is then skipped.
        statusCode.value = -1;

        HttpURLConnection conn = getHttpURLConnection(url);
        int status = conn.getResponseCode();

        switch (status) {
        case HttpURLConnection.HTTP_OK:
            inputStream = conn.getInputStream();
            break;

        // HttpURLConnection throws when asked for the input stream on a 4xx status, so the body
        // is read from the error stream. 403 is reported in statusCode.
        case HttpURLConnection.HTTP_FORBIDDEN:
            try {
                inputStream = conn.getErrorStream();
            } catch (Exception e) {
            }
            break;

        // Every other status, including 3xx since redirects are not followed, yields null with the
        // status reported; no stream is handed on, so the connection is closed here.
        default:
            inputStream = null;
            conn.disconnect();
            break;
        }

        statusCode.value = status;
        return inputStream;
    }

    /**
     * Get the last date this filename was modified.
     * 
     * @param context
     * @param localFileName
     * @return time in milliseconds since Jan 1, 1970, 00:00:00.000 GMT
     */
    @Override
    public long getLastModifiedDate(Context context, String localFileName) {
        // A missing file gives 0 from File.lastModified, and likewise 0 from File.length below.
        File f = new File(context.getFilesDir(), localFileName);
        return f.lastModified();
    }

    /**
     * Get the number of bytes taken by a file.
     * 
     * @param context
     * @param localFileName
     * @return file size, in bytes
     */
    @Override
    public long getFileSize(Context context, String localFileName) {
        File f = new File(context.getFilesDir(), localFileName);
        return f.length();
    }

    /**
     * Returns an HttpURLConnection object that is either created via the URL.openConnection method
     * or is injected for testing purposes.
     *
     * @return An HttpURLConnection.
     */
    private HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        // The volatile field is read once so a concurrent setHttpURLConnection cannot change the
        // connection mid-call. An injected connection is returned unchanged, without the redirect
        // setting.
        HttpURLConnection conn = mInjectedHttpURLConnection;
        if (conn == null) {
            conn = (HttpURLConnection) url.openConnection();
            // Redirects are left to the caller: a 3xx status reaches openRemoteFileForInput's
            // switch and gives a null stream.
            conn.setInstanceFollowRedirects(false);
        }

        return conn;
    }

    /**
     * Injects a mock HttpURLConnection so that the {@link #getHttpURLConnection} returns it
     * instead of the object created by URL.openConnection. This is only used for testing purposes,
     * to override the DownloadFileTask behavior and provide additional mocked test capability.
     *
     * @param conn The HttpURLConnection to inject.
     */
    void setHttpURLConnection(HttpURLConnection conn) {
        // Note: This variable is null, unless a test is running.
        mInjectedHttpURLConnection = conn;
    }
}
