/*
 * Checks what MainActivity sets up at start: the home URL is loaded, JavaScript is on, the bridge
 * is present, and permissions are requested only when missing.
 */
package com.talravo.webframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    @Test
    public void startLoadsHomeUrlWithTheBridge() {
        assertEquals(activity.getString(R.string.home_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(xb);
        // The base class grants all three start permissions, so nothing is requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void startAsksForLocationAndAudioOnlyWhenNotGranted() {
        String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO };
        shadowOf(activity.getApplication()).denyPermissions(permissions);
        // After all three are denied, a fresh activity requests them in that order with code 9.
        ShadowActivity.PermissionsRequest request = shadowOf(Robolectric.setupActivity(MainActivity.class)).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        assertEquals(9, request.requestCode);
    }
}
