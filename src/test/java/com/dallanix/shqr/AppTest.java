package com.dallanix.shqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dallanix.shqr.core.LottoResultParser;
import com.dallanix.shqr.core.UpdateClient;
import com.dallanix.shqr.stub.LocalServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {

    private HttpServer server;
    private MainActivity activity;

    @Before public void setUp() throws Exception {
        server = LocalServer.start(0, Paths.get("stubs/data"));
        String base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("shqr.lotto.url", base);
        System.setProperty(UpdateClient.URL_SETTING, base + "/update");
        UpdatePrompt.resetForTest();
        UpdatePrompt.worker = new UpdatePrompt.Worker() { @Override public void run(Runnable task) {} };
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void tearDown() {
        server.stop(0);
        System.clearProperty("shqr.lotto.url");
        System.clearProperty(UpdateClient.URL_SETTING);
        UpdatePrompt.resetForTest();
    }

    private String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test public void makerBuildsACodeThatScansBackAndIsRecorded() throws Exception {
        activity.makePanel.selectType("wifi");
        activity.makePanel.fillField("ssid", "Home");
        activity.makePanel.fillField("password", "pw;1");
        activity.findViewById(R.id.btn_generate).performClick();
        assertEquals("WIFI:T:WPA;S:Home;P:pw\\;1;;", activity.lastPayload);
        Bitmap shown = ((BitmapDrawable) activity.makePanel.qrImage.getDrawable()).getBitmap();

        // The gallery path reads the saved picture back through GalleryDecoder.
        File f = File.createTempFile("shqr", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) { shown.compress(Bitmap.CompressFormat.PNG, 100, out); }
        GalleryDecoder.Result r = GalleryDecoder.decode(activity, Uri.fromFile(f));
        assertEquals(activity.lastPayload, r.text);
        assertEquals(1, activity.adapter.getCount());

        activity.onImageDecoded(MainActivity.REQ_GALLERY, r);
        assertTrue(dialogMessage().contains("pw;1"));
        assertEquals(2, activity.adapter.getCount());
        assertEquals("2개", activity.historyPanel.count.getText().toString());
    }

    @Test public void cameraFrameWithAQrIsShownAndRecorded() throws Exception {
        com.google.zxing.common.BitMatrix m = com.dallanix.shqr.core.QrCodec.encode("https://example.com/a", 480);
        byte[] luma = new byte[480 * 640];
        java.util.Arrays.fill(luma, (byte) 255);
        for (int y = 0; y < 480; y++) for (int x = 0; x < 480; x++) if (m.get(x, y)) luma[(y + 80) * 480 + x] = 0;
        activity.onFrame(luma, 480, 640);
        activity.io.shutdown();
        assertTrue(activity.io.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogMessage().contains("example.com"));
        assertEquals("https://example.com/a", activity.adapter.getItemAt(0).content);
    }

    @Test public void imageWithoutACodeFindsNothing() throws Exception {
        File f = File.createTempFile("shqr", ".png");
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(android.graphics.Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(f)) { blank.compress(Bitmap.CompressFormat.PNG, 100, out); }
        assertNull(GalleryDecoder.decode(activity, Uri.fromFile(f)));
        activity.onImageDecoded(MainActivity.REQ_GALLERY, null);
        assertEquals(0, activity.adapter.getCount());
    }

    @Test public void emptyFormMakesNoCode() {
        activity.makePanel.selectType("tel");
        activity.onGenerate();
        assertNull(activity.lastPayload);
        assertEquals(0, activity.adapter.getCount());
    }

    @Test public void wifiPhotoFillsTheWifiForm() {
        activity.onImageDecoded(MainActivity.REQ_WIFI_PHOTO, new GalleryDecoder.Result("WIFI:T:WEP;S:Lab;P:k;H:true;;", "QR_CODE"));
        assertEquals("wifi", activity.makePanel.type());
        assertEquals("WEP", activity.makePanel.values().get("security"));
        assertEquals("true", activity.makePanel.values().get("hidden"));
        assertEquals("Lab", activity.makePanel.values().get("ssid"));
    }

    @Test public void historyDeleteAndClear() {
        activity.handleDecoded("hello", "QR_CODE");
        activity.handleDecoded("tel:010", "QR_CODE");
        activity.adapter.getView(0, null, activity.historyPanel.list).findViewById(R.id.item_delete).performClick();
        assertEquals(1, activity.adapter.getCount());
        assertEquals("hello", activity.adapter.getItemAt(0).content);
        activity.historyPanel.btnClear.performClick();
        assertEquals(0, activity.adapter.getCount());
        assertEquals(0, new HistoryStore(activity).all().size());
    }

    private void runLotto(String ticket) throws Exception {
        activity.checkLotto(ticket);
        activity.io.shutdown();
        assertTrue(activity.io.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void lottoTicketIsJudgedAgainstTheServersDraw() throws Exception {
        LottoResultParser.Draw d = LottoClient.fetch(1151);
        assertEquals(8, d.bonus);
        runLotto("https://m.dhlottery.co.kr/?v=1151m020309152729n010203040506q020308091011");
        String text = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(text, text.contains("A 1등"));
        assertTrue(text, text.contains("B 낙첨"));
        assertTrue(text, text.contains("C 5등"));
    }

    @Test public void lottoRoundNotYetDrawn() throws Exception {
        assertNull(LottoClient.fetch(1300));
        runLotto("https://m.dhlottery.co.kr/?v=1300m020309152729");
        String text = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(text, text.contains("미추첨"));
    }

    @Test public void newerVersionOnTheServerBringsUpTheUpdateDialog() {
        UpdatePrompt.resetForTest();
        UpdatePrompt.worker = new UpdatePrompt.Worker() { @Override public void run(Runnable task) { task.run(); } };
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogMessage().contains("로컬 업데이트 서버"));
        assertNull(UpdateClient.newerThan(2));
        System.setProperty(UpdateClient.URL_SETTING, "http://localhost:" + server.getAddress().getPort() + "/missing");
        assertNull(UpdateClient.newerThan(1));
    }

    private static String texts(android.view.View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append(' ');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) b.append(texts(g.getChildAt(i)));
        }
        return b.toString();
    }
}
