/*
 * Lets a FrameLayout be moved, rotated and scaled by touch. The view is its own touch listener and
 * passes each event to the gesture detectors that the bit mask given to init enabled. Each
 * detector calls an inner listener that changes the view's position, rotation or scale. The
 * listeners share two fields: angle, which the drag listener uses to turn drag deltas, and
 * scaleFactor, which drag multiplies into movement and pinch updates within the limits.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import net.obdefen.util.gesture.DragGestureDetector;
import net.obdefen.util.gesture.PinchGestureDetector;
import net.obdefen.util.gesture.RotateGestureDetector;

/**
 * FrameLayout that can be dragged, rotated and scaled by touch gestures
 */
public class GestureTransformableFrameLayout extends FrameLayout implements View.OnTouchListener {

    public static final String TAG = GestureTransformableFrameLayout.class.getName();

    /**
     * Single-bit values, so they can be combined with |; init tests each bit on its own.
     */
    public static final int GESTURE_DRAGGABLE = 1;
    public static final int GESTURE_ROTATABLE = 1 << 1;
    public static final int GESTURE_SCALABLE = 1 << 2;

    public static final float DEFAULT_LIMIT_SCALE_MAX = 2.7f;
    public static final float DEFAULT_LIMIT_SCALE_MIN = 0.5f;

    private DragGestureDetector dragGestureDetector;
    private RotateGestureDetector rotateGestureDetector;
    private PinchGestureDetector pinchGestureDetector;

    /**
     * Rotation in degrees, summed only from rotate callbacks; rotation set on the view by other
     * code is not counted here.
     */
    private float angle;
    private float limitScaleMax = DEFAULT_LIMIT_SCALE_MAX;
    private float limitScaleMin = DEFAULT_LIMIT_SCALE_MIN;
    private float scaleFactor = 1f;


    /**
     * Every constructor except the one taking a mask enables drag and pinch but not rotation.
     */
    public GestureTransformableFrameLayout(Context context) {
        super(context);
        init(context, GESTURE_DRAGGABLE | GESTURE_SCALABLE);
    }

    public GestureTransformableFrameLayout(Context context, int gesture) {
        super(context);
        init(context, gesture);
    }

    public GestureTransformableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, GESTURE_DRAGGABLE | GESTURE_SCALABLE);
    }

    public GestureTransformableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, GESTURE_DRAGGABLE | GESTURE_SCALABLE);
    }

    /**
     * The limits only gate later pinch steps; the current scale is not checked again.
     */
    public void setLimitScaleMax(float limitScaleMax) {
        this.limitScaleMax = limitScaleMax;
    }

    public void setLimitScaleMin(float limitScaleMin) {
        this.limitScaleMin = limitScaleMin;
    }

    /**
     * Every enabled detector gets every event, in the order rotate, drag, pinch, and returning
     * true consumes each event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (rotateGestureDetector != null) rotateGestureDetector.onTouchEvent(event);
        if (dragGestureDetector != null) dragGestureDetector.onTouchEvent(event);
        if (pinchGestureDetector != null) pinchGestureDetector.onTouchEvent(event);
        return true;
    }

    // initialize view
    private void init(Context context, int gesture) {
        setOnTouchListener(this);

        // set enabled gesture
        if ((gesture & GESTURE_DRAGGABLE) == GESTURE_DRAGGABLE) dragGestureDetector = new DragGestureDetector(new DragListener());
        if ((gesture & GESTURE_ROTATABLE) == GESTURE_ROTATABLE) rotateGestureDetector = new RotateGestureDetector(new RotateListener());
        if ((gesture & GESTURE_SCALABLE) == GESTURE_SCALABLE) pinchGestureDetector = new PinchGestureDetector(new ScaleListener());
    }

    /**
     * Standard 2D rotation of (x, y) by angle degrees around (cx, cy); around (0, 0) by 180
     * degrees, (3, 4) becomes (-3, -4).
     */
    private PointF rotateXY(float cx, float cy, float angle, float x, float y){
        final double cos = Math.cos(Math.toRadians(angle));
        final double sin = Math.sin(Math.toRadians(angle));
        float nx =(float)((cos*(x-cx)) - (sin*(y-cy)) + cx);
        float ny =(float)((sin*(x-cx)) + (cos*(y-cy)) + cy);
        return new PointF(nx, ny);
    }

    // Events

    private class RotateListener implements RotateGestureDetector.RotateGestureListener {
        public void onRotationBegin(RotateGestureDetector detector) {

        }

        /**
         * The same delta goes to angle and to the view's rotation, so the two stay in step.
         */
        public void onRotation(RotateGestureDetector detector) {
            // update angle of view
            angle += detector.getDeltaAngle();
            // rotate view
            setRotation(getRotation() + detector.getDeltaAngle());
        }

        public void onRotationEnd(RotateGestureDetector detector) {

        }
    }

    private class DragListener implements DragGestureDetector.DragGestureListener {
        public synchronized void onDragGestureListener(DragGestureDetector detector) {
            float deltaX = detector.getDeltaX();
            float deltaY = detector.getDeltaY();
            // With angle 90 and scaleFactor 2, a delta of (10, 0) turns into about (0, 10), and
            // the view moves 20 pixels down.
            PointF pXY = rotateXY(0, 0, angle, deltaX, deltaY);
            deltaX = pXY.x;
            deltaY = pXY.y;
            setX(getX() + deltaX * scaleFactor);
            setY(getY() + deltaY * scaleFactor);
        }
    }

    private class ScaleListener implements PinchGestureDetector.PinchGestureListener {
        public void onPinchGestureListener(PinchGestureDetector detector) {
            // Current scale times the ratio of finger distances: 1.5 * 120 / 100 = 1.8 passes the
            // default limits. A result out of range is dropped, not clamped, so 2.5 * 1.2 = 3.0
            // leaves the scale at 2.5. A zero previous distance gives Infinity or NaN, and both
            // fail the check.
            float tempScaleFactor = scaleFactor * (detector.getDistance() / detector.getPreDistance());

            // limit check
            if (limitScaleMin <= tempScaleFactor && tempScaleFactor <= limitScaleMax){
                scaleFactor = tempScaleFactor;
                setScaleX(scaleFactor);
                setScaleY(scaleFactor);
            }
        }
    }

}
