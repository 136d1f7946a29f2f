/*
 * Tests building the PDF through PDFWrapper.convertToPdf and the actions of PDFManageActivity, the
 * screen that hands the PDF on. Each test starts from a fresh document holding three blank JPEGs
 * 400, 401 and 402 pixels wide and 300 high. Asynchronous work is waited for by await, which polls
 * a condition while idling the main looper. The produced file is checked with the pdfinfo
 * command-line tool, printing through proxies for the print service and its write callback, and
 * each sharing button through the intent it starts.
 */
package com.melvitor.documentscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.IWriteResultCallback;
import android.print.PrintManager;
import android.widget.CheckBox;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.Document;
import unnamed.PdfConversionException;

/** Making the PDF (the native converter) and the PDF screen's actions. */
@RunWith(RobolectricTestRunner.class)
public class PdfScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private String name;
    private Document document;

    @Before
    public void document() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A name unique per test keeps the documents of different tests apart.
        name = "Pdf" + System.nanoTime();
        document = Document.load(app, name);
        for (int i = 0; i < 3; i++) {
            ImageIO.write(new BufferedImage(400 + i, 300, BufferedImage.TYPE_INT_RGB), "jpg", document.getNewPage().getFile());
            // reload is called after each write so the document sees the new file before the next
            // page is requested.
            document.reload();
        }
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Up to 100 rounds of 50 ms (about 5 s), idling the main looper between checks. The final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private PDFCreationActivity editor() {
        return Robolectric.buildActivity(PDFCreationActivity.class, new Intent(app, PDFCreationActivity.class)
                .putExtra("com.melvitor.documentscanner.EXTRA_NAME", name)).setup().get();
    }

    private PDFManageActivity pdfScreen(boolean nonInteractive) {
        return Robolectric.buildActivity(PDFManageActivity.class, new Intent(app, PDFManageActivity.class)
                .putExtra("com.melvitor.documentscanner.EXTRA_NAME", name)
                .putExtra("com.melvitor.documentscanner.NON_INTERACTIVE", nonInteractive)).setup().get();
    }

    private static String pdfinfo(File pdf) throws Exception {
        // Asks pdfinfo for the details of pages 1 to 3, merging stderr so any error text ends up
        // in the assertion messages.
        Process p = new ProcessBuilder("pdfinfo", "-f", "1", "-l", "3", pdf.getPath()).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = in.readLine()) != null; ) {
            // Runs of spaces collapse to one, so checks can match lines such as "Page 1 size:
            // 595.28 x 841.89 pts (A4)" whatever the padding.
            out.append(line.replaceAll(" +", " ")).append('\n');
        }
        p.waitFor();
        return out.toString();
    }

    @Test
    public void shareFromTheEditorMakesThePdfAndOpensThePdfScreen() throws Exception {
        // Page 2 is turned clockwise once and the size set to A4. The PDF must then show page 2 as
        // landscape A4 (841.89 x 595.28 pts) with rot 90, while pages 1 and 3 have rot 0.
        document.getPages().get(1).rotate(true);
        document.setPageSize(Document.PageSize.A4);
        PDFCreationActivity editor = editor();
        editor.findViewById(R.id.shareButton).performClick();
        // Share returns before the PDF is made, so the test waits until the editor starts its next
        // activity.
        await(() -> shadowOf(editor).peekNextStartedActivity() != null);

        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(PDFManageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(name, started.getStringExtra("com.melvitor.documentscanner.EXTRA_NAME"));
        // The PDF screen opened by the editor's share must be interactive.
        assertTrue(!started.getBooleanExtra("com.melvitor.documentscanner.NON_INTERACTIVE", false));
        String info = pdfinfo(document.getPdfFile());
        assertTrue(info, info.contains("Pages: 3\n"));
        assertTrue(info, info.contains("Page 1 size: 595.28 x 841.89 pts (A4)\nPage 1 rot: 0\n"));
        assertTrue(info, info.contains("Page 2 size: 841.89 x 595.28 pts (A4)\nPage 2 rot: 90\n"));
        assertTrue(info, info.contains("Page 3 rot: 0\n"));
    }

    @Test
    public void theConverterAnswersMissingImagesAndEmptyLists() throws Exception {
        String dest = document.getPdfFile().getPath();
        try {
            // A missing image makes the converter throw PdfConversionException, while an empty
            // list returns 1 without throwing.
            PDFWrapper.convertToPdf(new File[]{new File(dest + ".missing.jpg")}, new int[]{0}, dest, 0, 0);
            fail();
        } catch (PdfConversionException expected) {
        }
        assertEquals(1, PDFWrapper.convertToPdf(new File[0], new int[0], dest, 0, 0));
    }

    @Test
    public void exportAndSaveCopyThePdfIntoTheStorageLocation() throws Exception {
        File folder = Files.createTempDirectory("saved").toFile();
        // Pointing pref_storage_location at a temp folder makes export copy the PDF there as the
        // document name plus .pdf, byte for byte.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_storage_location", folder.getPath()).commit();
        File copy = new File(folder, name + ".pdf");
        editor().findViewById(R.id.exportButton).performClick();
        await(copy::exists);
        assertArrayEquals(Files.readAllBytes(document.getPdfFile().toPath()), Files.readAllBytes(copy.toPath()));

        copy.delete();
        // After the copy is deleted, the PDF screen's save button writes it again and reports its
        // path in the pdf_saved toast.
        pdfScreen(false).findViewById(R.id.button_save_local).performClick();
        await(copy::exists);
        assertEquals(app.getString(R.string.pdf_saved, copy.getPath()), ShadowToast.getTextOfLatestToast());
    }

    /** A stand-in for a system service or callback: hands each call's name and arguments on. */
    private static <T> T standIn(Class<T> type, java.util.function.BiConsumer<String, Object[]> calls) {
        // A dynamic proxy for the interface passes every call's method name and arguments to
        // calls. It returns false from boolean methods and null from all others.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.accept(method.getName(), args);
            return method.getReturnType() == boolean.class ? false : null;
        }));
    }

    @Test
    public void printHandsThePdfToThePrintSpooler() throws Exception {
        // The PDF file is replaced with a few bytes; the printed output must equal whatever the
        // file holds.
        Files.write(document.getPdfFile().toPath(), "%PDF-1.4 pages".getBytes());
        PDFManageActivity screen = pdfScreen(false);
        Object[] job = new Object[2];
        IPrintManager spooler = standIn(IPrintManager.class, (method, args) -> {
            if (method.equals("print")) {
                // Keeps the first two arguments of print: the job name and the print document
                // adapter.
                System.arraycopy(args, 0, job, 0, 2);
            }
        });
        ((ShadowContextImpl) Shadow.extract(screen.getBaseContext())).setSystemService(Context.PRINT_SERVICE, new PrintManager(screen, spooler, 0, 0));
        screen.findViewById(R.id.button_print).performClick();
        await(() -> job[1] != null);
        assertEquals("pdf-document-scanner", job[0]);

        // the spooler asks for the document, as the print framework does
        File out = File.createTempFile("printed", ".pdf");
        String[] result = new String[1];
        ((IPrintDocumentAdapter) job[1]).write(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY),
                standIn(IWriteResultCallback.class, (method, args) -> {
                    // onWriteStarted is skipped so result holds the closing callback.
                    // onWriteFinished is expected, and the written file must match the PDF.
                    if (!method.equals("onWriteStarted")) {
                        result[0] = method;
                    }
                }), 1);
        await(() -> result[0] != null);
        assertEquals("onWriteFinished", result[0]);
        assertArrayEquals(Files.readAllBytes(document.getPdfFile().toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void theButtonsHandThePdfToOtherApps() throws Exception {
        PDFManageActivity screen = pdfScreen(false);
        String pdf = "file://" + document.getPdfFile().getPath();
        screen.findViewById(R.id.button_open).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + pdf + " application/pdf", open.getAction() + " " + open.getData() + " " + open.getType());
        screen.findViewById(R.id.button_email).performClick();
        assertEquals(name + ".pdf", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
        screen.findViewById(R.id.button_share_any).performClick();
        assertEquals("*/*", shadowOf(screen).getNextStartedActivity().getType());
        screen.findViewById(R.id.button_share).performClick();
        IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser is started with request code 134, and the Dropbox hand-off with 129.
        assertEquals(Intent.ACTION_CHOOSER + " 134", chooser.intent.getAction() + " " + chooser.requestCode);
        screen.findViewById(R.id.button_dropbox).performClick();
        IntentForResult dropbox = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.dropbox.android 129", dropbox.intent.getPackage() + " " + dropbox.requestCode);

        // OCR upload: the warning, kept from showing again, then the upload screen
        screen.findViewById(R.id.button_upload_ocr).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) warning.findViewById(R.id.dont_show_again)).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Ticking the box stores dontShowAgain as true in the activity's preferences, and the
        // upload screen then starts with EXTRA_OCR set.
        assertTrue(screen.getPreferences(0).getBoolean("dontShowAgain", false));
        assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("com.melvitor.documentscanner.EXTRA_OCR", false));

        // With no app to take them, install prompts open the store
        assertEquals("market://search?q=pdf%20viewer", installPrompt(screen, R.id.button_open));
        assertEquals("market://details?id=com.dropbox.android", installPrompt(screen, R.id.button_dropbox));
    }

    /** Clicks the button with no app installed to take it, then the prompt's install button. */
    private static String installPrompt(PDFManageActivity screen, int button) {
        // With activity checking on, no app resolves the intent, so the screen shows its install
        // prompt. Checking is turned off again so the store intent is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.findViewById(button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity().getDataString();
    }

    @Test
    public void theDefaultActionRunsByItselfAndReportsTheShare() throws Exception {
        // Default action "131" combined with NON_INTERACTIVE true makes the screen start that
        // action by itself. Its request code is 131 with bit 0x1000 set, 4096 + 131 = 4227, and
        // the package is com.microsoft.skydrive.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_default_action", "131").commit();
        PDFManageActivity screen = pdfScreen(true);
        IntentForResult skydrive = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.microsoft.skydrive " + (0x1000 | 131), skydrive.intent.getPackage() + " " + skydrive.requestCode);
        // Answering RESULT_OK shows the share_success toast and finishes the screen.
        shadowOf(screen).receiveResult(skydrive.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
