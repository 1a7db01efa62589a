/*
 * Keeps the status bar a fixed dark color with light icons in a Capacitor bridge activity.
 * applyDarkStatusBar sets the window flags, color and icon appearance. The lifecycle callbacks
 * call it at once, then again through delayed posts on a main-thread Handler, the decor view and
 * the bridge's WebView. onDestroy clears the Handler queue and the decor view post.
 */
package com.galdeno.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Bound to the main looper so delayed re-applies run on the UI thread, where window calls
     * belong.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** One instance, so onDestroy can remove its view posts, the WebView's too. */
    private final Runnable reapply = this::applyDarkStatusBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep content laid out inside the system bars, then style the status bar
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        applyDarkStatusBar();
        // onResume also runs on first launch, so a fresh start queues this set of re-applies
        // twice.
        scheduleStatusBarReapplyAfterContentLoads();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyDarkStatusBar();
        handler.postDelayed(this::applyDarkStatusBar, 50);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyDarkStatusBar();
        scheduleStatusBarReapplyAfterContentLoads();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus schedules nothing.
        if (hasFocus) {
            applyDarkStatusBar();
            handler.postDelayed(this::applyDarkStatusBar, 50);
            handler.postDelayed(this::applyDarkStatusBar, 400);
        }
    }

    @Override
    public void onDestroy() {
        // A null token drops every pending runnable, including the distinct lambdas each
        // postDelayed call created.
        handler.removeCallbacksAndMessages(null);
        // Decor view posts wait on the view's queue rather than this Handler, so they are removed
        // by the same reapply instance.
        getWindow().getDecorView().removeCallbacks(reapply);
        super.onDestroy();
    }

    /**
     * Repeats the styling from 0 to 8000 ms: eight Handler runs and one decor post, plus three
     * WebView posts when a WebView exists.
     */
    private void scheduleStatusBarReapplyAfterContentLoads() {
        getWindow().getDecorView().post(reapply);
        handler.postDelayed(this::applyDarkStatusBar, 100);
        handler.postDelayed(this::applyDarkStatusBar, 400);
        handler.postDelayed(this::applyDarkStatusBar, 500);
        handler.postDelayed(this::applyDarkStatusBar, 1200);
        handler.postDelayed(this::applyDarkStatusBar, 2500);
        handler.postDelayed(this::applyDarkStatusBar, 4000);
        handler.postDelayed(this::applyDarkStatusBar, 6000);
        handler.postDelayed(this::applyDarkStatusBar, 8000);
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().post(reapply);
            bridge.getWebView().postDelayed(reapply, 200);
            bridge.getWebView().postDelayed(reapply, 1500);
        }
    }

    private void applyDarkStatusBar() {
        // Translucent status would draw content under the bar; system bar backgrounds let
        // setStatusBarColor take effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor("#181a20"));
        // false asks for light icons, readable on the dark color.
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
    }
}
