/*
 * AlertDialog whose positive and negative buttons call their listeners without dismissing the
 * dialog, so each listener decides when to close it. The listeners are stored when set and rebound
 * onto the real button views in show(), once those views exist.
 */
package com.example.zhibaoteacher.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 提示框: 点按钮后不自动关闭，由按钮的监听dismiss
 */
public class BaseDialog extends AlertDialog {
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public BaseDialog(Context context) {
        super(context);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        positiveListener = listener;
        setButton(BUTTON_POSITIVE, text, listener);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        negativeListener = listener;
        setButton(BUTTON_NEGATIVE, text, listener);
    }

    @Override
    public void show() {
        // getButton only returns views after the dialog has been created, so the rebinding must
        // come after super.show().
        super.show();
        keepOpen(BUTTON_POSITIVE, positiveListener);
        keepOpen(BUTTON_NEGATIVE, negativeListener);
    }

    private void keepOpen(final int which, final DialogInterface.OnClickListener listener) {
        // A button whose listener is null keeps AlertDialog's own click handling, which dismisses
        // the dialog.
        if (listener == null) {
            return;
        }
        getButton(which).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(BaseDialog.this, which);
            }
        });
    }
}
