// Stand-in for the Agora signalling SDK (native, not served by any registry). No signalling
// server is reached: login succeeds at once, a joined channel is kept, and an invited peer (the
// watch) receives the invitation and answers it straight away as peerAnswer says (it accepts
// unless a test has it refuse or never answer). As in the SDK, every callback comes on the SDK's
// own thread (not the main thread), in the order the calls were made, and only after the main
// thread's current task, as an answer over the network would.
package io.agora;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AgoraAPIOnlySignal implements IAgoraAPI {

	/** How the invited peer answers: accepts, refuses, or lets it ring (NONE). */
	public enum Answer {
		ACCEPT, REFUSE, NONE
	}

	public static volatile Answer peerAnswer = Answer.ACCEPT;

	private static AgoraAPIOnlySignal instance;

	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "signal");
		t.setDaemon(true);
		return t;
	});
	private final Set<String> channels = new HashSet<String>();
	private ICallBack callback;
	private String account;

	private AgoraAPIOnlySignal() {
	}

	public static synchronized AgoraAPIOnlySignal getInstance(Context context, String appId) {
		if (instance == null) {
			instance = new AgoraAPIOnlySignal();
		}
		return instance;
	}

	@Override
	public synchronized void callbackSet(ICallBack callback) {
		this.callback = callback;
	}

	/** A uid of 0 lets the service pick one, here derived from the account. */
	@Override
	public synchronized void login(String appId, final String account, String token, int uid, String deviceID) {
		this.account = account;
		final int loginUid = uid != 0 ? uid : (String.valueOf(account).hashCode() & 0x7fffffff);
		post(new Event() {
			@Override
			void run(ICallBack cb) {
				cb.onLoginSuccess(loginUid, 1);
			}
		});
	}

	@Override
	public synchronized void logout() {
		if (account == null) {
			return;
		}
		account = null;
		channels.clear();
		post(new Event() {
			@Override
			void run(ICallBack cb) {
				cb.onLogout(0);
			}
		});
	}

	@Override
	public synchronized int isOnline() {
		return account != null ? 1 : 0;
	}

	@Override
	public synchronized void channelJoin(final String channelID) {
		channels.add(channelID);
		post(new Event() {
			@Override
			void run(ICallBack cb) {
				cb.onChannelJoined(channelID);
			}
		});
	}

	@Override
	public synchronized void channelLeave(final String channelID) {
		if (!channels.remove(channelID)) {
			return;
		}
		post(new Event() {
			@Override
			void run(ICallBack cb) {
				cb.onChannelLeaved(channelID, 0);
			}
		});
	}

	@Override
	public synchronized void channelInviteUser(final String channelID, final String peer, final int uid) {
		post(new Event() {
			@Override
			void run(ICallBack cb) {
				cb.onInviteReceivedByPeer(channelID, peer, uid);
			}
		});
		final Answer answer = peerAnswer;
		if (answer == Answer.NONE) {
			return;
		}
		post(new Event() {
			@Override
			void run(ICallBack cb) {
				if (answer == Answer.ACCEPT) {
					cb.onInviteAcceptedByPeer(channelID, peer, uid);
				} else {
					cb.onInviteRefusedByPeer(channelID, peer, uid);
				}
			}
		});
	}

	@Override
	public synchronized void channelInviteEnd(final String channelID, final String peer, final int uid) {
		post(new Event() {
			@Override
			void run(ICallBack cb) {
				cb.onInviteEndByMyself(channelID, peer, uid);
			}
		});
	}

	/** Counts the members this client knows of: itself when it has joined the channel. */
	@Override
	public synchronized void channelQueryUserNum(final String channelID) {
		final int num = channels.contains(channelID) ? 1 : 0;
		post(new Event() {
			@Override
			void run(ICallBack cb) {
				cb.onChannelQueryUserNumResult(channelID, 0, num);
			}
		});
	}

	private abstract static class Event {
		abstract void run(ICallBack cb);
	}

	private void post(final Event event) {
		final ICallBack cb = callback;
		if (cb == null) {
			return;
		}
		final Runnable deliver = new Runnable() {
			@Override
			public void run() {
				event.run(cb);
			}
		};
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				worker.execute(deliver);
			}
		});
	}
}
