// Stand-in for the Baidu map search SDK (native, not served by any registry): the answer to an
// address search, which the app never starts; it only appears in the listener signature.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
