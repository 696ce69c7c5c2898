/*
 * Draws a single stroked frame over a camera preview to mark a detected face. Callers push data
 * with setFaces or setFaceRect, each of which stores the value and requests a redraw. onDraw then
 * either maps the first non-null Camera.Face from camera coordinates to view pixels, or, when no
 * face array is set on API 21 and later, draws the stored Rect unchanged. setFrontCameraMode only
 * changes a flag that onDraw reads, so it takes effect from the next redraw.
 */
package xyz.lorberix.yumeijin_sindan.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("deprecation")
public class CameraOverlayView extends View {
    private Paint mPaint;
    private Camera.Face[] mFaces;
    private Rect mFacesRect;
    private boolean mIsFrontCameraMode = false;

    public CameraOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public CameraOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CameraOverlayView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        mPaint = new Paint();
        // Opaque purple outline, 10 pixels wide, on a transparent background so the preview stays
        // visible.
        mPaint.setARGB(255, 145, 48, 147);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(10);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setFaces(Camera.Face[] faces) {
        mFaces = faces;
        invalidate();
    }

    public void setFaceRect(Rect rect) {
        mFacesRect = rect;
        invalidate();
    }

    public void setFrontCameraMode(boolean isFrontCameraMode) {
        mIsFrontCameraMode = isFrontCameraMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A non-null face array, even an empty one, takes priority over the Rect; an empty array
        // draws nothing.
        if (mFaces == null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(mFacesRect != null) {
                    Matrix matrix = new Matrix();
                    int saveCount = canvas.save();
                    canvas.concat(matrix);
                    RectF dst = new RectF();
                    // mFacesRect is drawn in view coordinates without any scaling.
                    dst.set(mFacesRect);
                    canvas.drawRect(dst, mPaint);
                    canvas.restoreToCount(saveCount);
                }
            }

            return;
        }

        for (Camera.Face face : mFaces) {
            if (face == null) {
                continue;
            }
            Matrix matrix = new Matrix();
            int saveCount = canvas.save();
            canvas.concat(matrix);

            RectF dst = new RectF();
            dst.set(face.rect);

            // カメラ座標(-1000〜1000)を回転して画面座標に変換する
            dst.top = -face.rect.right;
            dst.bottom = -face.rect.left;
            dst.right = -face.rect.top;
            dst.left = -face.rect.bottom;
            dst.top = (int)((dst.top + 1000) / 2000 * this.getHeight());
            dst.left = (int)((dst.left + 1000) / 2000 * this.getWidth());
            dst.bottom = (int)((dst.bottom + 1000) / 2000 * this.getHeight());
            dst.right = (int)((dst.right + 1000) / 2000 * this.getWidth());

            // 顔の大きさから枠の大きさを決める
            float w = dst.bottom - dst.top;
            float h = dst.right - dst.left;
            float deffW = (w-h) / 2;
            dst.right = dst.left + (w - deffW);
            dst.left = dst.left - deffW;

            // 背面カメラ時は上下を反転する
            if (!mIsFrontCameraMode) {
                // With top 600 and w 400 in a 2000-tall view, soko is 0.7 and the frame moves to
                // top 1000, bottom 1400.
                float soko = 1 - (dst.top / this.getHeight());
                dst.top = this.getHeight() * soko - w;

                dst.bottom = dst.top + w;
            }

            canvas.drawRect(dst, mPaint);
            canvas.restoreToCount(saveCount);
            // Only the first non-null face is drawn; later faces in the array are ignored.
            break;
        }
    }
}
