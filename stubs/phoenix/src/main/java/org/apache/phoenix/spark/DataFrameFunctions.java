// Stand-in for the DataFrame writer of the SQL layer over the wide-column store: saveToPhoenix
// upserts every row into the MariaDB table that TableStore maps the table name to
// (INSERT ... ON DUPLICATE KEY UPDATE of the frame's columns, so columns the frame lacks keep
// their stored values). The configuration, quorum and tenant arguments have no meaning here.
package org.apache.phoenix.spark;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.Option;

public class DataFrameFunctions {

	private final Dataset<Row> data;

	public DataFrameFunctions(Dataset<Row> data) {
		this.data = data;
	}

	public void saveToPhoenix(String tableName, Configuration conf, Option<String> zkUrl, Option<String> tenantId,
			boolean skipNormalizingIdentifier) {
		List<String> columns = new ArrayList<String>();
		List<String> updates = new ArrayList<String>();
		for (String column : data.columns()) {
			String name = TableStore.quote(skipNormalizingIdentifier ? column : column.toUpperCase());
			columns.add(name);
			updates.add(name + "=VALUES(" + name + ")");
		}
		String sql = "INSERT INTO " + TableStore.sqlName(tableName) + " (" + String.join(",", columns) + ") VALUES ("
				+ String.join(",", Collections.nCopies(columns.size(), "?")) + ") ON DUPLICATE KEY UPDATE "
				+ String.join(",", updates);
		data.foreachPartition((ForeachPartitionFunction<Row>) rows -> upsert(sql, rows));
	}

	private static void upsert(String sql, Iterator<Row> rows) throws Exception {
		try (Connection connection = TableStore.connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
			while (rows.hasNext()) {
				Row row = rows.next();
				for (int i = 0; i < row.length(); i++) {
					statement.setObject(i + 1, row.get(i));
				}
				statement.addBatch();
			}
			statement.executeBatch();
		}
	}
}
