/*
 * Collects finger strokes into one path and draws it in black over a white background. Each touch
 * event extends the path and triggers a redraw, ClearCanvas empties the path, and getBitmap
 * renders the current view, background included, into a new bitmap.
 */
package velrenia.pass.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/*
Signature pad: draws the strokes of the finger
 */

public class CaptureSignatureView extends View {
    /**
     * Holds every stroke drawn since the last clear; onDraw paints all of it on each redraw.
     */
    private final Path SignaturePath = new Path();
    private final Paint SignaturePaint = new Paint();

    public CaptureSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SignaturePaint.setAntiAlias(true);
        SignaturePaint.setColor(Color.BLACK);
        SignaturePaint.setStyle(Paint.Style.STROKE);
        SignaturePaint.setStrokeWidth(4f);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(SignaturePath, SignaturePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch moves the pen without drawing, so separate strokes are not joined
                // by a line.
                SignaturePath.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                SignaturePath.lineTo(event.getX(), event.getY());
                break;
            default:
                // Returning false for other actions declines the gesture, and no redraw is
                // requested.
                return false;
        }
        invalidate();
        return true;
    }

    //Remove the strokes
    public void ClearCanvas() {
        SignaturePath.reset();
        invalidate();
    }

    //The signature as drawn on screen
    public Bitmap getBitmap() {
        // Call only after layout: before that the view's size is zero, and createBitmap rejects a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // draw paints the white background and then the path, so the bitmap matches the screen.
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
