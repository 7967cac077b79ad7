/*
 * Shows a SIM holder's phone usage and payment orders, and opens the recharge screen. The holder
 * comes from the launching intent; each resume requests usage and orders for that holder, and the
 * answer arrives in onApiResult, which stores the usage, order list and balance and refreshes the
 * views. Usage figures sit in a header view added to the order ListView, and DataAdapter renders
 * each order beneath it. The charge button passes the last loaded balance on to
 * ChargeOptionActivity.
 */
package com.brasavel.capsule.ui.charge;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ChargeDataBean;
import com.brasavel.capsule.bean.ChargeOrderBean;
import com.brasavel.capsule.bean.ChargeUsageBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ImageUtils;
import com.brasavel.widget.CircleImageView;

import java.util.List;

public class ChargeHistoryActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.charge_history_user_image)
    private CircleImageView headView;

    @ViewInject(R.id.charge_history_user_name)
    private TextView tvName;

    @ViewInject(R.id.charge_history_user_number)
    private TextView tvNumber;

    @ViewInject(R.id.charge_history_charge_btn)
    private Button btnCharge;

    @ViewInject(R.id.charge_history_order_list)
    private ListView listView;

    /**
     * Reads orderList straight from the activity, so notifyDataSetChanged is enough to redraw
     * after a new list is stored.
     */
    private DataAdapter adapter;

    private String TAG = ChargeHistoryActivity.class.getSimpleName();

    /**
     * Latest usage from the server; null until the first successful load, and left unchanged if a
     * reply has no data bean.
     */
    private ChargeUsageBean usage;

    private HolderBean holder;

    private List<ChargeOrderBean> orderList;

    @ViewInject(R.id.charge_history_usage_date)
    private TextView tvDate;

    @ViewInject(R.id.charge_history_account_balance)
    private TextView tvBalance;

    @ViewInject(R.id.charge_history_month_left_GPRS)
    private TextView tvLeftGPRS;

    @ViewInject(R.id.charge_history_month_use_GPRS)
    private TextView tvUseGPRS;

    @ViewInject(R.id.charge_history_month_left_voice)
    private TextView tvLeftVoice;

    @ViewInject(R.id.charge_history_month_use_voice)
    private TextView tvUseVoice;

    @ViewInject(R.id.charge_history_income_call_fee)
    private TextView tvIncomeCallFee;

    @ViewInject(R.id.charge_history_gprs_detail)
    private TextView tvGPRSDetail;

    @ViewInject(R.id.charge_history_voice_detail)
    private TextView tvVoiceDetail;

    /**
     * Starts at 0.0 and keeps that value until a reply carries usage, so the charge button sends
     * 0.0 before then.
     */
    private double balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two-argument setContentView comes from BaseActivity and takes the layout and a title
        // string.
        setContentView(R.layout.act_charge_history, R.string.chargeService);
        // Binds the @ViewInject fields; the usage TextViews are bound again in addHeaderView.
        ViewUtils.inject(this);

        // Null when the intent has no "holderBean" extra; then the holder info stays empty and
        // onResume sends no request.
        holder = (HolderBean) getIntent().getSerializableExtra("holderBean");
        // Must run before initView, because initView calls setAdapter and the header has to be
        // added to the ListView first.
        addHeaderView();

        initView();
        showHolderInfo();
    }

    private void initView() {
        tvDate.setText("");
        tvBalance.setText("");
        tvLeftGPRS.setText("");
        tvUseGPRS.setText("");
        tvLeftVoice.setText("");
        tvUseVoice.setText("");
        tvIncomeCallFee.setText("");
        tvGPRSDetail.setText("");
        tvVoiceDetail.setText("");
        adapter = new DataAdapter();
        listView.setAdapter(adapter);
    }

    private void addHeaderView() {
        View view = LayoutInflater.from(this).inflate(R.layout.charge_list_header, null);
        // Points the usage fields at views inside the inflated header, replacing whatever
        // injection gave them, so showData writes into the list header.
        tvDate = (TextView) view.findViewById(R.id.charge_history_usage_date);
        tvBalance = (TextView) view.findViewById(R.id.charge_history_account_balance);
        tvLeftGPRS = (TextView) view.findViewById(R.id.charge_history_month_left_GPRS);
        tvUseGPRS = (TextView) view.findViewById(R.id.charge_history_month_use_GPRS);
        tvLeftVoice = (TextView) view.findViewById(R.id.charge_history_month_left_voice);
        tvUseVoice = (TextView) view.findViewById(R.id.charge_history_month_use_voice);
        tvIncomeCallFee = (TextView) view.findViewById(R.id.charge_history_income_call_fee);
        tvGPRSDetail = (TextView) view.findViewById(R.id.charge_history_gprs_detail);
        tvVoiceDetail = (TextView) view.findViewById(R.id.charge_history_voice_detail);
        listView.addHeaderView(view);
    }

    private void showHolderInfo() {
        if(holder != null) {
            tvName.setText(holder.getName());
            tvNumber.setText(holder.getSim());
            ImageUtils.displayImage(this, headView, holder.getAvatar());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the data refreshes on return from ChargeOptionActivity.
        if(holder != null)
            SWHttpApi.getCallUsageAndOrderList(this, holder.getHolderId());
    }

    @Override
    @OnClick(R.id.charge_history_charge_btn)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.charge_history_charge_btn:
                Intent intent = new Intent(this, ChargeOptionActivity.class);
                // Sent as a double extra under "balance".
                intent.putExtra("balance", balance);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
        if(success) {
            switch (apiInt) {
                case GET_CALL_USAGE:
                    // For GET_CALL_USAGE the payload is a ChargeDataBean; any other API result is
                    // ignored here.
                    ChargeDataBean chargeDataBean = (ChargeDataBean) result.getObject();
                    if(chargeDataBean != null) {
                        usage = chargeDataBean.getUsageInfo();
                        orderList = chargeDataBean.getOrderList();
                        // showData reads usage, so usage must be stored first.
                        showData();
                        // If usage is null the old balance is kept rather than reset.
                        if(usage != null)
                            balance = usage.getBalance();
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    private void showData() {
        if(usage != null) {
            String date = usage.getCurrentDate();
            // Each figure is joined to its unit string; a balance of 12.5 becomes "12.5" followed
            // by the chargeRMBUnit text.
            String balance = usage.getBalance() + getString(R.string.chargeRMBUnit);
            String leftGPRS = usage.getTariffData() + getString(R.string.chargeGPRSUnit);
            String useGPRS = usage.getUsageData() + getString(R.string.chargeGPRSUnit);
            String leftVoice = usage.getTariffVoice() + getString(R.string.chargeVoiceUnit);
            String useVoice = usage.getUsageVoice() + getString(R.string.chargeVoiceUnit);
            // The income call fee text is built from the getCallerId value.
            String incomeFee = usage.getCallerId() + getString(R.string.chargeIncomeCallFeeUnit);

            tvDate.setText(date);
            tvBalance.setText(balance);
            tvLeftGPRS.setText(leftGPRS);
            tvUseGPRS.setText(useGPRS);
            tvLeftVoice.setText(leftVoice);
            tvUseVoice.setText(useVoice);
            tvIncomeCallFee.setText(incomeFee);
            String GPRSFormat = getString(R.string.chargeGPRSDetail);
            // Both values are passed to the format as strings; tariff data 500 and overage 20 give
            // format(GPRSFormat, "500", "20").
            String GPRSDetail = String.format(GPRSFormat, "" + usage.getTariffData(), "" + usage.getOverData());
            tvGPRSDetail.setText(GPRSDetail);
            String voiceFormat = getString(R.string.chargeVoiceDetail);
            String VoiceDetail = String.format(voiceFormat, "" + usage.getTariffVoice(), "" + usage.getOverVoice());
            tvVoiceDetail.setText(VoiceDetail);
        } else {
            // Only the date is cleared when usage is null; the other header texts keep their
            // previous values.
            tvDate.setText("");
        }
    }

    /**
     * @category Define the Data Adapter
     */
    class DataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // An order list that is null (before the first load or in a reply without one) shows
            // as zero rows under the header.
            return orderList != null ? orderList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values; getView reads orderList directly by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This local ViewHolder hides the activity's HolderBean field of the same name inside
            // getView.
            ViewHolder holder;
            // A new row inflates its views and stores them in a tag; a recycled row reuses the
            // tagged holder.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ChargeHistoryActivity.this).inflate(R.layout.act_charge_history_item, null);

                holder.time = (TextView) convertView.findViewById(R.id.charge_history_item_time);
                holder.detail = (TextView) convertView.findViewById(R.id.charge_history_item_detail);
                holder.state = (TextView) convertView.findViewById(R.id.charge_history_item_state);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            long date = orderList.get(position).getPaymentDate();
            // A payment date of 0 shows a blank time, and the text is cleared so a recycled row
            // drops its old date.
            if(date != 0)
                holder.time.setText(CommonUtils.formatDate(ChargeHistoryActivity.this, date));
            else
                holder.time.setText("");
            holder.detail.setText(orderList.get(position).getSubject());
            // Only trade status 1 gets the paid label; every other status clears the field for the
            // same recycling reason.
            if(orderList.get(position).getTradeStatus() == 1) {
                holder.state.setText(getString(R.string.chargeOrderPaid));
            } else {
                holder.state.setText("");
            }

            return convertView;
        }

        class ViewHolder {
            TextView time;
            TextView detail;
            TextView state;
        }

    }

    private void log(String text) {
        Log.e(TAG, text);
    }

}
