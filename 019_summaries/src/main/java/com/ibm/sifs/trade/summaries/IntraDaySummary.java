/*
 * Computes per-symbol intraday trade summaries for one date and stores them through
 * TradePersistence. The arguments give a properties file, the date, a window length and unit, and
 * optionally "FX". main reads the day's trades from HDFS or Hive, depending on tradeBigDataType,
 * which defaults to hive. It buckets them into fixed time windows per symbol and computes volume
 * and price statistics. flattenSchema then turns the window struct into plain columns before
 * saving. With "FX", intraDayForFXMarket instead reshapes stored FX market summaries into the same
 * summary schema; it reads the static inputDate, which main sets first.
 */
package com.ibm.sifs.trade.summaries;

import com.ibm.ccs.dataaccess.api.FTRDataAccess;
import com.ibm.sifs.trade.framework.helpers.SIFSHelper;
import com.ibm.sifs.trade.framework.persistence.TradePersistence;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 *This Spark job is to compute intra daily summaries for specific duration.
 *
 */
public class IntraDaySummary {

	/**
	 * This is the date of intra day summary.
	 */
	public static String inputDate = null;
	/**
	 * Duration string for functions.window, built from args[2] and args[3], for example "1
	 * minute".
	 */
	public static String windowLength = null;
	
	/**
	 * Assigned only in the hdfs or hive branches of main or intraDayForFXMarket.
	 */
	public static SparkSession sparkSession = null;
	public static Configuration configuration = new Configuration();
	public static String inputPath = null;
	final static transient Logger sifsLogger = LogManager.getLogger(IntraDaySummary.class);
	
	/**
	 * Trades for the whole input date that main loads before windowing.
	 */
	public static Dataset<Row> inputds = null;

