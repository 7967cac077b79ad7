package com.welvelix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvelix.util.FileLogger;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * Static, so the value lasts between broadcasts delivered to different receiver instances. -1
	 * means no connected network.
	 */
	private static int networkType = -1;

	public Intent initServiceIntent(Context context) {
		return new Intent(context, XMPPService.class);
	}

	public static void initNetworkStatus(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Reset before the lookup, so having no active or connected network leaves -1.
		networkType = -1;
		if (networkInfo != null) {
			FileLogger.d("Init: ACTIVE NetworkInfo: " + networkInfo.toString());
			if (networkInfo.isConnected()) {
				networkType = networkInfo.getType();
			}
		}
		FileLogger.d("initNetworkStatus -> " + networkType);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// When auto-connect is off, every action is ignored, including shutdown.
		if (!isStartUp(context)) {
			return;
		}

		FileLogger.i("onReceive " + intent.getAction());
		Intent xmppServiceIntent = initServiceIntent(context);
		if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			// if the system is shutting down, let the service shut down
			FileLogger.d("System shutdown, stopping service.");
			xmppServiceIntent.setAction(XMPPService.ACTION_SHUTDOWN);
			context.startService(xmppServiceIntent);
			return;
		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
				|| intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			context.startService(xmppServiceIntent);
			return;
		} else if (intent.getAction().equals(
				ConnectivityManager.CONNECTIVITY_ACTION)) {
			// determine network type the user just connected to
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			boolean connected = false;
			/**
			 * scenarios for an incoming intent:
			 * 
			 * a) we just got disconnected -> tell the service to disconnect.
			 * 
			 * b) we just got connected, or the network type changed -> force
			 * reconnect.
			 * 
			 * c) we are still disconnected -> nothing to do.
			 * 
			 * d) we are still connected -> send a ping.
			 */
			if (networkInfo != null && networkInfo.isConnected()) {
				connected = true;
			}
			// if we were connected before
			boolean wasConnected = (networkType != -1) ? true : false;
			if (wasConnected && !connected) {
				// Scenario a). just got disconnected. set correct state.
				FileLogger.d("we got disconnected");
				networkType = -1;
				xmppServiceIntent.setAction(XMPPService.ACTION_DISCONNECT);

			} else if (connected && (networkInfo.getType() != networkType)) {
				// scenario b)
				// just got reconnected after being disconnected, or changed
				// network type.
				FileLogger.d("we got (re)connected: " + networkInfo.toString());

				networkType = networkInfo.getType();
				xmppServiceIntent.setAction(XMPPService.ACTION_RECONNECT);

			} else if (!connected)			 {
				// c) we are still disconnected
				// nothing to do. ignore this.
				return;
			}
			else {
				// d) we are still connected.
				FileLogger.d("we stay connected, sending a ping");
				xmppServiceIntent.setAction(XMPPService.ACTION_PING);
			}

            context.startService(xmppServiceIntent);
		} else
		// Check the xmpp service is stopped or not, if it is stopped then
		// starts
		if (XMPPService.ACTION_CHECK_ALARM.equals(intent.getAction())) {
			xmppServiceIntent.setAction(XMPPService.ACTION_CHECK_ALARM);
			context.startService(xmppServiceIntent);
		}
	}

	protected boolean isStartUp(Context context) {
		return XmppSetting.isAutoConnect(context);
	}

}
