/*
 * Callback for a finished or cancelled download, keyed by destination file name.
 */
package com.amazon.geo.maps;

interface FileDownloadListener {

    void onDownload(String fileName, boolean success);
    void onCancel(String fileName);
}
