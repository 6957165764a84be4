package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One layer over the photo: a sticker, a text rendered to a bitmap, or a photo. While it is the
 * selected layer (focusable) it shows its outline and four handles at its corners: delete at top
 * left, edit at top right, scale and rotate at bottom right, flip at bottom left. Coordinates are
 * the parent's, which this view fills.
 */
public class StickerView extends View {
    private static final int DELETE = 0, EDIT = 1, SCALE = 2, FLIP = 3;
    private static final int[] HANDLE_COLORS = {0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFFFB8C00};
    private static final int MODE_NONE = 0, MODE_DRAG = 1, MODE_SCALE = 2, MODE_DELETE = 3;

    public Bitmap bitmap;
    /** Maps the bitmap into this view, before any flip. */
    public final Matrix matrix = new Matrix();
    public boolean flipped, colorable, effect, editing, placePending;
    public String text = "", color = "", font = "";
    public int align = 1, circle = 0;
    public final float handleRadius;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode = MODE_NONE;
    private float lastX, lastY;

    /**
     * A colorable layer can be tinted from the palette.
     */
    public StickerView(Context context, boolean colorable) {
        super(context);
        this.colorable = colorable;
        handleRadius = 14 * getResources().getDisplayMetrics().density;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        outlinePaint.setColor(Color.WHITE);
    }

    /**
     * With place, the layer is shown anew at the centre; otherwise the new bitmap takes the old
     * one's place, centre, scale, rotation and flip.
     */
    public void setBitmap(Bitmap bitmap, boolean place) {
        if (place || this.bitmap == null) {
            placePending = true;
        } else {
            matrix.preTranslate((this.bitmap.getWidth() - bitmap.getWidth()) / 2f,
                    (this.bitmap.getHeight() - bitmap.getHeight()) / 2f);
        }
        this.bitmap = bitmap;
        placeIfPending();
        invalidate();
    }

    private void placeIfPending() {
        if (placePending && bitmap != null && getWidth() > 0) {
            matrix.setTranslate((getWidth() - bitmap.getWidth()) / 2f, (getHeight() - bitmap.getHeight()) / 2f);
            placePending = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeIfPending();
    }

    /**
     * An effect layer is a photo: it has no edit handle, as neither text nor tint applies to it.
     */
    public void setEffect(boolean effect) {
        this.effect = effect;
        invalidate();
    }

    public boolean isColorable() {
        return colorable;
    }

    /**
     * Paints the bitmap's opaque parts in the given colour.
     */
    public void applyTint(int tint) {
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint tintPaint = new Paint();
        tintPaint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, tintPaint);
        bitmap = tinted;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getCircle() {
        return circle;
    }

    public void setCircle(int circle) {
        this.circle = circle;
    }

    public void setEdit(boolean editing) {
        this.editing = editing;
    }

    public boolean isEditing() {
        return editing;
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        invalidate();
    }

    /**
     * The bitmap's bounds as drawn, as an upright rectangle.
     */
    public RectF getContentRect() {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    public boolean isOnDeleteHandle(float x, float y) {
        return isOnHandle(DELETE, x, y);
    }

    public boolean isOnFlipHandle(float x, float y) {
        return isOnHandle(FLIP, x, y);
    }

    public boolean isOnEditHandle(float x, float y) {
        return !effect && isOnHandle(EDIT, x, y);
    }

    public boolean isOnScaleHandle(float x, float y) {
        return isOnHandle(SCALE, x, y);
    }

    private boolean isOnHandle(int corner, float x, float y) {
        float[] corners = corners();
        return Math.hypot(x - corners[2 * corner], y - corners[2 * corner + 1]) <= handleRadius;
    }

    /** The bitmap's corners as drawn: top left, top right, bottom right, bottom left. */
    private float[] corners() {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        float[] points = {0, 0, w, 0, w, h, 0, h};
        matrix.mapPoints(points);
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        Matrix drawMatrix = new Matrix(matrix);
        if (flipped) {
            drawMatrix.preScale(-1, 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        }
        canvas.drawBitmap(bitmap, drawMatrix, paint);
        if (isFocusable()) {
            float[] c = corners();
            for (int i = 0; i < 4; i++) {
                int next = (i + 1) % 4;
                canvas.drawLine(c[2 * i], c[2 * i + 1], c[2 * next], c[2 * next + 1], outlinePaint);
            }
            for (int i = 0; i < 4; i++) {
                if (i != EDIT || !effect) {
                    handlePaint.setColor(HANDLE_COLORS[i]);
                    canvas.drawCircle(c[2 * i], c[2 * i + 1], handleRadius, handlePaint);
                }
            }
        }
    }

    /**
     * Only the selected layer takes touches, and only on its handles or body; others fall through
     * to the views below. The edit handle's action is the editor's.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !isFocusable()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isOnDeleteHandle(x, y)) {
                    mode = MODE_DELETE;
                } else if (isOnFlipHandle(x, y)) {
                    flipped = !flipped;
                    mode = MODE_NONE;
                    invalidate();
                } else if (isOnEditHandle(x, y)) {
                    mode = MODE_NONE;
                } else if (isOnScaleHandle(x, y)) {
                    mode = MODE_SCALE;
                } else if (getContentRect().contains(x, y)) {
                    mode = MODE_DRAG;
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == MODE_SCALE) {
                    // The handle follows the finger: scaled by its distance from the centre,
                    // turned by its angle about it.
                    float[] center = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
                    matrix.mapPoints(center);
                    double before = Math.hypot(lastX - center[0], lastY - center[1]);
                    double after = Math.hypot(x - center[0], y - center[1]);
                    if (before > 0) {
                        matrix.postScale((float) (after / before), (float) (after / before), center[0], center[1]);
                    }
                    double turn = Math.atan2(y - center[1], x - center[0]) - Math.atan2(lastY - center[1], lastX - center[0]);
                    matrix.postRotate((float) Math.toDegrees(turn), center[0], center[1]);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (mode == MODE_DELETE && isOnDeleteHandle(x, y)) {
                    ((ViewGroup) getParent()).removeView(this);
                }
                mode = MODE_NONE;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
