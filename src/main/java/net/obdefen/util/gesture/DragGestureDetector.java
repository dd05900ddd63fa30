/*
 * Tracks a one-finger drag as the offset from where the finger went down and reports it to the
 * listener on each move. The state is the start point plus the last offset. A second finger
 * freezes reporting, and lifting it restarts measuring from the remaining finger.
 */
package net.obdefen.util.gesture;

import android.view.MotionEvent;

/**
 * 1本指のドラッグを検出する。
 * getDeltaX/getDeltaY は指を置いた位置からの移動量（イベントの座標系＝ビューのローカル座標）。
 * ビューが指に追従して動くと、ローカル座標での移動量はその分だけ戻る。
 */
public class DragGestureDetector {

    public interface DragGestureListener {
        void onDragGestureListener(DragGestureDetector detector);
    }

    private final DragGestureListener listener;
    private float startX;
    private float startY;
    private float deltaX;
    private float deltaY;

    public DragGestureDetector(DragGestureListener listener) {
        this.listener = listener;
    }

    public float getDeltaX() {
        return deltaX;
    }

    public float getDeltaY() {
        return deltaY;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 2本指から1本指に戻ったら、残った指の位置から測り直す
                if (event.getPointerCount() == 2) {
                    // The lifting pointer is at getActionIndex, so the other of the two indices is
                    // the one that stays: index 0 lifting gives 1.
                    int index = event.getActionIndex() == 0 ? 1 : 0;
                    startX = event.getX(index);
                    startY = event.getY(index);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves with two or more fingers are ignored, so the offset holds its last value
                // during multi-touch.
                if (event.getPointerCount() == 1) {
                    deltaX = event.getX() - startX;
                    deltaY = event.getY() - startY;
                    listener.onDragGestureListener(this);
                }
                break;
        }
        // Returns true for every event so the view keeps receiving the rest of the gesture.
        return true;
    }
}
