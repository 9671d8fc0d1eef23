package ar.com.soldebex.lector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void webViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(info);
  }

  MainActivity launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test
  public void launchBuildsTheBridgeAndLoadsThePage() {
    launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://other.app/doc")));
    assertNotNull(activity.bridge.getPlugin("Lector"));
    WebSettings s = activity.bridge.getWebView().getSettings();
    assertFalse(s.getAllowFileAccess());
    assertFalse(s.getAllowContentAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
    assertEquals("https://localhost", shadowOf(activity.bridge.getWebView()).getLastLoadedUrl());
  }
}
