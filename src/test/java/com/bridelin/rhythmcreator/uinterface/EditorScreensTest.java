/*
 * Opens the settings and tutorial screens the way the editor's buttons do. Each test clicks the
 * button, takes the started intent, builds that activity from it with Robolectric, and finally
 * passes the screen's result code and intent back to the editor with receiveResult. The settings
 * test checks what AppSettings holds afterwards and that the editor's tempo control follows. The
 * tutorial test checks the positions the editor sends, the pages after recreation and where a
 * call-out draws its text. startEditor, idle and dimmed come from EditorDialogsTest.
 */
package com.bridelin.rhythmcreator.uinterface;

import static com.bridelin.rhythmcreator.uinterface.EditorDialogsTest.dimmed;
import static com.bridelin.rhythmcreator.uinterface.EditorDialogsTest.idle;
import static com.bridelin.rhythmcreator.uinterface.EditorDialogsTest.startEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.common.components.HelpTutorial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.rhythm.util.AppSettings;
import database.FreshDatabase;

/** The settings and tutorial screens, opened from the started launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land-hdpi")
public class EditorScreensTest {

    @Before
    public void setUp() throws Exception {
        FreshDatabase.forgetHelper();
        new AppSettings(RuntimeEnvironment.getApplication()).setFirstTimeRhythmEmpty(false);
    }

    @Test
    public void settingsScreenStoresWhatIsChosen() {
        new AppSettings(RuntimeEnvironment.getApplication()).setDaysToCheckNewInstr(-1); // unset
        Activity_mc_ui_rhythm activity = startEditor();
        activity.bpmSpinner.setSelection(activity.bpmSpinner.getCount() - 1); // the control's fastest, in the screen's list
        idle();
        activity.findViewById(R.id.btn_settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        newSettings screen = Robolectric.buildActivity(newSettings.class, intent).setup().get();
        assertEquals(3, ((Spinner) screen.findViewById(R.id.sptime)).getSelectedItemPosition()); // monthly

        ((EditText) screen.findViewById(R.id.edtauthor)).setText("Ana");
        ((Switch) screen.findViewById(R.id.stereosound)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.spbpm)).setSelection(90);
        ((Spinner) screen.findViewById(R.id.sptime)).setSelection(2);
        // Idling lets posted selection work run before Back is pressed.
        idle();
        screen.findViewById(R.id.backset).performClick();
        assertTrue(screen.isFinishing());

        AppSettings stored = new AppSettings(RuntimeEnvironment.getApplication());
        assertEquals("Ana", stored.author);
        assertTrue(stored.stereoMode);
        // Position 90 of the screen's tempo list is stored as 120, and sptime position 2 is stored
        // as 7 days.
        assertEquals(120, stored.bpm);
        assertEquals(7, stored.daysToCheckNewInstr); // weekly, in days as the library reads it
        shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Once the editor has the returned result, its spinner shows the stored 120.
        assertEquals(120, activity.bpmSpinner.getSelectedItem());
    }

    @Test
    public void tutorialOpensFromHelpAndClosesWithGotIt() {
        Activity_mc_ui_rhythm activity = startEditor();
        activity.findViewById(R.id.btn_help).performClick();
        assertTrue(dimmed(activity));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ContentValues values = intent.getParcelableExtra("contentvalues");
        // The editor sends element type 3 along with the positions of the views the tabs point at.
        assertEquals(3, (int) values.getAsInteger("elementtype"));
        // what the tabs point at is wholly on the screen, with room for the texts above Save and the
        // add-row button and left of Random
        for (int id : new int[]{R.id.btn_save, R.id.btn_random, R.id.btn_library, R.id.add_new_row, R.id.spinner_meter}) {
            android.graphics.Rect seen = new android.graphics.Rect();
            // getGlobalVisibleRect returns false for a view wholly off screen, and a visible width
            // equal to the view's width means no part is cut off sideways.
            assertTrue(activity.findViewById(id).getGlobalVisibleRect(seen) && seen.width() == activity.findViewById(id).getWidth());
        }
        assertTrue(values.getAsInteger("chposx") + values.getAsInteger("chwidth") <= activity.getWindow().getDecorView().getWidth());
        float dp = activity.getResources().getDisplayMetrics().density;
        // At hdpi, density 1.5, 32 dp is 48 px and 200 dp is 300 px. The add-row check uses its
        // vertical centre, addposy + addposh / 2.
        assertTrue(values.getAsInteger("saveposy") >= 32 * dp && values.getAsInteger("addposy") + values.getAsInteger("addposh") / 2 >= 32 * dp);
        assertTrue(values.getAsInteger("varitaposx") >= 200 * dp);

        // recreated as after a rotation, its pages come back
        Activity_mc_ui_tutorial tutorial = Robolectric.buildActivity(Activity_mc_ui_tutorial.class, intent).setup().recreate().get();
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // the first tab's grid call-out, drawn above its indicator, then below it and right of it
        HelpTutorial help = ((android.view.View) pager.findViewById(R.id.help4).getParent()).findViewById(R.id.help1);
        android.graphics.drawable.Drawable indicator = tutorial.getDrawable(R.drawable.dlg_indicator);
        // By default the text is moved up by the indicator's height, so the call-out sits above
        // it. bottom moves it down by the same amount, and right moves it sideways by the
        // indicator's width.
        assertEquals(-indicator.getIntrinsicHeight(), textMove(help)[1], 0);
        help.setTextPosition("bottom");
        assertEquals(indicator.getIntrinsicHeight(), textMove(help)[1], 0);
        help.setTextPosition("right");
        assertEquals(indicator.getIntrinsicWidth(), textMove(help)[0], 0);
        pager.findViewById(R.id.gotit).performClick();
        assertTrue(tutorial.isFinishing());

        // Got it finishes the tutorial, and handing its result back must clear the dimming.
        shadowOf(activity).receiveResult(intent, shadowOf(tutorial).getResultCode(), shadowOf(tutorial).getResultIntent());
        idle();
        assertFalse(dimmed(activity));
    }

    /** Where a call-out moves its text from its anchor as it draws. */
    private static float[] textMove(HelpTutorial help) {
        java.util.List<float[]> moves = new java.util.ArrayList<>();
        // A Canvas subclass records every translate call instead of drawing. The second recorded
        // move is taken as the text's offset, so a draw with fewer than two translates fails with
        // an index error.
        help.draw(new android.graphics.Canvas() {
            @Override
            public void translate(float dx, float dy) {
                moves.add(new float[]{dx, dy});
            }
        });
        return moves.get(1);
    }
}
