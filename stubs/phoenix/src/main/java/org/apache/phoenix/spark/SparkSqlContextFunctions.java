// Stand-in for the DataFrame reader of the SQL layer over the wide-column store:
// phoenixTableAsDataFrame selects the given columns of the MariaDB table that TableStore maps the
// table name to, filtered by the predicate. The store's catalog table SYSTEM.CATALOG is answered
// from information_schema.columns (TABLE_SCHEM, TABLE_NAME, COLUMN_NAME). The quorum, tenant and
// configuration arguments have no meaning here.
package org.apache.phoenix.spark;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;

import scala.Option;
import scala.collection.JavaConverters;
import scala.collection.Seq;

public class SparkSqlContextFunctions {

	static final String CATALOG = "SYSTEM.CATALOG";
	static final String CATALOG_SQL = "(SELECT TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION"
			+ " FROM information_schema.columns) CATALOG";

	private final SQLContext sqlContext;

	public SparkSqlContextFunctions(SQLContext sqlContext) {
		this.sqlContext = sqlContext;
	}

	public Dataset<Row> phoenixTableAsDataFrame(String table, Seq<String> columns, Option<String> predicate,
			Option<String> zkUrl, Option<String> tenantId, Configuration conf) {
		List<String> names = new ArrayList<String>();
		for (String column : JavaConverters.seqAsJavaListConverter(columns).asJava()) {
			names.add(TableStore.quote(column));
		}
		boolean catalog = CATALOG.equalsIgnoreCase(table);
		StringBuilder sql = new StringBuilder("SELECT ").append(String.join(",", names)).append(" FROM ")
				.append(catalog ? CATALOG_SQL : TableStore.sqlName(table));
		if (predicate.isDefined() && !predicate.get().trim().isEmpty()) {
			sql.append(" WHERE ").append(TableStore.predicate(predicate.get()));
		}
		if (catalog) {
			sql.append(" ORDER BY ORDINAL_POSITION");
		}
		return TableStore.query(sqlContext.sparkSession(), sql.toString());
	}
}
