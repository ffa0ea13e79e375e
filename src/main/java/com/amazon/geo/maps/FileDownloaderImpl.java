package com.amazon.geo.maps;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for executing the DownloadFileTask for each given url to a thread. A
 * ThreadPool is used to limit the number of concurrent threads that are active. Each file that is
 * downloaded is executed to a thread as soon as it's called for download. As the priorities are set
 * on the BlockingQueue of the ThreadPool, each task that is executed has a priority that is
 * reflected in what is executed next via the BlockingQueue. The executor is maintained if this
 * object is created to conserve resources; in particular threads previously created.
 */
class FileDownloaderImpl implements FileDownloader {
    private static final String TAG = "Map-FileDownloaderImpl";
    private static final boolean DEBUG = false;

    private static final boolean MAY_INTERRUPT_IF_RUNNING = true;
    private static final int THREAD_COUNT = 4;

    private final FileUtils mFileUtils;
    private final KeyManager mKeyManager;
    private final TileLocator mLocator;
    private final Context mContext;
    private final NetworkInspector mNetInspector;

    // These fields are only used and should only be used internal to this class.
    private final ThreadPoolExecutor mThreadPool;
    private final DownloaderBlockingQueue mDownloaderBlockingQueue;

    private final DownloadNotifier mNotifier = new DownloadNotifier();

    // This lock protects access to mListeners and mFutures.
    private final Object mLock = new Object();

    // Accesses to these fields should be made in a synchronized block protected by mLock. As for all
    // the fields, external access from tests are accessed after all access has completed.
    private final Map<String, FileDownloadListener> mListeners;
    private final Map<String, Future<?>> mFutures;

    FileDownloaderImpl(Context context, KeyManager keyManager, FileUtils fileUtils,
            TileLocator tileLocator, NetworkInspector netInspector) {
        mContext = context;
        mFileUtils = fileUtils;
        mLocator = tileLocator;
        mKeyManager = keyManager;
        mNetInspector = netInspector;

        // Sets up a queue to add priority changes
        mDownloaderBlockingQueue = new DownloaderBlockingQueue();

        // The ThreadPool maintained only contains 4 threads at a time
        mThreadPool = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 0L,
                TimeUnit.MILLISECONDS, mDownloaderBlockingQueue);

        mFutures = new HashMap<String, Future<?>>();
        mListeners = new HashMap<String, FileDownloadListener>();
    }

    @Override
    public void downloadFile(String url, String localFileName, FileDownloadListener listener) {
        // Build object..
        Runnable dft = getTaskBuilder().setSourceUrl(url).setDestination(localFileName)
                .build();

        // The listener is stored before the task is submitted, and both puts share mLock with
        // DownloadNotifier.onDownload. A task that finishes at once therefore waits for
        // mFutures.put and finds both entries, so none are left behind.
        synchronized (mLock) {
            // Entries are keyed by localFileName, so a repeated name replaces the earlier listener
            // and future.
            mListeners.put(localFileName, listener);
            Future<?> future = mThreadPool.submit(dft);
            mFutures.put(localFileName, future);
        }
    }

    @Override
    public void cancelDownload(String localFileName) {
        Future<?> future = null;
        FileDownloadListener listener = null;
        // Whichever of cancelDownload and onDownload removes the entries first notifies the
        // listener, so each listener gets at most one of onCancel or onDownload. Callbacks run
        // outside mLock.
        synchronized (mLock) {
            future = mFutures.remove(localFileName);
            listener = mListeners.remove(localFileName);
        }
        if (future != null) {
            // A task that is already running has its thread interrupted, not just a queued one.
            future.cancel(MAY_INTERRUPT_IF_RUNNING);
        }
        // call the listener.onCancel method
        if (listener != null) {
            listener.onCancel(localFileName);
        }
    }

    /*
     * Get the number of items in the download listeners map. This is called by the tests after all
     * other operations have been carried out, so thread safety is not an issue here.
     */
    int getDownloadListenersSize() {
        return mListeners.size();
    }

    /*
     * get the number of items in the futures map. This is called by the tests after all other ops.
     */
    int getDownloadFuturesSize() {
        return mFutures.size();
    }

    // Other methods
    private DownloadFileTask.DownloadFileTaskBuilder getTaskBuilder() {
        // Tasks report to mNotifier rather than to the caller's listener, so the maps are cleared
        // before the caller hears of the result.
        return DownloadFileTask.getBuilder().setContext(mContext).setFileUtils(mFileUtils)
                .setDownloadListener(mNotifier).setKeyManager(mKeyManager).setTileLocator(mLocator)
                .setNetworkInspector(mNetInspector);
    }

    /**
     * Single completion path for every task. It removes the entries for localFileName and forwards
     * the result to the listener registered for it, if still present.
     */
    class DownloadNotifier implements FileDownloadListener {
        public DownloadNotifier() {}

        @Override
        public void onDownload(String localFileName, boolean success) {
            FileDownloadListener listener = null;
            synchronized (mLock) {
                mFutures.remove(localFileName);
                listener = mListeners.remove(localFileName);
            }
            if (listener != null) {
                listener.onDownload(localFileName, success);
            }
        }

        @Override
        public void onCancel(String localFileName) {
            // Do nothing - this listener wouldn't be called.
        }
    }
}
