package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Dialog that shows a caller-built content view in the given theme; the caller wires its buttons.
 */
public class MessageDialog extends Dialog {

	public MessageDialog(Context context, int theme, View content) {
		super(context, theme);
		setContentView(content);
		setCanceledOnTouchOutside(true);
	}
}
