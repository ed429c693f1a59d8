/*
 * Shows a bitmap through an image matrix that the user pans with one finger and zooms with two,
 * and that rotate() turns by 90 degrees about the centre of a linked crop box. Each gesture step
 * copies currentMatrix into matrix, applies one post-transform and copies the result back, so the
 * two matrices match between steps. When fingers lift, the image may be enlarged and is slid back
 * toward boundRect, which is derived from the crop box and the image's screen rectangle.
 * getImageCropRect maps the crop box back into bitmap pixels, using rotateCount to pair screen
 * edges with bitmap edges. setImageBitmap must run before centerBitmap, and setCropBoxView before
 * rotate(), getImageCropRect() or the end of a two-finger gesture, since those read the crop box.
 */
package com.netease.gvs.view.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.netease.gvs.util.GVSLogger;

/**
 * 支持双手势缩放、拖动的自定义控件 实现要点：Matrix的学习
 */
public class GVSImageCropView extends ImageView {
    private static final String TAG = GVSImageCropView.class.getSimpleName();

    // 缩放加速比率
    private static final float scaleWeight = 1f;

    // 点，缩放时中点
    private PointF startPoint = new PointF();
    /**
     * Pivot for scaling and rotation, set from the two fingers on pointer down or to the crop box
     * centre by rotate(); it is null until one of those runs.
     */
    private PointF midPoint;

    // 手势模式
    private ActionMode mode;

    // 操作过程中的矩阵控制器
    private Matrix matrix = new Matrix();

    // 每次开始操作时暂存当前缩放状态
    private Matrix currentMatrix = new Matrix();

    // 控制界限
    private RectF boundRect;

    // 旋转次数，每次为90度，顺时针为正
    private int rotateCount;

    // 两手指之间的间距
    private float startDis = 0;

    // 中心位置是否初始化
    private boolean bImageCenterInited;

    /**
     * Bitmap size in pixels, recorded by setImageBitmap and read by centerBitmap, getImagePosition
     * and getImageCropRect.
     */
    private int bmWidth;
    private int bmHeight;

    // 绑定的剪切框
    private GVSCropBoxView cropBoxView;

    /**
     * 手势模式
     */
    private enum ActionMode {
        NONE, // 空（未进行过操作）
        DRAG, // 拖动
        ZOOM // 缩放
    };

    public GVSImageCropView(Context context) {
        super(context);
        init();
    }

