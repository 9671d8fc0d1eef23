/*
 * Feeds an existing PDF file to the Android print framework unchanged. onLayout reports a document
 * with an unknown page count under the given name. onWrite streams the file's bytes into the
 * destination descriptor in 64 KiB chunks and checks for cancellation before writing each chunk.
 */
package printing;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

/** Prints a PDF file as it is: the layout is the file's own, and writing copies its bytes. */
public class PdfPrintAdapter extends PrintDocumentAdapter {
  private final java.io.File file;
  private final String name;

  public PdfPrintAdapter(java.io.File file, String name) {
    this.file = file;
    this.name = name;
  }

  @Override
  public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
      CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
    if (cancellationSignal != null && cancellationSignal.isCanceled()) {
      callback.onLayoutCancelled(); return;
    }
    PrintDocumentInfo info = new PrintDocumentInfo.Builder(name)
        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
        .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
        .build();
    // Passing true reports the layout as changed, so the framework does not reuse content from an
    // earlier write.
    callback.onLayoutFinished(info, true);
  }

  @Override
  public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
      CancellationSignal cancellationSignal, WriteResultCallback callback) {
    try (java.io.InputStream in = new java.io.FileInputStream(file);
         java.io.OutputStream out = new java.io.FileOutputStream(destination.getFileDescriptor())) {
      byte[] buf = new byte[65536];
      int r;
      // The loop ends on a read of 0 or -1. A cancellation noticed midway leaves whatever was
      // already written in the destination.
      while ((r = in.read(buf)) > 0) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
          callback.onWriteCancelled(); return;
        }
        out.write(buf, 0, r);
      }
    } catch (java.lang.Exception e) {
      // Any exception, including one from opening the file or the descriptor, reports failure with
      // its message, which may be null.
      callback.onWriteFailed(e.getMessage()); return;
    }
    // All pages are reported as written, whatever range was asked for, because the file is copied
    // whole.
    callback.onWriteFinished(new PageRange[]{ PageRange.ALL_PAGES });
  }
}
