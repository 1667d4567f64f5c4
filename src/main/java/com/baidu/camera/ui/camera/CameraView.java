/*
 * Stacks a full-size SurfaceView for the CameraControl preview under a mask drawn in dispatchDraw.
 * maskType picks the frame's height-to-width ratio in frameRect, which both the drawing and
 * takePicture's crop use, so the part cut out is the part shown. takePicture's JPEG is decoded,
 * turned and cut on a CameraThreadPool thread, and the callback runs on that thread too.
 */
package com.baidu.camera.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview with the mask frame of the document being shot and its title. A picture is turned
 * upright, cut to the frame (when the mask has one), written to the given file and handed on.
 */
public class CameraView extends FrameLayout {
    public interface OnTakePictureCallback {
        void onPictureTaken(Bitmap bitmap);
    }

    private final CameraControl cameraControl;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int maskType;
    private String title = "";

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        cameraControl = new CameraControl(context, surfaceView.getHolder());
        // The size is 16 scaled pixels, so the title follows the user's font-size setting.
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void initCamera(boolean frontFacing) {
        // Only the facing is stored; it takes effect the next time the camera opens.
        cameraControl.setFacing(frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public void start() {
        cameraControl.start();
    }

    public void stop() {
        cameraControl.stop();
    }

    public void setOrientation(int orientation) {
        cameraControl.setDisplayOrientation(orientation);
    }

    public void setMaskType(int maskType) {
        this.maskType = maskType;
        invalidate();
    }

    public void setTitleText(String text) {
        title = text;
        invalidate();
    }

    public void nextTitleText(String text) {
        // For example, "2" gives "请拍摄第2张".
        setTitleText("请拍摄第" + text + "张");
    }

    /** The frame of the mask in view coordinates, or null for the masks that take the whole picture. */
    private RectF frameRect() {
        float ratio;
        switch (maskType) {
            case 1:
            case 2:
            case 11:
                ratio = 54f / 85.6f;
                break;
            case 21:
                ratio = 88f / 125f;
                break;
            case 211:
            case 665:
            case 666:
                ratio = 0.68f;
                break;
            case 661:
                ratio = 0.3f;
                break;
            case 6:
                ratio = 1.4f;
                break;
            default:
                return null;
        }
        // The ratio is height over width. A tall frame gets 60% of the view width, others 85%.
        // With a view 1080 wide, maskType 1 gives w = 918, h ≈ 579 and l = 81, and maskType 6
        // gives w = 648 and h ≈ 907.
        float w = getWidth() * (ratio > 1 ? 0.6f : 0.85f);
        float h = w * ratio;
        float l = (getWidth() - w) / 2;
        float t = (getHeight() - h) / 2;
        return new RectF(l, t, l + w, t + h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the mask and the title lie over the preview.
        super.dispatchDraw(canvas);
        RectF r = frameRect();
        float textY = getHeight() / 4f;
        if (r != null) {
            Path p = new Path();
            // With even-odd filling the inner rectangle becomes a hole, so only the area outside
            // the frame is darkened.
            p.setFillType(Path.FillType.EVEN_ODD);
            p.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            p.addRect(r, Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            canvas.drawPath(p, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
            canvas.drawRect(r, paint);
            // The title sits one text size above the frame, or at a quarter of the height when
            // there is no frame.
            textY = r.top - paint.getTextSize();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(title, getWidth() / 2f, textY, paint);
    }

    public void takePicture(File file, OnTakePictureCallback callback) {
        // The frame and the size are read now, on the calling thread, so a mask change while the
        // shot is taken does not change the crop.
        RectF frame = frameRect();
        int w = getWidth();
        int h = getHeight();
        cameraControl.takePicture((data, rotation) -> CameraThreadPool.execute(() -> {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) return;
            // The picture is turned upright first, so the crop below works on the upright picture.
            if (rotation != 0) {
                Matrix m = new Matrix();
                m.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
            if (frame != null && w > 0 && h > 0) {
                // The frame is mapped by separate x and y factors: a 3000-pixel-wide picture on a
                // 1000-pixel-wide view gives sx 3, so frame.left 81 becomes 243.
                float sx = bitmap.getWidth() / (float) w;
                float sy = bitmap.getHeight() / (float) h;
                Rect c = new Rect((int) (frame.left * sx), (int) (frame.top * sy), (int) (frame.right * sx), (int) (frame.bottom * sy));
                // intersect clamps the rectangle to the picture; with no overlap the picture is
                // kept whole.
                if (c.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
                    bitmap = Bitmap.createBitmap(bitmap, c.left, c.top, c.width(), c.height());
                }
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                // When the bitmap cannot be decoded or the file cannot be written, the callback is
                // never called.
                return;
            }
            // This runs on the pool thread, so UI work in the callback has to be posted to the
            // main thread.
            callback.onPictureTaken(bitmap);
        }));
    }
}
