package jp.co.renbezo.jml.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renbezo.jml.R;

/** The background picker's cell: its checked state, from the layout attribute or set, shows in its check mark. */
@RunWith(RobolectricTestRunner.class)
public class CheckedImageViewTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static int checkMarkPixel(CheckedImageView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 120, 120);
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(115, 115);
    }

    @Test
    public void checkedStateShowsInTheCheckMark() {
        CheckedImageView view = new CheckedImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.checked, "true").build());
        view.setCheckMarkDrawable(R.drawable.checkbox_stateful);
        assertTrue(view.isChecked());
        int checked = checkMarkPixel(view);

        view.toggle();
        assertFalse(view.isChecked());
        assertNotEquals(checked, checkMarkPixel(view));
        view.setChecked(true);
        assertTrue(view.isChecked());
        assertTrue(checked == checkMarkPixel(view));
    }
}
