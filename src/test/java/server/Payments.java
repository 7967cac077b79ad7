package server;

import server.Model.Trade;

/** Test code only: marks a trade paid in the server stand-in that the test runs, as a payment made outside would. */
public final class Payments {

	private Payments() {
	}

	public static void markPaid(StubServer server, String tradeNo) {
		synchronized (server) {
			Trade t = server.api.trades.get(tradeNo);
			if (t.tradeStatus == 0) {
				server.api.settle(t);
			}
		}
	}
}
