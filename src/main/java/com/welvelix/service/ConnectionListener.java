/*
 * Bridges Smack connection events into SmackConnection and XMPPService. Errors on an open
 * connection and failed reconnects both go to SmackConnection's exception handling, a clean close
 * sets state 5, and authentication finishes login. The other callbacks only log.
 */
package com.welvelix.service;

import com.welvelix.util.FileLogger;

import org.jivesoftware.smack.XMPPConnection;

public class ConnectionListener implements org.jivesoftware.smack.ConnectionListener {

	private XMPPService     mService;
	private SmackConnection mSmackConnection;

	public ConnectionListener(XMPPService service, SmackConnection smack) {
		mService = service;
		mSmackConnection = smack;
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		mSmackConnection.handleConnectException(e);
	}

	@Override
	public void connectionClosed() {
		FileLogger.e("ConnectionClose");
		// 5: disconnected
		mSmackConnection.updateConnectionState(5, null);
	}

	@Override
	public void reconnectingIn(int seconds) {
		FileLogger.e("reconnectingIn:" + seconds);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		mSmackConnection.handleConnectException(e);
	}

	@Override
	public void reconnectionSuccessful() {
		FileLogger.e("reconnectionSuccessful");
	}

	@Override
	public void connected(XMPPConnection connection) {
		FileLogger.e("connected");
	}

	@Override
	public void authenticated(XMPPConnection xmppconnection) {
		FileLogger.e("authenticated");
		ExtXmppConnection con   = (ExtXmppConnection) xmppconnection;
		// The initial-login notice is sent only when the session cannot be resumed, so a resumed
		// stream skips it.
		if (!con.isResumePossible()) {
			con.notifyInitialLogin();
		}
		XmppSetting setting = mService.getSetting();
		// After the first authentication, auto-connect is switched on and the server name saved,
		// so later boot and network broadcasts reconnect without the user.
		if (setting != null && !setting.isAutoConnect()) {
			setting.setAutoConnect(true);
			setting.setHostName(xmppconnection.getServiceName());
			XmppSetting.saveSetting(mService, setting);
		}
		mService.startSelf();
		mSmackConnection.onXmppAuthenticated();
	}

}
