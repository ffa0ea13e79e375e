/*
 * Holds the download and storage state of one tile file: whether it is downloading, whether it is
 * on disk, and its size. Fields are volatile so reads need no lock, while setters synchronize on
 * the entry.
 */
package com.amazon.geo.maps;

class TileData {
    final private String mFileName;

    private volatile boolean mDownloading;

    private volatile boolean mOnDisk;

    private volatile long fileSize;

    /**
     * A new entry is neither downloading nor on disk.
     */
    TileData(String fileName) {
        this(fileName, false, false);
    }

    TileData(String fileName, boolean downloading, boolean onDisk) {
        mFileName = fileName;
        mDownloading = downloading;
        mOnDisk = onDisk;
    }

    String getFileName() {
        return mFileName;
    }

    boolean isDownloading() {
        return mDownloading;
    }

    boolean isOnDisk() {
        return mOnDisk;
    }

    synchronized void setDownloading(boolean downloading) {
		mDownloading = downloading;
	}

    synchronized void setOnDisk(boolean onDisk) {
		mOnDisk = onDisk;
	}

    long getFileSize()
    {
    	return fileSize;
    }
    
    synchronized void setFileSize(long size)
    {
    	fileSize = size;
    }
    
    @Override
    public String toString() {
        return mFileName;
    }

}
