/*
 * Lets the user top up a device account, either by picking a package (one or two years times type
 * 1–3) or by picking a free amount from a server-supplied list shown in a ChargeDialog, and then
 * paying with the account balance, Alipay or WeChat. Each selection updates static fields
 * (totalPrice, PACKAGE_YEAR, PACKAGE_TYPE, PAY_TYPE) that sendPayRequest reads later. Server
 * replies all arrive through onApiResult: the amount list builds the dialog, tariff info fills the
 * package views and the total, and trade creation stores tradeNo and chargeDetail. After a trade
 * is created, the screen either starts a third-party payment or opens ChargeQueryActivity. A
 * broadcast with COMPLETE_ACTION finishes the screen.
 */
package com.brasavel.capsule.ui.charge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ChargePackageInfoBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PayAlipayBean;
import com.brasavel.capsule.bean.PayWechatBean;
import com.brasavel.capsule.bean.PriceBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.WechatPayBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ChargeDialog;
import com.brasavel.widget.CircleImageView;

import java.util.List;
import java.util.Locale;

public class ChargeOptionActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Tag used by log(), which writes at error level.
	 */
	private String TAG = "ChargeOptionActivity";

	/*************************/
	@ViewInject(R.id.Layout_charge_baby_info)
	private RelativeLayout layoutBabyInfo;
	@ViewInject(R.id.layout_charge_charge_info)
	private LinearLayout layoutChargeInfo;
	/*************************/

	/*************************/
	@ViewInject(R.id.charge_history_user_image)
	private CircleImageView headImage;
	@ViewInject(R.id.charge_history_user_name)
	private TextView name;
	@ViewInject(R.id.charge_history_user_number)
	private TextView number;
	/*************************/

	/*************************/
	@ViewInject(R.id.tv_charge_baby_info)
	private TextView tvBabyInfo;// 婴儿信息(名称+设备数字编号)
	@ViewInject(R.id.charge_option_textView)
	private TextView tvChargeOption;// 更多档位(或选中的档位)
	@ViewInject(R.id.charge_balance)
	private TextView tvBalance;// 余额

	@ViewInject(R.id.charge_pay_confirm_btn)
	private Button btnPayConfirm;
	/*************************/

	/*************************/
	@ViewInject(R.id.charge_package_year1)
	private Button btnPackageOneYear;// 一年
	@ViewInject(R.id.charge_package_year2)
	private Button btnPackageTwoYear;// 两年

	@ViewInject(R.id.charge_package1)
	private Button btnPackage1;// 套餐A
	@ViewInject(R.id.charge_package2)
	private Button btnPackage2;// 套餐B
	@ViewInject(R.id.charge_package3)
	private Button btnPackage3;// 套餐C
	/*************************/

	/*************************/
	@ViewInject(R.id.charge_package_info_total_price)
	private TextView tvTotalPrice; // 总价
	@ViewInject(R.id.charge_package_info_month_price)
	private TextView tvMonthPrice; // 月租
	@ViewInject(R.id.charge_package_info_net_length)
	private TextView tvNetLength; // 上网时长

	@ViewInject(R.id.charge_package_info_contain1)
	private TextView tvContain1; // 包含1
	@ViewInject(R.id.charge_package_info_contain2)
	private TextView tvContain2; // 包含2
	@ViewInject(R.id.charge_package_info_contain3)
	private TextView tvContain3; // 包含3
	/*************************/

	/*************************/
	@ViewInject(R.id.charge_pay_by_account_iv)
	private ImageView imgPayByAccount;
	@ViewInject(R.id.charge_pay_type0)
	private ImageView imgPayType1;
	@ViewInject(R.id.charge_pay_type1)
	private ImageView imgPayType2;
	/*************************/

	/*************************/
	@ViewInject(R.id.charge_package_info_layout)
	private LinearLayout packageInfoLayout;
	@ViewInject(R.id.charge_package_tip_layout)
	private LinearLayout packageTipLayout;

	@ViewInject(R.id.layout_charge_more_option)
	private RelativeLayout moreOptionView;

	@ViewInject(R.id.charge_option_check_box)
	private CheckBox checkBox;
	/*************************/

	// 充值成功之后的广播
	private ChargeCompleteReceiver receiver;
	/**
	 * Only intents with this action make ChargeCompleteReceiver finish the activity.
	 */
	private static final String COMPLETE_ACTION = "action.charge.complete";

	/*************************/
	private boolean isAccountCheck = true; // 是否使用余额支付
	
	/**
	 * Set by sendPayRequest and read when the trade reply arrives; false means the balance alone
	 * covers the total, so no Alipay or WeChat screen is started.
	 */
	private boolean needPay = true; // 是否需要第三方支付
	
	/**
	 * Set by updateSelectPrice on the amount path or by setPackageInfo on the package path; a
	 * value of zero or less makes sendPayRequest refuse. The field is static, so it outlives an
	 * instance, which is why onCreate resets it.
	 */
	private static double totalPrice; // 充值总金额
	/**
	 * -1 means no year is chosen; otherwise the value is 1 or 2.
	 */
	private static int PACKAGE_YEAR; // 套餐年限
	/**
	 * -1 means no type is chosen; otherwise the value is 1, 2 or 3.
	 */
	private static int PACKAGE_TYPE; // 套餐类型(1/2/3,A/B/C)
	/**
	 * -1 means none; 0 selects Alipay and 1 selects WeChat, matching the charge_pay_type0/1 image
	 * ids.
	 */
	private static int PAY_TYPE; // 支付方式

	/**
	 * Read from the "balance" intent extra, defaulting to 0.0, which blocks balance payment in
	 * updateAccountView.
	 */
	private static double balance; // 帐号余额(元)
	/*************************/

	/** 详单生成需要 **/
	private int chargeWay = 0;// 当前的充值方式(套餐1/更多档位2)
	/**
	 * Filled by the GET_RECHARGE_AMOUNT reply; it is only used to build priceArray.
	 */
	private List<PriceBean> priceList = null;
	/**
	 * Null until the amount list arrives, so tapping the more-options row does nothing before
	 * then.
	 */
	private ChargeDialog dialog;
	/**
	 * Holds the amounts in the same order as priceList, so a dialog wheel index maps directly to a
	 * price.
	 */
	private double[] priceArray;
	/**
	 * Taken from App in showHolderInfo; its id is sent with createTrade.
	 */
	private HolderBean holder;

	/*************************/
	public static String tradeNo; // 交易流水号
	public static String chargeDetail; // 充值详情，历史详情显示
	/*************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_charge_option, R.string.chargeForCharge);
		ViewUtils.inject(this);

		// Clears any total left by a previous instance, because the field is static.
		totalPrice = 0.0;
		// Must be read before initView, which formats it into the balance label.
		balance = this.getIntent().getDoubleExtra("balance", 0.0);

		initView();
		registerReceiver();

		showHolderInfo();
		// Shows the charge layout and hides the baby info layout.
		setChargeState(true);
		// isAccountCheck starts as true, so this toggle turns balance payment off and shows the
		// unselected icon.
		updateAccountView();
		// This call is asynchronous; the reply builds priceArray and the dialog in onApiResult.
		SWHttpApi.getRechargeAmount(this);
	}

	private void initView() {
		setChargeInPackageState(false);
		resetPackageView();

		String str_balance_format = this.getResources().getString(
				R.string.chargeBalanceFormat);
		// The balance is joined to an empty string before formatting, so 12.5 is shown as "12.5".
		String str_balance = String.format(str_balance_format, "" + balance);
		tvBalance.setText(str_balance);
	}

	/**
	 * Registers the receiver with an action filter; the matching unregister happens in onDestroy.
	 */
	private void registerReceiver() {
		receiver = new ChargeCompleteReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(COMPLETE_ACTION);
		this.registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 重置套餐信息界面
	 */
	private void resetPackageView() {
		// -1 makes getPackageType return 0. It also means no button matches in the three view
		// loops, whose indices run 1–2, 1–3 and 0–1.
		PACKAGE_YEAR = -1;
		PACKAGE_TYPE = -1;
		PAY_TYPE = -1;

		setPackageYearView(PACKAGE_YEAR);
		setPackageTypeView(PACKAGE_TYPE);
		setPayTypeView(PAY_TYPE);

		tvTotalPrice.setText("");
		tvMonthPrice.setText("");
		tvNetLength.setText("");

		tvContain1.setText("");
		tvContain2.setText("");
		tvContain3.setText("");

		// The package type buttons stay disabled until a year is chosen in updatePackageYear.
		setPackageEnable(false);
	}

	private void showHolderInfo() {
		holder = App.getHolder(this);
		tvBabyInfo.setText(holder.getName() + holder.getSim()); // 婴儿信息
		name.setText(holder.getName());
		number.setText(holder.getSim());

		// 加载头像
		ImageUtils.displayImage(this, headImage, holder.getAvatar());
	}

	private void setPackageEnable(boolean isEnable) {
		setButtonState(btnPackage1, isEnable);
		setButtonState(btnPackage2, isEnable);
		setButtonState(btnPackage3, isEnable);
	}

	/**
	 * The background is the same in both states; only the text colour and the enabled flag change.
	 */
	private void setButtonState(Button btn, boolean isEnable) {
		if (isEnable) {
			btn.setBackgroundResource(R.drawable.bg_white_round_black_border);
			btn.setTextColor(getResources().getColor(R.color.text_black));
			btn.setEnabled(true);
		} else {
			btn.setBackgroundResource(R.drawable.bg_white_round_black_border);
			btn.setTextColor(getResources().getColor(R.color.text_grey));
			btn.setEnabled(false);
		}
	}

	@OnClick({ R.id.charge_package_year1, R.id.charge_package_year2,
			R.id.charge_package1, R.id.charge_package2, R.id.charge_package3,
			R.id.layout_charge_more_option, R.id.charge_pay_by_account,
			R.id.charge_pay_by_alipay, R.id.charge_pay_by_wechat,
			R.id.charge_assignment, R.id.charge_pay_confirm_btn })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.charge_package_year1:
			updatePackageYear(1);
			break;
		case R.id.charge_package_year2:
			updatePackageYear(2);
			break;
		case R.id.charge_package1:
			updateChargePackage(1);
			break;
		case R.id.charge_package2:
			updateChargePackage(2);
			break;
		case R.id.charge_package3:
			updateChargePackage(3);
			break;
		case R.id.layout_charge_more_option:
			// The amount path drops the package selection and the pay type, unchecks the balance
			// (which only the package path allows) and shows the tip layout before opening the
			// dialog.
			chargeWay = 2;
			resetPackageView();
			resetAccountView();
			setChargeInPackageState(false);
			showMoreOptionWindow();
			break;
		case R.id.charge_pay_by_account:
			updateAccountView();
			break;
		case R.id.charge_pay_by_alipay:
			updatePayType(0);
			break;
		case R.id.charge_pay_by_wechat:
			updatePayType(1);
			break;
		case R.id.charge_assignment:
			// 充值转让说明
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("web_url", getString(R.string.chargeAssignmentUrl));
			intent.putExtra("web_title",
					getString(R.string.chargeAssignment2));
			this.startActivity(intent);
			break;
		case R.id.charge_pay_confirm_btn:
			// Payment is only attempted once the agreement checkbox is ticked; otherwise a hint
			// toast is shown.
			if (checkBox.isChecked()) {
				sendPayRequest();
			} else {
				Toast.makeText(this, R.string.chargeReadAssignmentTip,
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The wheel's current price is applied before the dialog is shown, so totalPrice is set even
	 * if the user never scrolls. For example, with index 0 and amounts [50, 100], totalPrice
	 * becomes 50.
	 */
	private void showMoreOptionWindow() {
		if (dialog != null) {
			int index = dialog.getWheelIndex();
			updateSelectPrice(this.priceArray[index]);
			dialog.show();
		}
	}

	/**
	 * Choosing a year enables the type buttons and selects type 1, which in turn requests tariff
	 * info.
	 */
	private void updatePackageYear(int position) {
		setPackageEnable(true);
		PACKAGE_YEAR = position; // 1/2
		setPackageYearView(PACKAGE_YEAR);
		updateChargePackage(1); // 默认选中A套餐
	}

	/**
	 * Resets the option label to its default text and marks the package path, then asks the server
	 * for this package's tariff.
	 */
	private void updateChargePackage(int position) {
		setChargeInPackageState(true);
		tvChargeOption.setText(R.string.chargeMoreOption);
		chargeWay = 1;
		PACKAGE_TYPE = position; // 1/2/3
		setPackageTypeView(PACKAGE_TYPE);
		getPackageInfo();
	}

	private void updatePayType(int type) {
		PAY_TYPE = type; // 0/1
		setPayTypeView(PAY_TYPE);
	}

	private void setChargeState(boolean isCharge) {
		if (isCharge) {
			layoutBabyInfo.setVisibility(View.INVISIBLE);
			layoutChargeInfo.setVisibility(View.VISIBLE);
		} else {
			layoutBabyInfo.setVisibility(View.VISIBLE);
			layoutChargeInfo.setVisibility(View.INVISIBLE);
		}
	}

	private void setChargeInPackageState(boolean isInPackageState) {
		if (isInPackageState) {
			packageInfoLayout.setVisibility(View.VISIBLE);
			packageTipLayout.setVisibility(View.GONE);
		} else {
			packageInfoLayout.setVisibility(View.GONE);
			packageTipLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取套餐A/B/C的信息，包括总价格、月资费、上网时长、套餐包含的内容等
	 */
	private void getPackageInfo() {
		// getPackageType returns 0 when the year or the type is unset, and then no request is
		// sent.
		int type = getPackageType();
		if (type < 1 || type > 6) {
			return;
		}

		// The result arrives as GET_RECHARGE_TARIFF_INFO and is passed to setPackageInfo.
		SWHttpApi.getTariffInfo(this, type);
	}

	/**
	 * 发送充值请求
	 */
	private void sendPayRequest() {
		
		log("充值总金额为：" + totalPrice);
	
		// The checks run in order: a price must be set; without balance a valid pay type is
		// needed; and when the balance is short, a valid pay type is still needed.
		if (totalPrice <= 0.0) {
			Toast.makeText(this, R.string.chargeChoosePriceTip,
					Toast.LENGTH_SHORT).show();
		} else if (isAccountCheck == false && (PAY_TYPE < 0 || PAY_TYPE > 1)) {
			Toast.makeText(this, R.string.chargeChoosePayType,
					Toast.LENGTH_SHORT).show();
		} else if (totalPrice > balance && (PAY_TYPE < 0 || PAY_TYPE > 1)) {
			Toast.makeText(this, R.string.chargeBalanceNotEnough,
					Toast.LENGTH_SHORT).show();
		} else {
			if (PAY_TYPE == 0) {
				log("使用支付宝支付");
			} else if (PAY_TYPE == 1) {
				log("使用微信支付");
			}
			
			double chargeNum = 0.0; // 充值金额
			double balanceNum = 0.0; // 余额支付金额
			// The amount is split between balance and charge. For example, total 100 with balance
			// 30 gives charge 70, balance 30 and needPay true; total 20 with balance 30 gives
			// charge 0, balance 20 and needPay false.
			if (isAccountCheck) {
				log("使用了余额支付");
				// 账号余额不够用
				if (totalPrice > balance) {
					chargeNum = totalPrice - balance;
					balanceNum = balance;
					needPay = true;
				} else {
					chargeNum = 0.0;
					balanceNum = totalPrice;
					needPay = false;
				}
			} else {
				log("没有使用余额支付");
				// 完全充值
				chargeNum = totalPrice;
				balanceNum = 0.0;
				needPay = true;
			}

			log("余额支付为：" + balanceNum + ", 充值支付为：" + chargeNum);
			// The reply comes back as CREATE_RECHARGE_TRADE_ALIPAY or CREATE_RECHARGE_TRADE_WECHAT
			// in onApiResult.
			SWHttpApi.createTrade(this, holder.getHolderId(),
					getPackageType(), PAY_TYPE, balanceNum, chargeNum);
		}
	}

	@Override
	public void onApiResult(boolean isSuccess, String errMsg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// A failed call returns without changing any state or view.
		if (!isSuccess) {
			return;
		}

		switch (apiInt) {
		case GET_RECHARGE_AMOUNT:
			// Unchecked cast; the array is built in list order so that dialog indices line up with
			// priceList.
			priceList = (List<PriceBean>) result.getObject();
			int size = priceList.size();
			priceArray = new double[size];
			for (int i = 0; i < size; i++) {
				PriceBean bean = priceList.get(i);
				priceArray[i] = (double) bean.getAmount();
			}
			initPriceList(priceArray);
			break;
		case GET_RECHARGE_TARIFF_INFO:
			ChargePackageInfoBean bean = (ChargePackageInfoBean) result
					.getObject();
			setPackageInfo(bean);
			break;
		case CREATE_RECHARGE_TRADE_ALIPAY:
			PayAlipayBean alipayBean = (PayAlipayBean) result.getObject();
			if (alipayBean != null) {

				// tradeNo and chargeDetail are stored before paying or navigating, so the query
				// screen can read them.
				tradeNo = alipayBean.getOutTradeNo();
				chargeDetail = getChargeDetail();
				
				if (needPay) {
					payByAlipay(alipayBean.getOrderInfo());
				} else {
					goQueryActivity();
				}
			}
			
			break;
		case CREATE_RECHARGE_TRADE_WECHAT: 
			
			PayWechatBean wechatBean = (PayWechatBean) result.getObject();
			// Unlike the Alipay branch, a null reply leaves the whole method here.
			if (wechatBean == null) {
				return;
			}
			
			tradeNo = wechatBean.getOutTradeNo();
			chargeDetail = getChargeDetail();
			
			if (needPay) {
				WechatPayBean wechatPayBean = wechatBean.getOrderInfo();
				if (wechatPayBean != null) {
					payByWeChat(wechatPayBean);
				}
			} else {
				goQueryActivity();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each reply replaces the dialog; a selection made in it goes through updateSelectPrice, which
	 * sets totalPrice and the label.
	 */
	private void initPriceList(double[] p) {
		this.dialog = new ChargeDialog(this, p) {

			@Override
			public void onResult(double selectPrice, int index) {
				updateSelectPrice(selectPrice);
			}
		};
	}

	/**
	 * Sets the total used by sendPayRequest. The price is concatenated into a string, so 100 is
	 * shown as "100.0" inside the format.
	 */
	private void updateSelectPrice(double price) {
		totalPrice = price;
		String str_price_format = this.getString(R.string.chargeChargePrice);
		String str_price = String.format(Locale.CHINA, str_price_format, ""
				+ totalPrice);
		tvChargeOption.setText(str_price);
	}

	/**
	 * The local totalPrice shadows the static field, hence the qualified name. A null bean zeroes
	 * the total and clears the views, so confirmation is refused.
	 */
	private void setPackageInfo(ChargePackageInfoBean bean) {
		if (bean != null) {
			// 套餐信息
			ChargeOptionActivity.totalPrice = bean.getPrice();
			String totalPrice = bean.getPrice() + getString(R.string.chargeRMBUnit);
			String monthPrice = bean.getMonthPrice() + getString(R.string.chargeRMBUnit);
			String netLength = bean.getTariffDuration()	+ getString(R.string.chargeMonthUnit);
			tvTotalPrice.setText(totalPrice);
			tvMonthPrice.setText(monthPrice);
			tvNetLength.setText(netLength);

			// 中间的套餐包含详细
			String contain1_format = this
					.getString(R.string.chargePackageContainDetail1);
			String contain2_format = this
					.getString(R.string.chargePackageContainDetail2);
			String contain3_format = this
					.getString(R.string.chargePackageContainDetail3);
			String contain1 = String.format(contain1_format, "" + bean.getData());
			String contain2 = String.format(contain2_format, "" + bean.getVoice());
			String contain3 = String.format(contain3_format, "" + bean.getCallerId());

			tvContain1.setText(contain1);
			tvContain2.setText(contain2);
			tvContain3.setText(contain3);
		} else {
			ChargeOptionActivity.totalPrice = 0.0;
			tvTotalPrice.setText("");
			tvMonthPrice.setText("");
			tvNetLength.setText("");

			tvContain1.setText("");
			tvContain2.setText("");
			tvContain3.setText("");
		}
	}

	/**
	 * Maps the year and type to a code equal to (year − 1) × 3 + type. For example, year 2 with
	 * type 3 gives 6; any unset value gives 0.
	 */
	private int getPackageType() {
		if (PACKAGE_YEAR == 1 && PACKAGE_TYPE == 1) {
			return 1;
		} else if (PACKAGE_YEAR == 1 && PACKAGE_TYPE == 2) {
			return 2;
		} else if (PACKAGE_YEAR == 1 && PACKAGE_TYPE == 3) {
			return 3;
		} else if (PACKAGE_YEAR == 2 && PACKAGE_TYPE == 1) {
			return 4;
		} else if (PACKAGE_YEAR == 2 && PACKAGE_TYPE == 2) {
			return 5;
		} else if (PACKAGE_YEAR == 2 && PACKAGE_TYPE == 3) {
			return 6;
		} else {
			return 0; // 未选择
		}
	}

	/**
	 * 设置年限按钮的状态(选中和未选中)
	 */
	private void setPackageYearView(int position) {
		// 1表示一年，2表示两年
		for (int i = 1; i <= 2; i++) {
			// Buttons are looked up by a built resource name, not through the injected fields.
			Button btn = (Button) findViewById(getYearButtonID(i));
			if (i == position) {
				btn.setBackgroundResource(R.drawable.bg_white_round_blue_border);
				btn.setTextColor(getResources().getColor(R.color.blue));
			} else {
				btn.setBackgroundResource(R.drawable.bg_white_round_black_border);
				btn.setTextColor(getResources().getColor(R.color.text_black));
			}
		}
	}

	/**
	 * 设置套餐A/B/C的按钮的状态(选中和未选中)
	 */
	private void setPackageTypeView(int position) {
		// 1表示A套餐，2表示B套餐，3表示C套餐
		for (int i = 1; i <= 3; i++) {
			Button btn = (Button) findViewById(getPackageButtonID(i));
			if (i == position) {
				btn.setBackgroundResource(R.drawable.bg_white_round_blue_border);
				btn.setTextColor(getResources().getColor(R.color.blue));
			} else {
				btn.setBackgroundResource(R.drawable.bg_white_round_black_border);
				btn.setTextColor(getResources().getColor(R.color.text_black));
			}
		}
	}

	/**
	 * 设置支付方式的选中状态
	 */
	private void setPayTypeView(int position) {
		// 0表示支付宝，1表示微信
		for (int i = 0; i <= 1; i++) {
			// Only the image whose index equals position shows the selected icon; -1 clears both.
			ImageView image = (ImageView) findViewById(getPayTypeButtonID(i));
			if (i == position) {
				image.setBackgroundResource(R.drawable.icon_btn_selected);
			} else {
				image.setBackgroundResource(R.drawable.icon_btn_normal);
			}
		}
	}

	/**
	 * Unconditionally turns balance payment off, unlike the toggle in updateAccountView.
	 */
	private void resetAccountView() {
		imgPayByAccount.setBackgroundResource(R.drawable.icon_btn_normal);
		isAccountCheck = false;
	}
	
	/**
	 * 余额支付
	 */
	private void updateAccountView() {
		// Works as a toggle. Turning balance payment on requires the package path (chargeWay 1)
		// and a positive balance; otherwise a toast explains why and nothing changes.
		if (isAccountCheck) {
			imgPayByAccount.setBackgroundResource(R.drawable.icon_btn_normal);
			isAccountCheck = false;
		} else {
			if (chargeWay != 1) {
				Toast.makeText(this, "只有套餐充值方式才能使用余额支付",
						Toast.LENGTH_SHORT).show();
			} else {
				if (balance <= 0.0) {
					Toast.makeText(this, "余额大于0时才能使用余额支付",
							Toast.LENGTH_SHORT).show();
				} else {
					imgPayByAccount.setBackgroundResource(R.drawable.icon_btn_selected);
					isAccountCheck = true;
				}
			}
		}
	}

	private int getYearButtonID(int position) {
		// Builds a name such as "charge_package_year1" and resolves it to an id in this app's
		// package.
		int id = getResources().getIdentifier(
				String.format(Locale.CHINA, "charge_package_year%d", position),
				"id", getPackageName());
		return id;
	}

	private int getPackageButtonID(int position) {
		int id = getResources().getIdentifier(
				String.format(Locale.CHINA, "charge_package%d", position),
				"id", getPackageName());
		return id;
	}

	private int getPayTypeButtonID(int position) {
		int id = getResources().getIdentifier(
				String.format(Locale.CHINA, "charge_pay_type%d", position),
				"id", getPackageName());
		return id;
	}

	/**
	 * 支付宝支付
	 */
	private void payByAlipay(final String orderInfo) {
		// PayTask.pay blocks until the payment finishes, so it runs on a new thread, and the
		// result string is posted to AlipayHandler.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() { // 构造PayTask 对象
				PayTask alipay = new PayTask(ChargeOptionActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				msg.obj = result;
				AlipayHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * 微信支付
	 */
	private void payByWeChat(WechatPayBean bean) {
		// Copies the server-signed fields into a PayReq and sends it; the result is not handled in
		// this activity.
		IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
		// 将该app注册到微信
		msgApi.registerApp(bean.getAppid());

		PayReq request = new PayReq();
		request.appId = bean.getAppid();
		request.partnerId = bean.getPartnerid();
		request.prepayId = bean.getPrepayid();
		request.packageValue = bean.getWxpackage();
		request.nonceStr = bean.getNoncestr();
		request.timeStamp = bean.getTimestamp();
		request.sign = bean.getSign();
		
		msgApi.sendReq(request);
	}
	

	/**
	 * Created with the no-argument Handler constructor during activity construction, so messages
	 * are handled on the main thread. The out_trade_no taken from the result is only logged.
	 */
	Handler AlipayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AlipayResult obj = new AlipayResult((String) msg.obj);

			String out_trade_no;
			String result = obj.getResult();
			// parseInt throws if the status string is not numeric.
			int resultStatus = Integer.parseInt(obj.getResultStatus());
			out_trade_no = StringUtil.getSubString(result,
					"&out_trade_no=\"", "\"&subject=");
			Log.e("AlipayResult", "out_trade_no = " + out_trade_no);
			// 判断resultStatus 为9000则代表支付成功
			switch (resultStatus) {
			// Statuses 9000, 8000, 4000 and 6002 all open the query screen; 6001 only logs,
			// leaving the user here; any other status does nothing.
			case 9000:
				goQueryActivity();
				log("支付成功");
				break;
			case 8000:
				goQueryActivity();
				// 支付结果还在等待确认
				log("正在处理中");
				break;
			case 4000:
				goQueryActivity();
				log("支付失败");
				break;
			case 6001:
				log("取消支付");// "用户中途取消"
				break;
			case 6002:
				goQueryActivity();
				log("网络连接出错");
				break;
			default:
				break;
			}
			
		}
	};

	/**
	 * 进入充值历史查询的界面
	 */
	private void goQueryActivity() {
		// The screen is started without finishing this one; it closes only when the complete
		// broadcast arrives.
		Intent intent = new Intent(this, ChargeQueryActivity.class);
		this.startActivity(intent);
	}

	// 如果充值成功，则结束当前activity
	class ChargeCompleteReceiver extends BroadcastReceiver {
		/**
		 * getAction() may be null, in which case equals would throw.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(COMPLETE_ACTION)) {
				ChargeOptionActivity.this.finish();
			}
		}
	}

	/**
	 * On the package path, for example year 1 with type 2, the year label, the type label and the
	 * total are formatted into chargeDetail. The amount path gives the total plus the RMB unit,
	 * and chargeWay 0 or an unset year gives "".
	 */
	private String getChargeDetail() {
		String detail = "";
		String format = getString(R.string.chargeDetail);
		if (chargeWay == 1) {
			String type = null;
			switch (PACKAGE_TYPE) {
			case 1:
				type = getString(R.string.chargePackageA);
				break;
			case 2:
				type = getString(R.string.chargePackageB);
				break;
			case 3:
				type = getString(R.string.chargePackageC);
				break;
			default:
				break;
			}

			if (PACKAGE_YEAR == 1) {
				detail = String.format(format,
						getString(R.string.chargePackageOneYear), type, ""
								+ totalPrice);
			} else if (PACKAGE_YEAR == 2) {
				detail = String.format(format,
						getString(R.string.chargePackageTwoYear), type, ""
								+ totalPrice);
			}
		} else if (chargeWay == 2) {
			detail = totalPrice + getString(R.string.chargeRMBUnit);
		}

		return detail;
	}

	/**
	 * Every message is logged at error level under TAG.
	 */
	private void log(String msg) {
		Log.e(TAG, msg);
	}

}
