/*
 * Tests the core helpers: PayloadBuilder turns a kind name and a field map into a QR payload
 * string, and WifiCodec and ContentParser read such strings back into fields. Each test builds a
 * payload and then parses it or compares it with an exact expected string. Json parsing and the
 * UpdateInfo checks are tested alone.
 */
package com.dallanix.shqr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CoreTest {

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException at
     * kv[i + 1], and a repeated key keeps its last value.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test public void wifiPayloadWithSpecialCharactersReadsBack() {
        // The ssid and password hold ';', ':' and a backslash, which the WIFI: format uses as
        // separators and escapes, so reading back the same text shows they were escaped and
        // unescaped.
        String p = PayloadBuilder.build("wifi", map("ssid", "My;Net", "password", "a:b\\c", "security", "WPA", "hidden", "true"));
        WifiCodec.Info info = WifiCodec.parse(p);
        assertEquals("My;Net", info.ssid);
        assertEquals("a:b\\c", info.password);
        assertTrue(info.hidden);
        assertEquals("WPA/WPA2", info.securityLabel());
        // With security "nopass" the password "x" must be dropped, so the open network reads back
        // with an empty password.
        WifiCodec.Info open = WifiCodec.parse(PayloadBuilder.build("wifi", map("ssid", "Cafe", "password", "x", "security", "nopass")));
        assertTrue(open.isOpen());
        assertEquals("", open.password);
        // A WIFI: string with no S: (ssid) field must parse to null.
        assertNull(WifiCodec.parse("WIFI:T:WPA;P:secret;;"));
    }

    @Test public void vcardAndMailPayloadsParseIntoTheirCards() {
        // The comma in org and the Korean text check vCard escaping; details are keyed by Korean
        // labels for company, address and phone.
        String card = PayloadBuilder.build("vcard", map("name", "홍길동", "phone", "010-1234-5678", "org", "A, B", "address", "서울 중구"));
        ParsedContent c = ContentParser.parse(card, "QR_CODE");
        assertEquals("vcard", c.kind);
        assertEquals("홍길동", c.title);
        assertEquals("A, B", c.details.get("회사"));
        assertEquals("서울 중구", c.details.get("주소"));
        assertEquals("010-1234-5678", c.details.get("전화"));

        String mail = PayloadBuilder.build("email", map("address", "a@b.kr", "subject", "안녕 하세요", "body", "x&y"));
        // Subject and body are percent-encoded as UTF-8, a space as %20 rather than '+', and '&'
        // as %26 so it cannot split the query.
        assertEquals("mailto:a@b.kr?subject=%EC%95%88%EB%85%95%20%ED%95%98%EC%84%B8%EC%9A%94&body=x%26y", mail);
        assertNull(PayloadBuilder.build("email", map("subject", "no address")));
    }

    @Test public void urlWithoutSchemeGetsHttpsAndQuickShareHostIsRecognised() {
        assertEquals("https://example.com", PayloadBuilder.build("url", map("url", " example.com ")));
        assertEquals("ftp://x.org", PayloadBuilder.build("url", map("url", "ftp://x.org")));
        assertTrue(ContentParser.parse("https://quickshare.samsungcloud.com/abc", "QR_CODE").quickShare);
        // The host must match exactly; a longer host that only begins with the Quick Share host is
        // rejected.
        assertFalse(ContentParser.parse("https://quickshare.samsungcloud.com.evil.io/abc", "QR_CODE").quickShare);
    }

    @Test public void jsonReadsNestedValuesAndRejectsMalformedText() {
        Map<String, Object> root = Json.asObject(Json.parse("{\"a\":[1,2.5,\"\\u0041\"],\"b\":{\"c\":null,\"d\":true}}"));
        List<Object> a = Json.asList(root.get("a"));
        assertEquals(1L, Json.longValue(a.get(0), -1));
        assertEquals("A", Json.string(a.get(2)));
        // A string that is not a number gives back the default argument.
        assertEquals(7L, Json.longValue("x7", 7));
        // Asking for an object from a list gives null instead of throwing.
        assertNull(Json.asObject(root.get("a")));
        // The five inputs are an unclosed object, a trailing comma, a missing colon, extra text
        // after the value and an unclosed string; the AssertionError is not caught, since only
        // IllegalArgumentException is.
        for (String bad : new String[] {"{\"a\":1", "[1,]", "{\"a\" 1}", "1 2", "\"open"}) {
            try {
                Json.parse(bad);
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                // malformed input is refused
            }
        }
    }

    @Test public void updateUrlMustBeWebAndNewer() {
        assertTrue(UpdateInfo.isWebUrl("https://example.com/app.apk"));
        assertFalse(UpdateInfo.isWebUrl("javascript:alert(1)"));
        assertFalse(UpdateInfo.isWebUrl("file:///sdcard/x.apk"));
        UpdateInfo u = new UpdateInfo(5, "2.0", "", "https://x");
        assertTrue(u.isNewerThan(4));
        // Newer means a strictly greater version code, so 5 against 5 is false.
        assertFalse(u.isNewerThan(5));
    }
}
