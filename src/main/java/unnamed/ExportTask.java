/*
 * Runs in three steps: onPreExecute shows the screen's progress indicator, doInBackground finds
 * the PDF and either notes a print job name or copies the file, and onPostExecute hides the
 * indicator and reports the outcome. Exactly one of creation and manage is set, depending on which
 * constructor was used; activity is whichever one is set and serves as the context.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.melvitor.documentscanner.PDFCreationActivity;
import com.melvitor.documentscanner.PDFManageActivity;
import com.melvitor.documentscanner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves or prints the PDF off the main thread. From the editor it first makes the PDF and saves
 * it; on the PDF screen no argument saves it and one name prints it as a job of that name. A
 * saved copy goes into the folder of the storage location setting.
 */
public final class ExportTask extends AsyncTask<Object, Void, Exception> {
    private final PDFCreationActivity creation;
    private final PDFManageActivity manage;
    private final Activity activity;
    /**
     * Set only when a job name is passed; its presence after the background step chooses printing
     * over the saved-copy toast.
     */
    private String jobName;
    private File pdf;
    private File copy;

    public ExportTask(PDFCreationActivity activity, byte unused) {
        this.creation = activity;
        this.manage = null;
        this.activity = activity;
    }

    public ExportTask(PDFManageActivity activity, byte unused) {
        this.creation = null;
        this.manage = activity;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        if (creation != null) {
            PDFCreationActivity.showProgressDialog(creation);
        } else {
            PDFManageActivity.showProgress(manage);
        }
    }

    @Override
    protected Exception doInBackground(Object... params) {
        try {
            // The editor builds the PDF afresh from its document; the PDF screen uses its existing
            // file.
            pdf = creation != null ? ShareTask.makePdf(PDFCreationActivity.getDocument(creation)) : manage.pdfFile;
            if (params.length > 0) {
                jobName = (String) params[0];
            } else {
                // Without a stored location, the copy goes to the root of external storage.
                String folder = PreferenceManager.getDefaultSharedPreferences(activity).getString(
                        activity.getString(R.string.pref_storage_location_key),
                        Environment.getExternalStorageDirectory().getAbsolutePath());
                // The copy keeps the PDF's own file name, so Invoice.pdf lands as Invoice.pdf in
                // the chosen folder.
                copy = new File(folder, pdf.getName());
                AppUtils.copyFile(pdf, copy);
            }
            return null;
        } catch (Exception e) {
            // Any failure is handed back rather than thrown, so that onPostExecute reports it on
            // the main thread.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (creation != null) {
            PDFCreationActivity.dismissProgressDialog(creation);
        } else {
            PDFManageActivity.dismissProgress(manage);
        }
        // Errors are logged through AppUtils; the print and toast branches run only on success.
        if (error != null) {
            AppUtils.logError(activity, error, true);
        } else if (jobName != null) {
            ((PrintManager) activity.getSystemService(Context.PRINT_SERVICE)).print(jobName, new PdfPrintAdapter(pdf), null);
        } else {
            AppUtils.showToastText(activity, activity.getString(R.string.pdf_saved, copy.getAbsolutePath()));
        }
    }

    /**
     * Hands the finished PDF file to the print framework as it is.
     */
    private static final class PdfPrintAdapter extends PrintDocumentAdapter {
        private final File pdf;

        PdfPrintAdapter(File pdf) {
            this.pdf = pdf;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
            // Passing true tells the framework that the layout changed, so it goes on to request a
            // write.
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(pdf.getName())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancel, WriteResultCallback callback) {
            // Streams the whole file to the print destination, whatever page ranges were asked
            // for, and reports all pages as written; an IOException reports failure with its
            // message.
            try (InputStream in = new FileInputStream(pdf);
                 OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at the end of the file, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
