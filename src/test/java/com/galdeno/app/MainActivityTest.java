package com.galdeno.app;

import static android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
import static android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.webkit.*;

import com.getcapacitor.Bridge;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Robolectric's host has no ServiceWorkerController for the bridge to register with. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The stub's settings getter returns null, and its client setter ignores the client it
            // is given.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    private MainActivity activity;

    @Before
    public void launch() {
        // The current WebView package, with a version name, is set before setup() takes the
        // activity through create, start and resume.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startOpensTheBridgeOnTheBundledWebApp() throws Exception {
        Bridge bridge = activity.getBridge();
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());

        // A dynamic proxy answers the three getters the local server reads. The other
        // WebResourceRequest methods return booleans, so false suits them.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> Uri.parse("https://localhost/");
                    case "getMethod" -> "GET";
                    case "getRequestHeaders" -> Map.of();
                    default -> false;
                });
        // The proxied request is sent straight to the local server, which serves the app's entry
        // page without any network.
        WebResourceResponse response = bridge.getLocalServer().shouldInterceptRequest(request);
        assertTrue(new String(response.getData().readAllBytes()).contains("<title>Galdeno</title>"));
    }

    @Test
    public void darkStatusBarIsAppliedAndRestoredAfterARestyle() {
        assertDarkStatusBar();
        // 6500 ms of idle time, followed by a restyle and 1500 ms more, must still end with the
        // dark colour reapplied.
        idle(6500);
        restyle();
        idle(1500);
        assertDarkStatusBar();

        // After onDestroy, a later restyle must survive 8000 ms of idling, so no reapply may still
        // be pending.
        activity.onResume();
        activity.onDestroy();
        restyle();
        idle(8000);
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void gainingWindowFocusReappliesAndLosingItDoesNot() {
        idle(8000);
        restyle();
        activity.onWindowFocusChanged(false);
        // While focus is lost, 400 ms of idle time must not restore the dark bar.
        idle(400);
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());

        activity.onWindowFocusChanged(true);
        restyle();
        idle(400);
        assertDarkStatusBar();
    }

    private void restyle() {
        Window window = activity.getWindow();
        // The mask covers both flags. Translucent status is set and system-bar background drawing
        // is cleared, which is the reverse of the dark style.
        window.setFlags(FLAG_TRANSLUCENT_STATUS, FLAG_TRANSLUCENT_STATUS | FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.RED);
    }

    private void assertDarkStatusBar() {
        Window window = activity.getWindow();
        assertEquals(Color.parseColor("#181a20"), window.getStatusBarColor());
        // Masking to the two flags requires background drawing on and translucency off, whatever
        // other flags the window has.
        assertEquals(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                window.getAttributes().flags & (FLAG_TRANSLUCENT_STATUS | FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS));
    }

    private static void idle(long millis) {
        // This advances the paused main looper's clock, and tasks posted to run within that window
        // execute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
