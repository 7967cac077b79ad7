/*
 * Shows an SOS alert dialog for the device given by the holderId extra, naming it when the local
 * DB has that device. The user can close it or jump to that device's chat, and both buttons finish
 * the dialog. Touching outside does not dismiss it.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.chat.ChatActivity;

public class SOSDialogActivity extends Activity {

    @ViewInject(R.id.tv_message)
    private TextView tv_message;
    private long holderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_baidu_sos_dialog);
        ViewUtils.inject(this);
        setFinishOnTouchOutside(false);

        // The id defaults to 0 when the extra is absent; the message text is filled in only if the
        // DB holds that device.
        holderId = getIntent().getLongExtra("holderId", 0);
        HolderBean bean = DBAdapter.getHolderById(this, holderId);
        if (bean != null) {
            String message = String.format(
                    getString(R.string.sosDialogMessage), bean.getName());
            tv_message.setText(message);
        }
    }

    @OnClick({ R.id.btn_close, R.id.btn_look })
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_close:
            finish();
            break;
        case R.id.btn_look:
            Intent intent = new Intent(this, ChatActivity.class);
            // The same holderId is passed on so chat opens for the alerting device, and the dialog
            // then finishes instead of staying behind.
            intent.putExtra("holderId", holderId);
            startActivity(intent);
            finish();
            break;
        default:
            break;
        }
    }
}
