package unnamed;

/**
 * Loads the native PDF converter once. A failed load comes out as the ExceptionInInitializerError
 * that PDFWrapper turns into code 4096.
 */
public final class NativeLoader {
    private static boolean loaded;

    public static synchronized void ensureLoaded() {
        if (!loaded) {
            try {
                System.loadLibrary("pdfwrapper");
            } catch (UnsatisfiedLinkError e) {
                throw new ExceptionInInitializerError(e);
            }
            loaded = true;
        }
    }
}
