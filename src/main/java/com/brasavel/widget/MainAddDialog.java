/*
 * Pop-up menu dialog with two entries, each of which opens a screen and then closes the dialog.
 * Adding a device starts AddCapsuleActivity; inviting family starts InviteFamilyActivity. Every
 * constructor inflates the same layout through createDialog and then calls the init hook. The
 * window is made transparent, right-aligned, wrap-sized and shifted up by 200 dp.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brasavel.capsule.ui.InviteFamilyActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.CommonUtils;
import com.wxb.doki.R;

/**
 * 自定义的Dialog 两个选项：添加设备、邀请家人
 * 
 *
 */
public abstract class MainAddDialog extends Dialog implements View.OnClickListener {
    /**
     * Holds the context used for the dp conversion in createDialog and for starting activities in
     * onClick. Each constructor assigns it before createDialog runs, because createDialog reads
     * it.
     */
    private Context mContext;

    /** 提示文本 */
    protected TextView titleTV;

    protected void init() {
    }

    /**
     * Title clicks reach onClick, which handles only the two menu entries, so this class itself
     * never calls onTitleClick.
     */
    public void setTitleClickable(boolean clickable) {
        titleTV.setClickable(clickable);
        if (clickable) {
            titleTV.setOnClickListener(this);
        }
    }

    protected void onTitleClick() {
    };

    public MainAddDialog(Context context) {
        super(context);
        mContext=context;
        createDialog("", "");
        init();
    }

    public MainAddDialog(Context context, String msg, String btn) {
        super(context);
        mContext=context;
        createDialog(msg, btn);
        init();
    }

    public MainAddDialog(Context context, int msg, int btn) {
        super(context);
        mContext=context;
        createDialog(context.getString(msg), context.getString(btn));
        init();
    }

    private void createDialog(String msg, String btn) {
        // no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.main_add_dialog, null);
        // add device
        TextView tv_add_device = (TextView) view.findViewById(R.id.tv_add_device);
        // invite family
        TextView tv_invite_family = (TextView) view.findViewById(R.id.tv_invite_family);

        // click listener
        tv_add_device.setOnClickListener(this);
        tv_invite_family.setOnClickListener(this);
        setContentView(view);

        Window dialogWindow = getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.setGravity(Gravity.RIGHT);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // With gravity RIGHT and no vertical gravity, y offsets the window from its vertically
        // centred position, so the negative value moves it 200 dp upward.
        lp.y=CommonUtils.dip2px(mContext, -200);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        Intent intent=null;
        // Each entry starts its activity from mContext and then dismisses the dialog. Clicks from
        // any other view fall through with no effect.
        switch (v.getId()) {
        case R.id.tv_add_device:
            intent= new Intent(mContext, AddCapsuleActivity.class);
            mContext.startActivity(intent);
            this.dismiss();
            break;
        case R.id.tv_invite_family:
            intent= new Intent(mContext, InviteFamilyActivity.class);
            mContext.startActivity(intent);
            this.dismiss();
            break;
        }
    }
}
