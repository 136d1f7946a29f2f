/*
 * Edits one named document of scanned pages: it loads the document named in the intent extras,
 * shows its pages in a Gallery, and sends toolbar clicks through dispatchClick to capture, pick,
 * rotate, move, edit, view, share or export. Captures go either to the system camera or to
 * CameraActivity, and both write into the document's new-page slot; onActivityResult then keeps or
 * discards that slot, retries failed captures, and may open the new page or share the document.
 * The public static methods give the helper classes built with this activity access to its private
 * state. refreshGallery reloads the document and resyncs the views after each change.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.GestureHelper;
import unnamed.ReportInfo;
import unnamed.MenuHelper;
import unnamed.ScanRunnable;
import unnamed.ScanRetryRunnable;
import unnamed.ImageEditorInstallListener;
import unnamed.DialogOkListener;
import unnamed.ExportTask;
import unnamed.GalleryListener;
import unnamed.PageAdapter;
import unnamed.JpegFileFilter;
import unnamed.Document;
import unnamed.Page;
import unnamed.ShareTask;
import unnamed.BackgroundTask;
import unnamed.DialogCallback;
import unnamed.BuildInfo;
import unnamed.AppUtils;

public class PDFCreationActivity extends Activity implements View.OnClickListener {
    /**
     * Loaded in onCreate; if loading fails the activity finishes before any other method uses it.
     */
    private Document document;
    private String documentName;
    /**
     * When true, the first creation starts a capture at once, a cancelled capture closes the
     * screen, and a finished edit or capture leads on to sharing.
     */
    private boolean quickMode = false;
    /**
     * Counts capture failures since the last success; it is reset to 0 on success or after the
     * repeated-failure toast, and compared against 2.
     */
    private int captureFailures = 0;
    private PageAdapter adapter;
    private Gallery gallery;
    /**
     * Index of the page that edit, view and rotate act on; the gallery listener sets it through
     * setSelectedPosition, and onActivityResult points it at the last page after a capture.
     */
    private int selectedPosition = 0;
    /**
     * Assigned only when dialog 15 is first created; onPrepareDialog reads it afterwards.
     */
    private View dialogView;

    /**
     * This accessor and the other public static ones forward to a private member so the helper
     * classes can reach it.
     */
    public static boolean isQuickMode(PDFCreationActivity activity) {
        return activity.quickMode;
    }

    public static String getDocumentName(PDFCreationActivity activity) {
        return activity.documentName;
    }

    public static Document getDocument(PDFCreationActivity activity) {
        return activity.document;
    }

    public static Gallery getGallery(PDFCreationActivity activity) {
        return activity.gallery;
    }

    public static PageAdapter getAdapter(PDFCreationActivity activity) {
        return activity.adapter;
    }

    public static View getDialogView(PDFCreationActivity activity) {
        return activity.dialogView;
    }

    public static void setSelectedPosition(PDFCreationActivity activity, int position) {
        activity.selectedPosition = position;
    }

    public static int getSelectedPosition(PDFCreationActivity activity) {
        return activity.selectedPosition;
    }

    public static void showProgressDialog(PDFCreationActivity activity) {
        activity.showProgressDialog();
    }

    /**
     * 10 is the indeterminate, non-cancelable progress dialog built in onCreateDialog.
     */
    private void showProgressDialog() {
        showDialog(10);
    }

    public static void dismissProgressDialog(PDFCreationActivity activity) {
        activity.dismissProgressDialog();
    }

    private void dismissProgressDialog() {
        // dismissDialog throws if the dialog was never shown; swallowing that lets onPause and
        // onStop call this every time.
        try {
            dismissDialog(10);
        } catch (Throwable e) {
        }
    }

    // True when the system camera app is to be used instead of the built-in camera
    private boolean useSystemCamera() {
        // The preference is stored as a string and parsed; "0", which is also the default, selects
        // the system camera unless BuildInfo.forceCustomCamera is set.
        return !BuildInfo.forceCustomCamera && Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.useSystemCameraKey), "0")).equals(Integer.valueOf(0));
    }

    public static void switchToBuiltInCamera(PDFCreationActivity activity) {
        activity.switchToBuiltInCamera();
    }

    private void switchToBuiltInCamera() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Any value other than "0" makes useSystemCamera false, so later captures go to the
        // built-in camera.
        editor.putString(getString(R.string.useSystemCameraKey), "1");
        // commit writes synchronously, so an immediate startCapture already sees the new value.
        editor.commit();
    }

    public static void recordAttempt(PDFCreationActivity activity) {
        activity.recordAttempt();
    }

    private void recordAttempt() {
        // The in-memory counter drives the retry logic; AppUtils.recordCameraFailure also records
        // the failure.
        this.captureFailures++;
        AppUtils.recordCameraFailure(this);
    }

    public static void startCapture(PDFCreationActivity activity) {
        activity.startCapture();
    }

    /**
     * Both launchers pass the document's new-page URI as the destination; the result comes back to
     * onActivityResult as request code 4 (system) or 1 (built-in).
     */
    private void startCapture() {
        if (useSystemCamera()) {
            launchCameraIntent();
        } else {
            launchCustomCamera();
        }
    }

    /**
     * The direction is the single Boolean handed to BackgroundTask; true moves the selected page
     * toward the start.
     */
    private void movePage(boolean earlier) {
        new BackgroundTask(this, (byte) 0).execute(new Boolean[]{Boolean.valueOf(earlier)});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation value 1 locks portrait on these old SDK levels.
        if (BuildInfo.sdkVersion <= 3) {
            setRequestedOrientation(1);
        }
        super.onCreate(savedInstanceState);
        // Runs before any setup; onClick repeats the check on every click.
        AppUtils.enforceExpiry(this);
        // Without mounted storage the screen cannot work unless the isAdr6300Device flag is set;
        // the return stops onCreate right after finish.
        if (!AppUtils.isSdCardMounted() && !AppUtils.isAdr6300Device) {
            AppUtils.showToast(this, R.string.noSdCard);
            finish();
            return;
        }
        this.documentName = getIntent().getStringExtra("com.melvitor.documentscanner.EXTRA_NAME");
        this.quickMode = getIntent().getBooleanExtra("com.melvitor.documentscanner.QUICK_MODE", false);
        try {
            // The name comes straight from the intent extra and is passed on as given.
            this.document = Document.load(this, this.documentName);
        } catch (IOException e) {
            // The failure is logged, and the screen closes, since it has no document to show.
            AppUtils.logError(this, e, true);
            finish();
            return;
        }
        setTitle(AppUtils.formatWithAppName(this, this.documentName));
        setContentView(R.layout.pdf_creation);
        this.gallery = (Gallery) findViewById(R.id.gallery);
        // The adapter wraps the same document, so reload followed by notifyDataSetChanged is how
        // page changes reach the gallery.
        this.adapter = new PageAdapter(this, this.document);
        this.gallery.setAdapter(this.adapter);
        // One GalleryListener handles selection, click and long click; the selection path is what
        // updates selectedPosition.
        GalleryListener listener = new GalleryListener(this, (byte) 0);
        this.gallery.setOnItemSelectedListener(listener);
        this.gallery.setOnItemClickListener(listener);
        this.gallery.setOnItemLongClickListener(listener);
        // Below SDK level 4 helper stays null, and both listener setters skip a null long-click
        // listener, so no long-press handling is attached there.
        GestureHelper helper = null;
        if (BuildInfo.sdkVersion >= 4) {
            helper = new GestureHelper();
        }
        // Toolbar leaves are wired recursively; the four buttons outside the toolbar are wired one
        // by one below.
        setListenersRecursively((ViewGroup) findViewById(R.id.pageToolbar), this, helper);
        setClickListeners(this, this, helper, R.id.captureButton, R.id.pickImageButton, R.id.shareButton, R.id.settingsButton);
        if (this.quickMode) {
            initialAction(savedInstanceState);
        }
        // Also sets the visibility of the empty view and the controls for the initial page count.
        refreshGallery();
    }

    /**
     * helper is the click listener and longClickHelper the long-click listener; each is attached
     * only when non-null.
     */
    private static void setClickListeners(Activity activity, View.OnClickListener helper, View.OnLongClickListener longClickHelper, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (helper != null) {
                view.setOnClickListener(helper);
            }
            if (longClickHelper != null) {
                view.setOnLongClickListener(longClickHelper);
            }
        }
    }

    /**
     * Called from the editor result in quick mode with editButton, so an edited page leads
     * straight to sharing; any other action closes the screen.
     */
    private void handleAction(int action) {
        if (action == R.id.editButton || action == R.id.viewButton) {
            dispatchClick(R.id.shareButton);
        } else if (action == R.id.shareButton) {
            finish();
        } else {
            finish();
        }
    }

    private void initialAction(Bundle savedInstanceState) {
        // savedInstanceState is null only on first creation, so a recreated activity, for example
        // after rotation, does not launch the camera again.
        if (savedInstanceState == null) {
            dispatchClick(R.id.captureButton);
        }
    }

    @Override
    protected void onPause() {
        // Clears the bitmaps of the gallery's child views to free memory while paused; the loop
        // ends at the first index the document has no page for.
        int i = 0;
        try {
            while (true) {
                if (!this.document.hasPage(i)) {
                    break;
                }
                View view = this.gallery.getChildAt(i);
                // getChildAt returns only the views currently laid out, so positions off screen
                // give null and are skipped.
                if (view != null && (view instanceof ImageView)) {
                    ((ImageView) view).setImageBitmap(null);
                }
                i++;
            }
        } catch (Exception e) {
        }
        // Only a hint to the VM; the errors swallowed above never block the pause.
        System.gc();
        dismissProgressDialog();
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            // Picks up pages changed by the camera, editor or viewer while this screen was paused;
            // a failure is logged and the old page list stays.
            this.document.reload();
        } catch (IOException e) {
            AppUtils.logError(this, e, true);
        }
        this.adapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        // Also dismissed on stop, since the progress dialog cannot be cancelled by the user.
        dismissProgressDialog();
        super.onStop();
    }

    public static boolean hasCurrentPage(PDFCreationActivity activity) {
        return activity.hasCurrentPage();
    }

    private boolean hasCurrentPage() {
        // False for an empty document or when selectedPosition is past the last page.
        return this.document.hasPage(this.selectedPosition);
    }

    public static void applyAutoRotate(PDFCreationActivity activity, Page page) {
        activity.applyAutoRotate(page);
    }

    private void applyAutoRotate(Page page) {
        try {
            // The auto-rotate preference is a string and defaults to "1", which enables it.
            if (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.autoRotateKey), "1")).equals(Integer.valueOf(1))) {
                String path = page.getFile().getAbsolutePath();
                if (AppUtils.isLandscapeImage(path)) {
                    // A landscape image gets one rotate(false), the same call the
                    // counter-clockwise button makes.
                    page.rotate(false);
                }
            }
        } catch (Throwable e) {
            // Failures are only logged, so a rotation problem never discards the captured page.
            AppUtils.logError(this, e, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes from this class: 1 built-in camera, 2 gallery pick, 4 system camera, 5
        // editor, 7 viewer.
        System.gc();
        // Set by the capture and pick branches to trigger the retry logic and to suppress opening
        // the page afterwards.
        boolean needRetry = false;
        int msgId = R.string.cameraError;
        // Taken before the switch so every branch, the retry block and the cleanup work on the
        // same new-page slot.
        Page currentPage = this.document.getNewPage();
        // A break with this label skips the shared result handling after the switch; a plain
        // break, used only in cases 1 and 4, falls through to it.
        handleResult:
        {
            switch (requestCode) {
                // Built-in camera results rely entirely on the shared handling below.
                case 1:
                    break;
                case 2:
                    // Only an OK pick is handled; other results just leave the block.
                    if (resultCode == RESULT_OK) {
                        String imagePath = AppUtils.getImagePath(this, data.getData());
                        // Quality 0 copies the image into the page, 1 shows imageRejected and asks
                        // for a retry, and 2 shows imageNotUsable with no retry.
                        switch (AppUtils.getImageQuality(imagePath)) {
                            case 0:
                                try {
                                    File sourceFile = new File(imagePath);
                                    boolean imageIsAccessible = false;
                                    try {
                                        // A FileNotFoundException can come from either the source
                                        // or the destination file.
                                        AppUtils.copyFile(sourceFile, currentPage.getFile());
                                        imageIsAccessible = true;
                                    } catch (FileNotFoundException e) {
                                        // An unreadable or empty source only gets a toast;
                                        // otherwise the destination is treated as the problem, so
                                        // the slot is dropped, a fresh one is taken and the copy
                                        // is tried once more, and a second failure goes to the
                                        // IOException handler.
                                        if (!sourceFile.exists() || !sourceFile.canRead() || sourceFile.length() <= 0) {
                                            AppUtils.showToast(this, R.string.imageNotReadable);
                                        } else {
                                            try {
                                                currentPage.delete();
                                            } catch (Exception ex) {
                                            }
                                            this.document.discardNewPage();
                                            // currentPage is reassigned, so the rotation and
                                            // everything after the switch use the fresh slot.
                                            currentPage = this.document.getNewPage();
                                            AppUtils.copyFile(sourceFile, currentPage.getFile());
                                            imageIsAccessible = true;
                                        }
                                    }
                                    if (imageIsAccessible) {
                                        applyAutoRotate(currentPage);
                                    }
                                } catch (IOException e) {
                                    // Out-of-space is detected from the message text, and in that
                                    // case the new page is not discarded; any other I/O error is
                                    // logged and the slot discarded.
                                    if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                                        for (int i = 0; i < 2; i++) {
                                            AppUtils.showToast(this, R.string.outOfSpace);
                                        }
                                    } else {
                                        AppUtils.logError(this, e, true);
                                        this.document.discardNewPage();
                                    }
                                }
                                // Runs after every outcome of the copy, including failures.
                                refreshGallery();
                                break;
                            case 1:
                                AppUtils.showToast(this, R.string.imageRejected);
                                // For a pick, needRetry does not relaunch anything; it only stops
                                // the page from being opened afterwards.
                                needRetry = true;
                                break;
                            case 2:
                                AppUtils.showToast(this, R.string.imageNotUsable);
                                break;
                        }
                    }
                    break handleResult;
                case 3:
                    // Request code 3 is not started in this class; its result only reloads the
                    // gallery.
                    refreshGallery();
                    break handleResult;
                case 4:
                    if (resultCode == RESULT_OK) {
                        // Checks the file the system camera was asked to write into the new-page
                        // slot.
                        int quality = AppUtils.getImageQuality(currentPage.getFile().getAbsolutePath());
                        // Bad quality asks for a retry with captureInvalid and skips the shared
                        // handling; the retry block below deletes and discards the slot.
                        if (quality == 1 || quality == 2) {
                            needRetry = true;
                            msgId = R.string.captureInvalid;
                            break handleResult;
                        } else if (quality == 3) {
                            if (!currentPage.getFile().exists() && BuildInfo.sdkVersion >= 7) {
                                // Despite the variable name it holds Build.MODEL, lower-cased so
                                // the prefix check ignores case.
                                String manufacturer = Build.MODEL;
                                if (!TextUtils.isEmpty(manufacturer)) {
                                    manufacturer = manufacturer.toLowerCase();
                                }
                                // Look for a photo saved to DCIM/100ANDRO in the last 15 seconds and move it into place
                                if (manufacturer != null && manufacturer.startsWith("x10")) {
                                    File base = Environment.getExternalStorageDirectory();
                                    File dcim = new File(base, "DCIM");
                                    File evo = new File(dcim, "100ANDRO");
                                    File latest = AppUtils.findLatestFile(evo, new JpegFileFilter(), System.currentTimeMillis() - 15000L);
                                    if (latest != null) {
                                        try {
                                            // Whether or not the move succeeds, the break goes to
                                            // the shared handling, which discards the slot if its
                                            // file still does not exist.
                                            latest.renameTo(currentPage.getFile());
                                            // The found file is sent as a report through logError;
                                            // it is not an error.
                                            AppUtils.logError(getContext(), new ReportInfo(latest, "X10-found"), false);
                                            break;
                                        } catch (Throwable t) {
                                            AppUtils.logError(getContext(), t, false);
                                            break;
                                        }
                                    }
                                    // Reached only when no recent JPEG was found.
                                    AppUtils.logError(getContext(), new ReportInfo(evo, "X10-file not found"), false);
                                }
                            }
                        } else if (quality != 0) {
                            AppUtils.logError(this, new Throwable("Unreachable code"), false);
                        }
                    }
                    // Falls through to the shared handling after the switch.
                    break;
                case 5:
                    // After an OK edit the pages are only redrawn; any other result reloads the
                    // document.
                    if (resultCode == RESULT_OK) {
                        this.adapter.notifyDataSetChanged();
                    } else {
                        refreshGallery();
                    }
                    if (this.quickMode) {
                        handleAction(R.id.editButton);
                    }
                    break handleResult;
                case 6:
                    // A result code of 1 reloads the document; anything else only redraws.
                    if (resultCode == 1) {
                        refreshGallery();
                    } else {
                        this.adapter.notifyDataSetChanged();
                    }
                    break handleResult;
                case 7:
                    this.adapter.notifyDataSetChanged();
                    break handleResult;
                default:
                    break handleResult;
            }
            // Shared handling, reached only for request codes 1 and 4.
            if (resultCode == RESULT_OK) {
                // Rotates the page. If the capture produced no file, the empty new page is dropped.
                applyAutoRotate(currentPage);
                try {
                    if (!currentPage.getFile().exists()) {
                        this.document.discardNewPage();
                    }
                } catch (Exception e) {
                }
                refreshGallery();
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled capture in quick mode closes the screen; otherwise it is ignored.
                if (this.quickMode) {
                    finish();
                }
            } else if (resultCode == 1729) {
                needRetry = true;
                msgId = R.string.cameraError;
            } else if (resultCode == 1730) {
                needRetry = true;
                msgId = R.string.outOfSpace;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Storage is checked again because the capture may have run while it was unmounted.
        boolean sdCardMounted = AppUtils.isSdCardMounted() || AppUtils.isAdr6300Device;
        // RESULT_OK is -1 and RESULT_CANCELED is 0, so only custom positive codes such as 1729 can
        // show this toast.
        if (resultCode > 0 && !sdCardMounted) {
            AppUtils.showToast(this, R.string.noSdCard);
        }
        if (requestCode == 4 || requestCode == 1) {
            // A capture with no retry, or one made without storage, counts as a success and resets
            // the counter.
            if (!needRetry || !sdCardMounted) {
                this.captureFailures = 0;
                AppUtils.recordCameraSuccess(this);
            } else {
                // A failed capture drops its slot and counts the attempt before choosing how to
                // react.
                try {
                    currentPage.delete();
                } catch (Exception e) {
                }
                this.document.discardNewPage();
                recordAttempt();
                // Worked trace: the first failure raises the counter to 1, shows the message and
                // relaunches the camera; a second consecutive failure reaches 2, which shows
                // cameraFailedRepeatedly and resets, or opens dialog 12 when the cause was an
                // invalid capture.
                if (this.captureFailures < 2) {
                    try {
                        currentPage.delete();
                    } catch (Exception e) {
                    }
                    for (int i = 0; i < 2; i++) {
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                    try {
                        // An exception from the relaunch is ignored, so the user is left on this
                        // screen.
                        startCapture();
                    } catch (Exception e) {
                    }
                } else if (msgId != R.string.captureInvalid) {
                    for (int i = 0; i < 2; i++) {
                        AppUtils.showToast(this, R.string.cameraFailedRepeatedly);
                    }
                    this.captureFailures = 0;
                } else {
                    // Dialog 12 hands the choice to DialogCallback; the counter is not reset on
                    // this path.
                    showDialog(12);
                }
            }
        }
        // Runs after a successful capture or pick; openAfterCapture defaults to true, and when it
        // or AppUtils.isEnabled is false, quick mode shares the document directly.
        if (!needRetry && resultCode != RESULT_CANCELED && (requestCode == 4 || requestCode == 1 || requestCode == 2)) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.openAfterCaptureKey), true) && AppUtils.isEnabled()) {
                refreshGallery();
                try {
                    // With no pages this gives -1, so nothing is posted.
                    this.selectedPosition = this.document.getPageCount() - 1;
                    if (this.selectedPosition >= 0) {
                        // A zero-delay post runs ScanRunnable after onActivityResult returns; if
                        // this fails, ScanRetryRunnable is posted after 250 ms.
                        new Handler().postDelayed(new ScanRunnable(this), 0L);
                    }
                } catch (Exception e) {
                    AppUtils.logError(this, e, false);
                    new Handler().postDelayed(new ScanRetryRunnable(this), 250L);
                }
            } else if (this.quickMode) {
                shareDocument();
            }
        }
    }

    public static void refreshGallery(PDFCreationActivity activity) {
        activity.refreshGallery();
    }

    /**
     * Reloads the document, redraws, and selects the last page; setSelection failures, such as -1
     * on an empty document, are ignored.
     */
    private void refreshGallery() {
        try {
            this.document.reload();
        } catch (IOException e) {
            AppUtils.logError(this, e, true);
        }
        this.adapter.notifyDataSetChanged();
        try {
            this.gallery.setSelection(this.adapter.getCount() - 1);
        } catch (Throwable th) {
        }
        updateVisibility();
    }

    public static void updateNavigationButtons(PDFCreationActivity activity) {
        activity.updateNavigationButtons();
    }

    /**
     * Example: with 3 pages, position 0 hides previous and shows next, and position 2 shows
     * previous and hides next.
     */
    private final void updateNavigationButtons() {
        // With a single page, both sides are hidden.
        int left = this.selectedPosition == 0 ? View.GONE : View.VISIBLE;
        int right = this.selectedPosition == this.adapter.getCount() - 1 ? View.GONE : View.VISIBLE;
        findViewById(R.id.previousButton).setVisibility(left);
        findViewById(R.id.previousIndicator).setVisibility(left);
        findViewById(R.id.nextButton).setVisibility(right);
        findViewById(R.id.nextIndicator).setVisibility(right);
    }

    /**
     * The empty view shows only when there are no pages; all page controls are hidden then.
     */
    private void updateVisibility() {
        boolean hasPages = this.document.getPageCount() > 0;
        findViewById(R.id.gallery).setVisibility(hasPages ? View.VISIBLE : View.GONE);
        findViewById(R.id.pageToolbar).setVisibility(hasPages ? View.VISIBLE : View.GONE);
        findViewById(R.id.pageControls).setVisibility(hasPages ? View.VISIBLE : View.GONE);
        findViewById(android.R.id.empty).setVisibility(hasPages ? View.GONE : View.VISIBLE);
        updateNavigationButtons();
    }

    /**
     * Sharing needs at least one page; ShareTask does the work.
     */
    private void shareDocument() {
        if (this.document.getPageCount() == 0) {
            Toast.makeText(this, R.string.noPages, Toast.LENGTH_LONG).show();
        } else {
            new ShareTask(this, (byte) 0).execute(new Void[0]);
        }
    }

    private void launchCameraIntent() {
        // The "output" extra makes the camera app write straight into the new-page slot; the
        // result returns under request code 4.
        startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", this.document.getNewPageUri()).putExtra("android.intent.extra.videoQuality", 1).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET), 4);
    }

    private void launchCustomCamera() {
        // The built-in camera receives the slot URI as intent data and returns under request code
        // 1.
        startActivityForResult(new Intent(this, CameraActivity.class).setData(this.document.getNewPageUri()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET), 1);
    }

    @Override
    public void onClick(View v) {
        // The expiry check runs on every click, before the action is dispatched.
        AppUtils.enforceExpiry(this);
        dispatchClick(v.getId());
    }

    /**
     * Also called without a View by initialAction and handleAction to trigger the same actions.
     */
    private void dispatchClick(int viewId) {
        if (viewId == R.id.captureButton) {
            // A failed launch counts as an attempt; the toast appears only from the second failure
            // on, and the counter is not reset here.
            try {
                startCapture();
            } catch (Exception e) {
                AppUtils.logError(this, e, false);
                recordAttempt();
                if (this.captureFailures >= 2) {
                    Toast.makeText(this, R.string.cameraFailedRepeatedly, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.shareButton) {
            shareDocument();
        } else if (viewId == R.id.exportButton) {
            exportDocument();
        } else if (viewId == R.id.pickImageButton) {
            pickImage();
        } else if (viewId == R.id.rotateClockwiseButton) {
            rotateCurrentPage(true);
        } else if (viewId == R.id.rotateCounterClockwiseButton) {
            rotateCurrentPage(false);
        } else if (viewId == R.id.previousButton) {
            movePage(true);
        } else if (viewId == R.id.nextButton) {
            movePage(false);
        } else if (viewId == R.id.editButton) {
            openPageEditor();
        } else if (viewId == R.id.viewButton) {
            openPageViewer();
        } else if (viewId == R.id.settingsButton) {
            // Dialog 15 is the document settings dialog.
            showDialog(15);
        }
    }

    public static void openPageEditor(PDFCreationActivity activity) {
        activity.openPageEditor();
    }

    /**
     * Needs a valid selected page; if no app can edit the page, dialog 13 offers to install an
     * editor, and the result returns under request code 5.
     */
    private void openPageEditor() {
        if (hasCurrentPage()) {
            try {
                startActivityForResult(this.adapter.getPage(this.selectedPosition).createEditIntent(this), 5);
            } catch (ActivityNotFoundException e) {
                showDialog(13);
            } catch (NullPointerException e) {
                AppUtils.logError(this, new ReportInfo(null, e), true);
            }
        } else {
            Toast.makeText(this, R.string.noPages, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as the editor, with the view intent and request code 7, whose result only redraws
     * the gallery.
     */
    private void openPageViewer() {
        if (hasCurrentPage()) {
            try {
                startActivityForResult(this.adapter.getPage(this.selectedPosition).createViewIntent(this), 7);
            } catch (ActivityNotFoundException e) {
                showDialog(13);
            } catch (NullPointerException e) {
                AppUtils.logError(this, new ReportInfo(null, e), true);
            }
        } else {
            Toast.makeText(this, R.string.noPages, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries the external image store first, then the internal one; if neither has a picker app,
     * the pick button is hidden for the rest of this activity's life.
     */
    private void pickImage() {
        Intent pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            startActivityForResult(pickIntent, 2);
        } catch (ActivityNotFoundException e) {
            pickIntent.setData(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            try {
                startActivityForResult(pickIntent, 2);
            } catch (ActivityNotFoundException e2) {
                AppUtils.showToast(this, R.string.noGalleryApp);
                findViewById(R.id.pickImageButton).setVisibility(View.GONE);
            }
        }
    }

    private void exportDocument() {
        if (this.document.getPageCount() == 0) {
            Toast.makeText(this, R.string.noPages, Toast.LENGTH_LONG).show();
        } else {
            new ExportTask(this, (byte) 0).execute(new Void[0]);
        }
    }

    /**
     * An empty document gets a toast; otherwise the page is rotated only when the selection points
     * at an existing page.
     */
    private void rotateCurrentPage(boolean clockwise) {
        if (this.document.getPageCount() == 0) {
            Toast.makeText(this, R.string.noPages, Toast.LENGTH_LONG).show();
        } else if (hasCurrentPage()) {
            this.adapter.getPage(this.selectedPosition).rotate(clockwise);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pdf_creation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MenuHelper gets the item first; true means it handled it.
        return MenuHelper.onMenuItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    public static Context getContext(PDFCreationActivity activity) {
        return activity.getContext();
    }

    /**
     * Returns the activity itself.
     */
    private Context getContext() {
        return this;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return MenuHelper.createHelpDialog(this);
            case 3:
                return MenuHelper.createAboutDialog(this);
            case 4:
                return MenuHelper.createFeedbackDialog(this);
            case 10:
                // Non-cancelable, so only dismissProgressDialog closes it.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setTitle(getText(R.string.progressTitle));
                dialog.setMessage(getText(R.string.progressMessage));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setOnCancelListener(null);
                return dialog;
            case 12:
                DialogCallback helper = new DialogCallback(this, (byte) 0);
                // All three buttons and a cancel go to the same DialogCallback.
                return new AlertDialog.Builder(this).setTitle(R.string.cameraProblemTitle).setMessage(R.string.cameraProblemMessage).setNegativeButton(R.string.cameraProblemNegative, helper).setNeutralButton(R.string.cameraProblemNeutral, helper).setPositiveButton(R.string.cameraProblemPositive, helper).setOnCancelListener(helper).create();
            case 13:
                ImageEditorInstallListener listener = new ImageEditorInstallListener(this);
                return new AlertDialog.Builder(this).setTitle(R.string.noEditorTitle).setMessage(R.string.noEditorMessage).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.installEditor, listener).create();
            case 15:
                // onCreateDialog runs once per id and the dialog is reused, so this view stays the
                // one shown in dialog 15.
                dialogView = getLayoutInflater().inflate(R.layout.document_settings, null);
                DialogOkListener ok = new DialogOkListener(this);
                return new AlertDialog.Builder(this).setTitle(R.string.documentSettingsTitle).setView(dialogView).setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, null).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // Spinners are set by enum ordinal each time the dialog shows, so their entries must
            // follow the enum's declaration order.
            case 15:
                ((Spinner) dialogView.findViewById(R.id.pageSizeSpinner)).setSelection(this.document.getPageSize().ordinal());
                ((Spinner) dialogView.findViewById(R.id.pageLayoutSpinner)).setSelection(this.document.getPageLayout().ordinal());
                return;
            default:
                return;
        }
    }

    // Attaches the listeners to every view under the group that is not itself a group
    static void setListenersRecursively(ViewGroup group, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        // Children are visited in reverse, which does not matter since every leaf gets the same
        // listeners; group views get none themselves.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setListenersRecursively((ViewGroup) child, clickListener, longClickListener);
            } else {
                if (clickListener != null) {
                    child.setOnClickListener(clickListener);
                }
                if (longClickListener != null) {
                    child.setOnLongClickListener(longClickListener);
                }
            }
        }
    }
}
