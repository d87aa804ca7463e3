/*
 * Builds the history screen in code. A header row holds a title, an item count and a clear-all
 * button. Below it, a ListView and an empty-state message share one FrameLayout. The views are
 * public final fields, so the owner can attach an adapter and click handlers. showItems switches
 * between the list and the empty message according to the count it receives.
 */
package com.dallanix.shqr;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 스캔 이력 패널. 코드로 구성한 레이아웃: 제목/개수/전체 삭제 헤더,
 * 그 아래 이력 목록과 빈 상태 안내.
 */
public class HistoryPanel extends FrameLayout {

    public final TextView count;
    public final TextView btnClear;
    public final ListView list;
    public final TextView empty;

    public HistoryPanel(Context ctx) {
        super(ctx);
        // Display density converts the dp values below into pixels.
        float density = getResources().getDisplayMetrics().density;
        setBackgroundResource(R.color.bg);
        int hPad = dim(R.dimen.page_h_pad, density);
        // Side padding comes from the page_h_pad dimension; top and bottom use 6dp and 12dp.
        setPadding(hPad, dp(6, density), hPad, dp(12, density));

        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView title = new TextView(ctx);
        title.setText(R.string.history_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(getResources().getColor(R.color.text));
        // Width 0 with weight 1 gives the title all space left after the count and button, which
        // pushes those two to the end of the row.
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        count = new TextView(ctx);
        count.setId(R.id.history_count);
        count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        count.setTextColor(getResources().getColor(R.color.text_secondary));
        LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        countLp.setMarginEnd(dp(8, density));
        header.addView(count, countLp);

        btnClear = new TextView(ctx);
        btnClear.setId(R.id.btn_clear);
        btnClear.setText(R.string.history_clear);
        btnClear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        btnClear.setTypeface(null, Typeface.BOLD);
        btnClear.setTextColor(getResources().getColor(R.color.danger));
        btnClear.setBackgroundResource(R.drawable.bg_button_ghost);
        btnClear.setPadding(dp(10, density), dp(8, density), dp(10, density), dp(8, density));
        btnClear.setClickable(true);
        btnClear.setFocusable(true);
        header.addView(btnClear, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        FrameLayout listHolder = new FrameLayout(ctx);
        // Height 0 with weight 1 makes the list area fill the rest of the column below the header.
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        listLp.topMargin = dp(8, density);
        column.addView(listHolder, listLp);

        list = new ListView(ctx);
        list.setId(R.id.history_list);
        list.setDivider(null);
        list.setVerticalScrollBarEnabled(true);
        // With clip-to-padding off, the 8dp bottom padding adds room after the last row without
        // cutting off rows while they scroll.
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, dp(8, density));
        listHolder.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        empty = new TextView(ctx);
        empty.setId(R.id.history_empty);
        empty.setText(R.string.history_empty);
        empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        empty.setTextColor(getResources().getColor(R.color.text_secondary));
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(24, density), dp(24, density), dp(24, density), dp(24, density));
        // Starts hidden; only showItems decides which of list and empty is visible.
        empty.setVisibility(GONE);
        listHolder.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * A count of zero or below shows the empty message and hides the list; the label is set either
     * way, for example "0개".
     */
    public void showItems(int itemCount) {
        count.setText(itemCount + "개");
        boolean noItems = itemCount <= 0;
        empty.setVisibility(noItems ? VISIBLE : GONE);
        list.setVisibility(noItems ? GONE : VISIBLE);
    }

    private int dim(int res, float density) {
        // If the dimension cannot be read, falls back to 16dp, truncated rather than rounded.
        try { return getResources().getDimensionPixelSize(res); }
        catch (Throwable t) { return (int) (16 * density); }
    }

    /**
     * Rounds to the nearest pixel: 6dp at density 2.75 is 16.5, and adding 0.5 before truncation
     * gives 17.
     */
    private int dp(float v, float density) { return (int) (v * density + 0.5f); }
}
