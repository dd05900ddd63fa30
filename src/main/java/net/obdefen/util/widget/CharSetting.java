/*
 * Per-character drawing adjustments for vertical text, built once in a static block and looked up
 * by a one-character string. Three groups each share one setting: rotated characters, small kana
 * and punctuation.
 */
package net.obdefen.util.widget;

import java.util.HashMap;

/**
 * 縦書き（VTextView）で向きや位置を変える文字の設定。
 * angle は描画位置を中心にした回転角度（度）、x, y は描画位置のずれ（行の幅に対する割合）。
 * 設定のない文字はそのまま描く。
 */
public class CharSetting {

    // 縦書きでは90度回して描く文字（長音・ダッシュ・括弧など）
    private static final String ROTATED_CHARS = "ー―－‐～〜…‥（）「」『』【】〔〕［］｛｝〈〉《》＜＞＝：；()[]{}<>-=~:;";
    // 右上に寄せて描く小書きの仮名
    private static final String SMALL_CHARS = "ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ";
    // 右上に寄せて描く句読点
    private static final String PUNCTUATION_CHARS = "、。，．";

    /**
     * Keys are single chars turned into strings; a character listed in two groups would take the
     * later group's setting.
     */
    private static final HashMap<String, CharSetting> SETTINGS = new HashMap<String, CharSetting>();

    static {
        for (char c : ROTATED_CHARS.toCharArray()) {
            SETTINGS.put(String.valueOf(c), new CharSetting(90, -0.8f, -0.15f));
        }
        for (char c : SMALL_CHARS.toCharArray()) {
            SETTINGS.put(String.valueOf(c), new CharSetting(0, 0.1f, -0.1f));
        }
        for (char c : PUNCTUATION_CHARS.toCharArray()) {
            SETTINGS.put(String.valueOf(c), new CharSetting(0, 0.55f, -0.6f));
        }
    }

    public final float angle;
    public final float x;
    public final float y;

    private CharSetting(float angle, float x, float y) {
        this.angle = angle;
        this.x = x;
        this.y = y;
    }

    /**
     * Returns null for an unlisted character or a string longer than one char, which the caller
     * treats as drawing the character unchanged.
     */
    public static CharSetting getSetting(String c) {
        return SETTINGS.get(c);
    }
}
