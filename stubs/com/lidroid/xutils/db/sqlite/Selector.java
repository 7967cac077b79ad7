// Stand-in for xUtils 2 Selector (not served by any registry): the entity type, WHERE clause and
// ORDER BY of a DbUtils query.
package com.lidroid.xutils.db.sqlite;

public class Selector {

	private final Class<?> entityType;
	private final WhereBuilder where = WhereBuilder.b();
	private final StringBuilder orderBy = new StringBuilder();

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		where.and(columnName, op, value);
		return this;
	}

	public Selector and(String columnName, String op, Object value) {
		where.and(columnName, op, value);
		return this;
	}

	public Selector orderBy(String columnName) {
		return orderBy(columnName, false);
	}

	public Selector orderBy(String columnName, boolean desc) {
		if (orderBy.length() > 0) {
			orderBy.append(", ");
		}
		orderBy.append('"').append(columnName).append('"').append(desc ? " DESC" : " ASC");
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public WhereBuilder getWhereBuilder() {
		return where;
	}

	/** The ORDER BY list, empty when there is none. */
	public String getOrderBy() {
		return orderBy.toString();
	}
}
