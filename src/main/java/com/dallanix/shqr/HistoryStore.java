/*
 * Keeps the scan and generate history in a SQLite table, newest first.
 */
package com.dallanix.shqr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallanix.shqr.core.HistoryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class HistoryStore extends SQLiteOpenHelper {

    HistoryStore(Context context) {
        super(context, "history.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (id TEXT PRIMARY KEY, source TEXT, format TEXT, content TEXT, summary TEXT, time INTEGER)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    HistoryEntry add(String source, String format, String content, String summary) {
        HistoryEntry e = new HistoryEntry(UUID.randomUUID().toString(), source, format, content, summary, System.currentTimeMillis());
        ContentValues v = new ContentValues();
        v.put("id", e.id);
        v.put("source", e.source);
        v.put("format", e.format);
        v.put("content", e.content);
        v.put("summary", e.summary);
        v.put("time", e.time);
        getWritableDatabase().insert("history", null, v);
        return e;
    }

    List<HistoryEntry> all() {
        List<HistoryEntry> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("history", null, null, null, null, null, "time DESC, rowid DESC")) {
            while (c.moveToNext()) {
                out.add(new HistoryEntry(c.getString(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("source")),
                        c.getString(c.getColumnIndexOrThrow("format")), c.getString(c.getColumnIndexOrThrow("content")),
                        c.getString(c.getColumnIndexOrThrow("summary")), c.getLong(c.getColumnIndexOrThrow("time"))));
            }
        }
        return out;
    }

    void delete(String id) {
        getWritableDatabase().delete("history", "id = ?", new String[] {id});
    }

    void clear() {
        getWritableDatabase().delete("history", null, null);
    }
}
