// Stand-in helper shared by the SQL-layer and key-value stand-ins of this module: every table
// "SIFS.X" (or "SIFS:X") is the MariaDB table X of database SIFS, reached over plain JDBC at the URL
// of system property phoenix.jdbc.url (default jdbc:mariadb://127.0.0.1:3306/SIFS?user=root).
package org.apache.phoenix.spark;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public final class TableStore {

	public static final String URL_PROPERTY = "phoenix.jdbc.url";
	public static final String DEFAULT_URL = "jdbc:mariadb://127.0.0.1:3306/SIFS?user=root";

	private TableStore() {
	}

	public static String url() {
		return System.getProperty(URL_PROPERTY, DEFAULT_URL);
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(url());
	}

	/** "SIFS.X" or "SIFS:X" gives {"SIFS", "X"}; a bare "X" lies in SIFS. */
	public static String[] split(String table) {
		String[] parts = table.split("[.:]", 2);
		return parts.length == 2 ? parts : new String[] {"SIFS", parts[0]};
	}

	public static String quote(String identifier) {
		return "`" + identifier.replace("`", "``") + "`";
	}

	public static String sqlName(String table) {
		String[] parts = split(table);
		return quote(parts[0]) + "." + quote(parts[1]);
	}

	/** The one function the callers' predicates use that MariaDB lacks: TO_DATE('d') is DATE('d'). */
	public static String predicate(String predicate) {
		return predicate.replaceAll("(?i)\\bTO_DATE\\s*\\(", "DATE(");
	}

	/** Runs the query on the driver and hands back its rows, typed from the result's metadata. */
	public static Dataset<Row> query(SparkSession spark, String sql) {
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			List<StructField> fields = new ArrayList<StructField>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				fields.add(DataTypes.createStructField(meta.getColumnLabel(i), sparkType(meta.getColumnType(i)), true));
			}
			List<Row> rows = new ArrayList<Row>();
			while (rs.next()) {
				Object[] values = new Object[fields.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = value(rs, i + 1, fields.get(i).dataType());
				}
				rows.add(RowFactory.create(values));
			}
			return spark.createDataFrame(rows, DataTypes.createStructType(fields));
		} catch (SQLException e) {
			throw new IllegalStateException("Query failed: " + sql, e);
		}
	}

	private static DataType sparkType(int sqlType) {
		switch (sqlType) {
		case Types.BIGINT:
			return DataTypes.LongType;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return DataTypes.IntegerType;
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return DataTypes.DoubleType;
		case Types.DATE:
			return DataTypes.DateType;
		case Types.TIMESTAMP:
			return DataTypes.TimestampType;
		default:
			return DataTypes.StringType;
		}
	}

	private static Object value(ResultSet rs, int index, DataType type) throws SQLException {
		Object value;
		if (type == DataTypes.LongType) {
			value = rs.getLong(index);
		} else if (type == DataTypes.IntegerType) {
			value = rs.getInt(index);
		} else if (type == DataTypes.DoubleType) {
			value = rs.getDouble(index);
		} else if (type == DataTypes.DateType) {
			value = rs.getDate(index);
		} else if (type == DataTypes.TimestampType) {
			value = rs.getTimestamp(index);
		} else {
			value = rs.getString(index);
		}
		return rs.wasNull() ? null : value;
	}
}
