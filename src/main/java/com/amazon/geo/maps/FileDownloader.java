/*
 * Starts a download from a URL into a named file, or cancels one by that name.
 */
package com.amazon.geo.maps;

interface FileDownloader {

    void downloadFile(String sourceUrl, String destinationFileName, FileDownloadListener fileDownloadListener);
    void cancelDownload(String destinationFileName);

}
