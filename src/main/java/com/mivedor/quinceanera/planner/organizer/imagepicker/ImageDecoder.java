package com.mivedor.quinceanera.planner.organizer.imagepicker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivedor.quinceanera.planner.organizer.Logger;

import java.io.InputStream;

/**
 * ImageDecoder.java - The bitmap of an image picked from the gallery.
 */
public class ImageDecoder {

    /** The picked image, decoded from the result's address, or null when there is none. */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        if (data == null || data.getData() == null) return null;
        try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.error("ImageDecoder", "cannot read " + data.getData(), e);
            return null;
        }
    }
}
