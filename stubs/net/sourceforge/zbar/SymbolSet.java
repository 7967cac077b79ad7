// Stand-in for zbar (native, not served by any registry): the codes found in one camera frame.
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SymbolSet extends AbstractCollection<Symbol> {

	private final List<Symbol> symbols;

	public SymbolSet(Collection<Symbol> symbols) {
		this.symbols = new ArrayList<Symbol>(symbols);
	}

	@Override
	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}

	@Override
	public int size() {
		return symbols.size();
	}
}
