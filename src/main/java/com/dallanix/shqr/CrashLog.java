/*
 * Keeps a size-capped, append-only text log of exceptions in the app's private files directory.
 * append formats a timestamp, a location tag and the stack trace into one entry and hands it to
 * write. write serializes writers, discards the whole file once it exceeds 64 KiB and appends the
 * entry. read returns the file as UTF-8 text, has tests for non-empty content through read, and
 * clear deletes the file; each method swallows its own errors.
 */
package com.dallanix.shqr;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 앱 내부 예외를 앱 전용 파일에 누적 기록한다.
 * <p>
 * 여기는 앱 자체 버그만 기록한다 — 사용자 입력값/QR 본문을 붙이지 말 것.
 */
public final class CrashLog {

    private static final String FILE_NAME = "crash.log";

    /** 크기 제한. 이 크기를 넘기면 다음 기록 전에 이전 로그를 지운다. */
    private static final long MAX_BYTES = 64L * 1024L;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CrashLog() {}

    public static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * 예외를 한 항목으로 기록한다. 방어적으로 동작한다: 저장은 어떤 실패도
     * 호출자를 중단시켜선 안 된다.
     */
    public static void append(Context context, String where, Throwable t) {
        // Without a context there is no files directory to write to, so nothing is recorded.
        if (context == null) return;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            // A new SimpleDateFormat is made per call because instances are not thread-safe; the
            // time uses the device's default time zone.
            pw.println("=== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date()));
            pw.println("where: " + (where == null ? "-" : where));
            if (t != null) {
                t.printStackTrace(pw);
            }
            pw.println();
            pw.flush();
        } catch (Throwable ignored) {
            // 포맷 실패는 무시하고 만들어진 부분까지만 기록한다.
        }
        // Called outside the try, so a partly formatted entry is still saved.
        write(context, sw.toString());
    }

    /**
     * Static and synchronized, so appends from different threads in this process do not interleave
     * in the file.
     */
    static synchronized void write(Context context, String text) {
        if (context == null || text == null || text.length() == 0) return;
        FileOutputStream out = null;
        try {
            File target = file(context);
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return;

            // 한도를 넘기면 이전 로그를 통째로 버린다.
            if (target.length() > MAX_BYTES && !target.delete()) return;

            // The cap check above runs before writing. A missing file has length 0 and skips
            // deletion, while a 70,000-byte file (over 65,536) is deleted so this entry starts a
            // fresh one. The file can therefore end somewhat above the cap. Append mode keeps
            // earlier entries.
            out = new FileOutputStream(target, true);
            out.write(text.getBytes(UTF8));
            out.flush();
        } catch (Throwable ignored) {
            // 기록 실패는 무시한다.
        } finally {
            try {
                if (out != null) out.close();
            } catch (Throwable ignored) {}
        }
    }

    public static String read(Context context) {
        if (context == null) return "";
        InputStream in = null;
        try {
            File target = file(context);
            if (!target.isFile() || target.length() == 0) return "";
            in = new FileInputStream(target);
            ByteArrayOutputStream bytes =
                    new ByteArrayOutputStream((int) Math.max(64L, target.length()));
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), UTF8);
        } catch (Throwable ignored) {
            return "";
        } finally {
            try {
                if (in != null) in.close();
            } catch (Throwable ignored) {}
        }
    }

    public static boolean has(Context context) {
        // Reads the whole file just to test emptiness; any read error counts as no log.
        return read(context).length() > 0;
    }

    public static void clear(Context context) {
        if (context == null) return;
        try {
            File target = file(context);
            if (target.exists()) target.delete();
        } catch (Throwable ignored) {}
    }
}
