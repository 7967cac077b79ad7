// Stand-in for xUtils 2 DbUtils (not served by any registry): stores plain Java objects in an
// Android SQLite database, one table per class (named after the class). A field marked @Id, or
// else named "id" or "_id", is the primary key (AUTOINCREMENT when long or int); @Column renames a
// field; every other non-static, non-transient field of a simple type is a column. Tables are
// created on first use. Values are always bound as parameters; failures become DbException.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {

	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
	private static final Map<Class<?>, Table> TABLES = new HashMap<Class<?>, Table>();

	private final SQLiteDatabase database;
	private final Set<String> createdTables = new HashSet<String>();

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/** One instance per database file. */
	public static synchronized DbUtils create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getAbsolutePath();
		DbUtils db = INSTANCES.get(path);
		if (db == null || !db.database.isOpen()) {
			db = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			INSTANCES.put(path, db);
		}
		return db;
	}

	public synchronized void createTableIfNotExist(Class<?> entityType) throws DbException {
		Table t = table(entityType);
		if (createdTables.contains(t.name)) {
			return;
		}
		List<String> defs = new ArrayList<String>();
		if (t.id != null) {
			defs.add(q(t.idColumn) + (t.autoId ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " " + sqlType(t.id.getType()) + " PRIMARY KEY"));
		}
		for (Map.Entry<String, Field> column : t.columns.entrySet()) {
			defs.add(q(column.getKey()) + " " + sqlType(column.getValue().getType()));
		}
		exec("CREATE TABLE IF NOT EXISTS " + q(t.name) + " (" + join(defs) + ")", new ArrayList<Object>());
		createdTables.add(t.name);
	}

	public synchronized void dropTable(Class<?> entityType) throws DbException {
		Table t = table(entityType);
		exec("DROP TABLE IF EXISTS " + q(t.name), new ArrayList<Object>());
		createdTables.remove(t.name);
	}

	/** Inserts a new row; an unset auto-increment id is left to the database and not read back. */
	public synchronized void save(Object entity) throws DbException {
		insert(entity, "INSERT", false);
	}

	public synchronized void saveAll(List<?> entities) throws DbException {
		database.beginTransaction();
		try {
			for (Object entity : entities) {
				insert(entity, "INSERT", false);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/** Inserts a new row and writes the id it got into the entity's id field. */
	public synchronized boolean saveBindingId(Object entity) throws DbException {
		return insert(entity, "INSERT", true) != -1;
	}

	/** Replaces the row with the entity's id when the id is set, else inserts and binds the new id. */
	public synchronized void saveOrUpdate(Object entity) throws DbException {
		insert(entity, "INSERT OR REPLACE", true);
	}

	public synchronized void saveOrUpdateAll(List<?> entities) throws DbException {
		database.beginTransaction();
		try {
			for (Object entity : entities) {
				insert(entity, "INSERT OR REPLACE", true);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/** Writes the named columns (all but the id when none are named) of the entity into every matching row. */
	public synchronized void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames)
			throws DbException {
		Table t = prepare(entity.getClass());
		List<String> names = updateColumnNames.length == 0 ? new ArrayList<String>(t.columns.keySet())
				: Arrays.asList(updateColumnNames);
		List<String> sets = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (String name : names) {
			Field field = name.equals(t.idColumn) ? t.id : t.columns.get(name);
			if (field == null) {
				throw new DbException("no column " + name + " in " + t.name);
			}
			sets.add(q(name) + " = ?");
			args.add(get(field, entity));
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(q(t.name)).append(" SET ").append(join(sets));
		appendWhere(sql, args, whereBuilder);
		exec(sql.toString(), args);
	}

	public synchronized void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		Table t = prepare(entityType);
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(q(t.name));
		List<Object> args = new ArrayList<Object>();
		appendWhere(sql, args, whereBuilder);
		exec(sql.toString(), args);
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		// A table that does not exist yet is created here, so the result is an empty list, where
		// xUtils returns null for a missing table.
		return select(selector, null);
	}

	public <T> T findFirst(Class<T> entityType) throws DbException {
		return findFirst(Selector.from(entityType));
	}

	public synchronized <T> T findFirst(Selector selector) throws DbException {
		List<T> list = select(selector, " LIMIT 1");
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized long count(Selector selector) throws DbException {
		Table t = prepare(selector.getEntityType());
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(q(t.name));
		List<Object> args = new ArrayList<Object>();
		appendWhere(sql, args, selector.getWhereBuilder());
		Cursor c = query(sql.toString(), args);
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> select(Selector selector, String limit) throws DbException {
		Table t = prepare(selector.getEntityType());
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(q(t.name));
		List<Object> args = new ArrayList<Object>();
		appendWhere(sql, args, selector.getWhereBuilder());
		if (selector.getOrderBy().length() > 0) {
			sql.append(" ORDER BY ").append(selector.getOrderBy());
		}
		if (limit != null) {
			sql.append(limit);
		}
		List<T> result = new ArrayList<T>();
		Cursor c = query(sql.toString(), args);
		try {
			Constructor<?> constructor = t.type.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (c.moveToNext()) {
				Object entity = constructor.newInstance();
				for (int i = 0; i < c.getColumnCount(); i++) {
					String name = c.getColumnName(i);
					Field field = name.equals(t.idColumn) ? t.id : t.columns.get(name);
					if (field != null && !c.isNull(i)) {
						field.set(entity, read(field.getType(), c, i));
					}
				}
				result.add((T) entity);
			}
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			c.close();
		}
		return result;
	}

	/** Returns the new row id, or -1 when nothing was inserted. */
	private long insert(Object entity, String verb, boolean bindId) throws DbException {
		Table t = prepare(entity.getClass());
		List<String> names = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		Object id = t.id == null ? null : get(t.id, entity);
		boolean idSet = id != null && !(id instanceof Number && ((Number) id).longValue() == 0);
		if (t.id != null && (idSet || !t.autoId)) {
			names.add(q(t.idColumn));
			args.add(id);
		}
		List<String> marks = new ArrayList<String>();
		for (Map.Entry<String, Field> column : t.columns.entrySet()) {
			names.add(q(column.getKey()));
			args.add(get(column.getValue(), entity));
		}
		for (int i = 0; i < names.size(); i++) {
			marks.add("?");
		}
		// Without an id the row is always new, so INSERT OR REPLACE acts as a plain INSERT.
		String sql = verb + " INTO " + q(t.name)
				+ (names.isEmpty() ? " DEFAULT VALUES" : " (" + join(names) + ") VALUES (" + join(marks) + ")");
		long rowId;
		try {
			SQLiteStatement statement = database.compileStatement(sql);
			try {
				bind(statement, args);
				rowId = statement.executeInsert();
			} finally {
				statement.close();
			}
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
		if (rowId != -1 && bindId && t.autoId && !idSet) {
			try {
				if (t.id.getType() == int.class || t.id.getType() == Integer.class) {
					t.id.set(entity, (int) rowId);
				} else {
					t.id.set(entity, rowId);
				}
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
		}
		return rowId;
	}

	private Table prepare(Class<?> entityType) throws DbException {
		createTableIfNotExist(entityType);
		return table(entityType);
	}

	private void appendWhere(StringBuilder sql, List<Object> args, WhereBuilder whereBuilder) {
		if (whereBuilder != null && whereBuilder.getSql().length() > 0) {
			sql.append(" WHERE ").append(whereBuilder.getSql());
			for (Object arg : whereBuilder.getArgs()) {
				args.add(arg);
			}
		}
	}

	private void exec(String sql, List<Object> args) throws DbException {
		try {
			SQLiteStatement statement = database.compileStatement(sql);
			try {
				bind(statement, args);
				statement.execute();
			} finally {
				statement.close();
			}
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	private Cursor query(String sql, final List<Object> args) throws DbException {
		try {
			// The factory binds each value with its own type before the query runs.
			return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
				@Override
				public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
						SQLiteQuery query) {
					bind(query, args);
					return new SQLiteCursor(driver, editTable, query);
				}
			}, sql, null, null);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	private static void bind(SQLiteProgram program, List<Object> args) {
		for (int i = 0; i < args.size(); i++) {
			Object value = toDb(args.get(i));
			if (value == null) {
				program.bindNull(i + 1);
			} else if (value instanceof Double || value instanceof Float) {
				program.bindDouble(i + 1, ((Number) value).doubleValue());
			} else if (value instanceof Number) {
				program.bindLong(i + 1, ((Number) value).longValue());
			} else if (value instanceof byte[]) {
				program.bindBlob(i + 1, (byte[]) value);
			} else {
				program.bindString(i + 1, value.toString());
			}
		}
	}

	private static Object toDb(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1L : 0L;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Character) {
			return value.toString();
		}
		return value;
	}

	private static Object read(Class<?> type, Cursor c, int i) {
		if (type == int.class || type == Integer.class) {
			return c.getInt(i);
		} else if (type == long.class || type == Long.class) {
			return c.getLong(i);
		} else if (type == short.class || type == Short.class) {
			return c.getShort(i);
		} else if (type == byte.class || type == Byte.class) {
			return (byte) c.getInt(i);
		} else if (type == boolean.class || type == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (type == float.class || type == Float.class) {
			return c.getFloat(i);
		} else if (type == double.class || type == Double.class) {
			return c.getDouble(i);
		} else if (type == char.class || type == Character.class) {
			String s = c.getString(i);
			return s.isEmpty() ? '\0' : s.charAt(0);
		} else if (type == Date.class) {
			return new Date(c.getLong(i));
		} else if (type == byte[].class) {
			return c.getBlob(i);
		}
		return c.getString(i);
	}

	private static Object get(Field field, Object entity) throws DbException {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	/** SQLite type of a storable field type, or null for a type that is not stored. */
	private static String sqlType(Class<?> type) {
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class
				|| type == boolean.class || type == Boolean.class || type == Date.class) {
			return "INTEGER";
		} else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		} else if (type == String.class || type == char.class || type == Character.class) {
			return "TEXT";
		} else if (type == byte[].class) {
			return "BLOB";
		}
		return null;
	}

	private static String q(String name) {
		return '"' + name + '"';
	}

	private static String join(List<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(part);
		}
		return sb.toString();
	}

	private static synchronized Table table(Class<?> type) {
		Table t = TABLES.get(type);
		if (t == null) {
			t = new Table(type);
			TABLES.put(type, t);
		}
		return t;
	}

	/** How one class maps to its table. */
	private static final class Table {
		final Class<?> type;
		final String name;
		Field id;
		String idColumn;
		boolean autoId;
		/** Column name to field, the id excluded. */
		final LinkedHashMap<String, Field> columns = new LinkedHashMap<String, Field>();

		Table(Class<?> type) {
			this.type = type;
			this.name = type.getName().replace('.', '_');
			List<Field> fields = new ArrayList<Field>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				fields.addAll(0, Arrays.asList(c.getDeclaredFields()));
			}
			for (Field field : fields) {
				if (field.isAnnotationPresent(Id.class)) {
					id = field;
				}
			}
			for (Field field : fields) {
				if (id == null && (field.getName().equals("id") || field.getName().equals("_id"))
						&& !Modifier.isStatic(field.getModifiers()) && sqlType(field.getType()) != null) {
					id = field;
				}
			}
			if (id != null) {
				id.setAccessible(true);
				idColumn = id.getName();
				Class<?> idType = id.getType();
				autoId = idType == long.class || idType == Long.class || idType == int.class || idType == Integer.class;
			}
			for (Field field : fields) {
				int mod = field.getModifiers();
				if (field == id || Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
						|| sqlType(field.getType()) == null) {
					continue;
				}
				Column column = field.getAnnotation(Column.class);
				field.setAccessible(true);
				columns.put(column != null ? column.column() : field.getName(), field);
			}
		}
	}
}
