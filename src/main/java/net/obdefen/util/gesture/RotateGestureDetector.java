/*
 * Follows the angle of the line between the first two pointers. onRotationBegin fires when the
 * second finger lands, and onRotation fires on each move with the change from the start angle.
 * onRotationEnd fires when only one finger or none remains. The rotating flag keeps each begin
 * paired with exactly one end.
 */
package net.obdefen.util.gesture;

import android.view.MotionEvent;

/**
 * 2本指の回転を検出する。
 * getDeltaAngle は回転開始時からの2本指を結ぶ線の角度の変化（度、-180〜180）。
 */
public class RotateGestureDetector {

    public interface RotateGestureListener {
        void onRotationBegin(RotateGestureDetector detector);

        void onRotation(RotateGestureDetector detector);

        void onRotationEnd(RotateGestureDetector detector);
    }

    private final RotateGestureListener listener;
    private boolean rotating;
    private float startAngle;
    private float deltaAngle;

    public RotateGestureDetector(RotateGestureListener listener) {
        this.listener = listener;
    }

    public float getDeltaAngle() {
        return deltaAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // The start angle comes from atan2, from pointer 0 toward pointer 1, in
                    // degrees between -180 and 180.
                    startAngle = angle(event);
                    deltaAngle = 0;
                    rotating = true;
                    listener.onRotationBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotating && event.getPointerCount() >= 2) {
                    // The raw difference can reach ±360 when the line crosses the ±180 boundary.
                    // Wrapping brings it back: moving from 170 to -170 gives -340, corrected to
                    // 20.
                    float delta = angle(event) - startAngle;
                    if (delta > 180) {
                        delta -= 360;
                    } else if (delta < -180) {
                        delta += 360;
                    }
                    deltaAngle = delta;
                    listener.onRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // A count of 2 here means one finger remains after this lift, so the rotation
                // ends.
                if (rotating && event.getPointerCount() == 2) {
                    rotating = false;
                    listener.onRotationEnd(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Covers a cancel, or a final lift without an earlier two-finger POINTER_UP; the
                // flag check stops a second end callback.
                if (rotating) {
                    rotating = false;
                    listener.onRotationEnd(this);
                }
                break;
        }
        return true;
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
