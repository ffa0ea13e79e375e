/*
 * Starts GeoDeviceService through Host and checks that onBind picks a binder by intent action.
 * MAP_CONTROL_ACTION gets the map-control stub; both geocode actions get the geocode-provider stub
 * and receive the same object each time. An unknown action gets the map-control binder too. The
 * test also checks the version line logged at start, then stops the service.
 */
package com.amazon.geo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.IGeocodeProvider;

import com.amazon.platform.AmazonPlatformApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class GeoDeviceServiceStartTest {

    @Test
    public void startsAndAnswersEachActionWithItsBinder() throws Exception {
        final Host host = Host.start();
        assertTrue(host.app instanceof AmazonPlatformApplication);
        final GeoDeviceService service = host.service();
        assertTrue(service.onBind(new Intent(GeoDeviceService.MAP_CONTROL_ACTION))
                instanceof IGeoDeviceService.Stub);
        final Object geocoder = service.onBind(new Intent(GeoDeviceService.GEOCODE_PROVIDER_ACTION));
        assertTrue(geocoder instanceof IGeocodeProvider.Stub);
        // assertSame shows the binder is kept and reused, not built per bind.
        assertSame(geocoder, service.onBind(new Intent(GeoDeviceService.GEOCODE_PROVIDER_ACTION_42)));
        // no action or an unknown one gets the map-control binder
        assertSame(service.onBind(new Intent(GeoDeviceService.MAP_CONTROL_ACTION)),
                service.onBind(new Intent("other")));
        // The version message is the second entry under that tag, index 1, with both values
        // unknown.
        assertEquals("Maps version: ref: 'unknown'; maps: 'unknown'",
                ShadowLog.getLogsForTag("AmazonMappingPlatform").get(1).msg);
        host.stopService();
    }
}
