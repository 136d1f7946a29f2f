/*
 * Tests uploading a scanned PDF with OCR under Robolectric. PDFManageActivity's upload button
 * opens UploadActivity, which signs in through a web view when no token is stored, sets result
 * code 15 and starts UploadService. The service's notification 3001 leads back to the PDF screen
 * with the outcome. One DocsServer, made by the first setUp from the docsserver.dir system
 * property and stopped after all tests, answers the sign-in and upload requests and writes each
 * upload into received. setUp gives each test a fresh PDF screen and PDF file, and await pumps the
 * main looper while other threads work.
 */
package com.melvitor.documentscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import docsserver.DocsServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.Document;

/** The OCR upload from the PDF screen, through sign-in and UploadService, to the docs stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Shared by all tests; a null value makes setUp build a new server, with empty token maps.
     */
    private static DocsServer server;
    private static File received;
    /**
     * Starts with "%PDF-", the five bytes the server checks before it accepts an OCR upload.
     */
    private final byte[] pdf = "%PDF-1.4\n% a scanned page\n%%EOF\n".getBytes();
    private Context app;
    private PDFManageActivity screen;
    private IntentForResult started;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            received = new File(System.getProperty("docsserver.dir"), "uploads");
            received.mkdirs();
            server = new DocsServer(new File(received.getParentFile(), "server.p12"), "docsserver", received);
        }
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Document.directory, "Receipt").mkdirs();
        screen = Robolectric.buildActivity(PDFManageActivity.class, new Intent(app, PDFManageActivity.class)
                .putExtra("com.melvitor.documentscanner.EXTRA_NAME", "Receipt")).setup().get();
        // Written after the screen is set up, since pdfFile is taken from the screen.
        Files.write(screen.pdfFile.toPath(), pdf);
        // Removes an earlier test's upload so each read or exists check sees only this test's
        // file.
        new File(received, "Receipt").delete();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void ocrUploadSignsInUploadsAndReportsBack() throws Exception {
        final UploadActivity upload = openUpload();
        signIn(upload);
        // Plays the PDF screen's onActivityResult with the code UploadActivity set (15 after a
        // sign-in), which is what shows the pending toast.
        shadowOf(screen).receiveResult(started.intent, shadowOf(upload).getResultCode(), null);
        assertEquals(app.getString(R.string.upload_pending), ShadowToast.getTextOfLatestToast());

        final Notification done = runService(upload, 1);
        assertArrayEquals(pdf, Files.readAllBytes(new File(received, "Receipt").toPath()));
        // The finished notification's content intent wraps the intent that reopens the PDF screen,
        // and opening that intent shows the outcome.
        final Intent back = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(PDFManageActivity.class.getName(), back.getComponent().getClassName());
        Robolectric.buildActivity(PDFManageActivity.class, back).setup();
        assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedTokenIsReusedUntilSignInIsCleared() throws Exception {
        UploadActivity upload = openUpload();
        signIn(upload);
        runService(upload, 1);
        // Deleted so the read after the second run proves a second upload, not the first run's
        // file.
        new File(received, "Receipt").delete();

        upload = openUpload();
        // With a stored token, the screen finishes by itself with code 15 and leaves the web view
        // hidden; it then starts the service again, hence start id 2.
        await(upload::isFinishing);
        assertEquals(View.INVISIBLE, UploadActivity.getWebView(upload).getVisibility());
        assertEquals(15, shadowOf(upload).getResultCode());
        runService(upload, 2);
        assertArrayEquals(pdf, Files.readAllBytes(new File(received, "Receipt").toPath()));

        // Clearing sign-in from settings must bring back the sign-in page, since signIn asserts
        // that the web view shows and loads authUrl.
        final SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(),
                settings.findPreference(app.getString(R.string.pref_clear_auth_key)));
        upload = openUpload();
        signIn(upload);
    }

    @Test
    public void failedUploadWithStoredTokenAsksForNewSignIn() throws Exception {
        // A token the server never issued, so the upload gets 401 and the notification is expected
        // to ask for a new sign-in.
        app.getSharedPreferences("authentication_google", Context.MODE_PRIVATE).edit()
                .putString("token", "revoked").putString("secret", "x").commit();
        final UploadActivity upload = openUpload();
        await(upload::isFinishing);
        final Intent again = shadowOf(runService(upload, 1).contentIntent).getSavedIntent();
        assertTrue(again.getBooleanExtra("com.melvitor.documentscanner.EXTRA_REAUTHENTICATE", false));
        signIn(Robolectric.buildActivity(UploadActivity.class, again).setup().get());
    }

    @Test
    public void wrongVerifierFailsTheSignIn() throws Exception {
        final UploadActivity upload = openUpload();
        await(() -> UploadActivity.getWebView(upload).getVisibility() == View.VISIBLE);
        // Hands the web view a callback with a made-up verifier; the server exchanges a request
        // token only for the verifier it issued, so sign-in fails and no file arrives.
        shadowOf(UploadActivity.getWebView(upload)).getWebViewClient().shouldOverrideUrlLoading(
                UploadActivity.getWebView(upload), "authentication:///?oauth_verifier=guess");
        final Notification failed = runService(upload, 1);
        assertTrue(shadowOf(failed.contentIntent).getSavedIntent()
                .getBooleanExtra("com.melvitor.documentscanner.EXTRA_REAUTHENTICATE", false));
        assertFalse(new File(received, "Receipt").exists());
    }

    @Test
    public void ocrUploadOfAFileTheServiceCannotReadShowsTheNotice() throws Exception {
        // Not starting with "%PDF-", so the server answers the OCR upload with 400 and
        // InvalidEntryException.
        Files.write(screen.pdfFile.toPath(), "not a PDF".getBytes());
        final UploadActivity upload = openUpload();
        signIn(upload);
        final Intent back = shadowOf(runService(upload, 1).contentIntent).getSavedIntent();
        Robolectric.buildActivity(PDFManageActivity.class, back).setup();
        assertEquals(app.getString(R.string.clear_data_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(new File(received, "Receipt").exists());
    }

    @Test
    public void unreachableSignInServiceGivesTheError() throws Exception {
        // Stopping and nulling the server makes sign-in unreachable; the setUp call at the end
        // builds a new server, so server is not null when stopServer runs after the last test.
        server.stop();
        server = null;
        final UploadActivity upload = openUpload();
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.verify_failed_message, app.getString(R.string.appName)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(UploadActivity.getWebView(upload)).getLastLoadedUrl());
        setUp();
    }

    @Test
    public void noNetworkGivesTheDialog() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        final UploadActivity upload = openUpload();
        // Without a network, the screen closes at once with result code 2, which the PDF screen
        // turns into the no-network dialog.
        assertTrue(upload.isFinishing());
        assertEquals(2, shadowOf(upload).getResultCode());
        shadowOf(screen).receiveResult(started.intent, 2, null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_network_message), shadowOf(dialog).getMessage().toString());
    }

    /** Presses "upload with OCR" and its warning's OK, then opens the upload screen it asks for. */
    private UploadActivity openUpload() {
        // The OCR button may first show a warning; OK is pressed only if one is showing, so the
        // helper also works when none appears.
        screen.findViewById(R.id.button_upload_ocr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        if (warning != null && warning.isShowing()) {
            warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // UploadActivity is built from the recorded startActivityForResult intent, so it gets the
        // same extras the PDF screen sent.
        started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UploadActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(UploadActivity.class, started.intent).setup().get();
    }

    /** Signs in as a browser would: follows the authorize page to the callback in the web view. */
    private void signIn(UploadActivity upload) throws Exception {
        final WebView web = UploadActivity.getWebView(upload);
        await(() -> web.getVisibility() == View.VISIBLE);
        assertEquals(upload.authUrl, shadowOf(web).getLastLoadedUrl());
        // Loads the authorize page outside the web view with redirects off, to read from Location
        // the callback that the server builds with the request token and its verifier.
        final HttpURLConnection page = (HttpURLConnection) new URL(upload.authUrl).openConnection();
        page.setInstanceFollowRedirects(false);
        final String callback = page.getHeaderField("Location");
        // Hands that callback to the web view's client as a browser navigation would; true means
        // the screen handled the URL itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        assertTrue(upload.isFinishing());
        assertEquals(15, shadowOf(upload).getResultCode());
    }

    /** Runs the service for the request the upload screen made; returns its last notification. */
    private Notification runService(UploadActivity upload, int startId) throws Exception {
        final Intent request = shadowOf(upload).getNextStartedService();
        assertNotNull(request);
        Robolectric.buildService(UploadService.class, request).create().startCommand(0, startId);
        final NotificationManager manager = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Waits for notification 3001 to exist without FLAG_ONGOING_EVENT; the test takes that as
        // the end of the upload.
        await(() -> shadowOf(manager).getNotification(3001) != null
                && (shadowOf(manager).getNotification(3001).flags & Notification.FLAG_ONGOING_EVENT) == 0);
        return shadowOf(manager).getNotification(3001);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Tries for up to 300 × 50 ms, about 15 s, idling the main looper each round; the final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
