// Stand-in for the khoiron ActionSheet library, which no registry serves: a dialog with the title,
// one line per option and a cancel line. Tapping an option calls the callback with its text and
// position, then closes the dialog.
package com.khoiron.actionsheets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.khoiron.actionsheets.callback.ActionSheetCallBack;

import java.util.List;

public class ActionSheet {
    private final Context context;
    private final List<String> data;
    private String title = "";
    private String cancelTitle = "Cancel";
    private int colorTitle = Color.GRAY, colorCancel = Color.BLUE, colorData = Color.BLUE;
    private int fontTitle, fontData, fontCancel;

    public ActionSheet(Context context, List<String> data) {
        this.context = context;
        this.data = data;
    }

    public ActionSheet setTitle(String title) { this.title = title; return this; }
    public ActionSheet setCancelTitle(String cancelTitle) { this.cancelTitle = cancelTitle; return this; }
    public ActionSheet setColorTitle(int color) { colorTitle = color; return this; }
    public ActionSheet setColorTitleCancel(int color) { colorCancel = color; return this; }
    public ActionSheet setColorData(int color) { colorData = color; return this; }
    public ActionSheet setFontTitle(int font) { fontTitle = font; return this; }
    public ActionSheet setFontData(int font) { fontData = font; return this; }
    public ActionSheet setFontCancelTitle(int font) { fontCancel = font; return this; }

    private TextView line(String text, int color, int font) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        if (font != 0) view.setTypeface(ResourcesCompat.getFont(context, font));
        return view;
    }

    public void create(ActionSheetCallBack callBack) {
        Dialog dialog = new Dialog(context);
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        sheet.addView(line(title, colorTitle, fontTitle));
        for (int i = 0; i < data.size(); i++) {
            final int position = i;
            TextView option = line(data.get(i), colorData, fontData);
            option.setOnClickListener(v -> {
                dialog.dismiss();
                callBack.data(data.get(position), position);
            });
            sheet.addView(option);
        }
        TextView cancel = line(cancelTitle, colorCancel, fontCancel);
        cancel.setOnClickListener(v -> dialog.dismiss());
        sheet.addView(cancel);
        dialog.setContentView(sheet);
        dialog.show();
    }
}
