/*
 * Shows a toast with a custom layout: it inflates custom_mu_toast_layout, puts the error icon or
 * the round launcher icon in it depending on the error flag, sets the message text, and shows it
 * centered with a 40px vertical offset.
 */
package com.bridelin.rhythmcreator.uinterface.common.components;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.rhythmcreator.R;

public class CustomToast {
    public static void showToast(Activity activity, String message, int duration, boolean error) {
        Toast toast;

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_mu_toast_layout,
                activity.findViewById(R.id.toast_layout_root));

        ImageView image = layout.findViewById(R.id.image);
        if (error) {
            image.setImageResource(R.mipmap.ic_rhythmerror);
        } else {
            image.setImageResource(R.mipmap.ic_launcher_round);
        }
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER, 0, 40);
        // duration goes straight to Toast.setDuration, so callers pass Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

}
