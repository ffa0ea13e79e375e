package com.amazon.geo.platform;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.GeocoderParams;
import android.location.IGeocodeProvider;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.client.metrics.DataPointEnvelope;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.Priority;
import com.amazon.geo.maps.ResourceHelper;
import com.amazon.platform.geo.R;

import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * The GeoDeviceService contains the Binder for mapping features of the platform.
 */
public class GeoDeviceService extends Service {
	private static final String TAG = "GeoDeviceService";
	private static final String INFO_TAG = "AmazonMappingPlatform";

	// The current version of the Client library
	static final String CLIENT_VERSION = "1.0";
	// Threadpool size for mapping service provider fetches
	static final int MSP_FETCH_THREADPOOL_SIZE = 4;

	// service action names
	static final String MAP_CONTROL_ACTION = "com.amazon.geo.MapControlPlatform";
	static final String GEOCODE_PROVIDER_ACTION = "com.amazon.platform.GeocodeProvider";
	// Hidden GeocodeProvider Action.
	static final String GEOCODE_PROVIDER_ACTION_42 = "com.android.location.service.GeocodeProvider";

	static final String ERROR_GEOCODING =
			"Geocoding failed, please look into the logs for more details!";
	static final String USE_GEOCODER_MSG =
			"Please use android.location.Geocoder to access Geocoding/Reverse Geocoding data.";
	/**
	 * Both binders are built once in onCreate and the same instance is returned by every onBind
	 * for its action.
	 */
	private IGeocodeProvider.Stub mGeocodeProviderBinder;
	private IGeoDeviceService.Stub mGeoDeviceServiceBinder;

	private MetricsRecorderFacade mMetricsRecorderFacade;
	private KeyManagerFacade mKeyManagerFacade;
	private PackageManagerFacade mPackageManagerFacade;
	private MappingServiceProviderFacade mMappingProviderFacade;

	/**
	 * Logs the git heads of the platform and maps resources.
	 */
	private void logVersion() {
		final Resources resources = ResourceHelper.getAmazonPlatformResource(this);
		final String refHead = resources.getString(R.string.git_head);
		final String mapRefHead = resources.getString(R.string.git_maps_head);
		APL.devInfo(INFO_TAG, "Maps version: ref: '" + refHead + "'; maps: '" + mapRefHead + "'");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mGeoDeviceServiceBinder = new GeoDeviceServiceBinder();
		mGeocodeProviderBinder = new GeocodeServiceBinder();

		// Each facade is created only when none was injected beforehand, because every setter
		// throws if its field is already set. The key manager must exist before the mapping
		// provider, which is built with it.
		try {
			// Verify if there is a Metrics Recorder being injected, if not use the default
			if (null == mMetricsRecorderFacade) {
				setMetricsRecorderFacade(MetricsRecorderFacade.createNewInstance(this));
			}
			// Verify if there is a KeyManager being injected, if not use the default
			if (null == mKeyManagerFacade) {
				setKeyManagerFacade(KeyManagerFacade.createNewInstance(this));
			}
			// Verify if there is a Geocoder being injected, if not use the default
			if (null == mMappingProviderFacade) {
				// Reads mKeyManagerFacade, so this step has to stay after the key manager step.
				setGeocoderFacade(MappingServiceProviderFacade
						.createNewInstance(this, mKeyManagerFacade));
			}

			// Verify if there is a PackageManager being injected, if not use the default
			if (null == mPackageManagerFacade) {
				setPackageManagerFacade(PackageManagerFacade.createNewInstance(this));
			}
		}
		catch (IllegalStateException ise) {
			// Any IllegalStateException from this block is logged and rethrown, including one from
			// a setter called twice. The service then fails to start.
			APL
					.devError(APL.ErrorCode.AMZ_300,
							"Amazon mapping service failed to initialize KeyManager",
							ise.getMessage(), INFO_TAG);
			throw ise;
		}
		catch (NoSuchAlgorithmException e) {
			// onCreate cannot declare a checked exception, so this one is logged and rethrown
			// wrapped in an IllegalStateException.
			APL.devError(APL.ErrorCode.AMZ_301,
					"Amazon mapping service did not find the required Message Digest Algorithm",
					e.getMessage(), INFO_TAG);
			throw new IllegalStateException(e);
		}
		APL.devInfo(INFO_TAG, "Initialized Mapping Platform Version [" + CLIENT_VERSION + "]");
		logVersion();
	}

