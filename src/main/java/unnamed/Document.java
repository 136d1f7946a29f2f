package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * A document: a folder under {@link #directory} holding its pages as numbered JPEGs
 * ("1.jpg", "2.jpg", ... in page order), its settings file and its PDF.
 */
public final class Document {
    /** The PDF's page size; the ordinal is the settings spinner's position. */
    public enum PageSize { AUTO, LETTER, A4, LEGAL }

    /** How an image sits on its PDF page; the ordinal is the settings spinner's position. */
    public enum PageLayout { FIT, FILL }

    /** The folder with one sub-folder per document. */
    public static final File directory = new File(Storage.sdCardDir, "DocumentScanner");
    private static final String SETTINGS = "settings.properties";
    private static final String INVALID_CHARS = "/\\:*?\"<>|";

    static {
        directory.mkdirs();
    }

    private final Context context;
    private final String name;
    private final File folder;
    private final List<Page> pages = new ArrayList<Page>();
    private int lastNumber;
    private Page newPage;
    private PageSize pageSize = PageSize.AUTO;
    private PageLayout pageLayout = PageLayout.FIT;

    private Document(Context context, String name) {
        this.context = context;
        this.name = name;
        this.folder = new File(directory, name);
    }

    /**
     * Code 0 and the trimmed name when it can name a folder; 1 when it is empty, 2 when it holds
     * a character that file names cannot have or starts with a dot.
     */
    public static Pair<Integer, String> validateName(CharSequence text) {
        String name = text == null ? "" : text.toString().trim();
        int code = 0;
        if (name.length() == 0) {
            code = 1;
        } else if (name.startsWith(".")) {
            code = 2;
        } else {
            for (int i = 0; i < name.length(); i++) {
                if (INVALID_CHARS.indexOf(name.charAt(i)) >= 0 || name.charAt(i) < ' ') {
                    code = 2;
                }
            }
        }
        return new Pair<Integer, String>(code, name);
    }

    /** Renames the document's folder and its PDF; false when the folder could not be renamed. */
    public static boolean rename(String oldName, String newName) {
        File target = new File(directory, newName);
        if (!new File(directory, oldName).renameTo(target)) {
            return false;
        }
        new File(target, oldName + ".pdf").renameTo(new File(target, newName + ".pdf"));
        return true;
    }

    public static void delete(String name) {
        AppUtils.deleteRecursively(new File(directory, name));
    }

    /** The named document, made on storage when it does not exist yet. */
    public static Document load(Context context, String name) throws IOException {
        Document document = new Document(context, name);
        if (!document.folder.isDirectory() && !document.folder.mkdirs()) {
            throw new IOException("Cannot create " + document.folder.getAbsolutePath());
        }
        document.reload();
        return document;
    }

    /** The named document, which must exist already. */
    public static Document open(Context context, String name) throws IOException {
        if (!new File(directory, name).isDirectory()) {
            throw new FileNotFoundException("No document " + name);
        }
        return load(context, name);
    }

    /** Reads the pages and settings again from storage. */
    public void reload() throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + folder.getAbsolutePath());
        }
        pages.clear();
        lastNumber = 0;
        for (File file : files) {
            int number = numberOf(file);
            if (number > 0) {
                pages.add(Page.fromFile(file));
                lastNumber = Math.max(lastNumber, number);
            }
        }
        Collections.sort(pages, new Comparator<Page>() {
            public int compare(Page a, Page b) {
                return numberOf(a.getFile()) - numberOf(b.getFile());
            }
        });
        if (newPage != null && newPage.getFile().exists()) {
            newPage = null;
        }
        Properties settings = new Properties();
        File file = new File(folder, SETTINGS);
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        }
        pageSize = PageSize.valueOf(settings.getProperty("pageSize", PageSize.AUTO.name()));
        pageLayout = PageLayout.valueOf(settings.getProperty("pageLayout", PageLayout.FIT.name()));
    }

    /** The page number a file name gives ("12.jpg" is 12), or 0 for a file that is no page. */
    private static int numberOf(File file) {
        String fileName = file.getName();
        return fileName.matches("[1-9][0-9]{0,8}\\.jpg") ? Integer.parseInt(fileName.substring(0, fileName.length() - 4)) : 0;
    }

    public List<Page> getPages() {
        return pages;
    }

    public int getPageCount() {
        return pages.size();
    }

    public boolean hasPage(int position) {
        return position >= 0 && position < pages.size();
    }

    /** The page a capture or pick writes next; its file does not exist yet. */
    public Page getNewPage() {
        if (newPage == null) {
            newPage = Page.fromFile(new File(folder, (lastNumber + 1) + ".jpg"));
        }
        return newPage;
    }

    public Uri getNewPageUri() {
        return Uri.fromFile(getNewPage().getFile());
    }

    /** Forgets the new page, so that the next {@link #getNewPage()} starts afresh. */
    public void discardNewPage() {
        newPage = null;
    }

    /** Swaps the files (image and orientation) of two pages; false when either is missing. */
    public boolean swapPages(int first, int second) {
        if (!hasPage(first) || !hasPage(second)) {
            return false;
        }
        Page a = pages.get(first);
        Page b = pages.get(second);
        Page temp = Page.fromFile(new File(folder, "swap.tmp"));
        return a.moveTo(temp) && b.moveTo(a) && temp.moveTo(b);
    }

    public PageSize getPageSize() {
        return pageSize;
    }

    public void setPageSize(PageSize pageSize) {
        this.pageSize = pageSize;
        saveSettings();
    }

    public PageLayout getPageLayout() {
        return pageLayout;
    }

    public void setPageLayout(PageLayout pageLayout) {
        this.pageLayout = pageLayout;
        saveSettings();
    }

    private void saveSettings() {
        Properties settings = new Properties();
        settings.setProperty("pageSize", pageSize.name());
        settings.setProperty("pageLayout", pageLayout.name());
        try {
            OutputStream out = new FileOutputStream(new File(folder, SETTINGS));
            try {
                settings.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            AppUtils.logError(context, e, true);
        }
    }

    public File getPdfFile() {
        return new File(folder, name + ".pdf");
    }
}
