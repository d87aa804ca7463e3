/*
 * Fetches a lottery draw result by round number over HTTPS and parses it with LottoResultParser.
 * fetch delegates to a replaceable Fetcher, by default fetchReal. fetchReal tries two endpoints in
 * order and returns the first draw the parser accepts. get sends one GET with fixed headers and
 * timeouts, and readUtf8 collects at most 512 KiB of the body as text.
 */
package com.dallanix.shqr;

import com.dallanix.shqr.core.LottoResultParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 동행복권 회차 조회 — 외부 라이브러리 없이 HttpURLConnection 으로 수행한다.
 * <p>
 * 두 조회 주소를 차례로 시도하고, 받은 응답은 LottoResultParser 로 해석한다.
 */
public final class LottoClient {

    public interface Fetcher {
        LottoResultParser.Draw fetch(int round) throws IOException;
    }

    /**
     * Static and mutable: setFetcherForTest swaps it for every caller, and passing null restores
     * the network-backed default.
     */
    private static Fetcher fetcher = new Fetcher() {
        @Override
        public LottoResultParser.Draw fetch(int round) throws IOException {
            return fetchReal(round);
        }
    };

    private LottoClient() {}

    public static void setFetcherForTest(Fetcher test) {
        fetcher = test != null ? test : new Fetcher() {
            @Override
            public LottoResultParser.Draw fetch(int round) throws IOException {
                return fetchReal(round);
            }
        };
    }

    /** null 은 응답은 받았으나 해석된 결과가 없을 때 — 조회 실패(IOException)와 구별된다. */
    public static LottoResultParser.Draw fetch(int round) throws IOException {
        return fetcher.fetch(round);
    }

    private static LottoResultParser.Draw fetchReal(int round) throws IOException {
        LottoResultParser.Draw draw;
        IOException first = null;
        // Set once any endpoint answers with HTTP 200; it decides between returning null and
        // throwing.
        boolean any = false;
        try {
            String body = get(base() + "/lt645/selectPstLt645InfoNew.do?srchDir=center&srchLtEpsd=" + round);
            any = true;
            draw = LottoResultParser.parse(body, round);
            if (draw != null) return draw;
        } catch (IOException e) {
            first = e;
        }
        // Reached when the first endpoint threw or gave a body the parser could not read.
        try {
            String body = get(base() + "/common.do?method=getLottoNumber&drwNo=" + round);
            any = true;
            draw = LottoResultParser.parse(body, round);
            if (draw != null) return draw;
        } catch (IOException e) {
            if (first == null) first = e;
        }
        // If the first GET succeeds but parses to null and the second throws, any is true and the
        // result is null. If both GETs throw, the first endpoint's exception is rethrown.
        if (any) return null;
        throw first != null ? first : new IOException("조회 실패");
    }

    private static final int TIMEOUT_MS = 7000;

    /** Server address; the setting "shqr.lotto.url" (a system property) points it elsewhere. */
    static String base() {
        return System.getProperty("shqr.lotto.url", "https://www.dhlottery.co.kr");
    }
    private static final String UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/131.0.0.0 Mobile Safari/537.36 SHQR/1.1";

    private static String get(String urlStr) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", UA);
            connection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
            connection.setRequestProperty("Accept-Language", "ko-KR,ko;q=0.9");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            connection.setRequestProperty("Referer", base() + "/lt645/result");
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException, so fetchReal treats it like a
            // network failure and moves on.
            if (code != 200) throw new IOException("HTTP " + code);
            InputStream in = connection.getInputStream();
            try {
                return readUtf8(in);
            } finally {
                try { in.close(); } catch (IOException ignored) {}
            }
        } finally {
            // Disconnect runs on every path, after the inner finally has closed the stream.
            if (connection != null) connection.disconnect();
        }
    }

    private static String readUtf8(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        int total = 0;
        while ((n = in.read(buf)) > 0) {
            total += n;
            // Once more than 512 KiB has arrived the loop stops and the chunk that crossed the
            // limit is dropped, so the kept bytes never exceed 512 KiB.
            if (total > 512 * 1024) break;
            bos.write(buf, 0, n);
        }
        String s = new String(bos.toByteArray(), "UTF-8");
        // Strips a leading byte order mark, which would otherwise sit before the first character
        // the parser sees.
        if (s.startsWith("\uFEFF")) s = s.substring(1);
        return s;
    }
}
