// Stand-in for xUtils 2 WhereBuilder (not served by any registry): a WHERE clause whose values
// stay separate from the SQL text and are bound as parameters by DbUtils.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	private WhereBuilder() {
	}

	static WhereBuilder b() {
		return new WhereBuilder();
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().and(columnName, op, value);
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		if (sql.length() > 0) {
			sql.append(" AND ");
		}
		sql.append('"').append(columnName).append('"');
		if (value == null) {
			// "= ?" never matches NULL in SQL.
			sql.append("!=".equals(op) || "<>".equals(op) ? " IS NOT NULL" : " IS NULL");
		} else {
			sql.append(' ').append(op).append(" ?");
			args.add(value);
		}
		return this;
	}

	/** The condition with a "?" for each value; empty when there is none. */
	public String getSql() {
		return sql.toString();
	}

	public List<Object> getArgs() {
		return args;
	}
}
