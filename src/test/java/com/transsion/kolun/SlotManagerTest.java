package com.transsion.kolun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.transsion.kolun.cms.CountyConfig;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlotManagerTest {
    private Context context;
    private SlotManager slots;
    private File slotDir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        slots = SlotManager.getInstance();
        slots.initConfig(context);
        slotDir = new File(slots.getSlotFile());
        CountyConfig.clearAll();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject query(String text) throws Exception {
        return new JSONObject(slots.queryCMS(context, text));
    }

    private static String masked(JSONObject answer) throws Exception {
        return answer.getJSONObject("sensitive_keywords").getString("result");
    }

    @Test
    public void keywordFilterMasksListedWords() throws Exception {
        write(new File(slotDir, "en_spam"), "bad\nfree money\n");
        assertEquals("*** news today", masked(query("bad news today")));
        assertEquals("this is *** stuff", masked(query("this is bad stuff")));
        JSONObject end = query("win some free money");
        assertTrue(end.getBoolean("flag"));
        assertEquals("win some **********", masked(end));
        assertEquals("[\"bad\"]", query("bad").getJSONObject("sensitive_keywords").getJSONArray("en_spam").toString());
    }

    @Test
    public void keywordFilterMasksAWordAtTheEndThatStartsALongerOne() throws Exception {
        write(new File(slotDir, "en_spam"), "b\nbad\n");
        assertEquals("plan *", masked(query("plan b")));
    }

    @Test
    public void keywordFilterKeepsWordsInsideOtherWords() throws Exception {
        write(new File(slotDir, "en_spam"), "bad\n");
        assertFalse(query("a badge for you").getBoolean("flag"));
        assertFalse(query("so badx").getBoolean("flag"));
        assertFalse(query("nothing listed here").getBoolean("flag"));
    }

    @Test
    public void keywordFilterStrictWordsFromDictionary() throws Exception {
        write(new File(slotDir, "ads/sky_net_1"), "spam\n");
        write(new File(slotDir, "common/words"), "cash\n");
        JSONObject strict = new JSONObject(slots.queryCMS(context, "nospamhere get cash", "ads"));
        assertTrue(strict.getBoolean("flag"));
        assertEquals("no****here get ****", masked(strict));
        JSONObject loose = new JSONObject(slots.queryCMS(context, "getcashnow", "ads"));
        assertFalse(loose.getBoolean("flag"));
    }

    @Test
    public void repeatCheckScoresSameMessageOfSamePackage() throws Exception {
        String text = "Your parcel is waiting at the depot pick it up today";
        JSONObject first = new JSONObject(slots.similar(context, text, "com.shop", "u1", 60_000));
        assertFalse(first.getBoolean("flag"));
        JSONObject again = new JSONObject(slots.similar(context, text, "com.shop", "u2", 60_000));
        assertTrue(again.getBoolean("flag"));
        assertTrue(again.getDouble("result") > 0.95);
        assertEquals("u1", again.getString("uuid"));
        JSONObject other = new JSONObject(slots.similar(context, "Lunch with Sam moved to noon", "com.shop", "u3", 60_000));
        assertTrue(other.getDouble("result") < 0.3);
        assertFalse(new JSONObject(slots.similar(context, text, "com.other", "u4", 60_000)).getBoolean("flag"));
    }

    @Test
    public void repeatCheckForgetsMessagesPastTheirLifetime() throws Exception {
        String text = "Flash sale ends tonight";
        slots.similar(context, text, "com.sale", "u1", 1);
        Thread.sleep(20);
        assertFalse(new JSONObject(slots.similar(context, text, "com.sale", "u2", 1)).getBoolean("flag"));
    }

    @Test
    public void updateDownloadsWordListsThenCleanCacheRemovesThem() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/en", exchange -> {
            byte[] body = "bad\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/ads", exchange -> {
            byte[] body = "cash\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            slots.upDataConfig("[{\"languageCode\":\"en\",\"keywordsUrl\":\"" + base + "/en\"},"
                    + "{\"languageCode\":\"xx\",\"keywordsUrl\":\"" + base + "/ads\",\"groupFile\":\"ads\"},"
                    + "{\"languageCode\":\"ar\",\"keywordsUrl\":\"" + base + "/en\",\"groupFile\":\"../out\"},"
                    + "{\"languageCode\":\"fr\",\"keywordsUrl\":\"" + base + "/missing\"}]");
            File stamp = new File(slotDir, "timeStamp.t");
            // written, not only created
            for (int i = 0; i < 100 && stamp.length() == 0; i++) {
                Thread.sleep(50);
            }
            assertTrue(stamp.exists());
            assertFalse(slots.checkUpdate());
            assertEquals("bad\n", new String(Files.readAllBytes(new File(slotDir, "en_spam").toPath()), StandardCharsets.UTF_8));
            File[] group = new File(slotDir, "ads").listFiles();
            assertEquals(1, group.length);
            assertTrue(group[0].getName().endsWith("_spam"));
            assertFalse(new File(slotDir, "fr_spam").exists());
            assertFalse(new File(slotDir.getParentFile(), "out").exists());
            assertTrue(query("bad day").getBoolean("flag"));
        } finally {
            server.stop(0);
        }
        slots.cleanCache();
        for (int i = 0; i < 100 && slotDir.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(slotDir.exists());
        assertTrue(slots.checkUpdate());
    }
}
