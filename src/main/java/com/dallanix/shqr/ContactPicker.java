/*
 * Reads one picked contact from a content URI into an immutable Contact holding a trimmed name, a
 * hyphenated number and the first email address found. read queries the URI for name, number and
 * contact id, then uses that id for a second query against the email table. value turns missing or
 * null columns into empty strings, so callers never see null fields. Query and read failures are
 * logged through CrashLog and reported as a null result rather than thrown.
 */
package com.dallanix.shqr;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/** 시스템 연락처 선택 결과(이름/번호/이메일)를 읽는다. */
public final class ContactPicker {

    private ContactPicker() {}

    /**
     * Returns null when either argument is null, when the query throws or gives no cursor, or when
     * the cursor has no rows; otherwise only the first row is used.
     */
    public static Contact read(Context context, Uri contactUri) {
        if (context == null || contactUri == null) return null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor;
        try {
            cursor = cr.query(contactUri, new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
            }, null, null, null);
        } catch (Throwable t) {
            CrashLog.append(context, "ContactPicker.query", t);
            return null;
        }
        if (cursor == null) return null;
        try {
            if (!cursor.moveToFirst()) return null;
            String name = value(cursor, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            String number = value(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
            String contactId = value(cursor, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            // Runs after the id is read from the same row; an empty id makes readEmail return ""
            // without querying.
            String email = readEmail(cr, contactId);
            return new Contact(name, formatNumber(number), email);
        } catch (Throwable t) {
            CrashLog.append(context, "ContactPicker.read", t);
            return null;
        } finally {
            try {
                cursor.close();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Lookup failures are swallowed and give "", so a contact without a readable email still
     * produces a result.
     */
    private static String readEmail(ContentResolver cr, String contactId) {
        if (cr == null || contactId == null || contactId.length() == 0) return "";
        Cursor cursor = null;
        try {
            cursor = cr.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS },
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                    new String[] { contactId },
                    null);
            // When several addresses match, only the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                return value(cursor, ContactsContract.CommonDataKinds.Email.ADDRESS);
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Throwable ignored) {}
        }
        return "";
    }

    private static String value(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex returns -1 for a column not in the projection, so absent and SQL NULL
        // values both map to "".
        if (index < 0 || cursor.isNull(index)) return "";
        String value = cursor.getString(index);
        return value == null ? "" : value.trim();
    }

    /** 숫자만 뽑아 국내 번호 형식(하이픈)으로 정리한다. '+' 로 시작하거나 알 수 없는 길이면 원문 그대로. */
    public static String formatNumber(String number) {
        // Examples: "010 1234 5678" gives digits 01012345678 (11 digits, starts with 01) and
        // becomes 010-1234-5678; "0311234567" becomes 031-123-4567; "15881234" becomes 1588-1234.
        String raw = number == null ? "" : number.trim();
        if (raw.length() == 0) return "";
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
        }
        String d = digits.toString();
        // Input with no digits at all, such as "abc", is returned trimmed but otherwise unchanged.
        if (d.length() == 0) return raw;
        if (raw.charAt(0) == '+') return raw;
        if (d.length() == 11 && d.startsWith("01")) {
            return d.substring(0, 3) + "-" + d.substring(3, 7) + "-" + d.substring(7);
        }
        // This two-digit prefix must be tested before the general ten-digit "0" case below, which
        // would otherwise split "0212345678" as 021-234-5678 instead of 02-1234-5678.
        if (d.length() == 10 && d.startsWith("02")) {
            return d.substring(0, 2) + "-" + d.substring(2, 6) + "-" + d.substring(6);
        }
        if (d.length() == 10 && d.startsWith("0")) {
            return d.substring(0, 3) + "-" + d.substring(3, 6) + "-" + d.substring(6);
        }
        if (d.length() == 9 && d.startsWith("02")) {
            return d.substring(0, 2) + "-" + d.substring(2, 5) + "-" + d.substring(5);
        }
        if (d.length() == 8) {
            return d.substring(0, 4) + "-" + d.substring(4);
        }
        return raw;
    }

    /**
     * Every field is non-null because null arguments become empty strings, which lets hasNumber
     * test the length directly.
     */
    public static final class Contact {
        public final String name;
        public final String number;
        public final String email;

        public Contact(String name, String number, String email) {
            this.name = name == null ? "" : name;
            this.number = number == null ? "" : number;
            this.email = email == null ? "" : email;
        }

        public boolean hasNumber() {
            return number.length() > 0;
        }
    }
}
