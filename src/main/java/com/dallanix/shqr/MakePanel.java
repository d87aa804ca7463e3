/*
 * Builds the QR "create" screen: a grid of type chips above a stack of pages, one scrollable page
 * per type, each with an input form and a result card. Chip clicks call selectType, which makes
 * one page visible and points the public shared handles (fields, generate, resultCard, qrImage,
 * qrMeta and the rest) at that page's views, so values() and setResult() act on whichever page is
 * current. Button presses go to the Listener and are ignored while none is set. Wi-Fi security and
 * hidden-network state live on the wifi Form and are added by values(). After visible changes,
 * settle posts a direct measure-and-layout of the page.
 */
package com.dallanix.shqr;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallanix.shqr.core.PayloadBuilder;
import com.dallanix.shqr.core.WifiCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 생성하기 화면을 타입별 페이지로 구성합니다. Activity, Fragment, ViewPager를 사용하지 않습니다.
 */
public class MakePanel extends LinearLayout {
    /**
     * Index 0, 1 and 2 correspond to "WPA", "WEP" and "nopass" in values() and securityIndexOf, so
     * this order must stay in step with both.
     */
    private static final String[] SECURITY_LABELS = {"WPA/WPA2", "WEP", "없음(개방)"};
    /**
     * Sets the chip order in the grid and the order pages are built and kept in forms; each entry
     * needs matching branches in buildPage, formId and helpFor.
     */
    private static final String[] TYPES = {"url", "text", "wifi", "tel", "email", "vcard"};

    /** 타입별 생성 폼과 생성하기-결과 상태입니다. */
    static final class Form {
        final String type;
        final ScrollView scroll;
        final LinearLayout content;
        final LinearLayout card;
        final TextView title;
        final TextView help;
        final LinearLayout group;
        final Button generate;
        /**
         * Holds the result card; it measures to zero content height while that card is INVISIBLE.
         */
        final Stack resultHost;
        final LinearLayout resultCard;
        final ImageView qrImage;
        final TextView qrMeta;
        /**
         * Keyed by field key (for example "ssid", "password"); LinkedHashMap keeps the order
         * fields were added, which values() reproduces in its output.
         */
        final Map<String, EditText> fields = new LinkedHashMap<>();
        /**
         * Positions match SECURITY_LABELS, so setSecurity can mark the chip at the stored index as
         * selected.
         */
        final List<TextView> securityOptions = new ArrayList<>();
        /**
         * Set only by buildWifiForm; it stays null on every other page, so callers check it before
         * use.
         */
        TextView hiddenChip;
        /**
         * Index into SECURITY_LABELS; starts at 0 because addSecurityRow calls setSecurity(form,
         * 0).
         */
        int security;
        boolean hidden;

        /**
         * help is null for pages whose helpFor text is empty (the url page), because buildPage
         * then creates no help view.
         */
        Form(String type, ScrollView scroll, LinearLayout content, LinearLayout card, TextView title, TextView help,
             LinearLayout group, Button generate, Stack resultHost, LinearLayout resultCard,
             ImageView qrImage, TextView qrMeta) {
            this.type = type; this.scroll = scroll; this.content = content; this.card = card; this.title = title;
            this.help = help; this.group = group; this.generate = generate; this.resultHost = resultHost; this.resultCard = resultCard;
            this.qrImage = qrImage; this.qrMeta = qrMeta;
        }
    }

