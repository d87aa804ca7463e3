/*
 * Shows a parsed scan as a dialog: kind and title, the detail rows and any warning, with a copy
 * button and the content's action (open, dial, mail, add contact, check a lotto ticket, join a
 * Wi-Fi network).
 */
package com.dallanix.shqr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.dallanix.shqr.core.ParsedContent;
import com.dallanix.shqr.core.VCardCodec;
import com.dallanix.shqr.core.WifiCodec;

import java.util.Map;

final class ResultDialog {

    private ResultDialog() {}

    static AlertDialog show(final Activity activity, final ParsedContent c, DialogInterface.OnDismissListener onDismiss) {
        StringBuilder msg = new StringBuilder();
        if (c.subtitle != null && c.subtitle.length() > 0) msg.append(c.subtitle).append("\n\n");
        for (Map.Entry<String, String> row : c.details.entrySet()) {
            msg.append(row.getKey()).append(": ").append(row.getValue()).append('\n');
        }
        if (c.warning != null) msg.append("\n⚠ ").append(c.warning);
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(c.kindLabel() + " · " + c.title)
                .setMessage(msg.toString().trim())
                .setNeutralButton("복사", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { copy(activity, c.raw); }
                })
                .setNegativeButton("닫기", null);
        final WifiCodec.Info wifi = ParsedContent.KIND_WIFI.equals(c.kind) ? WifiCodec.parse(c.raw) : null;
        if (wifi != null) {
            b.setPositiveButton("와이파이 연결", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { WifiConnector.connect(activity, wifi); }
            });
        } else if (c.actionLabel != null) {
            b.setPositiveButton(c.actionLabel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { act(activity, c); }
            });
        }
        AlertDialog dialog = b.create();
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
        return dialog;
    }

    static void act(Activity activity, ParsedContent c) {
        if (ParsedContent.KIND_LOTTO.equals(c.kind) && activity instanceof MainActivity) {
            ((MainActivity) activity).checkLotto(c.raw);
            return;
        }
        Intent intent;
        if (ParsedContent.KIND_VCARD.equals(c.kind)) {
            VCardCodec.Parsed v = VCardCodec.parse(c.raw);
            intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, v.displayName());
            if (v.phones.size() > 0) intent.putExtra(ContactsContract.Intents.Insert.PHONE, v.phones.get(0));
            if (v.emails.size() > 0) intent.putExtra(ContactsContract.Intents.Insert.EMAIL, v.emails.get(0));
            if (v.fields.containsKey("ORG")) intent.putExtra(ContactsContract.Intents.Insert.COMPANY, v.fields.get("ORG"));
            if (v.fields.containsKey("ADR")) intent.putExtra(ContactsContract.Intents.Insert.POSTAL, v.fields.get("ADR").replace(";", " ").trim());
            if (v.fields.containsKey("NOTE")) intent.putExtra(ContactsContract.Intents.Insert.NOTES, v.fields.get("NOTE"));
        } else if (c.actionUri != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.actionUri));
        } else {
            return;
        }
        start(activity, intent);
    }

    /** Starts the intent, or says that no app can handle it. */
    static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /** Puts the text on the clipboard and says so. */
    static void copy(Activity activity, String text) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("SHQR", text == null ? "" : text));
        Toast.makeText(activity, "복사했습니다", Toast.LENGTH_SHORT).show();
    }
}
