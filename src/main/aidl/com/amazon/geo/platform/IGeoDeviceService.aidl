package com.amazon.geo.platform;

import com.amazon.client.metrics.DataPointEnvelope;
import com.amazon.geo.platform.KeyData;
import com.amazon.geo.platform.KeySet;

/**
 * The map-control interface of GeoDeviceService, bound by the map library's GeoDeviceServiceProxy.
 */
interface IGeoDeviceService {
    KeyData getKeyData(String packageName);

    void getKeySets(String packageName, out List<KeySet> outKeySets, String clientVersion);

    void notifyKeyError(String packageName, in KeyData data);

    void notifyKeysError(String packageName, in KeySet data, String clientVersion);

    void recordMetric(String packageName, int priority, String domain, String className,
            in List<DataPointEnvelope> dataPoints);
}
