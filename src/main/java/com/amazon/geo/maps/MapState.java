/*
 * Saves the map view's state as a fixed 20-byte record in a local file and loads it back.
 * saveMapState asks the MapView to fill the shared buffer and then writes it; restoreMapState
 * reads into that buffer and hands it to the MapView to decode. The static helpers encode
 * booleans, bytes and big-endian ints at a cursor held in an AtomicInteger, so successive calls
 * lay fields end to end. Failures are counted as metrics, and flagged errors delete the file so
 * the record is not read again.
 */
package com.amazon.geo.maps;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Saves the map view state to a local file and restores it from there.
 */
/* package */class MapState {
    private static final String TAG = "Map-MapState";
    
    private static final boolean DEBUG = false;
    
    /**
     * In this class the version is only returned by getMapStateVersion; neither save nor restore
     * writes or checks it.
     */
    static final byte MAPSTATE_DATA_VERSION = 1;

    static final int MAPSTATE_BUFFER_SIZE = 20;

    static final String MAPSTATE_FILE = "DATA_Preferences";
    
    private final MapView mMapView;

    /**
     * Reused by every save and restore; a read that returns fewer than 20 bytes leaves the
     * remaining bytes with their earlier contents.
     */
    private final byte[] mMapStateBuffer = new byte[MAPSTATE_BUFFER_SIZE];
    
    private FileUtils mFileUtils;

    /*package*/MapState(MapView mapView) {
        if (mapView == null) {
            throw new IllegalArgumentException("null mapView");
        }
        else {
            mMapView = mapView;
        }
    }

    void saveMapState() {
        boolean error = false;

        OutputStream fOut = null;

        // The outer catch turns any other exception, including runtime exceptions from the
        // MapView, into a flagged error.
        try {
            // Open the Map State save file for output
            try {
                FileUtils fileUtils = getFileUtils();
                fOut = fileUtils.openLocalFileForOutput(mMapView.getContext(), MAPSTATE_FILE);

                if (fOut != null) {
                    // Fill the MAP_STATE_BUFFER
                    mMapView.saveMapStateToBuffer_AmazonInternal(mMapStateBuffer);

                    // Save the current MapStateBuffer
                    fOut.write(mMapStateBuffer);
                    fOut.flush();
                }
                else {
                    MetricsHelper.incrementGlobalAndPerAppCounters("logE.MapState.saveMapState.unableToOpenMapStateFile");
                }
            }
            catch (FileNotFoundException fnfe) {
            }
            catch (IOException ioe) {
                // A partly written file is deleted below.
                error = true;
                MetricsHelper.incrementGlobalAndPerAppCounters("logE.MapState.saveMapState.IOException.errorWritingMapStateFile");
            }
            finally {
                // A failed close also flags an error, because the written contents may be
                // incomplete.
                if (!closeFile(fOut)) {
                    error = true;
                }
            }
        }
        catch (Exception e) {
            error = true;
            MetricsHelper.incrementGlobalAndPerAppCounters("logE.MapState.saveMapState.Exception.errorSavingMapStateFile");
        }

        // Only flagged errors delete the file; a FileNotFoundException, caught before IOException,
        // or a null stream leaves the file as it is.
        if (error) {
            deleteMapStateFile();
        }
    }
    
    void restoreMapState() {
        boolean error = false;

        InputStream fIn = null;

        try {
            try {
                // Get the Map State save file
                FileUtils fileUtils = getFileUtils();
                fIn = fileUtils.openLocalFileForInput(mMapView.getContext(), MAPSTATE_FILE);

                // If there is a map state file to load then read it
                if (fIn != null) {
                    // read returns -1 only at end of stream, so an empty file skips the restore,
                    // while a short file is still restored from a partly refilled buffer.
                    if (fIn.read(mMapStateBuffer) != -1) {
                        mMapView.restoreMapStateFromBuffer_AmazonInternal(mMapStateBuffer);
                    }
                }
                else {
                    MetricsHelper.incrementGlobalAndPerAppCounters("logE.MapState.restoreMapState.unableToOpenMapStateFile");
                }

            }
            catch (IOException ioe) {
                // A read failure is counted but not flagged, so the file is kept; only a close
                // failure or another exception deletes it.
                MetricsHelper.incrementGlobalAndPerAppCounters("logE.MapState.restoreMapState.IOException.errorReadingMapStateFile");
            }
            finally {
                if (!closeFile(fIn)) {
                    error = true;
                }
            }
        }
        catch (Exception e) {
            error = true;
            MetricsHelper.incrementGlobalAndPerAppCounters("logE.MapState.restoreMapState.Exception.errorRestoringMapStateFromFile");
        }

        if (error) {
            deleteMapStateFile();
        }
    }
    
    byte getMapStateVersion() {
        return MAPSTATE_DATA_VERSION;
    }

    void setFileUtils(FileUtils fileUtils) {
        mFileUtils = fileUtils;
    }

    /*package*/ static void writeBooleanToByteArray(byte[] mapStateBuffer, AtomicInteger bufferPosition, boolean value) {
        // Writes 1 for true and 0 for false; the reader treats only the value 1 as true.
        mapStateBuffer[bufferPosition.getAndIncrement()] = (value ? (byte) 1 : (byte) 0);
    }

    /*package*/ static void writeByteToByteArray(byte[] mapStateBuffer, AtomicInteger bufferPosition, byte value) {
        mapStateBuffer[bufferPosition.getAndIncrement()] = value;
    }

    /*package*/ static void writeIntToByteArray(byte[] mapStateBuffer, AtomicInteger bufferPosition, int value) {
        // Writes the int big-endian in four bytes, so 0x01020304 becomes 01 02 03 04, and the
        // cursor moves forward by four.
        mapStateBuffer[bufferPosition.getAndIncrement()] = (byte) (value >>> 24);
        mapStateBuffer[bufferPosition.getAndIncrement()] = (byte) (value >>> 16);
        mapStateBuffer[bufferPosition.getAndIncrement()] = (byte) (value >>> 8);
        mapStateBuffer[bufferPosition.getAndIncrement()] = (byte) (value);
    }

    /*package*/ static boolean readBooleanFromByteArray(byte[] mapStateBuffer, AtomicInteger bufferPosition) {
        return mapStateBuffer[bufferPosition.getAndIncrement()] == 1; 
    }

    /*package*/ static byte readByteFromByteArray(byte[] mapStateBuffer, AtomicInteger bufferPosition) {
        return mapStateBuffer[bufferPosition.getAndIncrement()];
    }
    
    /*package*/ static int readIntFromByteArray(byte[] mapStateBuffer, AtomicInteger bufferPosition) {
        // Java evaluates the operands left to right, so the four reads take consecutive bytes. The
        // first byte is shifted without a mask so its sign fills the top bits, and the other three
        // are masked to 0..255. For example, FF FF FF FE gives 0xFF000000 + 0xFF0000 + 0xFF00 +
        // 0xFE = -2.
        return (mapStateBuffer[bufferPosition.getAndIncrement()] << 24) + ((mapStateBuffer[bufferPosition.getAndIncrement()] & 0xFF) << 16) + ((mapStateBuffer[bufferPosition.getAndIncrement()] & 0xFF) << 8) + (mapStateBuffer[bufferPosition.getAndIncrement()] & 0xFF);
    }

    /**
     * A null stream counts as success, so a file that never opened is not deleted for that reason
     * alone.
     */
    private boolean closeFile(Closeable closeable) {
        boolean success = true;
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException ioe) {
                success = false;
                MetricsHelper.incrementGlobalAndPerAppCounters("logE.MapState.closeFile.IOException.errorClosingMapStateFile");
            }
        }
        return success;
    }

    private void deleteMapStateFile() {
        FileUtils fileUtils = getFileUtils();
        // A failed delete is only counted; the caller goes on regardless.
        if (!fileUtils.deleteLocalFile(mMapView.getContext(), MAPSTATE_FILE)) {
            MetricsHelper.incrementGlobalAndPerAppCounters("logE.MapState.deleteMapStateFile.errorDeletingMapStateFile");
        }
    }
    
    private FileUtils getFileUtils() {
        // Creates FileUtilsImpl on first use unless setFileUtils supplied one earlier; a later
        // setFileUtils call replaces it.
        if (mFileUtils == null) {
            mFileUtils = new FileUtilsImpl();
        }
        return mFileUtils;
    }
}
