/*
 * Downloads one tile URL into a local file on whatever thread runs it, and reports the outcome to
 * a FileDownloadListener and to metrics. DownloadFileTaskBuilder collects the collaborators, and
 * build hands them to the private constructor. run times downloadTile, which gets a key from
 * KeyManager, lets TileLocator add it to the URL, opens the remote stream through FileUtils, and
 * copies it to the destination file when the status is 200. A 403 whose body marks an
 * authorization error invalidates the key and retries once. Network checks made during the attempt
 * set mNetworkStatus, which decides whether failure metrics are recorded.
 */
package com.amazon.geo.maps;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.geo.maps.NetworkInspector.NetworkStatus;
import com.amazon.geo.platform.restclient.RestClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadFileTask implements Runnable {

    private static final String TAG = "Map-DownloadFileTask";
    private static boolean DEBUG = false;

    private final FileUtils mFileUtils;
    private final Context mContext;
    /**
     * Source URL without key parameters; openFileForKey combines it with the key on each attempt.
     */
    private final String mBaseUrl;
    private final String mDestinationFilename;
    private final FileDownloadListener mDownloadListener;
    private final KeyManager mKeyManager;
    private final TileLocator mTileLocator;
    private final NetworkInspector mNetInspector;
    /**
     * Reset to Indeterminate at the start of run. It is set by a NetworkInspector check only when
     * no key is available or opening the remote stream throws. run skips the failure metric when
     * it ends as Disconnected.
     */
    NetworkStatus mNetworkStatus;
    /**
     * Copy chunk size in bytes; interruption is checked after each chunk.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Each setter returns the builder for chaining; any field left unset reaches the task as null.
     */
    static class DownloadFileTaskBuilder {
        private FileUtils mFileUtils;
        private Context mContext;
        private String mSourceUrl;
        private String mDestinationFilename;
        private FileDownloadListener mDownloadListener;
        private KeyManager mKeyManager;
        private TileLocator mTileLocator;
        private NetworkInspector mNetInspector;

        DownloadFileTaskBuilder setFileUtils(FileUtils fileUtils) {
            this.mFileUtils= fileUtils;
            return this;
        }

        DownloadFileTaskBuilder setContext(final Context context) {
            this.mContext = context;
            return this;
        }

        DownloadFileTaskBuilder setSourceUrl(String sourceUrl) {
            this.mSourceUrl = sourceUrl;
            return this;
        }

        DownloadFileTaskBuilder setDestination(String destination) {
            this.mDestinationFilename= destination;
            return this;
        }

        DownloadFileTaskBuilder setDownloadListener(FileDownloadListener downloadListener) {
            this.mDownloadListener = downloadListener;
            return this;
        }

        DownloadFileTaskBuilder setKeyManager(KeyManager keyManager) {
            this.mKeyManager = keyManager;
            return this;
        }

        DownloadFileTaskBuilder setTileLocator(TileLocator tileLocator) {
            this.mTileLocator = tileLocator;
            return this;
        }

        DownloadFileTaskBuilder setNetworkInspector(NetworkInspector netInspector) {
            this.mNetInspector = netInspector;
            return this;
        }

        DownloadFileTask build() {
            return new DownloadFileTask(this);
        }
    }

    static DownloadFileTaskBuilder getBuilder() {
        return new DownloadFileTaskBuilder();
    }

    private DownloadFileTask(DownloadFileTaskBuilder builder) {
        this.mFileUtils = builder.mFileUtils;
        this.mContext = builder.mContext;
        this.mBaseUrl = builder.mSourceUrl;
        this.mDestinationFilename = builder.mDestinationFilename;
        this.mDownloadListener = builder.mDownloadListener;
        this.mKeyManager = builder.mKeyManager;
        this.mTileLocator = builder.mTileLocator;
        this.mNetInspector = builder.mNetInspector;
    }


    /**
     * INTERRUPTED means the thread's interrupt flag was seen around the copy; the listener
     * receives it as a failure, and run records no metric for it.
     */
    enum DownloadOutcome { SUCCESSFUL, FAILED, INTERRUPTED }

    /**
     * Always ends with onDownload, where success is true only for SUCCESSFUL. Unless interrupted,
     * the download counter is incremented. The timed event, carrying unexpectedfailures 0 or 1, is
     * recorded only when the network was not found disconnected, so failures explained by lost
     * connectivity do not count as unexpected.
     */
    @Override
    public void run() {
        if (DEBUG) Log.d(TAG, "task.run url:" + this.mBaseUrl + " file:" + this.mDestinationFilename + " thread: " + Thread.currentThread().getId());
        // Reset on every run so that a status from an earlier run of the same task does not carry
        // over.
        mNetworkStatus = NetworkStatus.Indeterminate;

        MetricEvent me = MetricsHelper.createMetric("map-control-global");
        me.startTimer("tiledownload.time");

        DownloadOutcome result = downloadTile(true);

        me.stopTimer("tiledownload.time");

        if (result != DownloadOutcome.INTERRUPTED) {
            MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.count");
            if (this.mNetworkStatus != NetworkStatus.Disconnected) {
                switch(result) {
                    case SUCCESSFUL:
                        me.incrementCounter("tiledownload.unexpectedfailures", 0.0);
                        break;
                    case FAILED:
                        me.incrementCounter("tiledownload.unexpectedfailures", 1.0);
                        break;
                    case INTERRUPTED:
                        break;
                }
                MetricsHelper.record(me);
            }
        }

        boolean success = result == DownloadOutcome.SUCCESSFUL;
        if (DEBUG) Log.d(TAG, "finished download task " + this.mDestinationFilename + " result:" + success);
        this.mDownloadListener.onDownload(this.mDestinationFilename, success);
    }


    /**
     * isFirstTime limits key rotation to one retry. The recursive call passes false, so a second
     * authorization failure is counted as keyrejected and ends as FAILED.
     */
    private DownloadOutcome downloadTile(boolean isFirstTime) {
        DownloadOutcome result;
        Key key = this.mKeyManager.getKey();

        // Without a key no request is made; the network check only chooses which failure counter
        // is incremented.
        if (key == null) {
            this.mNetworkStatus = mNetInspector.getNetworkStatus(mContext);
            if (this.mNetworkStatus == NetworkStatus.Disconnected) {
                if (DEBUG) Log.e(TAG, "tiledownload.fail.notconnected");
                MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.notconnected");
            } else {
                if (DEBUG) Log.e(TAG, "tiledownload.fail.nokey");
                MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.nokey");
            }
            result = DownloadOutcome.FAILED;
        } else {
            // Starts at -1 and is handed to openRemoteFileForInput to carry the HTTP status; an
            // open stream with any status other than 200 is closed, and the outcome is FAILED.
            MutableInt statusCode = new MutableInt(-1);
            InputStream in = openFileForKey(key, statusCode);
            if (in == null) {
                result = DownloadOutcome.FAILED;
            } else {
                // For a 403 the response body is read to tell a rejected key from another
                // forbidden response; an IOException while reading counts as not an authorization
                // error.
                if (statusCode.value == HttpURLConnection.HTTP_FORBIDDEN) {
                    boolean isAuthError = false;
                    try {
                        isAuthError = RestClient.isItAuthorizationError(in);
                    } catch (IOException e) { }
                    if (isAuthError) {
                        if (isFirstTime) {
                            // The current stream is closed before the retry, because the retry
                            // opens its own.
                            this.mKeyManager.invalidateKey(key);
                            closeInputStream(in);
                            return downloadTile(false); // retry once with a new key, no further rotation
                        } else {
                            MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.keyrejected");
                        }
                    } else {
                        MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.http");
                        // Per-status counter name, for example tiledownload.fail.http.status403.
                        MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.http.status" + statusCode.value);
                    }
                } else if (statusCode.value != HttpURLConnection.HTTP_OK) {
                    MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.http");
                    // For example, status 404 increments tiledownload.fail.http.status404.
                    MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.http.status" + statusCode.value);
                }

                if (statusCode.value != HttpURLConnection.HTTP_OK) {
                    closeInputStream(in);
                    result = DownloadOutcome.FAILED;
                } else {
                    // The local file is opened only after a 200 response, so this method never
                    // writes a failed response to the destination.
                    OutputStream out = openOutputStream();

                    if (out == null) {
                        closeInputStream(in);
                        result = DownloadOutcome.FAILED;
                    } else {
                        result = copyFromStreams(out, in);

                        // Both streams are closed whatever copyFromStreams returned, INTERRUPTED
                        // included.
                        closeInputStream(in);
                        closeOutputStream(out);
                    }
                }
            }
        }

        return result;
    }

    private void closeInputStream(final InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                if (DEBUG) Log.e(TAG, "tiledownload.info.errorclosinginputstream", ex);
                MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.info.errorclosinginputstream");
                MetricsHelper.incrementGlobalAndPerAppCounters(MetricsHelper.createMetricNameForException("tiledownload.info.errorclosinginputstream", ex));
            }
        }
    }

    private void closeOutputStream(final OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
                if (DEBUG) Log.e(TAG, "tiledownload.info.errorclosingoutputstream", ex);
                MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.info.errorclosingoutputstream");
                MetricsHelper.incrementGlobalAndPerAppCounters(MetricsHelper.createMetricNameForException("tiledownload.info.errorclosingoutputstream", ex));
            }
        }
    }

    /**
     * Any exception that escapes is counted as a network failure and turned into null, so
     * downloadTile sees only null or an open stream.
     */
    private InputStream openFileForKey(final Key key, MutableInt status) {
        final String finalUrl = this.mTileLocator.addParamsToUrl(this.mBaseUrl, key);
        if (DEBUG) Log.d(TAG, "openFileForKey url:" + this.mBaseUrl);
        InputStream in = null;
        try {
            in = openFileForKey_unsafe(finalUrl, status);
        } catch(Exception ex) {
            String exStr = MetricsHelper.createMetricNameForException("tiledownload.fail.network", ex);
            if (DEBUG) Log.e(TAG, exStr);
            MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.network");
            MetricsHelper.incrementGlobalAndPerAppCounters(exStr);
        }
        return in;
    }

    /**
     * Returns null when FileUtils gives no stream, or when opening fails while the device is
     * disconnected. Other failures are rethrown for openFileForKey to count, so a disconnected
     * failure is counted only as notconnected and not also as network.
     */
    private InputStream openFileForKey_unsafe(final String finalUrl, MutableInt status) throws Exception {
        InputStream in = null;
        try {
            final URL url = new URL(finalUrl);
            in = mFileUtils.openRemoteFileForInput(url, status);
            if (in == null) {
                if (DEBUG) Log.e(TAG, "tiledownload.fail.network.nullinputstream");
                MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.network");
                MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.network.nullinputstream");
            }
        } catch(Exception ex) {
            // The network is checked only after a failure, and the result also reaches run through
            // mNetworkStatus.
            this.mNetworkStatus = mNetInspector.getNetworkStatus(mContext);

            if (this.mNetworkStatus != NetworkStatus.Disconnected) {
                throw ex;
            }else {
                if (DEBUG) Log.e(TAG, "tiledownload.fail.notconnected");
                MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.notconnected");
            }
            in = null;
        }
        return in;
    }

    /**
     * Returns null on any open failure, after counting it under localio with a sub-counter for a
     * null stream, a missing file, or the exception type.
     */
    private OutputStream openOutputStream() {
        OutputStream out = null;
        try {
            out = mFileUtils.openLocalFileForOutput(mContext, this.mDestinationFilename);
            if (out == null) {
                if (DEBUG) Log.e(TAG, "Error opening local file: OutputStream is null");
                MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.localio");
                MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.localio.nulloutputstream");
            }
        } catch (FileNotFoundException fnfex) {
            if (DEBUG) Log.e(TAG, "Error opening local file:"+ fnfex);
            MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.localio");
            MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.localio.filenotfound");
        } catch (IOException ioex) {
            if (DEBUG) Log.e(TAG, "Error opening local file:"+ ioex);
            MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.localio");
            MetricsHelper.incrementGlobalAndPerAppCounters(MetricsHelper.createMetricNameForException("tiledownload.fail.localio", ioex));
        }
        return out;
    }

    private DownloadOutcome copyFromStreams(final OutputStream out, final InputStream in) {
        byte[] buffer = new byte[BUFFER_SIZE];

        // Thread.interrupted clears the flag as it reads it, so an interrupt is reported once as
        // INTERRUPTED and is not left set on the thread.
        if (Thread.interrupted()) { //must clear interrupted flag too
            if (DEBUG) Log.d(TAG, "copyFromStreams interrupted before - file " + this.mDestinationFilename);
            return DownloadOutcome.INTERRUPTED;
        }

        try {
            int len;
            // read returns -1 at end of stream; a read of 0 bytes simply continues the loop.
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);

                if (Thread.interrupted()) {
                    if (DEBUG) Log.d(TAG, "copyFromStreams interrupt during - file: " + this.mDestinationFilename);
                    return DownloadOutcome.INTERRUPTED;
                }
            }
        } catch (IOException ioex) {
            MetricsHelper.incrementGlobalAndPerAppCounters("tiledownload.fail.localio");
            MetricsHelper.incrementGlobalAndPerAppCounters(MetricsHelper.createMetricNameForException("tiledownload.fail.localio", ioex));
            return DownloadOutcome.FAILED;
        }

        return DownloadOutcome.SUCCESSFUL;
    }
}
