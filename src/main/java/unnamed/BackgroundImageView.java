package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The photo under the editor's frame. It covers the view when first shown; drags and pinches
 * that land on the frame view above it move and zoom it, and the listener hears of each change.
 */
public class BackgroundImageView extends View implements View.OnTouchListener {

    public interface Listener {
        void onViewChanged(BackgroundImageView imageLayer);
    }

    public Listener listener;
    public Bitmap image;
    /** Maps the photo into this view. */
    public final Matrix matrix = new Matrix();
    public boolean fitPending = true;
    /** The last gesture focus (x, y) and the pointers' mean distance from it. */
    private float[] lastFocus;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BackgroundImageView(Context context) {
        super(context);
    }

    public void setup(Listener listener, View frameView) {
        this.listener = listener;
        frameView.setOnTouchListener(this);
    }

    /**
     * A photo of another size is fitted anew; one of the same size, as an effect gives, keeps the
     * user's move and zoom.
     */
    public void setImage(Bitmap bitmap) {
        if (image == null || bitmap == null
                || image.getWidth() != bitmap.getWidth() || image.getHeight() != bitmap.getHeight()) {
            fitPending = true;
        }
        image = bitmap;
        invalidate();
    }

    public void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) {
            return;
        }
        if (fitPending && getWidth() > 0) {
            float scale = Math.max((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((getWidth() - image.getWidth() * scale) / 2, (getHeight() - image.getHeight() * scale) / 2);
            fitPending = false;
        }
        canvas.drawBitmap(image, matrix, paint);
    }

    /**
     * One finger moves the photo; two also zoom it about their midpoint by the change of their
     * spread.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (image == null) {
            return false;
        }
        int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float[] focus = focus(event, lifted);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && lastFocus != null) {
            matrix.postTranslate(focus[0] - lastFocus[0], focus[1] - lastFocus[1]);
            if (lastFocus[2] > 0 && focus[2] > 0) {
                float scale = focus[2] / lastFocus[2];
                matrix.postScale(scale, scale, focus[0], focus[1]);
            }
            invalidate();
            if (listener != null) {
                listener.onViewChanged(this);
            }
        }
        lastFocus = focus;
        return true;
    }

    private static float[] focus(MotionEvent event, int skipped) {
        float sumX = 0, sumY = 0, spread = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipped) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        float x = sumX / count, y = sumY / count;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipped) {
                spread += (float) Math.hypot(event.getX(i) - x, event.getY(i) - y);
            }
        }
        return new float[]{x, y, spread / count};
    }
}
