/*
 * Shows a centered toast built from the custom_toast layout, with a message text and a face image.
 * Every public variant funnels into showToast(Context, String, int), choosing a face drawable and,
 * in some variants, a string resource as the message. A shared static Handler cancels each toast
 * 1250 ms after showing it, so it disappears before the LENGTH_LONG duration ends.
 */
package com.lorvitec.core.tool;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.core.Helper;
import com.lorvitec.core.R;

public class FaceToast {

    /**
     * Created at class load, so the cancel runnables run on the looper of the thread that first
     * touches FaceToast.
     */
    static private Handler handler = new Handler();

    public static void showToast(Context context, int imageResourceID){
        // An empty message leaves the text view blank so only the image is shown.
        showToast(context, "", imageResourceID);
    }

    public static void showToast(Context context, String message){
        showToast(context, message, R.drawable.face_notice);
    }

    public static void showToast(Context context, String message, int imageResourceID){
        LayoutInflater inflater = LayoutInflater.from(context);
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.custom_toast, null);

        final TextView toastTextView = (TextView) layout.findViewById(R.id.toastTextView);
        final ImageView toastImageView = (ImageView) layout.findViewById(R.id.toastImageView);
        toastTextView.setText(message);
        toastImageView.setImageResource(imageResourceID);
        final Toast toast = new Toast(context);

        // Centers the toast and shifts it 60 dp upward, converted to pixels for the current screen
        // density.
        toast.setGravity(Gravity.CENTER, 0, Helper.dpToPixel(-60));
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

        // Cancelling after 1250 ms overrides LENGTH_LONG and gives a shorter display; the runnable
        // holds the toast reference until it runs.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                },
                1250
        );
    }

    public static void showCompleteToast(Context context){
        showCompleteToast(context, context.getString(R.string.finish));
    }

    public static void showCompleteToast(Context context, String str){
        showToast(context, str, R.drawable.face_happy);
    }

    public static void showNoticeToast(Context context, String str){
        showToast(context, str, R.drawable.face_notice);
    }

    public static void showNetworkUnstableToast(Context context){
        showToast(context, context.getString(R.string.network_not_stable), R.drawable.face_sad);
    }

    public static void showFailedToast(Context context, String message) {
        showToast(context, message, R.drawable.face_sad);
    }

}
