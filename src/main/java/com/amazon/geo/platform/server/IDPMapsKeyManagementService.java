/*
 * Declares the key management operations: fetching one geo key, fetching key sets as cache
 * entries, reporting a bad key or key set, and releasing resources. Each remote operation takes a
 * metric event for counters and can throw MapsKeyManagementException.
 */
package com.amazon.geo.platform.server;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.geo.keys.GetGeoKeyInput;
import com.amazon.geo.keys.GetGeoKeyOutput;
import com.amazon.geo.keys.GetKeysInput;
import com.amazon.geo.keys.MapsKeyManagementException;
import com.amazon.geo.keys.NotifyKeyErrorInput;
import com.amazon.geo.keys.NotifyKeysErrorInput;
import com.amazon.geo.platform.KeySetCache;

import java.util.List;

public interface IDPMapsKeyManagementService {
	
	public GetGeoKeyOutput getGeoKey(final GetGeoKeyInput input, final MetricEvent metricEvent) throws MapsKeyManagementException;
	
	public void notifyKeyError(final NotifyKeyErrorInput input, final MetricEvent metricEvent) throws MapsKeyManagementException;
	
	public List<KeySetCache.KeySetEntry> getKeys(final GetKeysInput input, final MetricEvent metricEvent) throws MapsKeyManagementException;
	
	public void notifyKeysError(final NotifyKeysErrorInput input, final MetricEvent metricEvent) throws MapsKeyManagementException;
	
	/**
	 * Releases held clients; the implementation in this document also marks itself closed.
	 */
	public void close();
}