	/**
	 * Sets the metrics recorder facade; it may only be set once.
	 */
	synchronized void setMetricsRecorderFacade(final MetricsRecorderFacade facade) {
		if (null != mMetricsRecorderFacade) {
			throw new IllegalStateException("Metrics Recorder has already been set");
		}
		this.mMetricsRecorderFacade = facade;
	}

	/**
	 * Sets the key manager facade; it may only be set once.
	 */
	synchronized void setKeyManagerFacade(final KeyManagerFacade facade) {
		if (null != mKeyManagerFacade) {
			throw new IllegalStateException("KeyManagerFacade has already been set");
		}
		this.mKeyManagerFacade = facade;
	}

	/**
	 * Sets the mapping service provider facade; it may only be set once.
	 */
	synchronized void setGeocoderFacade(final MappingServiceProviderFacade facade) {
		if (null != mMappingProviderFacade) {
			throw new IllegalStateException("GeocoderFacade has already been set");
		}
		this.mMappingProviderFacade = facade;
	}

	/**
	 * Sets the package manager facade; it may only be set once.
	 */
	synchronized void setPackageManagerFacade(final PackageManagerFacade facade) {
		if (null != mPackageManagerFacade) {
			throw new IllegalStateException("PackageManagerFacade has already been set");
		}
		this.mPackageManagerFacade = facade;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		APL.debug(TAG, "GeoDeviceService started version [ " + CLIENT_VERSION + " ] ");
		// The system does not recreate this service after killing it, unless start intents are
		// still pending. Bound clients keep it alive.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		APL.debug(TAG, "GeoDeviceService destroyed");

		// The mapping provider is closed before the key manager it was built on, the reverse of
		// creation order. The null checks cover facades that were never created.
		if (mMappingProviderFacade != null) {
			mMappingProviderFacade.close();
		}
		if (mKeyManagerFacade != null) {
			mKeyManagerFacade.close();
		}
		APL.debug(TAG, "GeoDeviceService Resources Released");
	}

	/**
	 * Returns the binder matching the intent action, defaulting to the map control binder.
	 */
	@Override
	public final IBinder onBind(final Intent intent) {
		// A null intent or null action, or any unknown action, gets the map control binder. The
		// public and the platform geocode provider actions share one binder.
		if ((null != intent) && (null != intent.getAction())) {
			if (intent.getAction().equals(MAP_CONTROL_ACTION)) {
				APL.debug(TAG, "Map Control intent received");
				return mGeoDeviceServiceBinder;
			}
			if (intent.getAction().equals(GEOCODE_PROVIDER_ACTION)
					|| intent.getAction().equals(GEOCODE_PROVIDER_ACTION_42)) {
				APL.debug(TAG, "Geocoder intent received");
				return mGeocodeProviderBinder;
			}
		}
		APL.debug(TAG, "No specific intent received. Returning mapcontrol");
		return mGeoDeviceServiceBinder;
	}

	/**
	 * Each call checks that packageName belongs to the Binder calling uid before any key data is
	 * touched. A mismatch is caught and counted, not thrown back to the caller.
	 */
	private class GeoDeviceServiceBinder extends IGeoDeviceService.Stub {

		@Override
		public KeyData getKeyData(final String packageName) throws RemoteException {
			KeyData keyData = null;
			boolean resultValid = false;
			// metric
			final MetricEvent metricEvent =
					mMetricsRecorderFacade.createNewMetricEvent("Serrano-KeyFetch");
			// The timer is stopped, the status recorded and the event flushed in finally, so every
			// path reports, even one where an unchecked exception propagates.
			metricEvent.startTimer("TotalTime");
			try {
				// On a rejected package name this returns null and the status is false. A null
				// result from the key manager is also reported as a failure.
				validatePackageName(packageName, Binder.getCallingUid());
				keyData = mKeyManagerFacade.getKeyData(packageName, CLIENT_VERSION, metricEvent);
				if (null != keyData) {
					resultValid = true;
				}
			}
			catch (SecurityException e) {
				// write the security exception to metrics and logs
				APL.devError(APL.ErrorCode.AMZ_302, "SecurityException. Illegal package name detected",
						e.getMessage(), packageName);
				metricEvent.addCounter("SercurityException", 1);
			}
			finally {
				metricEvent.stopTimer("TotalTime");
				AmazonPlatformMetricConstants.updateApiStatus(metricEvent, resultValid);
				mMetricsRecorderFacade.flushMetricEvent(metricEvent, Priority.NORMAL);
			}
			return keyData;
		}

