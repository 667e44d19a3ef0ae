/*
 * Static helpers that read strings, colors, color lists, drawables and dimensions through the
 * application context, treating a negative id as absent and returning a fixed value for it: an
 * empty string, black, null, null or -1.
 */
package jp.co.renbezo.jml.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import jp.co.renbezo.jml.R;

/**
 * リソース情報をアプリケーションコンテキストから取得する
 */

public class ResourceUtil {
	public static String getString(int id) {
		if (0 <= id ) {
			return JmlApplication.getAppContext().getString(id);
		}
		return "";
	}


    /**
     * A missing resource is logged and replaced by R.color.black, so a color is returned for any
     * id.
     */
    public static int getColor(int id) {
	int result = 0;
	if (0 <= id ) {
	    try {
		result = ContextCompat.getColor(JmlApplication.getAppContext(), id);
	    } catch ( Resources.NotFoundException e) {
		Log.e("ResourceUtil", e.getMessage());
		e.printStackTrace();
		result = ContextCompat.getColor(JmlApplication.getAppContext(), R.color.black);
	    }
	} else {
	    result = ContextCompat.getColor(JmlApplication.getAppContext(), R.color.black);
	}
	return result;
    }


    /**
     * Returns null for a negative id or a missing resource.
     */
    public static ColorStateList getColorStateList(int id) {
	ColorStateList result = null;
	if (0 <= id ) {
	    try {
		result = ContextCompat.getColorStateList(JmlApplication.getAppContext(), id);
	    } catch (Resources.NotFoundException e) {
		Log.e("ResourceUtil", e.getMessage());
		e.printStackTrace();
	    }
	}
	return result;
    }

    public static Drawable getDrawable(int id) {
	Drawable result = null;
	if (0 <= id ) {
	    result = ContextCompat.getDrawable(JmlApplication.getAppContext(), id);
	}
	return result;
    }

    /**
     * Returns -1 for a negative id.
     */
    public static float getDimension(int id) {
	float dimen = -1f;
	if (0 <= id ) {
	    dimen = JmlApplication.getAppContext().getResources().getDimension(id);
	}
	return dimen;
    }
}
