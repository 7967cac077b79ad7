package com.welvelix.service;

import android.content.Context;

import com.welvelix.util.FileLogger;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.security.sasl.SaslException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.debugger.ConsoleDebugger;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.delay.provider.DelayInfoProvider;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * XMPPTCPConnection with what SmackConnection needs on top of Smack 4.0: a public shutdown, a
 * shutdown that drops the socket at once, roster adds with a subscription message, and XEP-0198
 * stream management (enable, stanza counting, ack requests and answers) when the server offers
 * urn:xmpp:sm:3. Streams are not resumed: Smack 4.0 binds a new resource at every login.
 */
public class ExtXmppConnection extends XMPPTCPConnection {

	private static final String SM_NS = "urn:xmpp:sm:3";
	private static final long MASK = 0xFFFFFFFFL; // h counts modulo 2^32
	private static final Pattern H_ATTR = Pattern.compile("\\sh\\s*=\\s*['\"](\\d+)['\"]");

	public interface AckReceivedListener {
		/**
		 * @param handled stanzas the server says it has handled
		 * @param total   stanzas sent since stream management was enabled
		 */
		void ackReceived(long handled, long total);
	}

	static {
		// With debugging on, Smack 4.0 falls back to its Swing debugger, which Android and
		// headless JVMs lack: the traffic goes to the console (logcat on Android) instead.
		if (System.getProperty("smack.debuggerClass") == null) {
			System.setProperty("smack.debuggerClass", ConsoleDebugger.class.getName());
		}
		// The service parses stanzas too, whether or not an XmppReceiver class is loaded.
		registerSmackProviders();
	}

	private final Object mSmLock = new Object();
	private final List<AckReceivedListener> mAckListeners = new CopyOnWriteArrayList<AckReceivedListener>();
	private volatile boolean mSmOffered; // the last stream features listed urn:xmpp:sm:3
	private volatile boolean mSmRequested; // <enable/> is sent; outgoing stanzas are counted
	private volatile boolean mSmEnabled; // the server answered <enabled/>
	private long mSent; // outgoing stanzas since <enable/>
	private long mReceived; // incoming stanzas since <enabled/>
	private volatile boolean mClosing;
	private volatile Socket mSocket;

