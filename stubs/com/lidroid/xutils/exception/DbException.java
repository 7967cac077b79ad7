// Stand-in for xUtils 2 DbException (not served by any registry): wraps any failure of DbUtils.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(String detailMessage) {
		super(detailMessage);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
