/*
 * Measures the distance between the first two pointers. The distance when the second finger lands
 * is kept as preDistance, and each later move updates distance and notifies the listener. A
 * preDistance of zero means no pinch is active and suppresses callbacks.
 */
package net.obdefen.util.gesture;

import android.view.MotionEvent;

/**
 * 2本指のピンチを検出する。
 * getPreDistance はピンチ開始時の2本指の距離、getDistance は現在の距離
 * （倍率は getDistance() / getPreDistance()）。
 */
public class PinchGestureDetector {

    public interface PinchGestureListener {
        void onPinchGestureListener(PinchGestureDetector detector);
    }

    private final PinchGestureListener listener;
    private float preDistance;
    private float distance;

    public PinchGestureDetector(PinchGestureListener listener) {
        this.listener = listener;
    }

    public float getDistance() {
        return distance;
    }

    public float getPreDistance() {
        return preDistance;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third finger landing does not reset the
                // baseline.
                if (event.getPointerCount() == 2) {
                    preDistance = distance(event);
                    distance = preDistance;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Requiring preDistance above zero also keeps getDistance()/getPreDistance() from
                // dividing by zero; two fingers landing on the same point never report.
                if (event.getPointerCount() >= 2 && preDistance > 0) {
                    distance = distance(event);
                    listener.onPinchGestureListener(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // A count of 2 on POINTER_UP means one finger will remain, so the pinch ends.
                if (event.getPointerCount() == 2) {
                    preDistance = 0;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                preDistance = 0;
                break;
        }
        return true;
    }

    /**
     * Uses pointer indices 0 and 1 only; points (0,0) and (30,40) give 50.
     */
    private static float distance(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
