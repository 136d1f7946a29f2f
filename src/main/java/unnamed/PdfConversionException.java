package unnamed;

/**
 * Thrown when the native converter answers with a nonzero code; 4096 means the library could not
 * be loaded.
 */
public final class PdfConversionException extends Exception {

    public PdfConversionException(int code) {
        super("PDF conversion failed with code " + code);
    }
}
