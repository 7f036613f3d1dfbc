package jp.lanmezo.android.freeml.util;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ピンチで拡大縮小、ドラッグで移動できるImageView。
 * In info mode touches are left to the activity (paging); otherwise they zoom and pan the image.
 * reset() fits the image inside the size given by setViewSize and centres it.
 */
public class MatrixImageView extends ImageView {

    private static final float MAX_ZOOM = 4.0f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;

    private boolean infoMode = false;
    private int viewWidth;
    private int viewHeight;
    private int imageWidth;
    private int imageHeight;
    private float fitScale = 1.0f;
    private float currentScale = 1.0f;
    private float lastX;
    private float lastY;

    public MatrixImageView(Context context) {
        this(context, null);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(fitScale, Math.min(currentScale * detector.getScaleFactor(), fitScale * MAX_ZOOM));
                float factor = target / currentScale;
                currentScale = target;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setInfoMode(boolean infoMode) {
        this.infoMode = infoMode;
    }

    public void setViewSize(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * 初期表示（全体が収まる大きさで中央）に戻す
     */
    public void reset() {
        matrix.reset();
        if (viewWidth > 0 && viewHeight > 0 && imageWidth > 0 && imageHeight > 0) {
            fitScale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
            matrix.postScale(fitScale, fitScale);
            matrix.postTranslate((viewWidth - imageWidth * fitScale) / 2, (viewHeight - imageHeight * fitScale) / 2);
        } else {
            fitScale = 1.0f;
        }
        currentScale = fitScale;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (infoMode) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // keep dragging from the finger that stays down
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stay);
                lastY = event.getY(stay);
                break;
            default:
                break;
        }
        return true;
    }
}
