package jp.co.renbezo.jml.data;

import android.graphics.drawable.Drawable;

/**
 * 
 * Drawable情報
 */
public class DrawableEntry {

    /**
     * Drawableデータ
     */
    private Drawable drawable;

    /**
     * タイトル
     */
    private String title;

    /**
     * 解説
     */
    private String description;

    /**
     * コンストラクタ
     * 
     * @param drawable Drawable
     * @param title タイトル
     * @param description 解説
     */
    public DrawableEntry(Drawable drawable, String title, String description) {
        // Arguments are stored as given, with no null checks, and nothing in the class reassigns
        // them afterwards.
        this.drawable = drawable;
        this.title = title;
        this.description = description;
    }

    /**
     * Drawableデータ
     * 
     * @return drawable
     */
    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * タイトル
     * 
     * @return title
     */
    public String getTitle() {
        return title;
    }

}
