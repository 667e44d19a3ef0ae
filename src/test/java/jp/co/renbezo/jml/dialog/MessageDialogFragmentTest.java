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

import java.util.ArrayList;
import java.util.List;

/** A message dialog hands the pressed button to its listener, with the dialog's tag. */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogFragmentTest {

    private final List<String> heard = new ArrayList<>();

    private AlertDialog show(String tag) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MessageDialogFragment dialog = MessageDialogFragment.newInstance("確認", "削除しますか？", "削除", "");
        dialog.setListener(new MessageDialogFragment.MessageDialogListener() {
            @Override
            public void onPositive(MessageDialogFragment f, String t) {
                heard.add("positive " + t);
            }

            @Override
            public void onNegative(MessageDialogFragment f, String t) {
                heard.add("negative " + t);
            }
        });
        dialog.show(activity.getSupportFragmentManager(), tag);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void pressedButtonReachesTheListener() {
        AlertDialog dialog = show("delete");
        assertEquals("削除", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("positive delete"), heard);

        // an empty label gets the default text
        dialog = show("other");
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("positive delete", "negative other"), heard);
    }
}
