package com.obdaza.hola.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.obdaza.hola.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogActivityTest {

    private ActivityController<DialogActivity> start(String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class)
                .putExtra("content", new DialogContent(title, "com.obdaza", "Let com.obdaza stay on?"));
        return Robolectric.buildActivity(DialogActivity.class, intent).setup();
    }

    @Test
    public void showsContentAndYesBroadcastsTheAnswer() {
        DialogActivity activity = start("Keep it").get();
        assertEquals("Keep it", ((TextView) activity.findViewById(R.id.hola_dialog_title)).getText().toString());
        assertEquals("Let com.obdaza stay on?", ((TextView) activity.findViewById(R.id.hola_dialog_message)).getText().toString());

        activity.findViewById(R.id.hola_dialog_yes).performClick();

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("com.obdaza.dialog", answer.getAction());
        assertEquals("com.obdaza", answer.getPackage());
        assertEquals(1, answer.getIntExtra("button", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyTitleShowsReminderAndNoAnswersZero() {
        DialogActivity activity = start("").get();
        assertEquals(activity.getString(R.string.reminder),
                ((TextView) activity.findViewById(R.id.hola_dialog_title)).getText().toString());
        activity.findViewById(R.id.hola_dialog_no).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(0, sent.get(sent.size() - 1).getIntExtra("button", -1));
    }
}
