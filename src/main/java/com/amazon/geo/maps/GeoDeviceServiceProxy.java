package com.amazon.geo.maps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.client.metrics.DataPointEnvelope;
import com.amazon.geo.platform.GeoDeviceService;
import com.amazon.geo.platform.IGeoDeviceService;
import com.amazon.geo.platform.KeyData;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Proxies requests to the GeoDeviceService.
 * <p>
 * All calls to the service are guarded by a GeoServiceBinder bound to the Service, and the calls
 * are then submitted to the backing binder.
 * </p>
 */
public class GeoDeviceServiceProxy
{
    /**
     * Used to inform parent objects that a service binder is available (or has become available)
     * for use.
     */
    static interface ServiceConnectedListener
    {
        /**
         * Called when a service becomes available.
         */
        public void onConnected();
    }


    private static final String TAG = "GeoDeviceServiceProxy";
    private static final boolean DEBUG = false;

    /**
     * Manages the connection lifetime to the service, and provides access to the hosted binder.
     * <p>
     * Note that all accesses of the hosted binder should be made within a synchronized block.
     * </p>
     */
    private class GeoServiceBinder implements ServiceConnection
    {
        private final Intent mIntent;
        private final Context mContext;

        private IGeoDeviceService mService;
        private IBinder mBinder;
        private boolean mConnecting;
        private boolean mBound;
        private ServiceConnectedListener mServiceConnectedListener;

        private GeoServiceBinder(Context context)
        {
            mContext = context;
            // The explicit component means only that package's GeoDeviceService is bound, not any
            // service matching the action.
            mIntent = new Intent("com.amazon.geo.MapControlPlatform");
            ComponentName componentName = new ComponentName("com.amazon.platform",
                GeoDeviceService.class.getName());
            mIntent.setComponent(componentName);
            bind();
        }

        /**
         * Sets a ServiceConnectedListener for this binder.
         * <p>
         * If a Service binder is not connected, the listener is set (allowing the listener's
         * onConnected method be fired when the binder becomes available) and the return value is
         * false. If a binder is already available, the listener is not set and the return value
         * is true.
         * </p>
         *
         * @return True if the binder is already available and the listener was not set, false if
         *         the listener was set.
         */
        synchronized boolean setServiceConnectedListener(ServiceConnectedListener listener)
        {
            // Check and set happen under the same monitor as onServiceConnected, so a connection
            // cannot arrive between them and leave the listener unfired.
            boolean alreadyConnected = isBinderValid();
            if (!alreadyConnected)
            {
                mServiceConnectedListener = listener;
            }
            return alreadyConnected;
        }

        /**
         * @return true if this connection allows valid hosting to a service.
         */
        public synchronized boolean isBinderValid()
        {
            return (mBinder != null) && mBinder.isBinderAlive();
        }

        /**
         * Begin the process of binding to the service.
         */
        public synchronized void bind()
        {
            // mConnecting prevents a second bindService call while one is pending.
            if (!isBinderValid() && !mConnecting)
            {
                // BIND_AUTO_CREATE starts the service if needed. BIND_NOT_FOREGROUND keeps it from
                // being raised to foreground priority. mConnecting is set only on success, so a
                // failed bind is retried by the next getGeoDeviceService call.
                boolean result = mContext.bindService(mIntent, this,
                    Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
                if (result)
                {
                    mConnecting = true;
                    mBound = true;
                }
            }
        }

        /**
         * Stop all binding operations to the service.
         */
        public synchronized void unbind()
        {
            // A binding stays registered while it is pending and after the service died, so it is
            // released whenever bindService succeeded.
            if (mBound)
            {
                mContext.unbindService(this);
                mBound = false;
            }
            // With mService cleared, getGeoDeviceService returns null and tries to bind again.
            mBinder = null;
            mService = null;
            mConnecting = false;
        }

        /**
         * Get the binder that is hosted with the service. Should only be used within a synchronized
         * block.
         *
         * @returns Hosted Service; Null if a valid binder does not exist.
         */
        public synchronized IGeoDeviceService getGeoDeviceService()
        {
            IGeoDeviceService hostedService = null;
            // isBinderValid also checks isBinderAlive, so a dead remote process yields null here
            // rather than a stale proxy.
            if (isBinderValid())
            {
                hostedService = mService;
            }
            else if (!mConnecting)
            {
                // Binding starts now but this call still returns null; callers then drop their
                // request.
                bind();
            }

            return hostedService;
        }

        @Override
        public synchronized void onServiceConnected(ComponentName name, IBinder binder)
        {
            mBinder = binder;
            mService = IGeoDeviceService.Stub.asInterface(binder);
            mConnecting = false;

            if (mServiceConnectedListener != null)
            {
                // This runs while this object's monitor is held. The listener stays set, so a
                // later reconnection fires it again.
                mServiceConnectedListener.onConnected();
            }
        }

        @Override
        public synchronized void onServiceDisconnected(ComponentName name)
        {
            mBinder = null;
            mService = null;
            // Clearing mConnecting lets the next getGeoDeviceService call bind again.
            mConnecting = false;
        }
    }

