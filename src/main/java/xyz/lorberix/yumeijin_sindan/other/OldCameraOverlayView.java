/*
 * Draws a stroked frame over a camera preview for the first non-null Camera.Face passed to
 * setFaces, converting its camera coordinates to view pixels inside onDraw. setFaces and
 * setFaceRect store their argument and request a redraw. onDraw reads only the face array and the
 * front-camera flag. setFrontCameraMode changes the vertical placement from the next redraw on.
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
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("deprecation")
public class OldCameraOverlayView extends View {
    private Paint mPaint;
    private Camera.Face[] mFaces;
    private Rect mFacesRect;
    private boolean mIsFrontCameraMode = false;

    public OldCameraOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public OldCameraOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public OldCameraOverlayView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        mPaint = new Paint();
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

        // With no face array nothing is drawn, and an empty array likewise draws nothing.
        if (mFaces == null) {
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
            // Adding 1000 and dividing by 2000 maps -1000..1000 to 0..1; for example, -200 in a
            // 2000-tall view gives 800, and 100 in a 1000-wide view gives 550.
            dst.top = (int)((dst.top + 1000) / 2000 * this.getHeight());
            dst.left = (int)((dst.left + 1000) / 2000 * this.getWidth());
            dst.bottom = (int)((dst.bottom + 1000) / 2000 * this.getHeight());
            dst.right = (int)((dst.right + 1000) / 2000 * this.getWidth());

            // 顔の大きさから枠の大きさを決める
            float w = dst.bottom - dst.top;
            float h = dst.right - dst.left;
            // Half the difference between the vertical size w and the horizontal size h is added
            // on each side, so the frame's width equals w; with w 400 and h 200, left 350 and
            // right 550 become 250 and 650.
            float deffW = (w-h) / 2;
            dst.right = dst.left + (w - deffW);
            dst.left = dst.left - deffW;

            // 背面カメラ時は上下を反転する
            if (!mIsFrontCameraMode) {
                // Example: top 800 and w 400 in a 2000-tall view give soko 0.6 and leave the frame
                // at 800 to 1200, while top 600 gives soko 0.7 and moves it to 1000 to 1400.
                float soko = 1 - (dst.top / this.getHeight());
                dst.top = this.getHeight() * soko - w;

                dst.bottom = dst.top + w;
            }

            canvas.drawRect(dst, mPaint);
            canvas.restoreToCount(saveCount);
            // Breaking here leaves at most one frame per draw.
            break;
        }
    }
}
