/*
 * Wraps an application Context and carries the geo device service proxy that other map classes
 * reach through it. The proxy reference is read and replaced under this object's own lock, so
 * every thread sees the latest one.
 */
package com.amazon.geo.maps;

import android.content.Context;
import android.content.ContextWrapper;

/*package*/class MapControlContext extends ContextWrapper {
    
    private GeoDeviceServiceProxy mGeoDeviceServiceProxy;
    
    MapControlContext(Context context) {
        // Builds a new proxy from the same context; the package constructor lets a caller supply
        // its own proxy instead.
        this(context, new GeoDeviceServiceProxy(context));
    }
    
    /*package*/MapControlContext(Context context, GeoDeviceServiceProxy geoDeviceProxy) {
        super(context);
        
        synchronized (this) {
            mGeoDeviceServiceProxy = geoDeviceProxy;
        }
    }
    
    /*package*/GeoDeviceServiceProxy getGeoDeviceService() {
        synchronized (this) {
            return mGeoDeviceServiceProxy;
        }
    }
    
    /*package*/void setGeoDeviceService(GeoDeviceServiceProxy geoDeviceServiceProxy) {
        synchronized (this) {
            mGeoDeviceServiceProxy = geoDeviceServiceProxy;
        }
    }
}
