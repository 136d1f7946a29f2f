/*
 * The native half of com.melvitor.documentscanner.PDFWrapper: writes one PDF page per JPEG with
 * libharu, which embeds the JPEG data as it is.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <hpdf.h>

/* Page sizes in points by Document.PageSize ordinal; AUTO (0) takes the image's own size. */
static const float page_sizes[4][2] = { { 0, 0 }, { 612, 792 }, { 595.28f, 841.89f }, { 612, 1008 } };
#define FIT_MARGIN 18

/*
 * fileList is "path:orientation:path:orientation...", orientation in degrees clockwise.
 * page_size is the Document.PageSize ordinal, page_layout the Document.PageLayout ordinal
 * (0 FIT: the whole image inside a margin, aspect kept and centred; 1 FILL: the image fills the
 * page). A turned page is laid out on the turned paper and shown upright through /Rotate.
 * Returns 0, 2 for a malformed list or no memory, 3 for a missing or unreadable JPEG, 4 for a
 * page that cannot be made and 5 when the PDF cannot be written.
 */
JNIEXPORT jint JNICALL Java_com_melvitor_documentscanner_PDFWrapper_nativeJpegToPdf(
        JNIEnv *env, jclass cls, jstring fileList, jstring destination, jint page_size, jint page_layout)
{
    const char *list = (*env)->GetStringUTFChars(env, fileList, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, destination, NULL);
    char *copy = strdup(list);
    char *path = copy;
    HPDF_Doc pdf = HPDF_New(NULL, NULL);
    int rc = (copy && pdf) ? 0 : 2;

    while (rc == 0 && path != NULL) {
        char *sep = strchr(path, ':');
        char *next;
        int rotation, turned, sized = page_size > 0 && page_size < 4;
        float iw, ih, pw, ph, x = 0, y = 0, w, h;
        HPDF_Image image;
        HPDF_Page page;

        if (sep == NULL) {
            rc = 2;
            break;
        }
        *sep = '\0';
        next = strchr(sep + 1, ':');
        if (next != NULL) {
            *next++ = '\0';
        }
        rotation = ((atoi(sep + 1) % 360) + 360) % 360;
        turned = (rotation / 90) % 2;

        image = HPDF_LoadJpegImageFromFile(pdf, path);
        if (image == NULL) {
            rc = 3;
            break;
        }
        iw = HPDF_Image_GetWidth(image);
        ih = HPDF_Image_GetHeight(image);
        if (sized) {
            pw = page_sizes[page_size][turned];
            ph = page_sizes[page_size][!turned];
        } else {
            pw = iw;
            ph = ih;
        }
        w = pw;
        h = ph;
        if (page_layout == 0 && sized) {
            float sx = (pw - 2 * FIT_MARGIN) / iw, sy = (ph - 2 * FIT_MARGIN) / ih;
            float scale = sx < sy ? sx : sy;
            w = iw * scale;
            h = ih * scale;
            x = (pw - w) / 2;
            y = (ph - h) / 2;
        }

        page = HPDF_AddPage(pdf);
        if (page == NULL || HPDF_Page_SetWidth(page, pw) != HPDF_OK || HPDF_Page_SetHeight(page, ph) != HPDF_OK
                || HPDF_Page_SetRotate(page, rotation) != HPDF_OK
                || HPDF_Page_DrawImage(page, image, x, y, w, h) != HPDF_OK) {
            rc = 4;
            break;
        }
        path = next;
    }

    if (rc == 0 && HPDF_SaveToFile(pdf, dest) != HPDF_OK) {
        rc = 5;
    }
    if (pdf != NULL) {
        HPDF_Free(pdf);
    }
    free(copy);
    (*env)->ReleaseStringUTFChars(env, fileList, list);
    (*env)->ReleaseStringUTFChars(env, destination, dest);
    return rc;
}
