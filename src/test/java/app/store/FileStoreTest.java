package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import jobs.Obdaza;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Obdaza.serverUrl = "";
    }

    @Test
    public void writesEncryptedAndReadsBackWithTheLocalKey() throws Exception {
        Obdaza.serverUrl = "0123456789012345678901234567890123456789local-key-16byt-tail";
        FileStore store = new FileStore(context, "TPMS_ID");
        assertTrue(store.write("{\"beId\":\"42\"}"));
        String onDisk = new String(Files.readAllBytes(new File(context.getFilesDir(), "TPMS_ID").toPath()));
        assertNotEquals("{\"beId\":\"42\"}", onDisk);
        assertEquals("{\"beId\":\"42\"}", new FileStore(context, "TPMS_ID").read());
    }

    @Test
    public void withoutKeyNothingCanBeReadBack() {
        Obdaza.serverUrl = "";
        FileStore store = new FileStore(context, "OSFeature");
        store.write("config");
        assertNull(store.read());
    }

    @Test
    public void anotherKeyCannotDecrypt() {
        Obdaza.serverUrl = "0123456789012345678901234567890123456789local-key-16byt-tail";
        FileStore store = new FileStore(context, "OSFeature");
        store.write("config");
        Obdaza.serverUrl = "0123456789012345678901234567890123456789other-key-16byt-tail";
        assertNotEquals("config", store.read());
    }
}
