/*
 * Shows a MessageDialogFragment with an empty negative label in a bare FragmentActivity and checks
 * that the negative button falls back to "Cancel".
 */
package jp.co.renbezo.jml.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A message dialog's empty button label gets the default text. */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogFragmentTest {

    @Test
    public void anEmptyLabelGetsTheDefaultText() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fourth argument is the empty label that the negative button must replace with the
        // default text.
        MessageDialogFragment dialog = MessageDialogFragment.newInstance("確認", "削除しますか？", "削除", "");
        dialog.show(activity.getSupportFragmentManager(), "delete");
        // show commits a fragment transaction, so the main looper is drained before getDialog can
        // return the built dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cancel", ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
