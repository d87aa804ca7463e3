/*
 * Robolectric tests that drive MainActivity through making and scanning codes, history, lottery
 * checks, update prompting, result actions, saving and sharing, contact picking and crash-log
 * display. Before each test a local HTTP server is started, and the lottery and update settings
 * are pointed at the port it reports before the activity is built; after each test the server is
 * stopped and both settings are cleared. Background work on activity.io is completed by shutting
 * the executor down, awaiting it, then idling the main looper so that posted results reach the
 * views. Two nested ContentProviders answer media-store and contact queries in the tests that
 * register them.
 */
package com.dallanix.shqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives bitmaps real pixels, which the round trips of encoding a code into an
 * image and decoding it back depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {

    private HttpServer server;
    private MainActivity activity;

    @Before public void setUp() throws Exception {
        // The base URL is built from the port the server reports, not the 0 passed in.
        server = LocalServer.start(0, Paths.get("stubs/data"));
        String base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("shqr.lotto.url", base);
        System.setProperty(UpdateClient.URL_SETTING, base + "/update");
        UpdatePrompt.resetForTest();
        // The worker is replaced before the activity is built, and its run ignores the task, so
        // creating the activity does not run the update check here.
        UpdatePrompt.worker = new UpdatePrompt.Worker() { @Override public void run(Runnable task) {} };
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void tearDown() {
        server.stop(0);
        System.clearProperty("shqr.lotto.url");
        System.clearProperty(UpdateClient.URL_SETTING);
        UpdatePrompt.resetForTest();
    }

    /**
     * Fails the test when no dialog has been shown; otherwise it returns the latest dialog's
     * message, or the string "null" when that message is null.
     */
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
        // The expected payload shows WPA chosen by default and the ';' in the password escaped.
        assertEquals("WIFI:T:WPA;S:Home;P:pw\\;1;;", activity.lastPayload);
        Bitmap shown = ((BitmapDrawable) activity.makePanel.qrImage.getDrawable()).getBitmap();

        // The gallery path reads the saved picture back through GalleryDecoder.
        File f = File.createTempFile("shqr", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) { shown.compress(Bitmap.CompressFormat.PNG, 100, out); }
        GalleryDecoder.Result r = GalleryDecoder.decode(activity, Uri.fromFile(f));
        assertEquals(activity.lastPayload, r.text);
        // Generating a code records one history entry; handling the decoded gallery result below
        // records a second, and the count label then reads 2개.
        assertEquals(1, activity.adapter.getCount());

        activity.onImageDecoded(MainActivity.REQ_GALLERY, r);
        // The dialog shows the password unescaped, as pw;1.
        assertTrue(dialogMessage().contains("pw;1"));
        assertEquals(2, activity.adapter.getCount());
        assertEquals("2개", activity.historyPanel.count.getText().toString());
    }

    @Test public void cameraFrameWithAQrIsShownAndRecorded() throws Exception {
        com.google.zxing.common.BitMatrix m = com.dallanix.shqr.core.QrCodec.encode("https://example.com/a", 480);
        byte[] luma = new byte[480 * 640];
        java.util.Arrays.fill(luma, (byte) 255);
        // Builds a 480x640 luminance frame that is all white, with the 480-pixel QR matrix painted
        // black from row 80, centring it vertically ((640 − 480) / 2 = 80); the index is y * 480 +
        // x because the width is 480.
        for (int y = 0; y < 480; y++) for (int x = 0; x < 480; x++) if (m.get(x, y)) luma[(y + 80) * 480 + x] = 0;
        activity.onFrame(luma, 480, 640);
        // The activity cannot reuse io after shutdown, so the test ends here; awaiting it lets the
        // decode finish, and idling the looper runs the UI updates it posted.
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
        // An all-white image yields null, and handing that null result to the activity records
        // nothing.
        assertNull(GalleryDecoder.decode(activity, Uri.fromFile(f)));
        activity.onImageDecoded(MainActivity.REQ_GALLERY, null);
        assertEquals(0, activity.adapter.getCount());
    }

    @Test public void emptyFormMakesNoCode() {
        activity.makePanel.selectType("tel");
        // With the phone-number field left empty, generating sets no payload and adds no history
        // entry.
        activity.onGenerate();
        assertNull(activity.lastPayload);
        assertEquals(0, activity.adapter.getCount());
    }

    @Test public void wifiPhotoFillsTheWifiForm() {
        activity.onImageDecoded(MainActivity.REQ_WIFI_PHOTO, new GalleryDecoder.Result("WIFI:T:WEP;S:Lab;P:k;H:true;;", "QR_CODE"));
        // The Wi-Fi photo result switches the form to wifi and fills it from the parsed T:, H: and
        // S: fields.
        assertEquals("wifi", activity.makePanel.type());
        assertEquals("WEP", activity.makePanel.values().get("security"));
        assertEquals("true", activity.makePanel.values().get("hidden"));
        assertEquals("Lab", activity.makePanel.values().get("ssid"));
    }

    @Test public void historyDeleteAndClear() {
        activity.handleDecoded("hello", "QR_CODE");
        activity.handleDecoded("tel:010", "QR_CODE");
        // Row 0 holds the newest entry, so after "hello" then "tel:010", deleting row 0 leaves
        // "hello".
        activity.adapter.getView(0, null, activity.historyPanel.list).findViewById(R.id.item_delete).performClick();
        assertEquals(1, activity.adapter.getCount());
        assertEquals("hello", activity.adapter.getItemAt(0).content);
        activity.historyPanel.btnClear.performClick();
        assertEquals(0, activity.adapter.getCount());
        // Clearing empties both the adapter and what a new HistoryStore reads back.
        assertEquals(0, new HistoryStore(activity).all().size());
    }

    /**
     * Runs a lottery check and waits for it completely: io is shut down and awaited, then the
     * looper is idled so that the result dialog is shown.
     */
    private void runLotto(String ticket) throws Exception {
        activity.checkLotto(ticket);
        activity.io.shutdown();
        assertTrue(activity.io.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void lottoTicketIsJudgedAgainstTheServersDraw() throws Exception {
        // The server's draw for round 1151 has bonus number 8.
        LottoResultParser.Draw d = LottoClient.fetch(1151);
        assertEquals(8, d.bonus);
        runLotto("https://m.dhlottery.co.kr/?v=1151m020309152729n010203040506q020308091011");
        // Text is gathered from every TextView in the dialog window, not just its message, so the
        // per-line rankings can be checked.
        String text = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(text, text.contains("A 1등"));
        assertTrue(text, text.contains("B 낙첨"));
        assertTrue(text, text.contains("C 5등"));
    }

    @Test public void lottoRoundNotYetDrawn() throws Exception {
        // Round 1300 has no draw on the server, so fetch gives null and the dialog reports 미추첨.
        assertNull(LottoClient.fetch(1300));
        runLotto("https://m.dhlottery.co.kr/?v=1300m020309152729");
        String text = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(text, text.contains("미추첨"));
    }

    @Test public void newerVersionOnTheServerBringsUpTheUpdateDialog() {
        UpdatePrompt.resetForTest();
        // This worker runs each task inline, so the second activity built below performs the
        // update check against the /update setting and shows its dialog once the looper is idled.
        UpdatePrompt.worker = new UpdatePrompt.Worker() { @Override public void run(Runnable task) { task.run(); } };
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogMessage().contains("로컬 업데이트 서버"));
        assertNull(UpdateClient.newerThan(2));
        // Pointing the setting at /missing also gives null from newerThan(1).
        System.setProperty(UpdateClient.URL_SETTING, "http://localhost:" + server.getAddress().getPort() + "/missing");
        assertNull(UpdateClient.newerThan(1));
    }

    /**
     * Idling after the click lets whatever the button posts run before assertions.
     */
    private void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text of the primary clip's first item; it throws if nothing has been copied.
     */
    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test public void resultActionsOpenAddContactAndCopy() {
        shadowOf(activity).clearNextStartedActivities();
        activity.handleDecoded("https://example.com/x", "QR_CODE");
        // For a URL result, the positive button starts ACTION_VIEW on that URL.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/x", view.getDataString());

        String card = "BEGIN:VCARD\nVERSION:3.0\nFN:Kim Lee\nTEL:010-1111-2222\nEND:VCARD";
        activity.handleDecoded(card, "QR_CODE");
        // For a vCard result, the positive button starts the contacts insert intent carrying FN as
        // the name and TEL as the phone; neutral copies the raw card text.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Kim Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("010-1111-2222", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(card, clipboard());
    }

    @Test public void wifiScanOffersToJoinTheNetwork() {
        shadowOf(activity).clearNextStartedActivities();
        activity.handleDecoded("WIFI:T:WPA;S:Cafe;P:secret1;;", "QR_CODE");
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        String toast = ShadowToast.getTextOfLatestToast();
        // Two outcomes are accepted: a toast with the suggestion hint when no activity was
        // started, or the Wi-Fi settings screen with the password copied to the clipboard.
        if (settings == null) {
            assertEquals(activity.getString(R.string.wifi_suggestion_hint), toast);
        } else {
            assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
            assertEquals("secret1", clipboard());
        }
    }

    @Test public void madeCodeIsSavedSharedAndCopied() throws Exception {
        // Registering MediaProvider under the media-store authority lets the save succeed and its
        // image be read back through the returned Uri.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(activity).clearNextStartedActivities();
        activity.makePanel.selectType("text");
        activity.makePanel.fillField("text", "saved text");
        activity.findViewById(R.id.btn_generate).performClick();
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("갤러리에 저장했습니다.", ShadowToast.getTextOfLatestToast());
        GalleryDecoder.Result r = GalleryDecoder.decode(activity, activity.saveQr());
        assertEquals("saved text", r.text);

        activity.findViewById(R.id.btn_share).performClick();
        // Sharing starts a chooser that wraps a send intent carrying the payload text and an image
        // stream Uri.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("saved text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.saveQr(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.btn_copy_payload).performClick();
        assertEquals("saved text", clipboard());
    }

    @Test public void pickedContactFillsThePhoneAndVcardForms() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(activity).clearNextStartedActivities();
        activity.makePanel.selectType("tel");
        activity.findViewById(R.id.btn_pick_contact).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri row = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1");
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(row));
        // The provider's spaced number comes back hyphenated as 010-1234-5678 in the tel form.
        assertEquals("010-1234-5678", activity.makePanel.values().get("number"));

        activity.makePanel.selectType("vcard");
        activity.findViewById(R.id.btn_pick_contact_vcard).performClick();
        pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(row));
        // For the vCard form, the padded name is trimmed, and the e-mail is found through the
        // contact id 7 on the picked row.
        assertEquals("Lee", activity.makePanel.values().get("name"));
        assertEquals("010-1234-5678", activity.makePanel.values().get("phone"));
        assertEquals("lee@example.com", activity.makePanel.values().get("email"));
    }

    @Test public void crashLogFromAnEarlierRunIsShownThenCleared() {
        // A crash recorded by one activity is shown in a dialog when the next activity is created,
        // after which the log is empty.
        CrashLog.append(activity, "earlier", new IllegalStateException("boom"));
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(dialogMessage().contains("boom"));
        assertFalse(CrashLog.has(next));
    }

    /** The host's media store: each insert is a temporary file that openFile hands out. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The Nth insert makes a new temporary file and returns the insert Uri with N appended, so
         * the second insert ends in /2; openFile maps that last segment back to index N − 1.
         */
        private final java.util.List<File> files = new java.util.ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // If the temporary file cannot be created, insert returns a null Uri.
            try { files.add(File.createTempFile("media", ".png")); } catch (java.io.IOException e) { return null; }
            return Uri.withAppendedPath(uri, String.valueOf(files.size()));
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File f = files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The host's contacts provider: one phone row, and its e-mail looked up by contact id. */
    public static class ContactsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Queries on the e-mail content Uri get one address only when the first selection argument
         * is 7; every other query gets one row of padded name, spaced number and contact id 7.
         * addRow throws unless the projection has the same number of columns as the row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
                if ("7".equals(args[0])) c.addRow(new Object[] {"lee@example.com"});
            } else {
                c.addRow(new Object[] {" Lee ", "010 1234 5678", "7"});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Walks the view tree depth-first, appending each TextView's text followed by a space and
     * recursing into the children of every ViewGroup.
     */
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