    /** 보이는 자식 중 가장 높은 자식의 높이(여백 포함)로 자신을 측정하는 FrameLayout입니다. */
    static final class Stack extends FrameLayout {
        /**
         * Used as the result host so the page's scroll height follows the result card's
         * visibility.
         */
        Stack(Context c) { super(c); }
        /**
         * Measures non-GONE children at the exact inner width and with unbounded height. Width
         * counts every such child, but height counts only VISIBLE ones, so an INVISIBLE result
         * card keeps its width yet adds no height and the host shrinks to its padding. Example: a
         * visible card measured 300px tall with a 12px top margin gives used = 312.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            int mode = MeasureSpec.getMode(wSpec);
            int width = MeasureSpec.getSize(wSpec);
            int horizontal = getPaddingLeft() + getPaddingRight();
            int vertical = getPaddingTop() + getPaddingBottom();
            // With an UNSPECIFIED width the children also get an unbounded width; otherwise they
            // get exactly the available width minus padding, clamped at zero.
            int childWidth = mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, width - horizontal), MeasureSpec.EXACTLY);
            int childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int contentWidth = 0, contentHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i); if (child.getVisibility() == GONE) continue;
                // Marks the child stale so it measures again even if the spec is unchanged,
                // picking up new image or text content.
                child.forceLayout();
                child.measure(childWidth, childHeight);
                contentWidth = Math.max(contentWidth, child.getMeasuredWidth());
                if (child.getVisibility() == VISIBLE) {
                    int used = child.getMeasuredHeight();
                    ViewGroup.LayoutParams cp = child.getLayoutParams();
                    if (cp instanceof MarginLayoutParams) {
                        MarginLayoutParams m = (MarginLayoutParams) cp; used += m.topMargin + m.bottomMargin;
                    }
                    contentHeight = Math.max(contentHeight, used);
                }
            }
            int finalW = resolveSize(Math.max(contentWidth + horizontal, getSuggestedMinimumWidth()), wSpec);
            // Height goes through resolveHeight rather than resolveSize so an AT_MOST bound cannot
            // cut the card short.
            int finalH = resolveHeight(contentHeight + vertical, hSpec);
            setMeasuredDimension(finalW, finalH);
        }
        /**
         * EXACTLY returns the given size. Otherwise the larger of desired and resolveSize wins, so
         * an AT_MOST limit is exceeded when content is taller: desired 500 with AT_MOST 400 gives
         * resolveSize 400, then max returns 500. With UNSPECIFIED it simply returns desired.
         */
        private static int resolveHeight(int desired, int spec) {
            int mode = MeasureSpec.getMode(spec), size = MeasureSpec.getSize(spec);
            if (mode == MeasureSpec.EXACTLY) return size;
            return Math.max(desired, resolveSize(desired, spec));
        }
    }

    /** 생성 화면의 버튼 동작을 알리는 콜백입니다. */
    public interface Listener {
        void onGenerate();
        void onPickContact(String type);
        void onOpenWifiSettings();
        void onPickWifiPhoto();
        void onSave();
        void onShare();
        void onCopyPayload();
    }

    /**
     * Null until setListener is called; every click handler checks for null before calling it.
     */
    private Listener listener;
    /**
     * Field initializers run after super(context), so resources are already available here; dp()
     * depends on this value.
     */
    private final float density = getResources().getDisplayMetrics().density;
    public final GridLayout typeFlow;
    public final FrameLayout pageArea;
    /**
     * One Form per entry in TYPES, in the same order, filled once by buildPages.
     */
    public final Map<String, Form> forms = new LinkedHashMap<>();
    private String type = "url";

    /**
     * These public handles, together with fields below, are overwritten by every selectType call
     * and always refer to the views of the page shown last.
     */
    public LinearLayout formCard;
    public TextView formTitle;
    public TextView formHelp;
    /**
     * A copy of the current page's field map, rebuilt in selectType; values() reads this map, not
     * the Form's own map.
     */
    public final Map<String, EditText> fields = new LinkedHashMap<>();
    public Button generate;
    public Stack resultHost;
    public LinearLayout resultCard;
    public ImageView qrImage;
    public TextView qrMeta;