    public GVSImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        mode = ActionMode.NONE;
        boundRect = new RectF();
        rotateCount = 0;
    }

    /**
     * 初始化图片的缩放和偏移
     */
    public void centerBitmap() {

        // Runs once per bitmap: setImageBitmap clears the flag, so repeated calls keep the user's
        // pan and zoom.
        if (!bImageCenterInited) {
            int screenW = getWidth();
            int screenH = getHeight();

            float widthScale, heightScale;
            // The view must already be laid out; before layout getWidth() is 0 and the scale would
            // be 0.
            widthScale = (float) screenW / bmWidth;
            heightScale = (float) screenH / bmHeight;

            float xLen = 0;
            float yLen = 0;
            float scale = 1.0f;

            // Fit-centre: the smaller ratio wins so the whole bitmap fits, and the spare space on
            // the other axis is split evenly. Example: a 1080x1920 view and a 2000x1000 bitmap
            // give 0.54 and 1.92, so scale 0.54 and yLen (1920 - 540) / 2 = 690.
            if (widthScale > heightScale) {
                scale = heightScale;
                xLen = (screenW - scale * bmWidth) / 2;
            } else {
                scale = widthScale;
                yLen = (screenH - scale * bmHeight) / 2;
            }

            matrix.setScale(scale, scale);
            matrix.postTranslate(xLen, yLen);
            // The matrix was rebuilt from scratch without rotation, so the quarter-turn count
            // starts again at 0.
            rotateCount = 0;
            setImageMatrix(matrix);
            // Keeps the snapshot in step so the next gesture starts from the centred state.
            currentMatrix.set(matrix);

            bImageCenterInited = true;
        }

    }

    /*
     * 设置图片
     */
    @Override
    public void setImageBitmap(Bitmap bm) {

        super.setImageBitmap(bm);

        // bm must not be null; marking centring as pending makes the next centerBitmap call fit
        // the new size.
        bmWidth = bm.getWidth();
        bmHeight = bm.getHeight();
        bImageCenterInited = false;

    }

    /*
     * 绑定剪切框并更新界限
     */
    public void setCropBoxView(GVSCropBoxView cropBoxView) {
        this.cropBoxView = cropBoxView;
        // boundRect is computed from the matrix as it stands now and is otherwise only recomputed
        // when a two-finger gesture ends.
        updateBoundRect();
    }

    /**
     * 根据剪切框的位置更新界限
     */
    private void updateBoundRect() {

        // The bound equals the crop rect, shrunk evenly on any axis where the image is smaller
        // than the box. Example: crop width 600 and image width 400 give wOffset 100, so the bound
        // is the image's width, centred in the box.
        RectF imagePos = getImagePosition();
        RectF cropRect = cropBoxView.getCropRect();

        float wOffset = 0, hOffset = 0;

        if (imagePos.width() < cropRect.width()) {
            wOffset = (cropRect.width() - imagePos.width()) / 2;
        }

        if (imagePos.height() < cropRect.height()) {
            hOffset = (cropRect.height() - imagePos.height()) / 2;
        }

        boundRect.left = cropRect.left + wOffset;
        boundRect.top = cropRect.top + hOffset;
        boundRect.right = cropRect.right - wOffset;
        boundRect.bottom = cropRect.bottom - hOffset;
    }

    /*
     * 单手指拖动画面，双手势缩放画面
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every event is consumed, and the matrix is re-applied after each one whatever the
        // action.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
        // 第一个手指按下事件
        case MotionEvent.ACTION_DOWN:
            // Snapshot the matrix so the drag composes on top of the state at touch-down.
            mode = ActionMode.DRAG;
            currentMatrix.set(matrix);
            startPoint.set(e.getX(), e.getY());
            break;
        // 最后一个手指离开事件
        case MotionEvent.ACTION_UP:
            // Lifting the last finger slides the image back toward boundRect.
            onRebound();
            mode = ActionMode.NONE;
            break;
        // 多个手指按下事件
        case MotionEvent.ACTION_POINTER_DOWN:
            // If the fingers start 10 px or less apart the mode is left as it was (DRAG after a
            // fresh touch), so movement keeps panning.
            startDis = distance(e);
            if (startDis > 10f) {
                mode = ActionMode.ZOOM;
                midPoint = mid(e);
                currentMatrix.set(matrix);
            }
            break;
        // 多个手指离开事件
        case MotionEvent.ACTION_POINTER_UP:
            // Lifting one of several fingers ends the gesture: the image is enlarged if needed and
            // pulled into bounds, and moves are ignored until a finger goes down again.
            onReScale();
            mode = ActionMode.NONE;
            break;
        // 手指移动事件
        case MotionEvent.ACTION_MOVE:
            if (mode == ActionMode.DRAG) {
                // Deltas are measured from the previous move event, because startPoint is advanced
                // after each step.
                float dx = e.getX() - startPoint.x, dy = e.getY() - startPoint.y;

                if (dx != 0 || dy != 0) {
                    onMove(dx, dy);
                }

                startPoint.set(e.getX(), e.getY());
            } else if (mode == ActionMode.ZOOM) {
                float endDis = distance(e);
                if (endDis > 10f) {
                    // The ratio is against the previous move's spread and startDis then advances,
                    // so successive ratios multiply. Example: spreads 100, 120, 150 give 1.2 then
                    // 1.25, a total of 1.5.
                    float scale = endDis / startDis;
                    if (scale != 1) {
                        // With scaleWeight at 1 both branches leave the ratio unchanged.
                        if (scale > 1) {
                            // 放大
                            scale *= scaleWeight;
                        } else {
                            // 缩小
                            scale /= scaleWeight;
                        }
                        onScale(scale);
                        startDis = endDis;
                    }
                }
            }
            break;
        default:
            break;
        }
        // Also applies the shift made by onRebound or onReScale on a finger release.
        setImageMatrix(matrix);
        return true;
    }

    /*
     * 求手指间的距离
     */
    private static float distance(MotionEvent e) {
        // Reads pointer indices 0 and 1, so the event must carry at least two pointers.
        float x = e.getX(1) - e.getX(0);
        float y = e.getY(1) - e.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /*
     * 求手指间的中点
     */
    private static PointF mid(MotionEvent e) {
        float x = e.getX(1) + e.getX(0);
        float y = e.getY(1) + e.getY(0);
        return new PointF(x / 2, y / 2);
    }

    /**
     * 获取旋转使用的中心纵横值
     */
    private PointF rotateMiddle() {
        // Rotating about the crop box centre keeps whatever is under the box's centre in place.
        RectF cropRect = cropBoxView.getCropRect();
        return new PointF((cropRect.left + cropRect.right) / 2,
                (cropRect.top + cropRect.bottom) / 2);
    }

    /**
     * 移动动作
     */
    private void onMove(float dx, float dy) {
        // Rebuilds from the snapshot and stores the result back, leaving matrix and currentMatrix
        // equal after the call.
        matrix.set(currentMatrix);
        matrix.postTranslate(dx, dy);
        currentMatrix.set(matrix);
    }

    /**
     * 缩放动作
     */
    private void onScale(float scale) {
        matrix.set(currentMatrix);
        // postScale about midPoint keeps that screen point fixed, so zoom centres between the
        // fingers, or on the crop box centre after rotate().
        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
        currentMatrix.set(matrix);
    }

    /**
     * 执行旋转动作
     */
    public void onRotate() {
        GVSLogger.e(TAG, "onRotate");
        matrix.set(currentMatrix);
        // Pivots on midPoint, which rotate() sets first; called alone it uses the last stored
        // pinch midpoint.
        matrix.postRotate(90, midPoint.x, midPoint.y);
        currentMatrix.set(matrix);
    }

    /**
     * 单步旋转
     */
    public void rotate() {
        midPoint = rotateMiddle();
        onRotate();
        // Quarter turns are counted modulo 4, so four calls return to 0; getImagePosition and
        // getImageCropRect rely on this count matching the matrix.
        rotateCount = (rotateCount + 1) % 4;
        setImageMatrix(matrix);
    }

    /**
     * 取得图片在屏幕上的位置
     */
    private RectF getImagePosition() {
        // Maps the bitmap corners (0,0) and (bmWidth,bmHeight) through the matrix by hand; the
        // perspective entries are not read.
        float[] matrixValue = new float[9];
        matrix.getValues(matrixValue);

        // A为左上角点，B为右下角点
        PointF pA = new PointF();
        PointF pB = new PointF();

        // The zero terms follow the general formula, leaving pA as just the translation.
        pA.x = matrixValue[Matrix.MSCALE_X] * 0
                + matrixValue[Matrix.MSKEW_X] * 0 + matrixValue[Matrix.MTRANS_X];
        pA.y = matrixValue[Matrix.MSKEW_Y] * 0
                + matrixValue[Matrix.MSCALE_Y] * 0 + matrixValue[Matrix.MTRANS_Y];
        pB.x = matrixValue[Matrix.MSCALE_X] * bmWidth
                + matrixValue[Matrix.MSKEW_X] * bmHeight + matrixValue[Matrix.MTRANS_X];
        pB.y = matrixValue[Matrix.MSKEW_Y] * bmWidth
                + matrixValue[Matrix.MSCALE_Y] * bmHeight + matrixValue[Matrix.MTRANS_Y];

        // 根据旋转次数确定图片矩形的各边
        RectF imageRect = null;

        // After quarter turns the mapped corners swap roles, so each case picks which of pA and pB
        // gives each edge to keep left < right and top < bottom. Example: one clockwise turn puts
        // pA at the top-right, so left comes from pB.x and right from pA.x.
        switch (rotateCount) {
        case 0:
            imageRect = new RectF(pA.x, pA.y, pB.x, pB.y);
            break;
        case 1:
            imageRect = new RectF(pB.x, pA.y, pA.x, pB.y);
            break;
        case 2:
            imageRect = new RectF(pB.x, pB.y, pA.x, pA.y);
            break;
        case 3:
            imageRect = new RectF(pA.x, pB.y, pB.x, pA.y);
            break;
        default:
            // Not reached while rotateCount stays within 0 to 3, as rotate() and centerBitmap keep
            // it.
            imageRect = null;
            break;
        }

        return imageRect;
    }

    /**
     * 动作后的回到允许范围内操作
     */
    private void onRebound() {

        RectF imagePos = getImagePosition();

        // move to bound
        float disX = 0, disY = 0;

        // Moves only when both edges lie on the same side of the bound, by the smaller gap, so one
        // edge lands on the bound. Example: bound 100 to 900, image 20 to 850: gaps 80 and 50, so
        // disY 50 gives 70 to 900, still covering the bound.
        if (imagePos.top < boundRect.top && imagePos.bottom < boundRect.bottom) {
            disY = Math.min(boundRect.top - imagePos.top, boundRect.bottom - imagePos.bottom);
        } else if (imagePos.top > boundRect.top && imagePos.bottom > boundRect.bottom) {
            disY = Math.max(boundRect.top - imagePos.top, boundRect.bottom - imagePos.bottom);
        }

        // Same rule on the horizontal axis; an image straddling or inside the bound is left alone.
        if (imagePos.left < boundRect.left && imagePos.right < boundRect.right) {
            disX = Math.min(boundRect.left - imagePos.left, boundRect.right - imagePos.right);
        } else if (imagePos.left > boundRect.left && imagePos.right > boundRect.right) {
            disX = Math.max(boundRect.left - imagePos.left, boundRect.right - imagePos.right);
        }

        if (disX != 0 || disY != 0) {
            Rebound(disX, disY);
        }

    }

    /**
     * 跟随rebound差值，播放回到边界的动画
     * 
     * @param disX
     *            x轴上的需要移动的差值
     * @param disY
     *            y轴上的需要移动的差值
     */
    private void Rebound(float disX, float disY) {
        // The matrix jumps to its final place first; the animation starts offset by the negative
        // distance and slides to zero, so the image appears to travel there over 100 ms.
        onMove(disX, disY);

        TranslateAnimation trans = new TranslateAnimation(-disX, 0, -disY, 0);
        trans.setInterpolator(new AccelerateInterpolator());
        trans.setDuration(100);
        startAnimation(trans);
    }

    /**
     * 动作后的缩放操作
     */
    private void onReScale() {

        // Enlarges only when the image is smaller than the bound on both axes.
        RectF imagePos = getImagePosition();

        if (imagePos.width() < boundRect.width() && imagePos.height() < boundRect.height()) {

            float disXScale = boundRect.width() / imagePos.width();
            float disYScale = boundRect.height() / imagePos.height();

            // The smaller ratio keeps both sides within the bound. Example: bound 600x600 and
            // image 300x400 give 2.0 and 1.5, so 1.5 makes it 450x600; the pivot is the last pinch
            // midpoint.
            ReScale(disXScale > disYScale ? disYScale : disXScale);
        }

        // 进行回到界限内的位置调整
        updateBoundRect();
        // The bound is recomputed from the rescaled image first, so onRebound pulls it in using
        // its new size.
        onRebound();
    }

    /**
     * 按给定的缩放比缩放图片，调用方选择两个方向中较小的缩放比
     * 
     * @param scale
     *            缩放比
     */
    private void ReScale(float scale) {
        onScale(scale);
    }

    /**
     * 获取最终用于剪切的图片坐标
     */
    public RectF getImageCropRect() {

        RectF rect = new RectF();

        RectF imagePos = getImagePosition();
        RectF cropRect = cropBoxView.getCropRect();

        // imageScale is bitmap width over the on-screen length of that side: the screen width when
        // upright or upside down, the screen height after an odd number of quarter turns.
        float imageScale = 1f;

        switch (rotateCount) {
        case 0:
            imageScale = bmWidth / imagePos.width();

            // Each edge is the crop edge's distance from the image's left or top, clamped to the
            // image: image left 100 and crop left 150 give 50, image left 200 gives 0.
            rect.left = imagePos.left < cropRect.left ? cropRect.left - imagePos.left : 0;
            rect.top = imagePos.top < cropRect.top ? cropRect.top - imagePos.top : 0;
            rect.right = imagePos.right < cropRect.right ? imagePos.width()
                    : cropRect.right - imagePos.left;
            rect.bottom = imagePos.bottom < cropRect.bottom ? imagePos.height() : cropRect.bottom
                    - imagePos.top;
            break;
        case 1:
            // One turn puts the bitmap's top-left at the screen's top-right, so bitmap x follows
            // screen y from the top and bitmap y is measured leftwards from the right edge.
            imageScale = bmWidth / imagePos.height();

            rect.bottom = imagePos.left < cropRect.left ? imagePos.right - cropRect.left
                    : imagePos.width();
            rect.left = imagePos.top < cropRect.top ? cropRect.top - imagePos.top : 0;
            rect.top = imagePos.right < cropRect.right ? 0 : imagePos.right - cropRect.right;
            rect.right = imagePos.bottom < cropRect.bottom ? imagePos.height() : cropRect.bottom
                    - imagePos.top;
            break;
        case 2:
            // Upside down, bitmap x is measured from the screen's right edge and bitmap y from the
            // bottom edge.
            imageScale = bmWidth / imagePos.width();

            rect.right = imagePos.left < cropRect.left ? imagePos.right - cropRect.left
                    : imagePos.width();
            rect.bottom = imagePos.top < cropRect.top ? imagePos.bottom - cropRect.top : imagePos
                    .height();
            rect.left = imagePos.right < cropRect.right ? 0 : imagePos.right - cropRect.right;
            rect.top = imagePos.bottom < cropRect.bottom ? 0 : imagePos.bottom - cropRect.bottom;
            break;
        case 3:
            // Three turns put the bitmap's top-left at the screen's bottom-left, so bitmap x runs
            // up from the bottom edge and bitmap y right from the left edge.
            imageScale = bmWidth / imagePos.height();

            rect.top = imagePos.left < cropRect.left ? cropRect.left - imagePos.left : 0;
            rect.right = imagePos.top < cropRect.top ? imagePos.bottom - cropRect.top : imagePos
                    .height();
            rect.bottom = imagePos.right < cropRect.right ? imagePos.width() : cropRect.right
                    - imagePos.left;
            rect.left = imagePos.bottom < cropRect.bottom ? 0 : imagePos.bottom - cropRect.bottom;
            break;
        default:
            break;
        }

        // A new matrix, separate from the field, scales screen pixels to bitmap pixels. Example: a
        // bitmap 2000 wide shown 500 wide gives 4, so an offset of 50 becomes 200.
        Matrix matrix = new Matrix();
        matrix.setScale(imageScale, imageScale);
        matrix.mapRect(rect);

        return rect;
    }

    /**
     * 获取当前图片操作的Matrix
     */
    public Matrix getCropMatrix() {
        // Returns the field itself, so later gestures change what the caller holds and caller
        // changes alter the view.
        return matrix;
    }

    /**
     * 获取当前图片顺时针旋转的次数统计
     */
    public int getRotateCount() {
        return rotateCount;
    }

}
