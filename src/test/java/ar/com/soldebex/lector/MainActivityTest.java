/*
 * Drives MainActivity under Robolectric with shadowed WebView and PrintManager classes. The tests
 * check that the bridge starts, that documents from other apps are copied and announced, and that
 * print and save calls get answers. The Page shadow records each script the bridge evaluates, and
 * answers parses the window.Capacitor.fromNative payloads in that record to find replies by
 * callback id. post numbers calls from the ids counter, so String.valueOf(ids) is the id of the
 * latest call. After openEvents, that is the listener under which later open events arrive. device
 * resets the shadows' static state before each test.
 */
package ar.com.soldebex.lector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.PluginCall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Page.class, MainActivityTest.Printer.class})
public class MainActivityTest {
  // A short byte string with a PDF header and trailer; the print and save tests check that it
  // arrives byte for byte.
  static final byte[] PDF = "%PDF-1.4 lector %%EOF".getBytes();

  /**
   * Keeps every script that the bridge sends the page, in order, and prints the page as a device's
   * WebView would. With {@code missing} set, the device has no WebView to make one with.
   */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    /**
     * A copy-on-write list, so iterating it in answers does not fail if a script is added at the
     * same time.
     */
    static final List<String> sent = new CopyOnWriteArrayList<>();
    static boolean missing;
    /**
     * A no-op adapter handed out for every page print, so printsThePage can check by identity that
     * this exact adapter reached the PrintManager.
     */
    static final PrintDocumentAdapter PRINTS = new PrintDocumentAdapter() {
      @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c,
          LayoutResultCallback cb, Bundle e) {}
      @Override public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c,
          WriteResultCallback cb) {}
    };

    @Implementation @Override
    public void ensureProviderCreated() {
      // Failing here makes WebView creation fail as it would on a device without a WebView
      // package, which the fallback test needs.
      if (missing) throw new AndroidRuntimeException("no WebView package");
      super.ensureProviderCreated();
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
      return PRINTS;
    }

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Recording the script before delegating keeps the record in the order the bridge sent the
      // scripts.
      sent.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** The print system's part: records the job that the app hands to the PrintManager. */
  @Implements(PrintManager.class)
  public static class Printer {
    static String job;
    static PrintDocumentAdapter adapter;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes attributes) {
      job = name;
      adapter = a;
      // No job object is made, so tests can only observe the name and the adapter.
      return null;
    }
  }

  ActivityController<MainActivity> controller;
  MainActivity activity;
  ShadowContentResolver resolver;
  // Counter for callback ids; post increments it before use, so the first id in each test is 1.
  int ids;

  @Before
  public void device() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "120.0.0.0";
    // Registers a current WebView package so that WebView lookups during launch find one.
    ShadowWebView.setCurrentWebViewPackage(info);
    resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    // The shadows' fields are static and outlive a single test, so they are reset here.
    Page.sent.clear();
    Page.missing = false;
    Printer.adapter = null;
  }

  void launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
  }

  Uri document(String name, InputStream in) {
    // The authority is not the app's own, and the name's hash gives each name its own URI; two
    // names with equal hashes would share one URI.
    Uri uri = Uri.parse("content://other.app/doc/" + name.hashCode());
    RoboCursor cursor = new RoboCursor();
    // Answers the display-name query with the given name, as another app's provider would.
    cursor.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
    cursor.setResults(new Object[][] {{name}});
    resolver.setCursor(uri, cursor);
    // The same stream object is returned on every open, so a second read finds it already
    // consumed.
    resolver.registerInputStreamSupplier(uri, () -> in);
    return uri;
  }

  /** Posts a call as native-bridge.js does and returns its callback id. */
  String post(String method, String options) {
    String id = String.valueOf(++ids);
    // The message is built by concatenation, so options must already be valid JSON text; the
    // handler routes it to the Lector plugin.
    activity.bridge.msgHandler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id
        + "\",\"pluginId\":\"Lector\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** The answers to callback id, once one arrived (and a moment more for any extra). */
  List<JSONObject> answers(String id) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    // Polls up to 400 rounds, 10 ms apart. Each round runs pending main-looper tasks and rescans
    // every sent script from scratch. Once something is found, it keeps going until past round 20
    // so that late duplicate answers are also counted; a reply found in round 3 is still gathered
    // through round 21.
    for (int i = 0; i < 400; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      found.clear();
      for (String s : Page.sent) {
        if (!s.startsWith("window.Capacitor.fromNative(")) continue;
        // The JSON payload is the text between the first '(' and the last ')'.
        JSONObject o = new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
        if (o.getString("callbackId").equals(id)) found.add(o);
      }
      if (!found.isEmpty() && i > 20) break;
      Thread.sleep(10);
    }
    return found;
  }

  JSONObject answer(String method, String options) throws Exception {
    List<JSONObject> a = answers(post(method, options));
    // Exactly one reply is expected; a second reply would mean the call was answered twice.
    assertEquals(1, a.size());
    return a.get(0);
  }

  List<JSONObject> openEvents() throws Exception {
    // Open events carry the listener's callback id, so the returned list holds every open event
    // delivered to this listener.
    return answers(post("addListener", "{\"eventName\":\"open\"}"));
  }

  @Test
  public void launchBuildsTheBridgeAndLoadsThePage() {
    launch(new Intent(Intent.ACTION_VIEW, document("a.pdf", new ByteArrayInputStream(PDF))));
    assertNotNull(activity.bridge.getPlugin("Lector"));
    WebSettings s = activity.bridge.getWebView().getSettings();
    // The page must not reach local files, content URIs or plain-http subresources.
    assertFalse(s.getAllowFileAccess());
    assertFalse(s.getAllowContentAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
    assertEquals("https://localhost", shadowOf(activity.bridge.getWebView()).getLastLoadedUrl());
  }

  @Test
  public void withoutAWebViewTheFallbackScreenShowsAndLives() {
    Page.missing = true;
    launch(new Intent(Intent.ACTION_MAIN));
    // With no WebView, bridge stays null and the fallback layout containing textView is shown.
    assertNull(activity.bridge);
    assertNotNull(activity.findViewById(R.id.textView));
    // Runs a full lifecycle to show that pausing, saving state and destroying do not throw without
    // a bridge.
    controller.pause().stop().restart().resume().pause().saveInstanceState(new Bundle()).stop().destroy();
  }

  @Test
  public void openedDocumentsAreCopiedOnceAndReplaced() throws Exception {
    byte[] first = "first document".getBytes();
    launch(new Intent(Intent.ACTION_VIEW, document("a/b:c.pdf", new ByteArrayInputStream(first))));
    List<JSONObject> events = openEvents();
    assertEquals(1, events.size());
    JSONObject doc = events.get(0).getJSONObject("data");
    // Slashes and colons in the sent name become underscores, so a/b:c.pdf is announced as
    // a_b_c.pdf.
    assertEquals("a_b_c.pdf", doc.getString("name"));
    // The url is the copy's absolute path after the /_capacitor_file_ prefix, so removing the
    // prefix gives the file in cache/abiertos.
    File copy = new File(doc.getString("url").substring("/_capacitor_file_".length()));
    assertEquals(new File(activity.getCacheDir(), "abiertos"), copy.getParentFile());
    assertArrayEquals(first, Files.readAllBytes(copy.toPath()));

    Page.sent.clear();
    Intent send = new Intent(Intent.ACTION_SEND);
    send.putExtra(Intent.EXTRA_STREAM, document("b.pdf", new ByteArrayInputStream(PDF)));
    controller.newIntent(send);
    // ids still holds the addListener id, which is the id the new open event is sent under.
    events = answers(String.valueOf(ids));
    assertEquals(1, events.size());
    assertEquals("b.pdf", events.get(0).getJSONObject("data").getString("name"));
    // Opening the second document deletes the first document's copy.
    assertFalse(copy.exists());
  }

  @Test
  public void onlyOtherAppsContentIsOpened() throws Exception {
    // A file: URI and the app's own fileprovider content are both ignored, so the listener gets no
    // open events.
    launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/sdcard/a.pdf"))));
    controller.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("content://" + activity.getPackageName() + ".fileprovider/a.pdf")));
    assertEquals(0, openEvents().size());
  }

  @Test
  public void unreadableAndTooBigDocumentsGiveErrors() throws Exception {
    launch(new Intent(Intent.ACTION_VIEW, document("bad.pdf", new InputStream() {
      @Override public int read() throws IOException { throw new IOException("gone"); }
    })));
    // A read failure is announced as an open event with error "read", not as a rejected call.
    assertEquals("read", openEvents().get(0).getJSONObject("data").getString("error"));

    Page.sent.clear();
    controller.newIntent(new Intent(Intent.ACTION_VIEW, document("big.pdf", new InputStream() {
      // One byte past 200 MiB, served in chunks without ever being held in memory, produces the
      // "big" error.
      long left = 200L * 1024 * 1024 + 1;
      @Override public int read() { return left-- > 0 ? 0 : -1; }
      @Override public int read(byte[] b, int off, int len) {
        if (left <= 0) return -1;
        int n = (int) Math.min(len, left); left -= n; return n;
      }
    })));
    List<JSONObject> events = answers(String.valueOf(ids));
    assertEquals("big", events.get(0).getJSONObject("data").getString("error"));
    // The partial copy is removed, which leaves cache/abiertos empty.
    assertEquals(0, new File(activity.getCacheDir(), "abiertos").listFiles().length);
  }

  @Test
  public void printsAPdfAsItIs() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    // With no data option, a pdf print is rejected with the message "none".
    JSONObject none = answer("print", "{\"kind\":\"pdf\",\"name\":\"x.pdf\"}");
    assertFalse(none.getBoolean("success"));
    assertEquals("none", none.getJSONObject("error").getString("message"));

    String data = Base64.encodeToString(PDF, Base64.NO_WRAP);
    assertTrue(answer("print", "{\"kind\":\"pdf\",\"name\":\"x.pdf\",\"data\":\"" + data + "\"}").getBoolean("success"));
    assertEquals("x.pdf", Printer.job);
    PrintDocumentInfo[] info = new PrintDocumentInfo[1];
    // Drives the recorded adapter as the print system would: a layout, then a write to a real
    // file, whose bytes must equal the PDF that was sent.
    Printer.adapter.onLayout(null, new PrintAttributes.Builder().build(), null,
        new PrintDocumentAdapter.LayoutResultCallback() {
          @Override public void onLayoutFinished(PrintDocumentInfo i, boolean changed) { info[0] = i; }
        }, null);
    assertEquals("x.pdf", info[0].getName());
    File out = File.createTempFile("print", ".pdf");
    boolean[] finished = new boolean[1];
    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE)) {
      Printer.adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, null,
          new PrintDocumentAdapter.WriteResultCallback() {
            @Override public void onWriteFinished(PageRange[] pages) { finished[0] = true; }
          });
    }
    assertTrue(finished[0]);
    assertArrayEquals(PDF, Files.readAllBytes(out.toPath()));
  }

  @Test
  public void printsThePage() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    assertTrue(answer("print", "{\"name\":\"pagina\"}").getBoolean("success"));
    assertEquals("pagina", Printer.job);
    // Printing without a kind passes the WebView's own adapter through unchanged.
    assertSame(Page.PRINTS, Printer.adapter);
  }

  @Test
  public void savesTheOpenedDocumentWhereThePickerSays() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    // Saving before any document has been opened is rejected with "none".
    JSONObject none = answer("save", "{\"name\":\"x.pdf\"}");
    assertEquals("none", none.getJSONObject("error").getString("message"));

    controller.newIntent(new Intent(Intent.ACTION_VIEW, document("x.pdf", new ByteArrayInputStream(PDF))));
    assertEquals(1, openEvents().size());
    String id = post("save", "{\"name\":\"x.pdf\",\"mime\":\"application/pdf\"}");
    Intent picker = awaitStartedActivity();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("application/pdf", picker.getType());
    assertEquals("x.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
    Uri dest = Uri.parse("content://other.app/saved");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    resolver.registerOutputStream(dest, written);
    // Returning a destination URI from the picker makes the activity write the opened document
    // there and reply with ok true.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(dest));
    assertTrue(answers(id).get(0).getJSONObject("data").getBoolean("ok"));
    assertArrayEquals(PDF, written.toByteArray());

    id = post("save", "{\"name\":\"x.pdf\"}");
    // A cancelled picker resolves with ok false instead of an error.
    shadowOf(activity).receiveResult(awaitStartedActivity(), Activity.RESULT_CANCELED, null);
    assertFalse(answers(id).get(0).getJSONObject("data").getBoolean("ok"));
  }

  @Test
  public void aCallWaitingForItsResultSurvivesRecreation() throws Exception {
    launch(new Intent(Intent.ACTION_VIEW, document("x.pdf", new ByteArrayInputStream(PDF))));
    assertEquals(1, openEvents().size());
    post("save", "{\"name\":\"x.pdf\",\"mime\":\"application/pdf\"}");
    awaitStartedActivity();
    // The activity is recreated while the picker is still open; the restored call must keep its
    // method and options, with callback id -1.
    controller.recreate();
    PluginCall restored = controller.get().bridge.pluginCallForLastActivity;
    assertEquals("-1", restored.getCallbackId());
    assertEquals("save", restored.getMethodName());
    assertEquals("x.pdf", restored.getString("name"));
  }

  @Test
  public void destroyClearsTheDocumentsAndStopsTheBridge() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    // Both cache folders are filled directly, so the test shows that destroy deletes both files.
    File opened = new File(activity.getCacheDir(), "abiertos/doc-1");
    File printed = new File(activity.getCacheDir(), "imprimir/doc.pdf");
    for (File f : new File[] {opened, printed}) {
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), PDF);
    }
    // The thread is kept so the test can wait for it to end after destroy.
    android.os.HandlerThread plugins = activity.bridge.handlerThread;
    controller.pause().stop().destroy();
    assertFalse(opened.exists());
    assertFalse(printed.exists());
    // Waits up to 2 s for the plugin thread to finish.
    plugins.join(2000);
    assertFalse(plugins.isAlive());
  }

  Intent awaitStartedActivity() throws Exception {
    // Polls the way answers does, because the picker is only started after the plugin call runs on
    // its thread; the test fails after 400 empty rounds.
    for (int i = 0; i < 400; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      org.robolectric.shadows.ShadowActivity.IntentForResult started =
          shadowOf(activity).getNextStartedActivityForResult();
      if (started != null) return started.intent;
      Thread.sleep(10);
    }
    fail("no activity was started");
    return null;
  }
}
