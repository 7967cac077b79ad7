/*
 * Groups payment result codes as constants by payment channel; the nested AliPay class holds the
 * codes and WeChat declares none.
 */
package com.brasavel.capsule.ui.charge;

/**
 * 支付结果码
 */
public class PayCode {

	public static class WeChat {
		
	}
	
	public static class AliPay {

		/**
		 * 订单支付成功
		 */
		public static final int SUCCESS = 9000;
		
		/**
		 * 正在处理中
		 */
		public static final int PROCESSING = 8000;
		
		/**
		 * 订单支付失败
		 */
		public static final int FAIL = 4000;
		
		/**
		 * 用户中途取消
		 */
		public static final int USER_CANCEL = 6001;
		
		/**
		 * 网络连接出错
		 */
		public static final int NETWORK_ERROR = 6002;
		
	}
	
}
