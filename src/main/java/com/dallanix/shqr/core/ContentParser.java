/*
 * Classifies a scanned payload string and builds a ParsedContent describing it, with a title,
 * subtitle, detail rows, an optional warning and an optional action label and URI. The public
 * parse method trims the input and then sends one-dimensional barcodes straight to the barcode
 * builder. Other payloads go through a fixed chain of prefix and pattern tests, and the first test
 * that matches picks one private builder. Anything that matches no test ends up as plain text. The
 * builders share a few small helpers for warnings, truncation, joining and percent-decoding, and
 * they keep no state between calls.
 */
package com.dallanix.shqr.core;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a raw payload string into a {@link ParsedContent} for display.
 *
 * <p>Detection order matters: structured prefixes ({@code WIFI:}, {@code BEGIN:VCARD},
 * {@code mailto:} …) are checked first, then URL patterns, then plain text. The parser never
 * touches the network.
 *
 * <h3>Security model</h3>
 * <ul>
 *   <li>Nothing is ever executed or auto-navigated. The parser only describes the content and
 *       offers an {@link ParsedContent action} the user must tap.</li>
 *   <li>Scheme-less host-like inputs ({@code example.com}, {@code example.com:8080/admin}) are
 *       coerced to {@code https://…} for display, with a note in the details that it was
 *       guessed — the user sees the real target before opening.</li>
 *   <li>Known-dangerous schemes ({@code javascript:}, {@code data:}, {@code file:}, …) are never
 *       treated as openable links.</li>
 *   <li>Userinfo in URLs ({@code http://example.com@other.example}) and punycode hosts are
 *       flagged.</li>
 * </ul>
 */
public final class ContentParser {

    /**
     * Accepts only http, https and ftp with a case-insensitive scheme. Whitespace anywhere after
     * the scheme makes the match fail, so that payload falls through to the bare-host test or to
     * plain text.
     */
    private static final Pattern SCHEME_URL = Pattern.compile("^(?i)(https?|ftp)://([^\\s]+)$");
    // Bare host: letters/digits/dashes labels, dot, 2-24 letter TLD, optional port, optional path.
    private static final Pattern BARE_URL = Pattern.compile(
            "^(?i)([a-z0-9][a-z0-9\\-]*(\\.[a-z0-9\\-]+)*\\.[a-z]{2,24})(:\\d{1,5})?([/?#][^\\s]*)?$");
    /**
     * Any payload that starts with one of these scheme names and a colon is shown as copy-only
     * text, in any letter case. This test runs after the structured prefixes, so WIFI:, TEL: and
     * similar payloads are never caught here.
     */
    private static final Pattern DANGEROUS =
            Pattern.compile("^(?i)(javascript|data|file|intent|content|about|blob):.*", Pattern.DOTALL);
    /**
     * Four dot-separated groups of one to three digits. It is matched against the host after
     * userinfo and port have been removed.
     */
    private static final Pattern IPV4 = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ContentParser() {}

    /** Parse a decoded payload. */
    public static ParsedContent parse(String raw, String format) {
        // A null payload becomes the empty string, and surrounding whitespace is dropped before
        // any prefix test runs. Every builder therefore receives trimmed text.
        String text = raw == null ? "" : raw.trim();
        String fmt = format == null ? "QR_CODE" : format;

        // Linear barcodes skip every prefix and URL test. A product code that happens to look like
        // a domain is still reported as a barcode.
        if (Formats.isOneDimensional(fmt)) {
            return parseBarcode(text, fmt);
        }

        // Prefix tests use this root-locale upper-case copy so they ignore case. Builders still
        // receive the original text so that values keep their case.
        String upper = text.toUpperCase(Locale.ROOT);

        if (upper.startsWith("WIFI:")) {
            return parseWifi(text, fmt);
        }
        if (VCardCodec.looksLikeVCard(text) || upper.startsWith("BEGIN:VCARD")) {
            return parseVCard(text, fmt);
        }
        if (upper.startsWith("TEL:")) {
            return parseTel(text, fmt);
        }
        if (upper.startsWith("MAILTO:")) {
            return parseMailto(text, fmt);
        }
        if (upper.startsWith("MATMSG:")) {
            return parseMatmsg(text, fmt);
        }
        if (upper.startsWith("SMSTO:") || upper.startsWith("SMS:") || upper.startsWith("SMSTO :")) {
            return parseSms(text, fmt);
        }
        if (upper.startsWith("GEO:")) {
            return parseGeo(text, fmt);
        }
        if (DANGEROUS.matcher(text).matches()) {
            ParsedContent c = new ParsedContent("text", fmt, text);
            c.title = truncate(text, 80);
            c.subtitle = "실행할 수 없는 형식";
            c.warning = "javascript:, data:, file: 같은 형식은 여기서 실행하지 않습니다. 복사만 할 수 있습니다.";
            // The DANGEROUS pattern requires a colon right after the scheme name, so indexOf finds
            // it and the detail row holds just the scheme, for example "data:".
            int colon = text.indexOf(':');
            c.details.put("형식", text.substring(0, colon + 1));
            return c;
        }
        if (upper.startsWith("OTPAUTH://")) {
            ParsedContent c = new ParsedContent("text", fmt, text);
            c.subtitle = "2단계 인증(OTP) 설정";
            c.title = "OTP 인증 설정 코드";
            c.warning = "인증 앱에 넣는 비밀 코드입니다. 다른 사람에게 보내지 마세요.";
            c.details.put("종류", "OTP 인증 설정");
            c.details.put("내용", text);
            return c;
        }
        // A lotto host whose ticket cannot be parsed gets a null from LottoTicket.parse. It then
        // falls through to the ordinary URL handling below instead of being treated as text.
        if (LottoTicket.isLottoHost(text)) {
            LottoTicket lotto = LottoTicket.parse(text);
            if (lotto != null) {
                return parseLotto(lotto, text, fmt);
            }
        }

        Matcher scheme = SCHEME_URL.matcher(text);
        if (scheme.matches()) {
            return parseUrl(text, scheme.group(1), fmt, false);
        }
        Matcher bare = BARE_URL.matcher(text);
        if (bare.matches() && text.indexOf(' ') < 0 && !text.startsWith(".")) {
            String uri = "https://" + text;
            ParsedContent c = parseUrl(uri, "https", fmt, true);
            // The raw value is reset to the text exactly as scanned, so copying returns what was
            // in the code and not the guessed https form.
            c.raw = text;
            c.details.put("입력", text);
            return c;
        }
        return parseText(text, fmt);
    }

    // ---------------------------------------------------------------- builders

    /** Lotto 6/45 ticket read from the QR. */
    private static ParsedContent parseLotto(LottoTicket t, String uri, String fmt) {
        ParsedContent c = new ParsedContent("lotto", fmt, uri);
        c.title = "제" + t.drwNo + "회 로또";
        c.subtitle = "동행복권 로또 6/45 · " + t.games.size() + "게임";
        c.actionLabel = "당첨 확인";
        c.actionUri = uri;
        c.details.put("회차", "제" + t.drwNo + "회");
        for (int i = 0; i < t.games.size(); i++) {
            c.details.put("게임 " + t.gameLabel(i), LottoTicket.formatNumbers(t.games.get(i)));
        }
        c.warning = "당첨번호 조회에만 인터넷을 사용합니다. 번호와 회차는 QR에서 읽은 값입니다.";
        return c;
    }

    private static ParsedContent parseUrl(String uri, String scheme, String fmt, boolean coerced) {
        ParsedContent c = new ParsedContent("url", fmt, uri);
        c.actionLabel = "브라우저에서 열기";
        c.actionUri = uri;

        // Pull host / path / query out by hand so we can show and check them.
        int schemeEnd = uri.indexOf("://");
        String rest = schemeEnd >= 0 ? uri.substring(schemeEnd + 3) : uri;

        String path = "";
        String query = "";
        String authority;
        // The fragment is cut off before the query is located, so a '?' inside the fragment is
        // never taken as the start of the query.
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            rest = rest.substring(0, hash);
        }
        int q = rest.indexOf('?');
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            authority = rest.substring(0, slash);
            path = rest.substring(slash);
        } else {
            authority = rest;
        }
        String host = authority.toLowerCase(Locale.ROOT);
        // The last '@' is used because the connection goes to the text after the final '@'. The
        // '@' warning is assigned directly, since it is the first warning this method can set.
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
            c.warning = "주소에 '@'가 있습니다. 실제 접속하는 곳은 '" + host + "' 입니다. 신뢰할 수 없는 주소면 열지 마세요.";
        }
        // The port is removed only after userinfo is dropped, so a colon inside a user:password
        // part does not cut the host short.
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }

        if (host.contains("xn--")) {
            c.warning = appendWarning(c.warning,
                    "한글·특수 문자를 흉내 낸 국제화 도메인(punycode)입니다. 표시된 주소를 꼭 확인하세요.");
        }
        if (IPV4.matcher(host).matches()) {
            c.warning = appendWarning(c.warning,
                    "숫자 IP 주소로 연결됩니다. 익숙하지 않은 주소면 열지 마세요.");
        }
        if ("http".equalsIgnoreCase(scheme)) {
            c.warning = appendWarning(c.warning, "암호화되지 않은 http 주소입니다.");
        } else if ("ftp".equalsIgnoreCase(scheme)) {
            c.warning = appendWarning(c.warning, "FTP 주소입니다.");
        }

        // Quick-share handling needs both a recognised host and an http or https scheme. For an
        // ftp link on the same host it stays off.
        boolean quickShare = QuickShareLinks.isQuickShareHost(host)
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
        if (quickShare) {
            c.quickShare = true;
            c.actionLabel = "퀵 쉐어로 바로 열기";
        }

        c.title = host.length() > 0 ? host : truncate(uri, 80);
        c.subtitle = quickShare
                ? "삼성 퀵 쉐어 공유 링크"
                : "링크 · " + scheme.toLowerCase(Locale.ROOT);
        c.details.put("도메인", host);
        if (quickShare) {
            c.details.put("링크 종류", "삼성 퀵 쉐어");
        }
        c.details.put("전체 주소", uri);
        // A path of just "/" carries no information and is not listed. The query row is capped at
        // 200 characters plus an ellipsis.
        if (path.length() > 1) {
            c.details.put("경로", path);
        }
        if (query.length() > 0) {
            c.details.put("쿼리", query.length() > 200 ? query.substring(0, 200) + "…" : query);
        }
        if (coerced) {
            c.details.put("보정", "http:// 를 붙여 주소로 해석했습니다.");
        }
        return c;
    }

    private static ParsedContent parseWifi(String raw, String fmt) {
        ParsedContent c = new ParsedContent("wifi", fmt, raw);
        WifiCodec.Info wifi = WifiCodec.parse(raw);
        c.details.put("형식", "와이파이 접속 정보");
        // WifiCodec.parse returning null means the WIFI: payload was malformed. The fallback still
        // shows the raw text so the user can copy it.
        if (wifi == null) {
            c.title = "와이파이 정보";
            c.subtitle = "형식을 읽지 못했습니다";
            c.warning = "WIFI: 형식이지만 내용이 올바르지 않습니다. 원본을 복사해 확인하세요.";
            c.details.put("원본", raw);
            return c;
        }
        c.title = wifi.ssid;
        c.subtitle = "와이파이 · " + wifi.securityLabel() + (wifi.hidden ? " · 숨김" : "");
        c.details.put("이름(SSID)", wifi.ssid);
        c.details.put("보안 방식", wifi.securityLabel());
        // The password row is added only for secured networks. The warning is set whether or not a
        // password row was added.
        if (!wifi.isOpen()) {
            c.details.put("비밀번호", wifi.password);
        }
        c.details.put("숨김 네트워크", wifi.hidden ? "예" : "아니요");
        c.warning = "비밀번호가 담겨 있습니다. 화면을 다른 사람에게 보여 주지 마세요.";
        // No action is offered for Wi-Fi, even though the payload was parsed.
        c.actionLabel = null;
        return c;
    }

    private static ParsedContent parseVCard(String raw, String fmt) {
        ParsedContent c = new ParsedContent("vcard", fmt, raw);
        VCardCodec.Parsed v = VCardCodec.parse(raw);
        String name = v.displayName();
        c.title = name.length() > 0 ? name : "연락처";
        c.subtitle = "연락처 카드";
        c.actionLabel = "연락처에 추가";
        if (name.length() > 0) {
            c.details.put("이름", name);
        }
        if (v.fields.containsKey("ORG")) {
            c.details.put("회사", v.fields.get("ORG"));
        }
        if (v.phones.size() > 0) {
            c.details.put("전화", join(v.phones));
        }
        if (v.emails.size() > 0) {
            c.details.put("이메일", join(v.emails));
        }
        // ADR components are separated by semicolons, which are replaced with spaces for display.
        if (v.fields.containsKey("ADR")) {
            c.details.put("주소", v.fields.get("ADR").replace(";", " ").trim());
        }
        if (v.fields.containsKey("NOTE")) {
            c.details.put("메모", v.fields.get("NOTE"));
        }
        // If no name, organisation, phone, email, address or note was found, the add-contact
        // action is removed and a warning is shown instead.
        if (c.details.isEmpty()) {
            c.warning = "연락처 내용을 읽지 못했습니다. 원본을 복사해 확인하세요.";
            c.actionLabel = null;
        }
        return c;
    }

    private static ParsedContent parseTel(String raw, String fmt) {
        ParsedContent c = new ParsedContent("tel", fmt, raw);
        // Drops the four-character "tel:" prefix, whatever its case, and anything from '?' onward.
        // For example, "TEL:+82%2010?x" leaves "+82 10".
        String number = raw.substring(4).trim();
        int q = number.indexOf('?');
        if (q >= 0) { number = number.substring(0, q); }
        number = decodePlusSafe(number).trim();
        c.title = number;
        c.subtitle = "전화번호";
        c.actionLabel = "전화 걸기";
        c.actionUri = "tel:" + number;
        c.details.put("번호", number);
        return c;
    }

    private static ParsedContent parseMailto(String uri, String fmt) {
        ParsedContent c = new ParsedContent("email", fmt, uri);
        c.actionLabel = "메일 보내기";
        // Addresses before '?' are decoded with decodePlusSafe, so a literal '+' in the address
        // survives. Query values go through decode, where '+' becomes a space.
        String body = uri.substring("mailto:".length()).trim();
        String address;
        String query = "";
        int q = body.indexOf('?');
        if (q >= 0) {
            address = body.substring(0, q);
            query = body.substring(q + 1);
        } else {
            address = body;
        }
        address = decodePlusSafe(address).trim();
        c.title = address.length() > 0 ? address : "이메일";
        c.subtitle = "이메일";
        c.actionUri = uri;
        c.details.put("받는 사람", address);
        // Empty pairs are skipped, and a pair without '=' gets an empty value. Subject, body and
        // cc are matched in any case, while other keys keep their original spelling as the detail
        // label. A repeated key overwrites the earlier row.
        for (String pair : query.split("&")) {
            if (pair.length() == 0) { continue; }
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            String v = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
            String key = k.toLowerCase(Locale.ROOT);
            if ("subject".equals(key)) {
                c.details.put("제목", v);
            } else if ("body".equals(key)) {
                c.details.put("내용", v);
            } else if ("cc".equals(key)) {
                c.details.put("참조", v);
            } else if (k.length() > 0) {
                c.details.put(k, v);
            }
        }
        return c;
    }

    private static ParsedContent parseMatmsg(String raw, String fmt) {
        ParsedContent c = new ParsedContent("email", fmt, raw);
        c.actionLabel = "메일 보내기";
        String to = "";
        String sub = "";
        String body = "";
        // Fields are split on ';' and matched case-insensitively. If a field repeats, the last one
        // wins, and unknown fields are ignored.
        for (String field : raw.substring("MATMSG:".length()).split(";")) {
            String up = field.toUpperCase(Locale.ROOT);
            if (up.startsWith("TO:")) {
                to = field.substring(3).trim();
            } else if (up.startsWith("SUB:")) {
                sub = field.substring(4).trim();
            } else if (up.startsWith("BODY:")) {
                body = field.substring(5).trim();
            }
        }
        c.title = to.length() > 0 ? to : "이메일";
        c.subtitle = "이메일 (MATMSG)";
        StringBuilder mailto = new StringBuilder("mailto:").append(to);
        if (sub.length() > 0) { mailto.append("?subject=").append(PayloadBuilder.percentEncode(sub)); }
        if (body.length() > 0) {
            mailto.append(sub.length() > 0 ? "&body=" : "?body=").append(PayloadBuilder.percentEncode(body));
        }
        c.actionUri = mailto.toString();
        if (to.length() > 0) { c.details.put("받는 사람", to); }
        if (sub.length() > 0) { c.details.put("제목", sub); }
        if (body.length() > 0) { c.details.put("내용", body); }
        return c;
    }

    private static ParsedContent parseSms(String raw, String fmt) {
        ParsedContent c = new ParsedContent("sms", fmt, raw);
        c.actionLabel = "문자 보내기";
        String body = "";
        String number;
        String upper = raw.toUpperCase(Locale.ROOT);
        boolean smsto = upper.startsWith("SMSTO:") || upper.startsWith("SMSTO :");
        // In the SMSTO form the first colon after the prefix separates number from body, so later
        // colons stay in the body. That body is neither trimmed nor percent-decoded.
        if (smsto) {
            String rest = raw.substring(raw.indexOf(':') + 1).trim();
            int colon = rest.indexOf(':');
            if (colon >= 0) {
                number = rest.substring(0, colon).trim();
                body = rest.substring(colon + 1);
            } else {
                number = rest;
            }
        } else {
            String rest = raw.substring("SMS:".length()).trim();
            int q = rest.indexOf('?');
            if (q >= 0) {
                String query = rest.substring(q + 1);
                number = rest.substring(0, q);
                for (String pair : query.split("&")) {
                    if (pair.toLowerCase(Locale.ROOT).startsWith("body=")) {
                        body = decode(pair.substring(5));
                    }
                }
            } else {
                number = rest;
            }
            number = number.replace("/", "").trim();
        }
        number = decodePlusSafe(number);
        c.title = number.length() > 0 ? number : "문자";
        c.subtitle = "문자 메시지";
        // Re-open through the smsto: scheme.
        c.actionUri = "smsto:" + number + (body.length() > 0
                ? "?body=" + PayloadBuilder.percentEncode(body) : "");
        c.details.put("받는 번호", number);
        if (body.length() > 0) {
            c.details.put("내용", body);
        }
        return c;
    }

    private static ParsedContent parseGeo(String raw, String fmt) {
        ParsedContent c = new ParsedContent("geo", fmt, raw);
        c.actionLabel = "지도에서 열기";
        // Everything after "geo:" up to '?' is kept as the coordinates without numeric checks, and
        // query parameters are dropped.
        String coords = raw.substring("GEO:".length()).trim();
        int q = coords.indexOf('?');
        if (q >= 0) {
            coords = coords.substring(0, q);
        }
        c.title = coords;
        c.subtitle = "위치 좌표";
        c.actionUri = "geo:" + coords;
        c.details.put("좌표", coords);
        c.details.put("지도", "geo:" + coords);
        return c;
    }

    private static ParsedContent parseBarcode(String raw, String fmt) {
        ParsedContent c = new ParsedContent("barcode", fmt, raw);
        c.title = raw.length() > 0 ? raw : "(빈 값)";
        c.subtitle = "상품·제품 바코드";
        c.details.put("바코드 종류", Formats.label(fmt));
        c.details.put("값", raw);
        // The format name is upper-cased before comparison. Only the four EAN/UPC types get a
        // check-digit test, and a failing test adds a warning but does not reject the value.
        String f = fmt.toUpperCase(Locale.ROOT);
        if ("EAN_13".equals(f) || "EAN_8".equals(f) || "UPC_A".equals(f) || "UPC_E".equals(f)) {
            c.details.put("상품 코드", "예 (EAN/UPC 계열)");
            if (!checksumOk(raw, f)) {
                c.warning = "체크 숫자가 맞지 않습니다. 인쇄 상태가 나쁘거나 일부만 읽혔을 수 있습니다.";
            }
        } else if ("CODE_128".equals(f) || "CODE_39".equals(f) || "CODE_93".equals(f)) {
            c.details.put("용도", "물류·사내 코드에 자주 쓰입니다");
        }
        return c;
    }

    private static ParsedContent parseText(String raw, String fmt) {
        ParsedContent c = new ParsedContent("text", fmt, raw);
        int newline = raw.indexOf('\n');
        String firstLine = newline >= 0 ? raw.substring(0, newline) : raw;
        c.title = firstLine.length() > 0 ? truncate(firstLine, 60) : "(빈 값)";
        c.subtitle = "텍스트 · " + raw.length() + "자";
        int colon = raw.indexOf(':');
        if (colon > 0 && colon < 24 && raw.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            c.details.put("형식", raw.substring(0, colon + 1));
        }
        return c;
    }

    // ---------------------------------------------------------------- helpers

    /** EAN/UPC mod-10 check-digit verification. True for other formats. */
    static boolean checksumOk(String digits, String f) {
        // Any non-digit character returns false, even for formats that otherwise fall through to
        // true.
        if (!digits.matches("\\d+")) {
            return false;
        }
        if ("EAN_8".equals(f)) {
            if (digits.length() != 8) {
                return false;
            }
            int sum = 0;
            for (int i = 0; i < 7; i++) {
                int d = digits.charAt(i) - '0';
                // EAN-8 weights the first seven digits 3,1,3,… from the left. For "96385074" the
                // sum is 86 and (10-6)%10 = 4 matches the last digit.
                sum += (i % 2 == 0) ? d * 3 : d;
            }
            return (10 - sum % 10) % 10 == digits.charAt(7) - '0';
        }
        if ("EAN_13".equals(f) || "UPC_A".equals(f)) {
            if (digits.length() != 13 && digits.length() != 12) {
                return false;
            }
            int sum = 0;
            int n = digits.length();
            for (int i = 0; i < n - 1; i++) {
                int d = digits.charAt(i) - '0';
                // Weights are counted from the right of the data digits, so the digit just before
                // the check digit gets 3 whatever the length. This lets 12- and 13-digit codes
                // share the loop. For UPC "036000291452" the sum is 58 and (10-8)%10 = 2 matches.
                sum += ((n - 1 - i) % 2 == 1) ? d * 3 : d;
            }
            return (10 - sum % 10) % 10 == digits.charAt(n - 1) - '0';
        }
        return true;
    }

    private static String appendWarning(String existing, String next) {
        // Null or empty means there is no warning yet, so the new text is used alone and no
        // leading space is added.
        return (existing == null || existing.length() == 0) ? next : existing + " " + next;
    }

    static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        // The cut is counted in UTF-16 chars, and the ellipsis is added beyond max, so the result
        // can be max+1 characters long.
        return value.length() <= max ? value : value.substring(0, max) + "…";
    }

    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(values.get(i));
        }
        return sb.toString();
    }

    private static String decodePlusSafe(String value) {
        // Keep literal '+' (phone numbers) — only percent-sequences are decoded here.
        return decode(value.replace("+", "%2B"));
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
