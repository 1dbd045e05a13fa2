/*
 * Starts whatever activity the package manager returns as the launch intent and lets the main
 * looper run its queued work. It then prints the activity's title, its target SDK and the tree of
 * visible views, and draws the window into target/screen.png. Config fixes a landscape hdpi screen
 * and Robolectric's native graphics mode, which is the mode that turns the draw call into pixels.
 */
package com.bridelin.rhythmcreator;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app as the launcher would: the MAIN/LAUNCHER activity of the manifest, and prints its screen.
 * Not a test of its own (the name matches no surefire include); the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w731dp-h411dp-land-hdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is resolved by name from the intent's component, so no activity class
        // is named in the code.
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Idling the main looper runs posted work, so the screen that is printed and drawn is the
        // settled one.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + launcher.getName() + " titled \"" + activity.getTitle()
                + "\" (targetSdk " + activity.getApplicationInfo().targetSdkVersion + ")");
        print(activity.getWindow().getDecorView(), "  ");
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window not yet laid out still
        // yields a 1×1 image.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(Math.max(root.getWidth(),1), Math.max(root.getHeight(),1), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/screen.png")) { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen " + root.getWidth() + "x" + root.getHeight());
    }

    /**
     * Prints one line per visible view, indented two more spaces per level. A view that is not
     * VISIBLE is skipped together with its whole subtree. Each line shows the class, the id's
     * entry name when one is set, and the text of a TextView.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
