// Stand-in for the Spark bulk put/get context of the wide-column store. Table "SIFS:X" is the
// MariaDB table X of database SIFS (see TableStore); a row key is the value of that table's primary
// key column, and each family "0" qualifier is the column of that name (matched without case).
// bulkPut upserts the row's cells; a qualifier the table has no column for is dropped, as a column
// that the SQL view does not declare is invisible there. bulkGet hands every non-null column of the
// row back as a family "0" cell holding its text, and an empty Result when the row is absent.
package org.apache.hadoop.hbase.spark;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.phoenix.spark.TableStore;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;

public class JavaHBaseContext {

	static final byte[] FAMILY = Bytes.toBytes("0");

	public JavaHBaseContext(JavaSparkContext jsc, Configuration config) {
	}

	public <T> void bulkPut(JavaRDD<T> rdd, TableName tableName, Function<T, Put> f) {
		String table = tableName.getNameAsString();
		rdd.foreachPartition(items -> put(table, items, f));
	}

	/** batchSize only sized the store's round trips; here each key is one SELECT. */
	public <T, U> JavaRDD<U> bulkGet(TableName tableName, int batchSize, JavaRDD<T> rdd, Function<T, Get> makeGet,
			Function<Result, U> convertResult) {
		String table = tableName.getNameAsString();
		return rdd.mapPartitions(items -> get(table, items, makeGet, convertResult));
	}

	private static <T> void put(String table, Iterator<T> items, Function<T, Put> f) throws Exception {
		try (Connection connection = TableStore.connect()) {
			Map<String, String> columns = columns(connection, table);
			String key = columns.remove("");
			while (items.hasNext()) {
				Put put = f.call(items.next());
				List<String> names = new ArrayList<String>();
				List<String> values = new ArrayList<String>();
				names.add(TableStore.quote(key));
				values.add(Bytes.toString(put.getRow()));
				for (Cell cell : put.getFamilyCellMap().getOrDefault(FAMILY, Collections.emptyList())) {
					String column = columns.get(Bytes.toString(CellUtil.cloneQualifier(cell)).toUpperCase());
					if (column != null && !column.equals(key)) {
						names.add(TableStore.quote(column));
						values.add(Bytes.toString(CellUtil.cloneValue(cell)));
					}
				}
				List<String> updates = new ArrayList<String>();
				for (String name : names) {
					updates.add(name + "=VALUES(" + name + ")");
				}
				String sql = "INSERT INTO " + TableStore.sqlName(table) + " (" + String.join(",", names) + ") VALUES ("
						+ String.join(",", Collections.nCopies(names.size(), "?")) + ") ON DUPLICATE KEY UPDATE "
						+ String.join(",", updates);
				try (PreparedStatement statement = connection.prepareStatement(sql)) {
					for (int i = 0; i < values.size(); i++) {
						statement.setString(i + 1, values.get(i));
					}
					statement.executeUpdate();
				}
			}
		}
	}

	private static <T, U> Iterator<U> get(String table, Iterator<T> items, Function<T, Get> makeGet,
			Function<Result, U> convertResult) throws Exception {
		List<U> out = new ArrayList<U>();
		try (Connection connection = TableStore.connect()) {
			String key = columns(connection, table).get("");
			String sql = "SELECT * FROM " + TableStore.sqlName(table) + " WHERE " + TableStore.quote(key) + " = ?";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				while (items.hasNext()) {
					byte[] row = makeGet.call(items.next()).getRow();
					statement.setString(1, Bytes.toString(row));
					List<Cell> cells = new ArrayList<Cell>();
					try (ResultSet rs = statement.executeQuery()) {
						if (rs.next()) {
							ResultSetMetaData meta = rs.getMetaData();
							for (int i = 1; i <= meta.getColumnCount(); i++) {
								String value = rs.getString(i);
								if (value != null && !meta.getColumnLabel(i).equalsIgnoreCase(key)) {
									cells.add(new KeyValue(row, FAMILY, Bytes.toBytes(meta.getColumnLabel(i)), Bytes.toBytes(value)));
								}
							}
						}
					}
					cells.sort(CellComparator.getInstance());
					out.add(convertResult.call(Result.create(cells)));
				}
			}
		}
		return out.iterator();
	}

	/** The table's columns keyed by upper-case name; key "" holds the primary key column. */
	private static Map<String, String> columns(Connection connection, String table) throws SQLException {
		String[] parts = TableStore.split(table);
		Map<String, String> columns = new TreeMap<String, String>();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT COLUMN_NAME, COLUMN_KEY FROM information_schema.columns WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
			statement.setString(1, parts[0]);
			statement.setString(2, parts[1]);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					columns.put(rs.getString(1).toUpperCase(), rs.getString(1));
					if ("PRI".equals(rs.getString(2))) {
						columns.put("", rs.getString(1));
					}
				}
			}
		}
		if (!columns.containsKey("")) {
			throw new SQLException("Table " + table + " has no primary key column");
		}
		return columns;
	}
}
