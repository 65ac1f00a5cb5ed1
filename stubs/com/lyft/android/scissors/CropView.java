// Stand-in for Lyft's scissors library, which no registry serves: an ImageView whose crop() gives
// the part of its bitmap that shows in the view.
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropView extends ImageView {
    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The visible part of the bitmap, or null when the view holds no bitmap. */
    public Bitmap crop() {
        if (!(getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        if (bitmap == null) return null;
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        Matrix toBitmap = new Matrix();
        getImageMatrix().invert(toBitmap);
        toBitmap.mapRect(visible);
        if (getWidth() == 0 || !visible.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return bitmap.copy(bitmap.getConfig(), false);
        }
        return Bitmap.createBitmap(bitmap, Math.round(visible.left), Math.round(visible.top),
                Math.max(1, Math.round(visible.width())), Math.max(1, Math.round(visible.height())));
    }
}