		@Override
		public void getKeySets(final String packageName,
				final List<KeySet> outKeySets, final String clientVersion) throws RemoteException {
			boolean resultValid = false;

			// Metric Block
			final MetricEvent metricEvent =
					mMetricsRecorderFacade.createNewMetricEvent("Serrano-KeySetFetch");
			metricEvent.startTimer("TotalTime");

			try {

				validatePackageName(packageName, Binder.getCallingUid());
				final List<KeySet> keySets =
						mKeyManagerFacade
								.getKeySetList(packageName, clientVersion, metricEvent);
				// validate the result before adding it to the output list
				if ((null != outKeySets) && (null != keySets)) {
					outKeySets.addAll(keySets);
					resultValid = true;
				}
			}
			catch (SecurityException e) {
				// write the security exception to metrics and logs
				APL.devError(APL.ErrorCode.AMZ_302, "SecurityException. Illegal package name detected",
						e.getMessage(), packageName);
				metricEvent.addCounter("SercurityException", 1);
			}
			finally {
				metricEvent.stopTimer("TotalTime");
				AmazonPlatformMetricConstants.updateApiStatus(metricEvent, resultValid);
				mMetricsRecorderFacade.flushMetricEvent(metricEvent, Priority.NORMAL);
			}

		}

		@Override
		public void notifyKeysError(final String packageName, final KeySet data,
				final String clientVersion) throws RemoteException {
			boolean resultValid = false;

			// Create a new metric event for the transaction
			final MetricEvent metricEvent =
					mMetricsRecorderFacade.
							createNewMetricEvent("Serrano-NotifyKeysError");
			metricEvent.startTimer("TotalTime");
			try {
				validatePackageName(packageName, Binder.getCallingUid());
				// The status is whatever the key manager reports. A rejected package stays false.
				resultValid =
						mKeyManagerFacade.notifyKeysError(packageName, data, clientVersion,
								metricEvent);
			}
			catch (SecurityException e) {
				// write the security exception to metrics and logs
				APL.devError(APL.ErrorCode.AMZ_302, "SecurityException. Illegal package name detected",
						e.getMessage(), packageName);
				metricEvent.addCounter("SercurityException", 1);
			}
			finally {
				metricEvent.stopTimer("TotalTime");
				AmazonPlatformMetricConstants.updateApiStatus(metricEvent, resultValid);
				mMetricsRecorderFacade.flushMetricEvent(metricEvent, Priority.NORMAL);
			}
		}

		@Override
		public void recordMetric(final String packageName, final int priority, final String domain,
				final String className,
				final List<DataPointEnvelope> dataPoints) throws RemoteException {

			// This path creates no metric event of its own. Packages that fail validation or are
			// not whitelisted are dropped, and only a log line is written.
			try {
				validatePackageName(packageName, Binder.getCallingUid());
				// Check if it is a whitelisted application
				if (isAppWhiteListed(packageName)) {
					mMetricsRecorderFacade.record(priority, domain, className, dataPoints);
				}
			}
			catch (final SecurityException exception) {
				APL.error(TAG, "Cannot record metrics, Permission denied", exception);
			}
		}

		/**
		 * Checks the cached key data to see if the application is white listed.
		 */
		private boolean isAppWhiteListed(final String packageName) {
			// Whitelisted means the key manager holds cached key data for the package. A package
			// whose keys were never cached cannot record metrics.
			return null != mKeyManagerFacade.getCachedKeyData(packageName);
		}

		@Override
		public void notifyKeyError(final String packageName, final KeyData data)
				throws RemoteException {
			boolean resultValid = false;
			// Create a new metric event for the transaction
			final MetricEvent metricEvent =
					mMetricsRecorderFacade.
							createNewMetricEvent("Serrano-NotifyKeyError");
			metricEvent.startTimer("TotalTime");
			try {
				validatePackageName(packageName, Binder.getCallingUid());
				resultValid =
						mKeyManagerFacade.notifyKeyError(packageName, CLIENT_VERSION, data,
								metricEvent);
			}
			catch (SecurityException e) {
				// write the security exception to metrics and logs
				APL.devError(APL.ErrorCode.AMZ_302, "SecurityException. Illegal package name detected",
						e.getMessage(), packageName);
				metricEvent.addCounter("SercurityException", 1);
			}
			finally {
				metricEvent.stopTimer("TotalTime");
				AmazonPlatformMetricConstants.updateApiStatus(metricEvent, resultValid);
				mMetricsRecorderFacade.flushMetricEvent(metricEvent, Priority.NORMAL);
			}
		}

