// Stand-in for Lyft's scissors library, which no registry serves: an ImageView whose picture fills
// its frame (centre crop), moves under a drag without leaving a gap, and whose crop() gives the part
// of the bitmap that shows in the frame. No zoom.
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropView extends ImageView {
    private float lastX, lastY;
    /** The point of the picture, as fractions of its size, that shows at the frame's centre. */
    private float focusX = 0.5f, focusY = 0.5f;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        focusX = focusY = 0.5f;
        fill();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        focusX = focusY = 0.5f;
        fill();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fill();
    }

    /** Scales the picture to cover the frame, keeping its focus at the frame's centre. */
    private void fill() {
        Drawable drawable = getDrawable();
        if (getWidth() == 0 || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
        float scale = Math.max(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f - focusX * drawable.getIntrinsicWidth() * scale, getHeight() / 2f - focusY * drawable.getIntrinsicHeight() * scale);
        move(matrix, 0, 0);
    }

    /** Moves the picture as far as its edges stay outside the frame. */
    private void move(Matrix matrix, float dx, float dy) {
        RectF shown = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(shown);
        dx = Math.max(getWidth() - shown.right, Math.min(-shown.left, dx));
        dy = Math.max(getHeight() - shown.bottom, Math.min(-shown.top, dy));
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
        focusX = (getWidth() / 2f - shown.left - dx) / shown.width();
        focusY = (getHeight() / 2f - shown.top - dy) / shown.height();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
            move(new Matrix(getImageMatrix()), event.getX() - lastX, event.getY() - lastY);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /** The visible part of the bitmap, or null when the view holds no bitmap. */
    public Bitmap crop() {
        if (!(getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        if (bitmap == null) return null;
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        Matrix toBitmap = new Matrix();
        getImageMatrix().invert(toBitmap);
        toBitmap.postScale(bitmap.getWidth() / (float) getDrawable().getIntrinsicWidth(), bitmap.getHeight() / (float) getDrawable().getIntrinsicHeight());
        toBitmap.mapRect(visible);
        if (getWidth() == 0 || !visible.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return bitmap.copy(bitmap.getConfig(), false);
        }
        return Bitmap.createBitmap(bitmap, Math.round(visible.left), Math.round(visible.top),
                Math.max(1, Math.round(visible.width())), Math.max(1, Math.round(visible.height())));
    }
}
