/*
 * Shows the watch holder passed as the "holderBean" extra: its head image, its name and its SIM
 * number. The call button dials that SIM. With no holder the screen closes at once, so onClick can
 * rely on mHolder being set.
 */
package com.brasavel.capsule.ui.call;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.utils.ToastUtil;

/**
 * Shows the chosen watch with its SIM number and phones that number.
 */
public class CallActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.call_head_image)
    private ImageView mHeadImg;
    @ViewInject(R.id.call_tv_name)
    private TextView mNameTv;
    @ViewInject(R.id.call_tv_sim)
    private TextView mSimTv;

    private HolderBean mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_call, R.string.callPhone);
        // Injection must run after setContentView and before the views are filled in below.
        ViewUtils.inject(this);
        mHolder = (HolderBean) getIntent().getSerializableExtra("holderBean");
        // Finishing and returning here keeps the lines below from using a null holder.
        if (mHolder == null) {
            finish();
            return;
        }
        mHolder.showHeadOnImageView(this, mHeadImg);
        mNameTv.setText(mHolder.getName());
        mSimTv.setText(mHolder.getSim());
    }

    @Override
    @OnClick(R.id.call_btn_call)
    public void onClick(View v) {
        String sim = mHolder.getSim();
        // A null or empty SIM shows a toast instead of dialing a bare "tel:". ACTION_CALL places
        // the call directly, without a dialer screen, and needs the CALL_PHONE permission.
        if (!TextUtils.isEmpty(sim)) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sim)));
        } else {
            ToastUtil.show(this, getString(R.string.locationNoPhone));
        }
    }
}