	/**
	 * @param args
	 *            Input Arguments-properties file, date, window length, window unit
	 *            and optionally the market (FX)
	 */
	public static void main(String[] args) {
		// args[0] is the path of the properties file that supplies the storage type, the database
		// settings and the warehouse directories.
		HashMap<String,String> allPropertiesMap=SIFSHelper.getSparkProperties(args[0].trim());
		
		// Set before the FX check because intraDayForFXMarket reads this static field for its
		// date.
		inputDate = args[1].trim();
		
		// A fifth argument other than exactly "FX" falls through to the windowed path below, which
		// uses args[2] and args[3].
		if (args.length == 5) {
			if(args[4].equals("FX"))
			{
				intraDayForFXMarket(args[1].trim(),allPropertiesMap);
				return;				
			}
		} 
		else if(args.length != 4){
			sifsLogger.error("IntraDaySummary spark job need atleast 4 or 5 parameters to proceed!!");
			sifsLogger.info("usage: <sparkcmd> /home/sifsuser/lib/sifs.spark.properties 2017-05-10 1 minute");
			return;
		}
		
		inputDate = args[1].trim();
		windowLength = args[2].trim()+" "+args[3].trim();
		
		String tradeBigDataType=allPropertiesMap.get("tradeBigDataType");
		
		if(tradeBigDataType==null)
			tradeBigDataType = "hive";
		
		if(tradeBigDataType.equals("hdfs"))
		{
			sparkSession = SparkSession.builder().appName("Intra Day Trade Summary")
					.config("db2password", allPropertiesMap.get("db2password")).config("db2user", allPropertiesMap.get("db2user")).config("db2jdbcurl", allPropertiesMap.get("db2jdbcurl"))
					.config("db2TrustStore", allPropertiesMap.get("db2TrustStore")).config("db2TrustStorePassword", allPropertiesMap.get("db2TrustStorePassword")).config("HDFSFilePath", allPropertiesMap.get("HDFSFilePath"))
					.getOrCreate();						
			// The HDFS reader is given only the date, while the Hive reader below is given a time
			// range.
			inputds = FTRDataAccess.getTradefromHDFS(sparkSession, inputDate);			
			
		} else if(tradeBigDataType.equals("hive"))
		{
			sparkSession = SparkSession.builder().appName("Intra Day Trade Summary")
					.config("hive.metastore.warehouse.dir", allPropertiesMap.get("hive.metastore.warehouse.dir")).config("spark.sql.warehouse.dir", allPropertiesMap.get("spark.sql.warehouse.dir"))				
					.config("spark.sql.hive.metastore.jars", "builtin")
					.config("db2password", allPropertiesMap.get("db2password")).config("db2user", allPropertiesMap.get("db2user")).config("db2jdbcurl", allPropertiesMap.get("db2jdbcurl"))
					.config("db2TrustStore", allPropertiesMap.get("db2TrustStore")).config("db2TrustStorePassword", allPropertiesMap.get("db2TrustStorePassword")).config("HDFSFilePath", allPropertiesMap.get("HDFSFilePath"))
					.config("CreateEvidenceREST", allPropertiesMap.get("CreateEvidenceREST"))
					.enableHiveSupport().getOrCreate();	
			// The range covers the full day to the last millisecond, for example 2017-05-10
			// 00:00:00.000 through 2017-05-10 23:59:59.999.
			inputds = FTRDataAccess.getTrades(sparkSession, inputDate.concat(" 00:00:00.000"),inputDate.concat(" 23:59:59.999"));
		}
		
		// Divisor that averages the first and last price into mid_point.
		int value = 2;
		
		sifsLogger.info("IntraDaySummary Running");
		// Groups each symbol's trades into windows of windowLength and sorts them by window. For
		// example, prices 10, 12 and 11 in one window give price 11, mid_point (10+11)/2 = 10.5,
		// high 12, low 10, open 10 and close 11.
		Dataset<Row> windowds = inputds.groupBy(functions.window(inputds.col("datetime"), windowLength).as("datetime"),
				inputds.col("symbol").as("ticker")).agg(functions.mean("volume").as("volume"),
						functions.mean("price").as("price"),
						functions.first("price").plus(functions.last("price")).divide(value).as("mid_point"),
						functions.max("price").as("high"), functions.min("price").as("low"),
						functions.first("price").as("open"), functions.last("price").as("close")).sort(
								functions.asc("datetime"));
					
		// Fixes the column order that the flattened select list follows.
		Dataset<Row> dswithcolumns = windowds.select(windowds.col("datetime"), windowds.col("ticker"),
				windowds.col("volume"), windowds.col("price"), windowds.col("mid_point"), windowds.col("high"),
				windowds.col("low"), windowds.col("open"), windowds.col("close"));
		
		SQLContext sqlContext = sparkSession.sqlContext();
		// The SQL text built by flattenSchema selects from this view name.
		dswithcolumns.createOrReplaceTempView("source");
		// The window struct becomes datetime.start as datetime_start and datetime.end as
		// datetime_end, while flat columns keep their names.
		String query = flattenSchema(dswithcolumns.schema(),null);
		Dataset<Row> flattenSchemads = sqlContext.sql("SELECT " + query + " FROM source");		

		// Only the window start is kept, renamed date_time, so each row is keyed by when its
		// window begins.
		Dataset<Row> resultantds = flattenSchemads.drop("datetime_end").withColumnRenamed("datetime_start", "date_time");
		
		TradePersistence tradePersistence = new TradePersistence(resultantds.sparkSession());
		tradePersistence.persistTradeSummary(resultantds);
		
		sifsLogger.info("IntraDaySummary Completed for "+ inputDate);		
		return;
	}
	
	
	/**
	 * This method will persist the intra day summaries for the FX market.
	 * @param date
	 * @param allPropertiesMap
	 */
	private static void intraDayForFXMarket(String date, HashMap<String,String> allPropertiesMap)
	{
		Dataset<Row> summaryDS = null;
		String tradeBigDataType=allPropertiesMap.get("tradeBigDataType");		
		if(tradeBigDataType==null)
			tradeBigDataType = "hive";
		if(tradeBigDataType.equals("hdfs"))
		{
			sparkSession = SparkSession.builder().appName("Intraday Trade Summary (FX)")
					.config("db2password", allPropertiesMap.get("db2password")).config("db2user", allPropertiesMap.get("db2user")).config("db2jdbcurl", allPropertiesMap.get("db2jdbcurl"))
					.config("db2TrustStore", allPropertiesMap.get("db2TrustStore")).config("db2TrustStorePassword", allPropertiesMap.get("db2TrustStorePassword")).config("HDFSFilePath", allPropertiesMap.get("HDFSFilePath"))
					.getOrCreate();			
			// Uses the static inputDate rather than the date parameter; main sets both from
			// args[1].trim().
			summaryDS = FTRDataAccess.getFXMarketSummaryfromHDFS(sparkSession,inputDate);					
				
		}else if(tradeBigDataType.equals("hive"))
		{
			sparkSession = SparkSession.builder().appName("Intra Day Trade Summary")
					.config("hive.metastore.warehouse.dir", allPropertiesMap.get("hive.metastore.warehouse.dir")).config("spark.sql.warehouse.dir", allPropertiesMap.get("spark.sql.warehouse.dir"))					
					.config("spark.sql.hive.metastore.jars", "builtin")
					.config("db2password", allPropertiesMap.get("db2password")).config("db2user", allPropertiesMap.get("db2user")).config("db2jdbcurl", allPropertiesMap.get("db2jdbcurl"))
					.config("db2TrustStore", allPropertiesMap.get("db2TrustStore")).config("db2TrustStorePassword", allPropertiesMap.get("db2TrustStorePassword")).config("HDFSFilePath", allPropertiesMap.get("HDFSFilePath"))
					.config("CreateEvidenceREST", allPropertiesMap.get("CreateEvidenceREST"))
					.enableHiveSupport().getOrCreate();	
			summaryDS = FTRDataAccess.getFXMarketSummary(sparkSession, inputDate.concat(" 00:00:00.000"),
					inputDate.concat(" 23:59:59.999"));							
		}
		
		// The Row built in call below must match this schema's field order and types.
		ExpressionEncoder<Row> encoder = ExpressionEncoder.apply(TradePersistence.getTradeSummarySchema());

		Dataset<Row> intraDaySummaryDS = summaryDS.map(new MapFunction<Row,Row>(){
			private static final long serialVersionUID = 1L;
			public Row call(Row r) throws Exception {
				// Fields follow the schema order: the formatted period start, symbol, volume, then
				// mid twice (for price and mid_point), high, low, open and close. The casts expect
				// Float columns, which are widened to double.
				return RowFactory.create(
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) r.getAs("periodStart")),
						r.getAs("symbol"),
						((Float) r.getAs("totalVolume")).doubleValue(),
						((Float) r.getAs("mid")).doubleValue(),
						((Float) r.getAs("mid")).doubleValue(),
						((Float) r.getAs("high")).doubleValue(),
						((Float) r.getAs("low")).doubleValue(),
						((Float) r.getAs("open")).doubleValue(),
						((Float) r.getAs("close")).doubleValue()
						);
			}	
		}, encoder);

		TradePersistence tradePersistence = new TradePersistence(sparkSession);
		tradePersistence.persistTradeSummary(intraDaySummaryDS);		
	}
	
	/**
	 * This method will flatten the inner attributes of a table schema
	 * @param schema
	 * @param prefix
	 * @return
	 */
	public static String flattenSchema(StructType schema, String prefix) {
		// Builds a comma-separated SELECT list that names every leaf field, recursing through
		// nested structs.
		StringBuilder selectSQLQuery = new StringBuilder();
		for (StructField field : schema.fields()) {
			String fieldName=field.name();
			// Fields whose names start with "@" are left out of the select list.
			if(fieldName.startsWith("@"))
				continue;
			// Nested fields are addressed with dot paths, such as datetime.start.
			String colName = prefix == null ? fieldName : prefix + "."+ fieldName;
			// Each alias replaces dots with underscores, so datetime.start is selected as
			// datetime_start.
			String colNameTarget=colName.replace(".", "_");
			// A nested struct adds its own comma-joined list, with this column's path as the
			// prefix.
			if (field.dataType().getClass().equals(StructType.class)) {
				selectSQLQuery.append(flattenSchema((StructType) field.dataType(), colName));
			} else {
				selectSQLQuery.append(colName);
				selectSQLQuery.append(" as ");
				selectSQLQuery.append(colNameTarget);
			}
			// A comma follows every entry, and the last one is trimmed after the loop.
			selectSQLQuery.append(",");	
		}
		// An empty schema, or one whose fields are all skipped, returns an empty string.
		if(selectSQLQuery.length() > 0)
			selectSQLQuery.deleteCharAt(selectSQLQuery.length() - 1);
		return selectSQLQuery.toString();
	}	
}