    /**
     * Utility task that manages the submission of a metric recording off the calling thread.
     */
    private class RecordMetricThread implements Runnable
    {
        private final String mPkg;
        private final int mPriority;
        private final String mProgram;
        private final String mSource;
        private final List<DataPointEnvelope> mEnvelopes;

        public RecordMetricThread(String pkg, int priority, String program,
                String source, List<DataPointEnvelope> envelopes)
        {
            mPkg = pkg;
            mPriority = priority;
            mProgram = program;
            mSource = source;
            mEnvelopes = envelopes;
        }

        @Override
        public void run()
        {
            recordMetric(mPkg, mPriority, mProgram, mSource, mEnvelopes);
        }
    }

    private final ExecutorService mMetricsBackgroundWorker;
    private final GeoServiceBinder mConnection;
    private final String mCurrentPackageName;

    /**
     * Creates an instance bound to a Service implementation specific to this API.
     *
     * @param caller Caller context.
     */
    GeoDeviceServiceProxy(Context caller)
    {
        mCurrentPackageName = caller.getPackageName();
        mConnection = new GeoServiceBinder(caller);
        // A single worker records metrics one at a time, in submission order.
        mMetricsBackgroundWorker = Executors.newSingleThreadExecutor();
    }

    /**
     * Stop all pending service actions.
     */
    void disconnect()
    {
        mConnection.unbind();
    }

    /**
     * @return true if this connection allows valid hosting to a service.
     */
    boolean isServiceConnected()
    {
        return mConnection.isBinderValid();
    }

    /**
     * Provides a call interface for the service's recordMetric method.
     * <p>
     * This method will submit a call to the service managed thread; the success of this
     * call to the service is not guaranteed.
     * </p>
     */
    void recordMetric(int metricVisibility, String namespace, String sourceInfo,
        List<DataPointEnvelope> metricDataPointList)
    {
        // The binder call is moved off the caller's thread. The package name is the one captured
        // at construction.
        mMetricsBackgroundWorker.submit(new RecordMetricThread(mCurrentPackageName, metricVisibility,
            namespace, sourceInfo, metricDataPointList));
    }

    /**
     * Provides a call interface for the service's recordMetric method. Generally called back,
     * off the immediate thread to ensure greater controls over which thread is maintaining
     * execution control.
     */
    void recordMetric(String reportingPackage, int metricVisibility, String namespace,
        String sourceInfo, List<DataPointEnvelope> metricDataPointList)
    {
        // No connected service or a RemoteException means the metric is dropped with no error to
        // the caller.
        IGeoDeviceService service = mConnection.getGeoDeviceService();
        if (service != null)
        {
            try
            {
                service.recordMetric(reportingPackage, metricVisibility,
                    namespace, sourceInfo, metricDataPointList);
            }
            catch (RemoteException e)
            {
            }
        }
    }

    /**
     * Provides a call interface for the service's getKeyData method.
     *
     * @return Service key data. If no service is connected, this method returns null.
     */
    KeyData getKeyData()
    {
        KeyData data = null;
        IGeoDeviceService service = mConnection.getGeoDeviceService();
        if (service != null)
        {
            try
            {
                // data stays null if the service is missing or the call fails.
                data = service.getKeyData(mCurrentPackageName);
            }
            catch (RemoteException ex)
            {
            }
        }
        return data;
    }

    /**
     * Provides a call interface for the service's notifyKeyError method.
     */
    void notifyKeyError(KeyData keyData)
    {
        IGeoDeviceService service = mConnection.getGeoDeviceService();
        if (service != null)
        {
            try
            {
                service.notifyKeyError(mCurrentPackageName, keyData);
            }
            catch (RemoteException exception)
            {
            }
        }
    }

    /**
     * Create a listener that responds once this proxy has a connection to the service.
     * Note that only 1 listener is allowed per instance - a later listener replaces an
     * earlier one.
     *
     * @param listener Class intending to be notified when a service is available.
     * @return true if a binder is currently available and the listener was not added, false if
     *         the listener has been added.
     */
    boolean setServiceConnectedListener(ServiceConnectedListener listener)
    {
        // A true result means the listener was not stored and will not be called, so the caller
        // should act at once.
        return mConnection.setServiceConnectedListener(listener);
    }
}