		/**
		 * Determine if the given packageName belongs to the uid. Throws a SecurityException if it
		 * does not match.
		 */
		private void validatePackageName(final String packageName, final int uid)
				throws RemoteException {

			// Throws an unchecked SecurityException, which each caller catches.
			if (!mPackageManagerFacade.validatePackageName(packageName, uid)) {
				final String error =
						"packageName: " + packageName + " does not belong to the uid: " + uid;
				throw new SecurityException(error);
			}

		}
	}

	/**
	 * This Binder provides the GeocodeProvider service used by android.location.Geocoder.
	 * Only system callers are served.
	 */
	private class GeocodeServiceBinder extends IGeocodeProvider.Stub {

		/**
		 * Helper method to test if the calling process belongs to a system UID.
		 *
		 * @return true if the UID of the calling process is a system UID
		 */
		private final boolean isCallingProcessSystem() {
			// Reads the uid of the current binder transaction, so it must run on the binder call
			// thread.
			final int uid = Binder.getCallingUid();
			return mPackageManagerFacade.isUidSystem(uid);
		}

		@Override
		public String getFromLocation(final double latitude, final double longitude,
				final int maxResults, final GeocoderParams params, final List<Address> addrs)
				throws RemoteException {
			// Contract with Geocoder: a null return means success with addrs filled, and a
			// non-null string is the error message.
			String error = null;
			boolean resultValid = false;

			// Metric Block
			final MetricEvent metricEvent =
					mMetricsRecorderFacade.
							createNewMetricEvent("Serrano-ReverseGeocoding");
			metricEvent.startTimer("TotalTime");

			try {

				// Because && short-circuits, the provider is never called for a non-system caller.
				// That caller gets USE_GEOCODER_MSG, and a system caller whose lookup returns
				// false gets ERROR_GEOCODING.
				if (true == isCallingProcessSystem() &&
						true == mMappingProviderFacade.getFromLocation(latitude, longitude,
								maxResults, params, CLIENT_VERSION, addrs, metricEvent)) {
					resultValid = true;
				}
				else if (true == isCallingProcessSystem()) {
					error = ERROR_GEOCODING;
				}
				else {
					error = USE_GEOCODER_MSG;
				}
			}
			catch (final Exception e) {

				// Global exception handler
				APL.error(TAG, "getFromLocation failed with Unknown Exception.", "latitude",
						latitude, "longitude", longitude,
						"maxResults", maxResults, "package", params.getClientPackage(), e);

				// Also add a algorithm specific error
				metricEvent.addCounter("UnknownException", 1);
				// Any exception reaches the caller only as the generic error string, and is
				// counted as UnknownException.
				error = ERROR_GEOCODING;
			}
			finally {
				metricEvent.stopTimer("TotalTime");
				AmazonPlatformMetricConstants.updateApiStatus(metricEvent, resultValid);
				mMetricsRecorderFacade.flushMetricEvent(metricEvent, Priority.NORMAL);
			}

			return error;
		}

		@Override
		public String getFromLocationName(final String locationName, final double lowerLeftLatitude,
				final double lowerLeftLongitude, final double upperRightLatitude,
				final double upperRightLongitude, final int maxResults, final GeocoderParams params,
				final List<Address> addrs) throws RemoteException {
			String error = null;
			boolean resultValid = false;
			// Metric Block
			final MetricEvent metricEvent =
					mMetricsRecorderFacade.
							createNewMetricEvent("Serrano-Geocoding");
			metricEvent.startTimer("TotalTime");

			try {

				// Same gating as reverse geocoding: only a system uid reaches the provider, and
				// false or an exception maps to ERROR_GEOCODING.
				if (true == isCallingProcessSystem() &&
						true == mMappingProviderFacade.getFromLocationName(locationName,
								lowerLeftLatitude, lowerLeftLongitude,
								upperRightLatitude, upperRightLongitude,
								maxResults, params, CLIENT_VERSION, addrs, metricEvent)) {
					resultValid = true;
				}
				else if (true == isCallingProcessSystem()) {
					error = ERROR_GEOCODING;
				}
				else {
					error = USE_GEOCODER_MSG;
				}

			}
			catch (final Exception e) {

				// Global exception handler
				APL.error(TAG, "getFromLocationName failed with Unknown Exception.", "locationName",
						locationName,
						"maxResults", maxResults, "package", params.getClientPackage(), e);

				metricEvent.addCounter("UnknownException", 1);
				error = ERROR_GEOCODING;
			}
			finally {
				metricEvent.stopTimer("TotalTime");
				AmazonPlatformMetricConstants.updateApiStatus(metricEvent, resultValid);
				mMetricsRecorderFacade.flushMetricEvent(metricEvent, Priority.NORMAL);
			}

			return error;
		}
	}
}
