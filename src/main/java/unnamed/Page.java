package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvitor.documentscanner.ImagePreviewActivity;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * One page of a document: its JPEG, and its orientation (degrees clockwise) kept in a small
 * file beside it ("3.jpg.orientation"), so that rewriting the image keeps the orientation.
 */
public final class Page {
    private final File file;

    private Page(File file) {
        this.file = file;
    }

    public static Page fromFile(File file) {
        return new Page(file);
    }

    /** The page's JPEG as captured. */
    public File getFile() {
        return file;
    }

    /** The image shown and put in the PDF: the same JPEG. */
    public File getImageFile() {
        return file;
    }

    private File getOrientationFile() {
        return new File(file.getPath() + ".orientation");
    }

    /** 0, 90, 180 or 270 degrees clockwise; 0 when none was stored. */
    public int getOrientation() {
        try {
            Reader in = new FileReader(getOrientationFile());
            try {
                char[] text = new char[8];
                return Integer.parseInt(new String(text, 0, Math.max(in.read(text), 0)).trim());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Turns the page a quarter either way; only the stored orientation changes. */
    public void rotate(boolean clockwise) {
        int orientation = (getOrientation() + (clockwise ? 90 : 270)) % 360;
        try {
            Writer out = new FileWriter(getOrientationFile());
            try {
                out.write(String.valueOf(orientation));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void delete() {
        file.delete();
        getOrientationFile().delete();
    }

    /** Renames this page's files to the other page's; used when pages swap places. */
    boolean moveTo(Page target) {
        getOrientationFile().renameTo(target.getOrientationFile());
        return file.renameTo(target.file);
    }

    /** Edits the image in another app. */
    public Intent createEditIntent(Context context) {
        return new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(file), "image/jpeg");
    }

    /** Shows the page in ImagePreviewActivity. */
    public Intent createViewIntent(Context context) {
        return new Intent(context, ImagePreviewActivity.class).putExtra("com.melvitor.documentscanner.KEY_FILE", file.getAbsolutePath());
    }

    /** Sends the image to another app. */
    public Intent createShareIntent(Context context) {
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    /** The document's name and the page's number, e.g. "Receipts - 3". */
    public String getTitle() {
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        return file.getParentFile().getName() + " - " + (dot > 0 ? fileName.substring(0, dot) : fileName);
    }

    /** The page's state for an error report. */
    public String getDescription() {
        return "Page " + file.getAbsolutePath() + " exists=" + file.exists() + " length=" + file.length() + " orientation=" + getOrientation();
    }
}
