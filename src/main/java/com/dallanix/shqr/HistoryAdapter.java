/*
 * Binds HistoryEntry values to rows inflated from item_history. Each row shows a scan or generated
 * badge, a format and content-kind label, a one-line preview and a relative time. setItems
 * replaces the adapter's own copy and refreshes the list. Each row's delete button carries its
 * entry as a tag and reports clicks to the registered listener.
 */
package com.dallanix.shqr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dallanix.shqr.core.ContentParser;
import com.dallanix.shqr.core.Formats;
import com.dallanix.shqr.core.HistoryEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 스캔 이력 목록 어댑터. 출처(스캔/생성) 배지 + 형식 + 내용 요약 + 시간,
 * 그리고 항목별 삭제 버튼을 렌더링한다. 삭제는 콜백으로 알린다.
 */
public class HistoryAdapter extends BaseAdapter {

    /** 항목 삭제 콜백 — 메인 스레드에서 호출된다. */
    public interface OnDeleteListener {
        void onDelete(HistoryEntry entry);
    }

    private final Context context;
    /**
     * Owned copy of the entries; later changes to the caller's list are not seen until setItems
     * runs again.
     */
    private final List<HistoryEntry> items = new ArrayList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.KOREA);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("M월 d일 HH:mm", Locale.KOREA);
    /**
     * May be null, in which case delete clicks do nothing.
     */
    private OnDeleteListener deleteListener;

    public HistoryAdapter(Context context) {
        this.context = context;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setItems(List<HistoryEntry> entries) {
        items.clear();
        if (entries != null) items.addAll(entries);
        notifyDataSetChanged();
    }

    public HistoryEntry getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) { return items.get(position); }

    /**
     * Ids are positions, so they shift whenever setItems removes or reorders entries.
     */
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows are reused, so every field below is rebound on each call to avoid showing
        // the previous entry's state.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_history, parent, false);
        }
        HistoryEntry entry = items.get(position);
        TextView badge = view.findViewById(R.id.item_badge);
        if (entry.isScan()) {
            badge.setText(R.string.scan_badge);
            badge.setBackgroundResource(R.drawable.bg_scan_badge);
            badge.setTextColor(context.getResources().getColor(R.color.scan_badge_text));
        } else {
            badge.setText(R.string.gen_badge);
            badge.setBackgroundResource(R.drawable.bg_gen_badge);
            badge.setTextColor(context.getResources().getColor(R.color.gen_badge_text));
        }
        TextView fmt = view.findViewById(R.id.item_format);
        String kind;
        // A parse failure falls back to a generic label, so one malformed entry cannot break list
        // rendering.
        try {
            kind = ContentParser.parse(entry.content, entry.format).kindLabel();
        } catch (RuntimeException e) {
            kind = "내용";
        }
        fmt.setText(Formats.label(entry.format) + " · " + kind);
        // Uses the summary when it is non-empty, otherwise the raw content; newlines become spaces
        // for the single-line row.
        String display = entry.summary != null && entry.summary.length() > 0
                ? entry.summary : entry.content;
        display = display.replace('\n', ' ');
        TextView content = view.findViewById(R.id.item_content);
        content.setText(display);
        TextView time = view.findViewById(R.id.item_time);
        time.setText(formatTime(entry.time));
        View del = view.findViewById(R.id.item_delete);
        if (del != null) {
            // The entry is read from the tag at click time, so a recycled row reports the entry it
            // currently shows, not the first one bound to it.
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag instanceof HistoryEntry && deleteListener != null) {
                        deleteListener.onDelete((HistoryEntry) tag);
                    }
                }
            });
            del.setTag(entry);
        }
        return view;
    }

    /**
     * Non-positive times render as "". The prefix comes from comparing year and day-of-year with
     * now, then with now moved back one day. Calendar.add carries across years, so on January 1 an
     * entry from December 31 still reads as yesterday.
     */
    private String formatTime(long millis) {
        if (millis <= 0) return "";
        Calendar cal = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        boolean today = cal.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        if (today) return "오늘 " + timeFormat.format(new Date(millis));
        cal.add(Calendar.DAY_OF_YEAR, -1);
        boolean yesterday = cal.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        if (yesterday) return "어제 " + timeFormat.format(new Date(millis));
        return dateFormat.format(new Date(millis));
    }
}
