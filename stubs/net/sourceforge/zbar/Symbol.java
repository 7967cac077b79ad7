// Stand-in for zbar (native, not served by any registry): one decoded code; the decoding itself is
// done with ZXing by the app's camera preview widget.
package net.sourceforge.zbar;

public class Symbol {

	private final String data;

	public Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
