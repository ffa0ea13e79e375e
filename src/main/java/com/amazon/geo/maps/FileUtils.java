package com.amazon.geo.maps;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Interface for file utilities used by FileDownloader and DownloadFileTask.
 */
interface FileUtils {

    /**
     * Open a "private" file associated with our app for input.
     * 
     * @param context
     * @param localFileName The name of the file to open
     * @return An InputStream, from which bytes can be read from the file.
     * @throws IOException if the file cannot be found.
     */
    InputStream openLocalFileForInput(Context context, String localFileName) throws IOException;

    /**
     * Open a "private" file associated with our app for output.
     * 
     * @param context
     * @param localFileName The name of the file to open
     * @return An OutputStream, to which bytes can be written to the file.
     * @throws IOException if the file cannot be found.
     */
    OutputStream openLocalFileForOutput(Context context, String localFileName) throws IOException;

    /**
     * Remove a file associated with our app from the filesystem.
     * 
     * @param context
     * @param localFileName The name of the file to remove
     * @return true if success, false is failed
     */
    boolean deleteLocalFile(Context context, String localFileName);

    /**
     * Get a file from a URL. It is up to the caller to manage the statusCode.
     * 
     * @param url
     * @param statusCode.value - filled in by this method with the HTTP response code
     * @return the input stream to read the contents of a file. null if error ocurred
     * @throws IOException
     */
    InputStream openRemoteFileForInput(URL url, MutableInt statusCode) throws IOException;

    /**
     * Get the last date this filename was modified.
     * 
     * @param context
     * @param localFileName
     * @return time in milliseconds since Jan 1, 1970, 00:00:00.000 GMT
     */
    long getLastModifiedDate(Context context, String localFileName);

    /**
     * Get the size in bytes of the specified filename.
     * 
     * @param context
     * @param localFileName
     * @return file size in bytes
     */
    long getFileSize(Context context, String localFileName);

}
