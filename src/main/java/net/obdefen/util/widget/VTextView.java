/*
 * Draws a string vertically, one character per row from the top. Columns run from the right edge
 * leftward, and a new column starts each time the bottom is passed. onLayout caches the size that
 * onDraw uses for the first column and for the wrap point. Characters that have a CharSetting are
 * drawn rotated and offset.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vertical Text View
 */

public class VTextView extends View {

    /**
     * Size in pixels, handed to Paint; setTextSize replaces it.
     */
    private static final int FONT_SIZE = 11;

    private Paint mPaint;
    private Typeface mFace;

    private String text = "";

    private int width;
    private int height;


    public VTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(FONT_SIZE);
        mPaint.setColor(Color.BLACK);
        mPaint.setTypeface(mFace);
    }

    // Text
    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(int size) {
        mPaint.setTextSize(size);
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }


    @Override
    public void onDraw(Canvas canvas) {

        float fontSpace = mPaint.getFontSpacing();
        float x, y;

        x = width - fontSpace;
        y = fontSpace;

        //split text into letters
        String[] arr_text = text.split("(?s)(?<=.)");

        // split("")の結果の先頭に""が含まれる場合は取り除く
        if (arr_text.length !=0 && arr_text[0].equals("")) {
            String[] vt = new String[text.codePointCount(0, text.length())];
            for (int i = 1; i < arr_text.length; i++) {
                vt[i - 1] = arr_text[i];
            }
            arr_text = vt;
        }

        // 文字ごとに表示
        for (int i = 0 ; i < text.codePointCount(0, text.length()); i++) {
            String c = arr_text[i];

            CharSetting set = CharSetting.getSetting(c);

            if (set == null) {
                // ノーマル
                canvas.drawText(c, x, y, mPaint);

            } else {
                // Rotate
                canvas.save();
                canvas.rotate(set.angle, x, y);
                canvas.drawText(c, x + fontSpace * set.x, y + fontSpace * set.y, mPaint);
                canvas.restore();
            }
            // 下へ行く
            y += fontSpace;
            // 指定サイズを超えるとき列をずらす
            if (y > height) {
                y = fontSpace;
                x -= fontSpace ;
            }
        }
    }


}
