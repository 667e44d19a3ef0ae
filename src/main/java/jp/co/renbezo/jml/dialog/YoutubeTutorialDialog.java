/*
 * Shows a tutorial image in a dialog styled with DialogTheme, whose content comes from
 * onCreateView. After the activity is created, layoutViews fits the root view and the main image
 * inside the visible window while keeping the image's aspect ratio. It then scales the close
 * button by the same factor, so both keep their proportions. Tapping close dismisses the dialog
 * and reports it, with the fragment tag, to the parent fragment if it implements
 * OnTutorialCloseListener, otherwise to the activity if that does.
 */
package jp.co.renbezo.jml.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.renbezo.jml.R;

public class YoutubeTutorialDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Receives the closed dialog and its tag, so one listener can tell several tutorials apart.
     */
    public interface OnTutorialCloseListener {
        void onTutorialClosed(YoutubeTutorialDialog dlg, String tag);
    }

    private static YoutubeTutorialDialog instance;

    public static void dismissInstance() {
        if (instance != null) {
            instance.onDismiss(instance.getDialog());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content view is inflated here, and layoutViews later resizes it in place.
        return inflater.inflate(R.layout.dialog_youtube_tutorial, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        return new Dialog(activity, R.style.DialogTheme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sizing runs here because getView and getActivity are both available by this point.
        layoutViews();
    }

    /**
     * Public so it can be called again, for example when the window size changes. It does nothing
     * when the view or activity is missing.
     */
    public void layoutViews() {
        View view = getView();
        Activity activity = getActivity();
        if (view != null && activity != null) {
            Rect rect = new Rect();
            // The visible display frame is the window area actually available. Example: 1080x1920
            // gives maxWidth 1080*15/16 = 1012.5 and maxHeight 1920*11/12 = 1760.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            float maxWidth = rect.width() * 15 / 16.0f;
            float maxHeight = rect.height() * 11 / 12.0f;

            BitmapFactory.Options op = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight without allocating a bitmap,
            // which is all the sizing needs.
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(activity.getResources(), R.drawable.parts_new_youtube, op);
            int suggestWidth = (int) maxWidth;
            // The height is fitted to the width first. Example: a 600x800 image with width 1012
            // gives 1012*800/600 = 1349 in integer math.
            int suggestHeight = suggestWidth * op.outHeight / op.outWidth;
            // When the fitted height stays below maxHeight the width-based size is kept; otherwise
            // the height is clamped and the width is recomputed from it, e.g. a 600x1200 image
            // gives height 1760 and width 880.
            if (suggestHeight < maxHeight) {
            } else {
                suggestHeight = (int) maxHeight;
                suggestWidth = suggestHeight * op.outWidth / op.outHeight;
            }

            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = suggestWidth;
            params.height = suggestHeight;
            // The root's parameters were edited in place, so a layout pass has to be requested for
            // them to take effect.
            view.requestLayout();

            ImageView imgview = (ImageView) view.findViewById(R.id.image_main);
            params = imgview.getLayoutParams();
            params.width = suggestWidth;
            params.height = suggestHeight;
            imgview.setImageResource(R.drawable.parts_new_youtube);

            // The scale from source pixels to on-screen size is reused for the close button.
            // Example: 1012/600 ≈ 1.687 turns a 60x60 button into 101x101.
            float ratio = (float)suggestWidth / op.outWidth;
            op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(activity.getResources(), R.drawable.btn_new_close, op);
            imgview = (ImageView)view.findViewById(R.id.image_close);
            imgview.setOnClickListener(this);
            params = imgview.getLayoutParams();
            params.width = (int) (op.outWidth * ratio);
            params.height = (int) (op.outHeight * ratio);
            imgview.setImageResource(R.drawable.btn_new_close);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_close: {
                    // Dismisses before notifying, so the listener sees the dialog already closing.
                    onDismiss(getDialog());

                    Fragment frag = getParentFragment();
                    if (frag instanceof OnTutorialCloseListener) {
                        ((OnTutorialCloseListener) frag).onTutorialClosed(this, getTag());
                    } else {
                        Activity activity = getActivity();
                        if (activity instanceof OnTutorialCloseListener) {
                            ((OnTutorialCloseListener) activity).onTutorialClosed(this, getTag());
                        }
                    }
                }
                break;
        }
    }
}
