package com.elravex.inzonata.ro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.elravex.inzonata.ro.activities.OffersMapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

public class LocalMapTest extends AppTestBase
{
    @Test
    public void explore() throws Exception
    {
        final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        System.out.println("providers " + lm.getAllProviders() + " gps " + lm.isProviderEnabled("gps") + " net " + lm.isProviderEnabled("network"));
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.43); fix.setLongitude(26.10); fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled("gps", true);
        shadowOf(lm).setLastKnownLocation("gps", fix);
        final OffersMapActivity a = launch();
        final LocationManager alm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        System.out.println("same lm " + (alm == lm) + " gps " + alm.isProviderEnabled("gps") + " last " + alm.getLastKnownLocation("gps"));
        for (int i = 0; i < 100; i++) { waitFor(() -> true); Thread.sleep(50); }
        System.out.println("mapview " + a.findViewById(R.id.map) + " pager " + a.findViewById(R.id.pager).findViewById(R.id.map));
        final GoogleMap map = ((MapView) a.findViewById(R.id.pager).findViewById(R.id.map)).getMap();
        System.out.println("markers " + map.getMarkers().size() + " cam " + map.getCameraPosition().target.latitude + " zoom " + map.getCameraPosition().zoom);
        for (StubServer.Req r : StubServer.CALLS) System.out.println("CALL " + r);
        System.out.println("dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
