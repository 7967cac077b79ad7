/*
 * Input field with a border and a left icon that switch between a normal look and a focused look.
 * The icon pair is chosen by an integer type. The type is read from the XML attribute type
 * (default 1, the email icons) or passed to setLeftImg. onFocusChanged swaps both the background
 * and the icon, and sets the horizontal padding again each time. Types outside 1 to 6, including
 * the 0 left by the one-argument constructor, leave both icons null, so no left icon is drawn.
 */
package com.brasavel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.brasavel.capsule.R;
import com.brasavel.utils.CommonUtils;

public class EditTextWithBorder extends EditText {

    /**
     * 输入框左边不同的类型图片
     * 
     * 邮箱，num=1，邮箱图标<br>
     * 密码，num=2，密码图标<br>
     * 昵称，num=3，昵称图标<br>
     * 电话，num=4，电话图标<br>
     * 验证码,num=5，验证码图标<br>
     * 二维码,num=6,二维码图标<br>
     * 与值对应，其中验证码输入框右边如果有倒计时按钮的话，请自行处理。<br>
     * 然后需要监听输入框的内容是否为空来控制倒计时按钮的状态
     * 
     */
    public static final int EMAIL = 1;
    /**
     * Types are consecutive: PASSWORD is 2, NICKNAME 3, NUMBER 4, VERIFY_CODE 5 and QR_CODE 6.
     * These are the values matched against the type attribute.
     */
    public static final int PASSWORD = EMAIL + 1;
    public static final int NICKNAME = PASSWORD + 1;
    public static final int NUMBER = NICKNAME + 1;
    public static final int VERIFY_CODE = NUMBER + 1;
    public static final int QR_CODE = VERIFY_CODE + 1;

    private static final String TAG = "EditTextWithDel";
    private Drawable normal, choose;

    /**
     * Horizontal padding in dp on both sides, converted with CommonUtils.dip2px each time it is
     * applied.
     */
    private int space = 20;
    private int type = 0;
    private final int DEFAULT_TYPE = 1;
    private Context context;

    public EditTextWithBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray tArray = context.obtainStyledAttributes(attrs,
                R.styleable.EditTextWithBorder);
        type = tArray.getInteger(R.styleable.EditTextWithBorder_type, DEFAULT_TYPE);
        // The TypedArray is recycled only after the type has been read, because it cannot be used
        // after recycle.
        tArray.recycle();
        init();
    }

    public EditTextWithBorder(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        setBackgroundResource(com.wxb.doki.R.drawable.shape_edt_login_nomal);
        // normal has not been assigned yet at this point, so this call shows no icon. setLeftImg
        // below sets the real one.
        setCompoundDrawablesWithIntrinsicBounds(normal, null, null, null);
        setLeftImg(context, type);
    }

    /**
     * Replaces both stored icons and shows the normal one at once, even when the field has focus;
     * the focused icon appears only on the next focus change. An unknown type keeps whichever
     * icons were stored before.
     */
    public void setLeftImg(Context context, int type) {
        switch (type) {
        case EMAIL:
            normal = (context.getResources()
                    .getDrawable(com.wxb.doki.R.drawable.icon_input_email));
            choose = (context.getResources()
                    .getDrawable(com.wxb.doki.R.drawable.icon_input_email_choose));
            break;
        case PASSWORD:
            normal = (context.getResources()
                    .getDrawable(com.wxb.doki.R.drawable.icon_input_password));
            choose = (context.getResources()
                    .getDrawable(com.wxb.doki.R.drawable.icon_input_password_checked));
            break;
        case NICKNAME:
            normal = (context.getResources()
                    .getDrawable(com.wxb.doki.R.drawable.icon_input_nickname));
            choose = (context.getResources()
                    .getDrawable(com.wxb.doki.R.drawable.icon_input_nickname_checked));
            break;
        case NUMBER:
            normal = (context.getResources()
                    .getDrawable(com.wxb.doki.R.drawable.icon_input_phonenum));
            choose = (context.getResources()
                    .getDrawable(com.wxb.doki.R.drawable.icon_input_phonenum_checked));
            break;
        case VERIFY_CODE:
            normal = (context.getResources()
                    .getDrawable(com.wxb.doki.R.drawable.icon_input_yzm));
            choose = (context.getResources()
                    .getDrawable(com.wxb.doki.R.drawable.icon_input_yzm_checked));
            break;
        case QR_CODE:
            normal = (context.getResources()
                    .getDrawable(com.wxb.doki.R.drawable.icon_follow_device_blue));
            choose = (context.getResources()
                    .getDrawable(com.wxb.doki.R.drawable.icon_follow_device_yellow));
            break;

        default:
            break;
        }

        setCompoundDrawablesWithIntrinsicBounds(normal, null, null, null);
        setCompoundDrawablePadding(CommonUtils.dip2px(context, 10));
        setPadding(CommonUtils.dip2px(context, space), 0,
                CommonUtils.dip2px(context, space), 0);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Padding is applied again after each background change, since setting a background
        // drawable can replace the view's padding with the drawable's own.
        if (focused) {
            setBackgroundResource(com.wxb.doki.R.drawable.shape_edt_login_checked);
            setCompoundDrawablesWithIntrinsicBounds(choose, null, null, null);
            setPadding(CommonUtils.dip2px(context, space), 0,
                    CommonUtils.dip2px(context, space), 0);
            Log.i("test", "获得焦点");
        } else {
            setBackgroundResource(com.wxb.doki.R.drawable.shape_edt_login_nomal);
            setCompoundDrawablesWithIntrinsicBounds(normal, null, null, null);
            setPadding(CommonUtils.dip2px(context, space), 0,
                    CommonUtils.dip2px(context, space), 0);
            Log.i("test", "失去");
        }

    }
}
