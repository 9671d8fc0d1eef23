/*
 * Serves the web page's document features: printing, saving a copy elsewhere, and taking in
 * documents that other apps open or share with the app. Incoming documents are copied by copy into
 * a cache folder, and the newest copy is kept in last. print and save then read that same file, so
 * print without data, and save, only succeed once a document has been opened. The page learns of
 * each new copy through an "open" event that carries a loadable URL.
 */
package ar.com.soldebex.lector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import androidx.activity.result.ActivityResult;

import printing.PdfPrintAdapter;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Lector")
public class LectorPlugin extends Plugin {
  /**
   * Newest copied document. copy writes it on a background thread, and print, save and saved read
   * it on other threads, hence volatile; it is null until a document has been opened.
   */
  private volatile java.io.File last;

  /**
   * Cap for an incoming copy: 200 × 1024 × 1024 = 209,715,200 bytes.
   */
  private static final long MAX_BYTES = 200L * 1024L * 1024L;

  @PluginMethod
  public void print(final PluginCall call) {
    String name = call.getString("name", "lector.");
    // Only kind "pdf" selects the file-based path; any other or missing kind prints the current
    // WebView page.
    final boolean pdf = "pdf".equals(call.getString("kind", null));
    final String data = call.getString("data", null);

    java.io.File src = null;
    if (pdf) {
      try {
        // Base64 data wins over last: it is decoded into imprimir/doc.pdf, replacing any earlier
        // print file, so one such file exists at a time.
        if (data != null) {
          java.io.File d = new java.io.File(getContext().getCacheDir(), "imprimir");
          d.mkdirs();
          src = new java.io.File(d, "doc.pdf");
          try (java.io.OutputStream o = new java.io.FileOutputStream(src)) {
            o.write(android.util.Base64.decode(data, android.util.Base64.DEFAULT));
          }
        } else {
          src = last;
        }
      } catch (java.lang.Exception e) {
        call.reject("fail"); return;
      }
      // Rejects with "none" when no data was given and nothing has been opened, or when the file
      // has since been removed, for example by onDestroy clearing the cache folders.
      if (src == null || !src.exists()) {
        call.reject("none"); return;
      }
    }
    final java.io.File pf = src;

    // PrintManager and the WebView print adapter are used on the UI thread; the call resolves once
    // pm.print returns, not when printing completes.
    getActivity().runOnUiThread(() -> {
      try {
        PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter adapter;
        if (pdf) {
          adapter = new PdfPrintAdapter(pf, name);
        } else {
          adapter = getBridge().getWebView().createPrintDocumentAdapter(name);
        }
        pm.print(name, adapter, new PrintAttributes.Builder().build());
        call.resolve();
      } catch (java.lang.Exception e) { call.reject("fail"); }
    });
  }

  @PluginMethod
  public void save(final PluginCall call) {
    // Same "none" rule as print: save only exports the last opened document.
    if (last == null || !last.exists()) { call.reject("none"); return; }
    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType(call.getString("mime", "application/octet-stream"));
    i.putExtra(Intent.EXTRA_TITLE, call.getString("name", "documento"));
    // The string "saved" names the callback method below, so renaming saved requires changing it
    // here too.
    startActivityForResult(call, i, "saved");
  }

  @ActivityCallback
  private void saved(PluginCall call, ActivityResult r) {
    if (call == null) return;
    Intent data = r.getData();
    // Cancelling the picker or getting no target URI resolves with ok false instead of rejecting,
    // so the page can tell a cancel from an error.
    if (r.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
      JSObject a = new JSObject(); a.put("ok", false); call.resolve(a); return;
    }
    final android.net.Uri dest = data.getData();
    // last is read once here, so a document opened while the copy runs does not change what gets
    // written.
    final java.io.File src = last;
    // The copy runs off the main thread, where activity results arrive, because the file may be up
    // to MAX_BYTES.
    new Thread(() -> {
      try (java.io.InputStream in = new java.io.FileInputStream(src);
           java.io.OutputStream out = getContext().getContentResolver().openOutputStream(dest)) {
        pipe(in, out);
        JSObject a = new JSObject(); a.put("ok", true); call.resolve(a);
      } catch (java.lang.Exception e) {
        call.reject("fail");
      }
    }).start();
  }

  /**
   * Copies in 64 KiB chunks until read reports end of stream; the caller closes both streams.
   */
  private static void pipe(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {
    byte[] buf = new byte[65536];
    int r;
    while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
  }

  @Override public void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    // Receives new intents and also the launch intent, because MainActivity passes its starting
    // intent through onNewIntent.
    handle(intent);
  }

  private void handle(Intent intent) {
    if (intent == null) return;
    android.net.Uri uri = null;
    String a = intent.getAction();
    if (Intent.ACTION_VIEW.equals(a)) uri = intent.getData();
    else if (Intent.ACTION_SEND.equals(a)) uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (uri == null || !"content".equals(uri.getScheme())) return;
    // content served by this app's own providers is not reopened
    String authority = uri.getAuthority();
    if (authority == null || authority.startsWith(getContext().getPackageName())) return;
    final android.net.Uri u = uri;
    // The copy runs on its own thread; the true flag makes Capacitor hold the "open" event until
    // the page registers a listener.
    new Thread(() -> {
      notifyListeners("open", copy(u), true);
    }).start();
  }

  // Synchronized, so one copy thread never deletes the file that another is still writing.
  private synchronized JSObject copy(android.net.Uri u) {
    JSObject out = new JSObject();
    String name = "documento";
    try (android.database.Cursor c = getContext().getContentResolver()
             .query(u, new String[]{ android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
    } catch (java.lang.Exception ignored) {}
    // Characters not allowed in file names, and control characters, become underscores, so
    // "a/b:c.pdf" becomes "a_b_c.pdf"; the name is only reported to the page, never used for the
    // cached file.
    out.put("name", name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_"));
    try {
      java.io.File cd = new java.io.File(getContext().getCacheDir(), "abiertos");
      java.io.File[] old = cd.listFiles();
      // Earlier copies are deleted first, so the folder holds at most one document after each
      // copy.
      if (old != null) for (java.io.File x : old) x.delete();
      cd.mkdirs();
      // The timestamp gives each copy a fresh name instead of reusing the previous one's path.
      java.io.File dst = new java.io.File(cd, "doc-" + System.currentTimeMillis());
      long total = 0;
      try (java.io.InputStream in = getContext().getContentResolver().openInputStream(u);
           java.io.OutputStream outd = new java.io.FileOutputStream(dst)) {
        byte[] buf = new byte[65536]; int r;
        while ((r = in.read(buf)) > 0) {
          total += r;
          // Past the cap the partial file is removed, and the result carries error "big" and no
          // url, with last left unchanged.
          if (total > MAX_BYTES) { outd.close(); dst.delete(); out.put("error", "big"); return out; }
          outd.write(buf, 0, r);
        }
      }
      // last is set only after the whole copy succeeded.
      last = dst;
      // Capacitor serves paths under the _capacitor_file_ prefix from disk, so the page can load
      // the copy by this URL.
      out.put("url", "/_capacitor_file_" + dst.getAbsolutePath());
    } catch (java.lang.Exception e) { out.put("error", "read"); return out; }
    return out;
  }
}
