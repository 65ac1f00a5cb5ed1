// Stand-in for the khoiron ActionSheet library, which no registry serves (see ActionSheet).
package com.khoiron.actionsheets.callback;

public interface ActionSheetCallBack {
    void data(String data, int position);
}
