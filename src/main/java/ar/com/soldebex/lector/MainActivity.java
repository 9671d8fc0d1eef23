/*
 * Hosts the app's Capacitor bridge: onCreate registers LectorPlugin, builds the Bridge and its
 * Cordova compatibility layer by hand in initializeBridge, then restricts the WebView's settings.
 * Every other lifecycle callback is final and forwards to a matching method, which calls the
 * superclass first and then, when a bridge exists, passes the event on to the plugins and the
 * Cordova web view. A plugin call that is waiting on another activity is saved in
 * onSaveInstanceState and rebuilt in initializeBridge, so its result can still be delivered after
 * the process restarts. onDestroy also removes the documents LectorPlugin cached.
 */
package ar.com.soldebex.lector;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.PluginManager;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import java.util.ArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

  /**
   * Null until initializeBridge finishes, and stays null when the layout fails to inflate.
   */
  public Bridge bridge;
  /**
   * Raised in onStart and lowered, not below zero, in onStop while a bridge exists.
   */
  public int startCount;
  /**
   * Extra plugin classes registered after the ones listed in the app's assets; empty unless filled
   * before onCreate.
   */
  public final ArrayList<Class<? extends Plugin>> pluginClasses;
  /**
   * Built in the constructor so onCreate can add LectorPlugin to it before initializeBridge reads
   * the plugin list.
   */
  public final Bridge.Builder builder;

  public MainActivity() {
    startCount = 0;
    pluginClasses = new ArrayList<>();
    builder = new Bridge.Builder(this);
  }

  public final void initializeBridge(Bundle savedInstanceState) {
    // onCreate is overridden and final here, so the superclass onCreate runs from this method,
    // which must be called once, from onCreate.
    super.onCreate(savedInstanceState);

    builder.instanceState = savedInstanceState;

    // Themes are applied before setContentView so the inflated views pick them up.
    getApplication().setTheme(R.style.AppTheme_NoActionBar);

    setTheme(R.style.AppTheme_NoActionBar);

    try {
      // If the layout cannot be inflated, a fallback screen is shown and `bridge` stays null. The
      // null checks in onCreate and the handlers below exist for this case.
      setContentView(R.layout.bridge_layout_main);
    } catch (Exception ex) {
      setContentView(R.layout.no_webview);

      return;
    }

    PluginManager pluginLoader = new PluginManager(this.getAssets());

    try {
      // Plugins declared in the assets are added after LectorPlugin; a load failure is only
      // logged, and the bridge still starts with the rest.
      for (Class<? extends Plugin> pluginClass : pluginLoader.loadPluginClasses()) {
        builder.plugins.add(pluginClass);
      }
    } catch (PluginLoadException e) {
      Logger.error("Error loading plugins.", e);
    }

    Logger.debug("Starting BridgeActivity");

    for (Class<? extends Plugin> plugin : pluginClasses) {
      builder.plugins.add(plugin);
    }

    builder.config = null;

    // The Cordova config.xml supplies the preferences and plugin entries that the mock Cordova web
    // view is initialised with.
    ConfigXmlParser configParser = new ConfigXmlParser();
    configParser.parse(
      this.getApplicationContext()
    );
    CordovaPreferences cordovaConfig = configParser.getPreferences();
    // the extras are read but not kept
    this.getIntent().getExtras();
    ArrayList cordovaPlugins = configParser.getPluginEntries();

    final MockCordovaInterfaceImpl cordovaInterface = new MockCordovaInterfaceImpl(
      this
    );
    if (savedInstanceState != null) {
      // Hands the saved state back to the Cordova interface before its plugins are initialised.
      cordovaInterface.restoreInstanceState(savedInstanceState);
    }
    WebView mWebView = findViewById(R.id.webview);
    final MockCordovaWebViewImpl mockWebView = new MockCordovaWebViewImpl(
      this.getApplicationContext()
    );
    mockWebView.init(
      cordovaInterface,
      cordovaPlugins,
      cordovaConfig,
      mWebView
    );

    org.apache.cordova.PluginManager cordovaPluginManager = mockWebView.getPluginManager();
    // onCordovaInit needs the plugin manager that init just created, so it must follow
    // mockWebView.init.
    cordovaInterface.onCordovaInit(cordovaPluginManager);


    // The Bridge receives the builder's plugin lists and the Cordova objects made above, so both
    // layers share one WebView.
    bridge =
      new Bridge(
        builder.activity,
        null,
        null,
        mWebView,
        builder.plugins,
        builder.pluginInstances,
        cordovaInterface,
        cordovaPluginManager,
        cordovaConfig,
        builder.config
      );

    if (mWebView instanceof CapacitorWebView) {
      CapacitorWebView wrapper = (CapacitorWebView) mWebView;
      wrapper.setBridge(bridge);
    }

    bridge.cordovaWebView = mockWebView;
    bridge.webViewListeners = builder.webViewListeners;

    // These keys are the ones saveBridgeState writes; they are present only if a plugin call was
    // waiting on another activity when state was saved.
    Bundle bundle = builder.instanceState;
    if (bundle != null) {
      String pluginId = bundle.getString("capacitorLastActivityPluginId");
      String pluginMethodName = bundle.getString("capacitorLastActivityPluginMethod");
      // The original JavaScript callback id is not saved, so the rebuilt call gets -1.
      String callbackId = "-1";
      String optionsJsonString = bundle.getString(
        "capacitorLastPluginCallOptions"
      );

      if (pluginId != null) {
        if (optionsJsonString != null) {
          try {
            JSObject callOptions = new JSObject(optionsJsonString);
            // Stored on the bridge so handleActivityResult can attach it to the plugin when the
            // result arrives.
            bridge.pluginCallForLastActivity =
              new PluginCall(
                bridge.msgHandler,
                pluginId,
                callbackId,
                pluginMethodName,
                callOptions
              );
          } catch (JSONException e) {
            Logger.error(
              "Unable to restore plugin call, unable to parse persisted JSON object",
              e
            );
          }
        }

        Bundle resultBundle = bundle.getBundle("capacitorLastPluginCallBundle");
        PluginHandle plugin = bridge.getPlugin(pluginId);
        // The plugin restores its own state only when both its saved bundle and the plugin exist;
        // otherwise only a warning is logged.
        if (resultBundle != null && plugin != null) {
          plugin.getInstance().restoreState(resultBundle);
        } else {
          Logger.warn("Unable to restore last plugin call");
        }
      }
    }

    bridge.preferences.getBoolean("KeepRunning", true);

    // Passes the launch intent through handleNewIntent, so LectorPlugin also opens a document that
    // started the app, not only ones sent while it runs.
    this.onNewIntent(getIntent());
  }

  @Override
  public final void onActivityResult(
    int requestCode,
    int resultCode,
            Intent data
  ) {
    handleActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    handleConfigurationChanged(newConfig);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Added first, before initializeBridge appends the asset and extra plugins.
    this.builder.plugins.add(LectorPlugin.class);

    initializeBridge(savedInstanceState);
    // On the fallback screen there is no bridge and no WebView to set up.
    if (this.bridge == null) return;

    // With file and content access off, the page reaches opened documents through the URL
    // LectorPlugin.copy returns rather than through their content URI.
    this.bridge.getWebView().getSettings().setAllowFileAccess(false);
    this.bridge.getWebView().getSettings().setAllowContentAccess(false);
    this.bridge.getWebView().getSettings().setAllowFileAccessFromFileURLs(false);
    this.bridge.getWebView().getSettings().setAllowUniversalAccessFromFileURLs(false);
    // Geolocation, saved form data, script-opened windows and http content on https pages are all
    // turned off.
    this.bridge.getWebView().getSettings().setGeolocationEnabled(false);
    this.bridge.getWebView().getSettings().setSaveFormData(false);
    this.bridge.getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    this.bridge.getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
  }

  @Override
  public final void onDestroy() {
    // clear the cached documents before tearing down the bridge
    for (String sub : new String[]{"abiertos", "imprimir"}) {
      // abiertos and imprimir are the folders that LectorPlugin.copy and print write to; listFiles
      // returns null when a folder was never created.
      java.io.File d = new java.io.File(getCacheDir(), sub);
      java.io.File[] fs = d.listFiles();
      if (fs != null) for (java.io.File x : fs) x.delete();
    }
    // Files go first; destroyBridge then runs super.onDestroy and the plugins' destroy handlers.
    destroyBridge();
  }

  @Override
  public final void onDetachedFromWindow() {
    detachBridgeView();
  }

  @Override
  public final void onNewIntent(Intent intent) {
    handleNewIntent(intent);
  }

  @Override
  public final void onPause() {
    pauseBridge();
  }

  @Override
  public final void onRequestPermissionsResult(
    int requestCode,
    String[] permissions,
    int[] grantResults
  ) {
    handlePermissionResult(requestCode, permissions, grantResults);
  }

  @Override
  public final void onRestart() {
    restartBridge();
  }

  @Override
  public final void onResume() {
    resumeBridge();
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    saveBridgeState(outState);
  }

  @Override
  public final void onStart() {
    startBridge();
  }

  @Override
  public final void onStop() {
    stopBridge();
  }

  public final void handleActivityResult(
    int requestCode,
    int resultCode,
    Intent data
  ) {
    if (bridge == null) {
      return;
    }
    // The request code picks the Capacitor plugin that started the activity.
    PluginHandle plugin = bridge.getPluginWithRequestCode(requestCode);
    if (plugin != null) {
      Plugin instance = plugin.getInstance();
      if (instance != null) {
        // After a process restart the plugin has no saved call, so the one rebuilt in
        // initializeBridge is attached before the result is handed over.
        if (instance.getSavedCall() == null) {
          PluginCall lastCall = bridge.pluginCallForLastActivity;
          if (lastCall != null) {
            instance.saveCall(lastCall);
          }
        }
        instance.handleOnActivityResult(requestCode, resultCode, data);
        // Cleared once delivered, so saveBridgeState no longer persists it.
        bridge.pluginCallForLastActivity = null;
        return;
      }
    }

    Logger.debug(
      "Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " +
      requestCode
    );

    // Results that no Capacitor plugin claims go to Cordova plugins, then to the superclass.
    if (!bridge
      .cordovaInterface
      .onActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  public final void handleConfigurationChanged(Configuration newConfig) {
    // The superclass runs even on the fallback screen, where there is no bridge.
    super.onConfigurationChanged(newConfig);

    if (bridge == null) {
      return;
    }
    for (PluginHandle plugin : bridge.plugins.values()) {
      plugin.getInstance().handleOnConfigurationChanged(newConfig);
    }
  }

  public final void destroyBridge() {
    super.onDestroy();
    if (bridge != null) {
      for (PluginHandle plugin : bridge.plugins.values()) {
        plugin.getInstance().handleOnDestroy();
      }
      // quitSafely lets messages already due on the bridge's handler thread run before the thread
      // stops.
      bridge.handlerThread.quitSafely();

      if (bridge.cordovaWebView != null) {
        bridge.cordovaWebView.handleDestroy();
      }

      Logger.debug("App destroyed");
    }
  }

  public final void detachBridgeView() {
    super.onDetachedFromWindow();
    if (bridge == null) {
      return;
    }
    // Child views are removed before destroy, after which the WebView cannot be used again.
    bridge.getWebView().removeAllViews();
    bridge.getWebView().destroy();
  }

  public final void handleNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (bridge == null) {
      return;
    }
    if (intent != null) {
      // Every plugin sees every intent; LectorPlugin filters for VIEW and SEND itself.
      for (PluginHandle plugin : bridge.plugins.values()) {
        plugin.getInstance().handleOnNewIntent(intent);
      }
      if (bridge.cordovaWebView != null) {
        bridge.cordovaWebView.onNewIntent(intent);
      }
    }
  }

  public final void handlePermissionResult(
    int requestCode,
    String[] permissions,
    int[] grantResults
  ) {
    if (bridge == null) {
      return;
    }
    // Same routing as handleActivityResult: the Capacitor plugin by request code, then Cordova,
    // then the superclass.
    PluginHandle plugin = bridge.getPluginWithRequestCode(requestCode);
    if (plugin == null) {
      Logger.debug(
        "Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " +
        requestCode
      );

      try {
        if (
          bridge
            .cordovaInterface
            .handlePermissionResult(requestCode, permissions, grantResults)
        ) {
          // Cordova handled the result, so the superclass is skipped.
          return;
        }
      } catch (JSONException e) {
        // A Cordova JSON error is only logged, and the result still reaches the superclass.
        Logger.debug(
          "Error on Cordova plugin permissions request " + e.getMessage()
        );
      }
      super.onRequestPermissionsResult(
        requestCode,
        permissions,
        grantResults
      );
    } else {
      plugin.getInstance().handleRequestPermissionsResult(
        requestCode,
        permissions,
        grantResults
      );
    }
  }

  public final void pauseBridge() {
    super.onPause();
    if (bridge != null) {
      for (PluginHandle plugin : bridge.plugins.values()) {
        plugin.getInstance().handleOnPause();
      }

      if (bridge.cordovaWebView != null) {
        // The Cordova web view keeps running when KeepRunning is on, which is the default, or when
        // a Cordova plugin is waiting for an activity result.
        boolean keepRunning =
          bridge.preferences.getBoolean("KeepRunning", true) ||
          bridge.cordovaInterface.getActivityResultCallback() != null;
        bridge.cordovaWebView.handlePause(keepRunning);
      }
      Logger.debug("App paused");
    }
  }

  public final void restartBridge() {
    super.onRestart();
    if (bridge == null) {
      return;
    }

    for (PluginHandle plugin : bridge.plugins.values()) {
      plugin.getInstance().handleOnRestart();
    }
    Logger.debug("App restarted");
  }

  public final void resumeBridge() {
    super.onResume();
    if (bridge != null) {
      for (PluginHandle plugin : bridge.plugins.values()) {
        plugin.getInstance().handleOnResume();
      }

      if (bridge.cordovaWebView != null) {
        // Resumes with the same KeepRunning preference that pauseBridge reads.
        bridge.cordovaWebView.handleResume(bridge.preferences.getBoolean("KeepRunning", true));
      }
      Logger.debug("App resumed");
    }
  }

  public final void saveBridgeState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Logger.debug("Saving instance state!");
    if (bridge == null) {
      return;
    }

    // Only a call waiting for another activity's result is persisted.
    PluginCall lastCall = bridge.pluginCallForLastActivity;
    if (lastCall != null) {
      String pluginId = lastCall.getPluginId();
      PluginHandle plugin = bridge.getPlugin(pluginId);
      if (plugin != null) {
        Bundle pluginState = plugin.getInstance().saveInstanceState();
        String methodName = lastCall.getMethodName();
        // Without a state bundle from the plugin nothing is written, so initializeBridge finds no
        // pluginId and restores nothing.
        if (pluginState != null) {
          outState.putString("capacitorLastActivityPluginId", pluginId);
          outState.putString("capacitorLastActivityPluginMethod", methodName);
          outState.putString("capacitorLastPluginCallOptions", lastCall.getData().toString());
          outState.putBundle("capacitorLastPluginCallBundle", pluginState);
        } else {
          Logger.warn("Couldn't save last " + pluginId + "'s Plugin " + methodName + " call");
        }
      }
    }
  }

  public final void startBridge() {
    super.onStart();
    startCount++;
    if (bridge != null) {
      for (PluginHandle plugin : bridge.plugins.values()) {
        plugin.getInstance().handleOnStart();
      }

      if (bridge.cordovaWebView != null) {
        bridge.cordovaWebView.handleStart();
      }
      Logger.debug("App started");
    }
  }

  public final void stopBridge() {
    super.onStop();
    if (bridge != null) {
      startCount = Math.max(0, startCount - 1);

      for (PluginHandle plugin : bridge.plugins.values()) {
        // Plugins are told before the Cordova web view, in the same order as in startBridge.
        plugin.getInstance().handleOnStop();
      }

      if (bridge.cordovaWebView != null) {
        bridge.cordovaWebView.handleStop();
      }
      Logger.debug("App stopped");
    }
  }
}
