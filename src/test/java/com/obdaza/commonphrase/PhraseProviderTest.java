package com.obdaza.commonphrase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhraseProviderTest {
    private static final Uri WORDS = PhraseProvider.PhraseColumns.contentUri;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PhraseProvider.class, "com.obdaza.commonphrase.PhraseProvider");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void insertQueryUpdateDelete() {
        ContentValues values = new ContentValues();
        values.put(PhraseProvider.PhraseColumns.WORD, "on my way");
        Uri row = resolver.insert(WORDS, values);
        assertNotNull(row);

        try (Cursor c = resolver.query(WORDS, null, "word=?", new String[]{"on my way"}, null)) {
            assertEquals(1, c.getCount());
        }
        ContentValues count = new ContentValues();
        count.put(PhraseProvider.PhraseColumns.WORD_COUNT, 3);
        assertEquals(1, resolver.update(WORDS, count, "word=?", new String[]{"on my way"}));
        try (Cursor c = resolver.query(WORDS, null, "count=?", new String[]{"3"}, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(1, resolver.delete(WORDS, "word=?", new String[]{"on my way"}));
    }

    @Test
    public void queryWithoutSelectionAndUnknownUriAreRefused() {
        assertThrows(() -> resolver.query(WORDS, null, null, null, null));
        assertThrows(() -> resolver.insert(Uri.parse("content://com.obdaza.commonphrase.PhraseProvider/other"), new ContentValues()));
    }

    private static void assertThrows(Runnable r) {
        try {
            r.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        assertTrue("expected IllegalArgumentException", false);
    }
}