	public ExtXmppConnection(ConnectionConfiguration config) {
		super(config);
		// Keeps the socket Smack opens, so that quickShutdown can close it.
		final SocketFactory factory = config.getSocketFactory() != null ? config.getSocketFactory() : SocketFactory.getDefault();
		config.setSocketFactory(new SocketFactory() {
			@Override
			public Socket createSocket(String host, int port) throws IOException {
				return mSocket = factory.createSocket(host, port);
			}

			@Override
			public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
				return mSocket = factory.createSocket(host, port, localHost, localPort);
			}

			@Override
			public Socket createSocket(InetAddress host, int port) throws IOException {
				return mSocket = factory.createSocket(host, port);
			}

			@Override
			public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
				return mSocket = factory.createSocket(address, port, localAddress, localPort);
			}
		});
	}

	/**
	 * Smack's startup (smack-config.xml) already registers the providers for receipts, ping,
	 * carbons, forwarded, delay, Jive properties and MUC. What it lacks: legacy jabber:x:delay
	 * stamps are parsed as DelayInfo as well, so that a lookup of urn:xmpp:delay (cast to
	 * DelayInfo) finds a stamp of either form. And a muc#user element keeps the status code that
	 * matters (see MucUserProvider).
	 */
	public static void registerSmackProviders() {
		ProviderManager.addExtensionProvider("x", "jabber:x:delay", new DelayInfoProvider());
		ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MucUserProvider());
	}

	/**
	 * Smack 4.0's MUCUserProvider keeps only the last status code of an element, and servers send
	 * 110 (this is your own presence) beside the code that matters, so MultiUserChat.create failed
	 * with "Missing acknowledge of room creation" (201) and kicks (307) went unnoticed. This one
	 * watches the parse and keeps the last code other than 110.
	 */
	static class MucUserProvider extends MUCUserProvider {
		@Override
		public PacketExtension parseExtension(final XmlPullParser parser) throws Exception {
			final String[] code = new String[1];
			XmlPullParser watched = (XmlPullParser) Proxy.newProxyInstance(XmlPullParser.class.getClassLoader(),
					new Class<?>[] { XmlPullParser.class }, new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							Object result;
							try {
								result = method.invoke(parser, args);
							} catch (InvocationTargetException e) {
								throw e.getCause();
							}
							if (parser.getEventType() == XmlPullParser.START_TAG && "status".equals(parser.getName())
									&& !"110".equals(parser.getAttributeValue("", "code"))) {
								code[0] = parser.getAttributeValue("", "code");
							}
							return result;
						}
					});
			MUCUser user = (MUCUser) super.parseExtension(watched);
			if (code[0] != null) {
				user.setStatus(new MUCUser.Status(code[0]));
			}
			return user;
		}
	}

	/**
	 * Announces this client (named after the app) with receipts, ping and carbons, sends receipts
	 * for messages that ask for one and passes received receipts to the SmackConnection.
	 */
	public void initServiceDiscovery(Context ctx, SmackConnection smack) {
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(this);
		String name = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
		sdm.setIdentity(new DiscoverInfo.Identity("client", name, "phone"));
		DeliveryReceiptManager receipts = DeliveryReceiptManager.getInstanceFor(this);
		receipts.enableAutoReceipts();
		receipts.addReceiptReceivedListener(smack);
		PingManager.getInstanceFor(this);
		CarbonManager.getInstanceFor(this);
	}

	/**
	 * Adds the jid to the roster and asks for its presence, with msg as the request's status.
	 */
	public void createEntry(String jid, String alias, String[] groups, String msg) throws SmackException, XMPPException {
		if (!isAuthenticated()) {
			throw new SmackException.NotLoggedInException();
		}
		RosterPacket roster = new RosterPacket();
		roster.setType(IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item(jid, alias);
		if (groups != null) {
			for (String group : groups) {
				if (group != null && group.trim().length() > 0) {
					item.addGroupName(group);
				}
			}
		}
		roster.addRosterItem(item);
		createPacketCollectorAndSend(roster).nextResultOrThrow();

		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(jid);
		subscribe.setStatus(msg);
		sendPacket(subscribe);
	}

	/**
	 * Smack 4.0 names a SASL failure after its last child, which is the optional text when the
	 * server explains the failure: it is passed on under the condition it stands for, so that a
	 * wrong password reads "not-authorized" and XMPPService stops connecting.
	 */
	@Override
	public synchronized void login(String username, String password, String resource) throws XMPPException, SmackException, SaslException, IOException {
		try {
			super.login(username, password, resource);
		} catch (SASLErrorException e) {
			String condition = e.getSASLFailure().getSASLError().toString();
			throw new SASLErrorException(e.getMechanism(), new SASLMechanism.SASLFailure(condition));
		}
	}

	/**
	 * Sets a roster entry's name and group (null: its groups stay) in one roster set, and lets the
	 * server's roster push change the entry. Smack 4.0's own calls change it by steps:
	 * RosterEntry.setName renames the local entry first, so the push looks unchanged and no
	 * RosterListener hears of it, and RosterGroup.addEntry sends the groups of a roster that the
	 * pushes of the steps before have not reached yet.
	 */
	public void updateEntry(RosterEntry entry, String name, String group) throws SmackException.NotConnectedException {
		RosterPacket roster = new RosterPacket();
		roster.setType(IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), name);
		if (group == null) {
			for (RosterGroup g : entry.getGroups()) {
				item.addGroupName(g.getName());
			}
		} else {
			item.addGroupName(group);
		}
		roster.addRosterItem(item);
		sendPacket(roster);
	}

	public ConnectionConfiguration getConfig() {
		return getConfiguration();
	}

	@Override
	public void shutdown() {
		super.shutdown();
		mSmRequested = false;
		mSmEnabled = false;
	}

	/**
	 * Closes the socket first, so that no closing stream element waits on a dead network, and
	 * then shuts down. No listener hears of the read and write errors this causes.
	 */
	public void quickShutdown() {
		mClosing = true;
		Socket socket = mSocket;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				FileLogger.e("quickShutdown", e);
			}
		}
		shutdown();
	}

	@Override
	public boolean isSocketClosed() {
		return mClosing || super.isSocketClosed();
	}

	@Override
	protected void connectInternal() throws SmackException, IOException, XMPPException {
		mClosing = false;
		mSmOffered = false;
		mSmRequested = false;
		mSmEnabled = false;
		super.connectInternal();
	}

	public boolean isSmEnabled() {
		return mSmEnabled && isConnected();
	}

	/**
	 * Stream resumption is not offered: Smack 4.0's login always binds a new resource.
	 */
	public boolean isResumePossible() {
		return false;
	}

	/**
	 * Called once a new session is bound: enables stream management when the server offers it.
	 */
	public void notifyInitialLogin() {
		synchronized (mSmLock) {
			mSmRequested = false;
			mSmEnabled = false;
			if (!mSmOffered) {
				return;
			}
			try {
				sendNonza("<enable xmlns='" + SM_NS + "'/>");
				mSent = 0;
				mSmRequested = true;
			} catch (SmackException.NotConnectedException e) {
				FileLogger.e("SM enable", e);
			}
		}
	}

	/**
	 * Asks the server for an ack and returns the number of stanzas sent so far, which the
	 * answer's handled count equals once the server has handled them all.
	 */
	public long requestAck() {
		synchronized (mSmLock) {
			try {
				sendNonza("<r xmlns='" + SM_NS + "'/>");
			} catch (SmackException.NotConnectedException e) {
				FileLogger.e("SM request", e);
			}
			return mSent;
		}
	}

	public void addAckReceivedListener(AckReceivedListener listener) {
		mAckListeners.add(listener);
	}

	@Override
	protected void sendPacketInternal(Packet packet) throws SmackException.NotConnectedException {
		synchronized (mSmLock) {
			super.sendPacketInternal(packet);
			if (mSmRequested) {
				mSent = (mSent + 1) & MASK;
			}
		}
	}

	@Override
	protected Reader getReader() {
		Reader reader = super.getReader();
		// Smack's packet reader asks again at every stream restart; each stream gets its own tap.
		return reader == null ? null : new StreamTap(reader);
	}

	private void sendNonza(final String xml) throws SmackException.NotConnectedException {
		// Not counted and not seen by packet interceptors or listeners.
		super.sendPacketInternal(new Packet() {
			@Override
			public CharSequence toXML() {
				return xml;
			}
		});
	}

	private void handleSmElement(String name, String tag) {
		if ("enabled".equals(name)) {
			synchronized (mSmLock) {
				mReceived = 0;
				mSmEnabled = mSmRequested;
			}
			FileLogger.i("SM enabled");
		} else if ("failed".equals(name)) {
			mSmRequested = false;
			mSmEnabled = false;
			FileLogger.i("SM failed: " + tag);
		} else if ("r".equals(name) && mSmEnabled) {
			try {
				sendNonza("<a xmlns='" + SM_NS + "' h='" + mReceived + "'/>");
			} catch (SmackException.NotConnectedException e) {
				FileLogger.e("SM answer", e);
			}
		} else if ("a".equals(name) && mSmEnabled) {
			Matcher m = H_ATTR.matcher(tag);
			if (m.find()) {
				long handled = Long.parseLong(m.group(1));
				long total;
				synchronized (mSmLock) {
					total = mSent;
				}
				for (AckReceivedListener l : mAckListeners) {
					l.ackReceived(handled, total);
				}
			}
		}
	}

	/**
	 * Passes the stream through to Smack's parser unchanged and follows its element structure:
	 * Smack 4.0 skips elements it does not know, so the stream management elements, the sm
	 * stream feature and the count of incoming stanzas are taken from here.
	 */
	private class StreamTap extends FilterReader {
		private StringBuilder mTag; // text of the tag being read, null outside tags
		private char mQuote; // quote that opened the attribute value being read, else 0
		private int mDepth;
		private boolean mInFeatures;

		StreamTap(Reader in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int c = super.read();
			if (c >= 0) {
				scan((char) c);
			}
			return c;
		}

		@Override
		public int read(char[] buf, int off, int len) throws IOException {
			int n = super.read(buf, off, len);
			for (int i = 0; i < n; i++) {
				scan(buf[off + i]);
			}
			return n;
		}

		private void scan(char c) {
			if (mTag == null) {
				if (c == '<') {
					mTag = new StringBuilder();
				}
			} else if (mQuote != 0) {
				if (c == mQuote) {
					mQuote = 0;
				}
				mTag.append(c);
			} else if (c == '"' || c == '\'') {
				mQuote = c;
				mTag.append(c);
			} else if (c == '>') {
				String tag = mTag.toString();
				mTag = null;
				tag(tag);
			} else {
				mTag.append(c);
			}
		}

		private void tag(String tag) {
			if (tag.startsWith("?") || tag.startsWith("!")) {
				return;
			}
			if (tag.startsWith("/")) {
				mDepth--;
				return;
			}
			boolean empty = tag.endsWith("/");
			int end = 0;
			while (end < tag.length() && tag.charAt(end) > ' ' && tag.charAt(end) != '/') {
				end++;
			}
			String name = tag.substring(0, end);
			if (mDepth == 1) {
				// a child of the stream: features, a stanza or a stream management element
				mInFeatures = name.endsWith("features");
				if (mInFeatures) {
					mSmOffered = false;
				} else if (tag.contains(SM_NS)) {
					handleSmElement(name, tag);
				} else if (mSmEnabled && ("message".equals(name) || "iq".equals(name) || "presence".equals(name))) {
					mReceived = (mReceived + 1) & MASK;
				}
			} else if (mDepth == 2 && mInFeatures && "sm".equals(name) && tag.contains(SM_NS)) {
				mSmOffered = true;
			}
			if (!empty) {
				mDepth++;
			}
		}
	}
}