    /**
     * The column count must be set before buildPages, because buildChips reads it to place each
     * chip. pageArea gets weight 1 so it fills whatever height the chip grid leaves, and
     * selectType("url") shows the first page and fills the shared handles.
     */
    public MakePanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.bg);
        typeFlow = new GridLayout(context);
        typeFlow.setId(R.id.type_flow);
        // At 600dp or wider all six chips fit in one row; narrower screens get three columns, so
        // two rows.
        typeFlow.setColumnCount(getResources().getConfiguration().screenWidthDp >= 600 ? 6 : 3);
        int pad = dim(R.dimen.page_h_pad);
        // Side padding is the page padding minus the chips' 4dp margins, so chip edges line up
        // with the page content below; it is clamped at zero when the page padding is smaller than
        // 4dp.
        typeFlow.setPadding(Math.max(0, pad - dp(4)), dp(4), Math.max(0, pad - dp(4)), 0);
        addView(typeFlow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        pageArea = new FrameLayout(context); pageArea.setId(R.id.make_pages);
        addView(pageArea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        buildPages();
        selectType("url");
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public String type() { return type; }
    /**
     * Falls back to the url page if the stored type has no form.
     */
    public Form currentForm() { Form f = forms.get(type); return f == null ? forms.get("url") : f; }

    /**
     * Places chip i at row i / columns and column i % columns. With 3 columns, "email" (index 4)
     * goes to row 1, column 1. Width 0 with column weight 1 gives every column an equal share.
     */
    private void buildChips() {
        int columns = typeFlow.getColumnCount();
        // Guards the division and modulo below against a zero or negative column count.
        if (columns < 1) columns = 3;
        for (int i = 0; i < TYPES.length; i++) {
            final String chipType = TYPES[i];
            TextView t = new TextView(getContext());
            t.setText(PayloadBuilder.typeLabel(chipType)); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); t.setGravity(Gravity.CENTER);
            t.setMinHeight(dp(40)); t.setPadding(dp(10), dp(8), dp(10), dp(8)); t.setBackgroundResource(R.drawable.bg_chip);
            t.setTextColor(chipColors()); t.setClickable(true); t.setFocusable(true);
            t.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { selectType(chipType); } });
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.rowSpec = GridLayout.spec(i / columns);
            p.columnSpec = GridLayout.spec(i % columns, 1, 1f);
            p.width = 0; p.height = GridLayout.LayoutParams.WRAP_CONTENT;
            int m = dp(4); p.setMargins(m, m, m, m);
            typeFlow.addView(t, p);
        }
    }

    /**
     * If the color state list cannot be loaded, a single fixed text color is used instead, so
     * chips then show no selected-state text color.
     */
    private ColorStateList chipColors() {
        try { return getResources().getColorStateList(R.color.chip_text); }
        catch (Throwable ignored) { return ColorStateList.valueOf(getResources().getColor(R.color.text)); }
    }

    /**
     * Every page is added INVISIBLE and sized to fill pageArea; the FrameLayout still measures and
     * lays out invisible children, and selectType later shows one of them.
     */
    private void buildPages() {
        buildChips();
        for (String type : TYPES) {
            Form form = buildPage(type);
            forms.put(type, form);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            form.scroll.setVisibility(View.INVISIBLE);
            pageArea.addView(form.scroll, p);
        }
    }

    /**
     * Builds scroll, then content, then a card with title, optional help, the field group and the
     * generate button, followed by a Stack holding a hidden result card with image, meta text,
     * save/share/copy buttons and a tip. The type-specific builder then fills the group. The same
     * view ids are set on every page.
     */
    private Form buildPage(final String type) {
        ScrollView scroll = new ScrollView(getContext()); scroll.setVerticalScrollBarEnabled(false);
        int pad = dim(R.dimen.page_h_pad);
        LinearLayout content = new LinearLayout(getContext()); content.setOrientation(VERTICAL); content.setPadding(pad, dp(4), pad, dp(20));
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout card = new LinearLayout(getContext()); card.setOrientation(VERTICAL); card.setBackgroundResource(R.drawable.bg_card);
        int cp = dim(R.dimen.card_pad); card.setPadding(cp, cp, cp, cp);
        LinearLayout.LayoutParams cardP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); cardP.topMargin = dp(8);
        content.addView(card, cardP);
        TextView title = text(getContext(), 0, 17, Typeface.BOLD, R.color.text); title.setText(PayloadBuilder.typeLabel(type) + " QR"); card.addView(title, matchWrap());
        // For the url page helpFor returns "", so pageHelp stays null and no help view is added.
        String help = helpFor(type); TextView pageHelp = null;
        if (help != null && help.length() > 0) {
            pageHelp = text(getContext(), 0, 13, Typeface.NORMAL, R.color.text_secondary); pageHelp.setText(help);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); hp.topMargin = dp(2); hp.bottomMargin = dp(12); card.addView(pageHelp, hp);
        }
        LinearLayout group = new LinearLayout(getContext()); group.setOrientation(VERTICAL); group.setId(formId(type)); card.addView(group, matchWrap());
        Button generatePage = new Button(getContext()); generatePage.setId(R.id.btn_generate); generatePage.setText(R.string.make_generate); stylePrimary(generatePage);
        generatePage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (listener != null) listener.onGenerate(); } }); card.addView(generatePage, matchWrap());

        Stack host = new Stack(getContext()); host.setId(R.id.result_host);
        LinearLayout result = new LinearLayout(getContext()); result.setId(R.id.result_card); result.setOrientation(VERTICAL); result.setBackgroundResource(R.drawable.bg_card);
        // Starts INVISIBLE so the Stack host adds no height until setResult shows it.
        result.setPadding(cp, cp, cp, cp); result.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams resultP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT); resultP.topMargin = dp(12); host.addView(result, resultP);
        content.addView(host, matchWrap());
        result.addView(text(getContext(), R.string.make_result_title, 17, Typeface.BOLD, R.color.text), matchWrap());
        ImageView image = new ImageView(getContext()); image.setId(R.id.qr_image); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription(getContext().getString(R.string.make_result_title)); image.setBackgroundResource(R.color.white);
        int qrSize = dim(R.dimen.qr_preview_size); LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(qrSize, qrSize); qp.topMargin = dp(10); qp.gravity = Gravity.CENTER_HORIZONTAL; result.addView(image, qp);
        TextView meta = text(getContext(), 0, 13, Typeface.NORMAL, R.color.text_secondary); meta.setId(R.id.qr_meta); meta.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams metaP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); metaP.topMargin = dp(8); result.addView(meta, metaP);
        LinearLayout buttons = new LinearLayout(getContext()); buttons.setOrientation(HORIZONTAL); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); bp.topMargin = dp(12); result.addView(buttons, bp);
        // Save and share get a 6dp end margin and copy gets none, so the three equal-weight
        // buttons have even gaps with no trailing space.
        Button save = new Button(getContext()); save.setId(R.id.btn_save); save.setText(R.string.make_save); styleSecondary(save); save.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (listener != null) listener.onSave(); } }); buttons.addView(save, weightRow(0, 6));
        Button share = new Button(getContext()); share.setId(R.id.btn_share); share.setText(R.string.make_share); styleSecondary(share); share.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (listener != null) listener.onShare(); } }); buttons.addView(share, weightRow(0, 6));
        Button copy = new Button(getContext()); copy.setId(R.id.btn_copy_payload); copy.setText(R.string.make_copy); styleSecondary(copy); copy.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (listener != null) listener.onCopyPayload(); } }); buttons.addView(copy, weightRow(0, 0));
        TextView tip = text(getContext(), R.string.make_tip, 13, Typeface.NORMAL, R.color.text_secondary); tip.setId(R.id.save_hint); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); tp.topMargin = dp(8); result.addView(tip, tp);

        Form form = new Form(type, scroll, content, card, title, pageHelp, group, generatePage, host, result, image, meta);
        // A type with no branch here leaves the group empty; each value in TYPES has one.
        if ("url".equals(type)) buildUrlForm(form);
        else if ("text".equals(type)) buildTextForm(form);
        else if ("wifi".equals(type)) buildWifiForm(form);
        else if ("tel".equals(type)) buildTelForm(form);
        else if ("email".equals(type)) buildEmailForm(form);
        else if ("vcard".equals(type)) buildVcardForm(form);
        return form;
    }

    /**
     * Any value that matches none of the first five, including an unknown type, falls through to
     * the vcard id.
     */
    private static int formId(String type) {
        if ("url".equals(type)) return R.id.form_url;
        if ("text".equals(type)) return R.id.form_text;
        if ("wifi".equals(type)) return R.id.form_wifi;
        if ("tel".equals(type)) return R.id.form_tel;
        if ("email".equals(type)) return R.id.form_email;
        return R.id.form_vcard;
    }

    /**
     * Lays out a scheme prefix label beside an inline input box inside one row. The input is
     * stored under the key "url".
     */
    private void buildUrlForm(final Form form) {
        addLabel(form, "주소(URL)");
        LinearLayout row = new LinearLayout(getContext()); row.setOrientation(HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        final TextView scheme = new TextView(getContext()); scheme.setId(R.id.url_scheme); scheme.setText(R.string.make_url_scheme); scheme.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); scheme.setTextColor(getResources().getColor(R.color.text_secondary)); scheme.setSingleLine(true);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); sp.setMarginEnd(dp(8)); row.addView(scheme, sp);
        LinearLayout box = new LinearLayout(getContext()); box.setOrientation(HORIZONTAL); box.setGravity(Gravity.CENTER_VERTICAL); box.setBackgroundResource(R.drawable.bg_input); box.setMinimumHeight(dp(48));
        int inputPad = dp(12); box.setPadding(inputPad, dp(2), inputPad, dp(2)); row.addView(box, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final EditText input = createEdit("", InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT, false); input.setId(R.id.url_input); input.setBackground(null); input.setPadding(0, dp(10), 0, dp(10)); box.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // INVISIBLE, not GONE, keeps the prefix's width in the row, so the input box does not
        // shift when the label hides.
        input.addTextChangedListener(new TextWatcher() { @Override public void onTextChanged(CharSequence s, int a, int b, int c) { scheme.setVisibility(hasOwnScheme(s) ? View.INVISIBLE : View.VISIBLE); } @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {} @Override public void afterTextChanged(Editable s) {} });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); rp.bottomMargin = dp(12); form.group.addView(row, rp); form.fields.put("url", input);
    }
    static boolean hasOwnScheme(CharSequence value) { if (value == null) return false; String lower = value.toString().trim().toLowerCase(Locale.ROOT); return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://"); }

    /**
     * A single multi-line field under the key "text".
     */
    private void buildTextForm(Form form) { addField(form, "text", "내용", "담고 싶은 글을 입력하세요", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true); }
    /**
     * Adds, in order: a tip, the Wi-Fi settings button, the photo button, a manual-entry heading,
     * SSID and password fields, the three security chips and the hidden-network chip.
     */
    private void buildWifiForm(final Form form) {
        TextView settingsTip = text(getContext(), R.string.make_wifi_settings_tip, 13, Typeface.NORMAL, R.color.text_secondary); settingsTip.setId(R.id.wifi_settings_tip); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); pp.bottomMargin = dp(8); form.group.addView(settingsTip, pp);
        Button settings = new Button(getContext()); settings.setId(R.id.btn_wifi_settings); settings.setText(R.string.make_wifi_settings); stylePrimary(settings); settings.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (listener != null) listener.onOpenWifiSettings(); } }); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); sp.bottomMargin = dp(8); form.group.addView(settings, sp);
        Button photo = new Button(getContext()); photo.setId(R.id.btn_wifi_photo); photo.setText(R.string.make_wifi_photo); styleSecondary(photo); photo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (listener != null) listener.onPickWifiPhoto(); } }); LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); pbp.bottomMargin = dp(6); form.group.addView(photo, pbp);
        TextView manualTitle = text(getContext(), R.string.make_wifi_direct, 13, Typeface.BOLD, R.color.text_secondary); manualTitle.setId(R.id.wifi_direct_title); LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); mp.topMargin = dp(8); mp.bottomMargin = dp(6); form.group.addView(manualTitle, mp);
        addField(form, "ssid", "와이파이 이름(SSID)", "우리집 Wi-Fi", InputType.TYPE_CLASS_TEXT, false);
        addField(form, "password", "비밀번호", "비밀번호", InputType.TYPE_CLASS_TEXT, false);
        addLabel(form, "보안 방식"); addSecurityRow(form);
        // The handler looks up the wifi Form from forms at click time, which is the same object as
        // form here. It flips hidden and mirrors the new value onto the chip's selected state.
        final TextView hiddenChip = optionChip(getContext().getString(R.string.make_hidden)); hiddenChip.setId(R.id.wifi_hidden); hiddenChip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Form current = forms.get("wifi"); if (current == null) return; current.hidden = !current.hidden; v.setSelected(current.hidden); } }); LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)); hp.bottomMargin = dp(12); form.group.addView(hiddenChip, hp); form.hiddenChip = hiddenChip;
    }
    /**
     * Contact picker button first, then the phone field under the key "number".
     */
    private void buildTelForm(Form form) { addPickContactButton(form, R.id.btn_pick_contact); addField(form, "number", "전화번호", "010-1234-5678", InputType.TYPE_CLASS_PHONE, false); }
    private void buildEmailForm(Form form) { addField(form, "address", "받는 사람", "someone@example.com", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT, false); addField(form, "subject", "제목(선택)", "제목", InputType.TYPE_CLASS_TEXT, false); addField(form, "body", "내용(선택)", "메일 본문", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true); }
    /**
     * Field keys are name, phone, email, org, address and note; the picker button comes before
     * them.
     */
    private void buildVcardForm(Form form) { addPickContactButton(form, R.id.btn_pick_contact_vcard); addField(form, "name", "이름", "홍길동", InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT, false); addField(form, "phone", "전화번호(선택)", "010-1234-5678", InputType.TYPE_CLASS_PHONE, false); addField(form, "email", "이메일(선택)", "someone@example.com", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT, false); addField(form, "org", "회사/소속(선택)", "Example Corp", InputType.TYPE_CLASS_TEXT, false); addField(form, "address", "주소(선택)", "서울시 …", InputType.TYPE_CLASS_TEXT, false); addField(form, "note", "메모(선택)", "메모", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true); }

    /**
     * Returns "" for url and for any unknown type, which tells buildPage to skip the help view.
     */
    private String helpFor(String type) {
        if ("text".equals(type)) return "긴 글도 담을 수 있습니다. 스캔하면 텍스트로 복사할 수 있습니다.";
        if ("wifi".equals(type)) return "와이파이에 바로 접속할 수 있는 QR 입니다. 비밀번호가 코드에 담기니 공유에 주의하세요.";
        if ("tel".equals(type)) return "스캔한 사람이 전화 걸기 버튼으로 바로 다이얼을 열 수 있습니다.";
        if ("email".equals(type)) return "메일 앱의 받는 사람·제목·본문이 미리 채워집니다.";
        if ("vcard".equals(type)) return "연락처 카드(vCard 3.0)로 만들어, 스캔한 사람이 연락처에 저장할 수 있게 합니다.";
        return "";
    }

    /** 생성 타입을 적용하고 해당 페이지의 결과 상태로 shared 핸들을 설정합니다. */
    public void selectType(String value) {
        // A null or unknown value falls back to "url"; if even that form is missing, nothing
        // changes. A chip is marked selected when its text equals the type's label from
        // PayloadBuilder.typeLabel.
        String target = value == null ? "url" : value; Form form = forms.get(target); if (form == null) { target = "url"; form = forms.get(target); } if (form == null) return; type = target; String label = PayloadBuilder.typeLabel(target); for (int i = 0; i < typeFlow.getChildCount(); i++) { View child = typeFlow.getChildAt(i); child.setSelected(child instanceof TextView && label.contentEquals(((TextView) child).getText())); }
        // Only the chosen page is VISIBLE; the others stay INVISIBLE, keeping their sizes in
        // pageArea.
        for (Form item : forms.values()) item.scroll.setVisibility(item == form ? View.VISIBLE : View.INVISIBLE);
        // The fields map is copied here, so fields added to form.fields later do not show up in
        // values() until the next selectType.
        fields.clear(); fields.putAll(form.fields); formCard = form.card; formTitle = form.title; formHelp = form.help; generate = form.generate; resultHost = form.resultHost; resultCard = form.resultCard; qrImage = form.qrImage; qrMeta = form.qrMeta;
        // Posts a fresh layout of the newly shown page.
        settle(form);
    }
    private void addLabel(Form form, String label) { TextView t = new TextView(getContext()); t.setText(label); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); t.setTypeface(null, Typeface.BOLD); t.setTextColor(getResources().getColor(R.color.text_secondary)); t.setPadding(0, 0, 0, dp(4)); form.group.addView(t, matchWrap()); }
    /**
     * Adds a bold label and an input, then registers the input under key; reusing a key replaces
     * the earlier map entry but leaves both views in the group.
     */
    private EditText addField(Form form, String key, String label, String hint, int inputType, boolean multiline) { addLabel(form, label); EditText e = createEdit(hint, inputType, multiline); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.bottomMargin = dp(12); form.group.addView(e, p); form.fields.put(key, e); return e; }
    /**
     * Multi-line inputs get at least 3 lines and text anchored at top-start; all others are forced
     * to a single line. If setInputType throws, plain text input is used.
     */
    private EditText createEdit(String hint, int inputType, boolean multiline) { EditText e = new EditText(getContext()); e.setHint(hint); e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); e.setTextColor(getResources().getColor(R.color.text)); e.setHintTextColor(getResources().getColor(R.color.text_secondary)); e.setBackgroundResource(R.drawable.bg_input); try {e.setInputType(inputType);}catch (Throwable t) { e.setInputType(InputType.TYPE_CLASS_TEXT); } e.setPadding(dp(12), dp(12), dp(12), dp(12)); e.setMinHeight(dp(48)); if (multiline) { e.setMinLines(3); e.setGravity(Gravity.TOP | Gravity.START); } else e.setSingleLine(true); return e; }
    /**
     * Adds three equal-weight chips 44dp high, with a 6dp gap after each except the last. Clicks
     * update the wifi form's security, and the row starts with index 0 (WPA/WPA2) selected.
     */
    private void addSecurityRow(final Form form) { LinearLayout row = new LinearLayout(getContext()); row.setOrientation(HORIZONTAL); for (int i=0;i<SECURITY_LABELS.length;i++) { final int index=i; TextView chip = optionChip(SECURITY_LABELS[i]); chip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Form f=forms.get("wifi"); if(f!=null) setSecurity(f,index); } }); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(44), 1); if (i<SECURITY_LABELS.length-1) p.setMarginEnd(dp(6)); row.addView(chip, p); form.securityOptions.add(chip);} LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.bottomMargin = dp(10); form.group.addView(row, p); setSecurity(form,0); }
    /**
     * Stores index even if it is out of range; in that case no chip shows as selected.
     */
    private void setSecurity(Form form,int index) { form.security=index; for(int i=0;i<form.securityOptions.size();i++) form.securityOptions.get(i).setSelected(i==index); }
    private TextView optionChip(String label) { TextView t = new TextView(getContext()); t.setText(label); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); t.setGravity(Gravity.CENTER); t.setMinHeight(dp(44)); t.setPadding(dp(10), dp(6), dp(10), dp(6)); t.setBackgroundResource(R.drawable.bg_chip); t.setTextColor(chipColors()); t.setClickable(true); t.setFocusable(true); return t; }
    /**
     * Passes the type current at click time, which is "tel" or "vcard" for the pages that have
     * this button.
     */
    private void addPickContactButton(Form form,int id) { Button b=new Button(getContext()); b.setId(id); b.setText(R.string.make_pick_contact); styleSecondary(b); b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if(listener!=null) listener.onPickContact(type()); } }); LinearLayout.LayoutParams p=matchWrap(); p.bottomMargin=dp(12); form.group.addView(b,p); }
    /**
     * Works only on the current page. It returns false when that page has no field for key; a null
     * value clears the field.
     */
    public boolean fillField(String key,String value) { Form form=forms.get(type); if(form==null||key==null) return false; EditText field=form.fields.get(key); if(field==null) return false; field.setText(value==null?"":value); return true; }
    /**
     * Calls selectType("wifi") before filling, so the shared handles point at the wifi page
     * afterwards. It then sets SSID, password, security chip and hidden chip, with null strings
     * written as empty text.
     */
    public boolean applyWifiInfo(WifiCodec.Info info) { if(info==null) return false; Form form=forms.get("wifi"); if(form==null) return false; selectType("wifi"); EditText ssid=form.fields.get("ssid"), pass=form.fields.get("password"); if(ssid==null||pass==null) return false; ssid.setText(info.ssid==null?"":info.ssid); pass.setText(info.password==null?"":info.password); setSecurity(form,securityIndexOf(info.security)); form.hidden=info.hidden; if(form.hiddenChip!=null) form.hiddenChip.setSelected(info.hidden); return true; }
    /**
     * Null or empty gives 2 (open), "WEP" gives 1, and "nopass" gives 2, all case-insensitive. Any
     * other value, such as "WPA" or "SAE", gives 0.
     */
    private static int securityIndexOf(String security) { if(security==null||security.length()==0) return 2; if("WEP".equalsIgnoreCase(security)) return 1; if("nopass".equalsIgnoreCase(security)) return 2; return 0; }
    /**
     * Reads text from the shared fields map, so it reflects the page shown last. On the wifi page
     * it adds "security" (index 1 becomes "WEP", 2 becomes "nopass", anything else "WPA") and
     * "hidden" as "true" or "false".
     */
    public Map<String,String> values() { Map<String,String> out=new LinkedHashMap<>(); for(Map.Entry<String,EditText> entry:fields.entrySet()) out.put(entry.getKey(),entry.getValue().getText().toString()); if("wifi".equals(type)) { Form form=forms.get("wifi"); int sec=form==null?0:form.security; out.put("security", sec==1?"WEP":sec==2?"nopass":"WPA"); out.put("hidden", form!=null&&form.hidden?"true":"false"); } return out; }
    public int securitySelection() { Form form=forms.get("wifi"); return form==null?0:form.security; }
    /**
     * Out-of-range indexes are clamped to 0, so -1 or 3 selects WPA/WPA2.
     */
    public void setSecuritySelection(int index) { Form form=forms.get("wifi"); if(form!=null) setSecurity(form,index<0||index>=SECURITY_LABELS.length?0:index); }
    public boolean hiddenNetwork() { Form form=forms.get("wifi"); return form!=null&&form.hidden; }
    /**
     * Updates both the stored flag and the chip so values() and the UI agree.
     */
    public void setHiddenNetwork(boolean hidden) { Form form=forms.get("wifi"); if(form==null) return; form.hidden=hidden; if(form.hiddenChip!=null) form.hiddenChip.setSelected(hidden); }
    /** 현재 타입의 결과만 보이게 하고 다른 타입의 QR 상태를 클리어합니다. */
    public void setResult(Bitmap b, String meta) { Form current=currentForm(); for(Form f:forms.values()) { if(f==current) continue; f.qrImage.setImageDrawable(null); f.resultCard.setVisibility(View.INVISIBLE); settle(f); } qrImage.setImageBitmap(b); qrMeta.setText(meta); resultCard.setVisibility(View.VISIBLE); resultCard.requestLayout(); resultHost.requestLayout(); settle(current); }
    /**
     * Posted so it runs after pending layout, once resultHost has its final top. It does nothing
     * if the card is hidden. Otherwise it scrolls so the host sits 8dp below the top: a host top
     * of 640 gives a target of 632, and results below 0 are clamped to 0.
     */
    public void scrollToResult() { final Form current=currentForm(); post(new Runnable() { @Override public void run() { if(current.resultCard.getVisibility()!=VISIBLE) return; int target=Math.max(0, current.resultHost.getTop() - dp(8)); current.scroll.smoothScrollTo(0, target); } }); }
    /** 다음 프레임에 해당 페이지를 즉시 측정·배치하도록 예약합니다. */
    private void settle(final Form form) { if (form == null) return; post(new Runnable() { @Override public void run() { layoutPageNow(form); } }); }
    /** 페이지 내용을 스크롤 영역의 현재 폭으로 즉시 측정하고 배치합니다. */
    private void layoutPageNow(Form form) {
        // A detached panel has no meaningful sizes, so nothing is done.
        if (!isAttachedToWindow()) return;
        // A page that has never been laid out has height 0; it is first sized to pageArea so its
        // width can be read below.
        if (form.scroll.getHeight() <= 0 && pageArea.getHeight() > 0) {
            form.scroll.measure(MeasureSpec.makeMeasureSpec(pageArea.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pageArea.getHeight(), MeasureSpec.EXACTLY));
            form.scroll.layout(0, 0, pageArea.getWidth(), pageArea.getHeight());
        }
        ScrollView scroll = form.scroll;
        int width = scroll.getWidth() - scroll.getPaddingLeft() - scroll.getPaddingRight();
        // Zero width means pageArea itself has no size yet; the next layout pass handles the page.
        if (width <= 0) return;
        LinearLayout content = form.content;
        // Marks every descendant stale, including Stack hosts, so the measure below recomputes the
        // whole tree instead of reusing cached sizes.
        forceLayoutTree(content);
        // Exact width and unbounded height let the content take its full natural height inside the
        // ScrollView.
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        content.layout(0, 0, width, content.getMeasuredHeight());
        // ScrollView.scrollTo clamps to the scroll range, so this pulls the offset back in range
        // after the content gets shorter.
        scroll.scrollTo(scroll.getScrollX(), scroll.getScrollY());
        scroll.invalidate();
    }
    /**
     * Recurses depth-first through every ViewGroup child.
     */
    private static void forceLayoutTree(View view) { if (view == null) return; view.forceLayout(); if (view instanceof ViewGroup) { ViewGroup group=(ViewGroup) view; for(int i=0;i<group.getChildCount();i++) forceLayoutTree(group.getChildAt(i)); } }
    /**
     * A res of 0 means no text is set here; callers set it afterwards.
     */
    private TextView text(Context c,int res,int sp,int style,int color) { TextView t=new TextView(c); if(res!=0) t.setText(res); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTypeface(null, style); t.setTextColor(getResources().getColor(color)); return t; }
    private void stylePrimary(Button b) { b.setTextColor(getResources().getColor(R.color.white)); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); b.setTypeface(null, Typeface.BOLD); b.setAllCaps(false); b.setMinHeight(dp(48)); b.setMinWidth(0); b.setPadding(dp(10), 0, dp(10), 0); b.setBackgroundResource(R.drawable.bg_button_primary); b.setStateListAnimator(null); }
    private void styleSecondary(Button b) { b.setTextColor(getResources().getColor(R.color.primary_dark)); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); b.setTypeface(null, Typeface.BOLD); b.setAllCaps(false); b.setMinHeight(dp(44)); b.setMinWidth(0); b.setPadding(dp(8), 0, dp(8), 0); b.setBackgroundResource(R.drawable.bg_button_secondary); b.setStateListAnimator(null); }
    private static LinearLayout.LayoutParams matchWrap() { return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); }
    /**
     * Weight 1 with zero width gives each button in the row an equal share of the width.
     */
    private LinearLayout.LayoutParams weightRow(int topDp,int endDp) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); p.topMargin=dp(topDp); p.setMarginEnd(dp(endDp)); return p; }
    /**
     * Returns 0 if the dimension cannot be read, so padding and sizes that depend on it collapse
     * to zero.
     */
    private int dim(int res) { try{ return getResources().getDimensionPixelSize(res);}catch(Throwable t){return 0;} }
    /**
     * Rounds half up: at density 2.625, 4dp is 10.5 + 0.5 = 11px.
     */
    private int dp(float value) { return (int)(value*density + 0.5f); }
}
