// Stand-in for the Baidu map search SDK (native, not served by any registry): base of search
// answers, with their error state.
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR
	}

	public ERRORNO error = ERRORNO.NO_ERROR;
}
