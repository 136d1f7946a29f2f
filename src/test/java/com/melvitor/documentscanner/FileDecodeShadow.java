package com.melvitor.documentscanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Host part: Robolectric's decodeFile leaves outMimeType unset, which a device's decoder reports
 * (AppUtils.getImageQuality reads it). Decodes a file as the platform does, through decodeStream.
 */
@Implements(BitmapFactory.class)
public class FileDecodeShadow extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
        try (InputStream in = new FileInputStream(pathName)) {
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (Exception e) {
            return null;
        }
    }
}
