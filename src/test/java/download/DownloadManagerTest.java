package download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.plugin.common.Priority;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.download.listener.AbstractDownloadListener;
import app.download.task.DownloadApkTask;
import app.download.task.DownloadTaskFactory;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import testsupport.Statics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadManagerTest {
    private final MockWebServer server = new MockWebServer();
    private final byte[] apk = new byte[96 * 1024];

    private class Recorder extends AbstractDownloadListener {
        final CountDownLatch progressed = new CountDownLatch(1);
        final CountDownLatch paused = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        volatile long lastFinished;
        volatile long lastTotal;
        volatile File file;
        volatile int failCode;

        @Override
        public void onDownloadProgress(long finished, long total) {
            lastFinished = finished;
            lastTotal = total;
            progressed.countDown();
        }

        @Override
        public void onDownloadPause() {
            paused.countDown();
        }

        @Override
        public void onDownloadFinish(File f) {
            file = f;
            done.countDown();
        }

        @Override
        public void onDownloadFail(int failType, String msg, String exMsg) {
            failCode = failType;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        // the engine and its task store of an earlier test hold that test's context
        Statics.reset(DownloadService.class, "started");
        Statics.reset(DownloadService.class, "instance");
        Statics.reset(store.TaskStore.class, "instance");
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().startsWith("/tpms")) {
                    return new MockResponse().setResponseCode(404);
                }
                String range = request.getHeader("Range");
                if (range == null) {
                    return new MockResponse().setBody(new Buffer().write(apk)).throttleBody(4096, 50, TimeUnit.MILLISECONDS);
                }
                int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                return new MockResponse().setResponseCode(206)
                        .setBody(new Buffer().write(Arrays.copyOfRange(apk, from, apk.length)));
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private DownloadApkTask newTask(String path, File dir, Recorder recorder) {
        DownloadApkTask task = DownloadTaskFactory.create();
        task.setApkName("tpms_update_new");
        task.setUrl(server.url(path).toString()).setPriority(Priority.IMMEDIATE)
                .setFilePath(dir.getAbsolutePath()).setFileName("tpms_new_pkg");
        task.setCallback(recorder);
        return task;
    }

    private String storedState(Application app, String url, String expected) throws Exception {
        // the store's writes run on the download worker, queued after the task's callback
        String state = null;
        for (int i = 0; i < 50 && !expected.equals(state); i++) {
            CountDownLatch flushed = new CountDownLatch(1);
            DownloadService.getInstance().runOnWorker(flushed::countDown);
            flushed.await(5, TimeUnit.SECONDS);
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("download_tasks.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("select downloadState from Tpms_DownloadManager where url=?", new String[]{url})) {
                state = c.moveToFirst() ? c.getString(0) : null;
            }
            if (!expected.equals(state)) {
                Thread.sleep(100);
            }
        }
        return state;
    }

    @Test
    public void downloadsPausesResumesAndFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadService.init(app, false);
        DownloadManager manager = new DownloadManager("Tpms_DownloadManager");
        File dir = new File(app.getFilesDir(), "update");

        Recorder first = new Recorder();
        DownloadApkTask task = newTask("/tpms.apk", dir, first);
        manager.startTask(task);
        assertTrue(first.progressed.await(5, TimeUnit.SECONDS));
        manager.pauseTask(task);
        assertTrue(first.paused.await(5, TimeUnit.SECONDS));
        assertEquals("PAUSE", storedState(app, task.getUrl(), "PAUSE"));
        long partial = new File(dir, "tpms_new_pkg").length();
        assertTrue(partial > 0 && partial < apk.length);

        Recorder second = new Recorder();
        task.setCallback(second);
        manager.startTask(task);
        assertTrue(second.done.await(10, TimeUnit.SECONDS));
        // DomainChangeInterceptor names the client: package_version_1.0_release
        assertEquals("com.obdaza_" + com.obdaza.BuildConfig.VERSION_NAME + "_1.0_" + android.os.Build.VERSION.RELEASE,
                server.takeRequest().getHeader("User-Agent"));
        assertEquals("bytes=" + partial + "-", server.takeRequest().getHeader("Range"));
        assertEquals(new File(dir, "tpms_new_pkg"), second.file);
        assertArrayEquals(apk, Files.readAllBytes(second.file.toPath()));
        assertEquals(apk.length, second.lastFinished);
        assertEquals(apk.length, second.lastTotal);
        assertEquals("FINISHED", storedState(app, task.getUrl(), "FINISHED"));

        // a task waiting for the only slot gets it when the running one is cancelled
        Recorder other = new Recorder();
        DownloadApkTask running = newTask("/tpms2.apk", new File(app.getFilesDir(), "other"), other);
        manager.startTask(running);
        assertTrue(other.progressed.await(5, TimeUnit.SECONDS));
        Recorder missing = new Recorder();
        DownloadApkTask gone = newTask("/gone.apk", new File(app.getFilesDir(), "gone"), missing);
        manager.startTask(gone);
        manager.cancelTask(running);
        assertTrue(missing.done.await(5, TimeUnit.SECONDS));
        assertEquals(404, missing.failCode);
        assertNull(missing.file);
        assertEquals("FAILED", storedState(app, gone.getUrl(), "FAILED"));
    }
}
