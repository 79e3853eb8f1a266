/*
 * Finds risk in trade evidence using sliding time windows per ticker. `AnalyseRisk` first marks
 * and drops rows that fail their own indicator's rule. It then assigns each remaining row to
 * overlapping windows sized by the model's detection window and stepped by `slidingLength`, and
 * removes windows that hold an identical evidence set. For each remaining window and ticker, the
 * model rules run in order on that window's rows, and when all pass an inference request goes to
 * TradeInference. The private helpers read evidence from CSV, build indicator lists, compare two
 * indicators' rows and build a model descriptor; `AnalyseRisk` does not call them.
 */
package com.ibm.sifs.trade.inference;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.collect_set;
import static org.apache.spark.sql.functions.lit;

import com.ibm.sifs.trade.framework.types.RiskModel;
import com.ibm.sifs.trade.framework.types.Rule;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.json.JSONObject;

/**
 * Implementation for sliding window based inference
 */
public class RiskInferenceSlidingWindow implements InferRisk, Serializable {

	static final transient Logger sifsLogger = LogManager
			.getLogger(RiskInferenceSlidingWindow.class);
	private SparkSession sSession;
	private Common cmnFns = new Common();
	/**
	 * This is the slide interval, set only by the one-argument constructor. For example, a
	 * detection window of "10 minutes" with a slide of "5 minutes" puts each row into two
	 * overlapping windows.
	 */
	private String slidingLength;

	public RiskInferenceSlidingWindow() {
	}

	public RiskInferenceSlidingWindow(String slidingLength) {
		this.slidingLength = slidingLength;
	}

	/**
	 * Analyse the data using model based on sliding window
	 */
	@Override
	public InferData AnalyseRisk(SparkSession sparkSession, Dataset<Row> iRiskEvidence, RiskModel iRiskModel) {
		// Setting Saprk Session so that it can be used for all the methods
		sSession = sparkSession;
		// This is read before the try block, so an exception here reaches the caller instead of
		// being printed.
		String windowLength = iRiskModel.getMetadata().getDetectionWindow().toString();
		TradeInference tInfer = new TradeInference();
		try {

			// `FLAG` starts true for every row, and rows whose indicator rule fails are later
			// rewritten with false.
			Dataset<Row> riskEvidenceDataSource = iRiskEvidence.withColumn("FLAG", lit(true));
			// The encoder schema must list the nine input columns in the positional order the map
			// function assumes, followed by `FLAG`, because unchanged rows are returned as they
			// are and failing rows are rebuilt by position.
			StructType structType = new StructType();
			structType = structType.add("RISK_EVIDENCE_ID", DataTypes.LongType, false);
			structType = structType.add("RISK_INDICATOR_ID", DataTypes.StringType, false);
			structType = structType.add("RISK_SCORE", DataTypes.DoubleType, false);
			structType = structType.add("TICKER", DataTypes.StringType, false);
			structType = structType.add("TRADER", DataTypes.LongType, true);
			structType = structType.add("DATE_TIME", DataTypes.TimestampType, false);
			structType = structType.add("RISK_EVIDENCE_TYPE_ID", DataTypes.StringType, true);
			structType = structType.add("SIDE", DataTypes.StringType, false);
			structType = structType.add("RELATED_EVIDENCES", DataTypes.LongType, false);
			structType = structType.add("FLAG", DataTypes.BooleanType, false);

			ExpressionEncoder<Row> encoder = ExpressionEncoder.apply(structType);

			final Dataset<Row> tempDS = riskEvidenceDataSource.map(new MapFunction<Row, Row>() {

				// The rule map is keyed by risk indicator id and is taken on the driver when the
				// function is created, then shipped with it to the executors.
				private final HashMap<String, Rule> iRules = iRiskModel.getMetadata().getRuleMap();

				@Override
				public Row call(Row row) throws Exception {
					Row newRow = null;
					String riskCode = row.getString(1);
					Rule iRule = iRules.get(riskCode);
					Boolean result = true;
					if (iRule != null) {
						String lHS = iRule.getlHS();
						String operator = iRule.getOperator();
						String rHS = iRule.getrHS();

						// Only EQUAL_TO and NOT_EQUAL_TO are evaluated; any other operator logs an
						// error and leaves the result true, so the row is kept. For example, with
						// lHS SIDE, EQUAL_TO and rHS "buy", a row with SIDE "BUY" passes because
						// the match ignores case, and a row with "SELL" is flagged false.
						switch (operator.toUpperCase()) {
						case "EQUAL_TO": {
							if (row.getString(row.fieldIndex(lHS)).equalsIgnoreCase(rHS)) {
								result = true;
							} else {
								result = false;
							}
							break;
						}
						case "NOT_EQUAL_TO": {
							// A null column value counts as not equal whenever rHS is non-null.
							if (row.getString(row.fieldIndex(lHS)) == null ? rHS != null
									: !row.getString(row.fieldIndex(lHS)).equalsIgnoreCase(rHS)) {
								result = true;
							} else {
								result = false;
							}
							break;
						}
						default: {
							sifsLogger.error("SIINF0101W-Invalid category tag");
						}
						}

						// Rows failing their indicator rule are marked with FLAG = false
						if (!result) {
							// Copies the first nine columns by position and puts the false result
							// in `FLAG`.
							newRow = RowFactory.create(row.get(0), row.get(1), row.get(2), row.get(3), row.get(4),
									row.get(5), row.get(6), row.get(7), row.get(8), result);
						} else {
							newRow = row;
						}
					} else {
						newRow = row;
					}
					return newRow;
				}
			}, encoder);
			final Dataset<Row> iRiskEvidence1 = tempDS.filter(col("FLAG").equalTo(true));
			// `windo` is a struct with start and end; a row falls into every window, spaced by the
			// slide, that covers its `DATE_TIME`.
			Dataset<Row> df_open_window = iRiskEvidence1.withColumn("windo",
					functions.window(col("DATE_TIME"), windowLength, slidingLength));
			Dataset<Row> df_aggregation = df_open_window.groupBy("windo", "TICKER").agg(
					collect_set("RISK_INDICATOR_ID").as("RISK_INDICATORS"),
					collect_set("RISK_EVIDENCE_ID").as("EVIDENCES"));
			// Overlapping windows for the same ticker that hold the same evidence set are kept
			// only once. For example, with a 10-minute window and 5-minute slide, evidences 1 and
			// 2 at 10:02 and 10:03 both fall into the windows starting at 9:55 and 10:00, so only
			// one of those windows remains.
			Dataset<Row> df_limitcount = df_aggregation.dropDuplicates("EVIDENCES", "TICKER");
			Dataset<Row> finalDS = df_limitcount.withColumn("START_DATE", col("windo.start")).withColumn("END_DATE",
					col("windo.end"));
			List<Row> lsts = finalDS.collectAsList();
			for (Row lst : lsts) {
				try {
				Timestamp startWindowTime = lst.getTimestamp(lst.fieldIndex("START_DATE"));
				Timestamp endWindowTime = lst.getTimestamp(lst.fieldIndex("END_DATE"));
				String ticker = lst.getString(lst.fieldIndex("TICKER"));
				// The slice is taken from the windowed rows again, so the rules see every row of
				// this window and ticker.
				Dataset<Row> DF = df_open_window.filter(col("windo.start").equalTo(startWindowTime)
						.and(col("windo.end").equalTo(endWindowTime)).and(col("TICKER").equalTo(ticker)));
				System.out.println("Datasource for a given time interval");

				ArrayList<Rule> modelRules = iRiskModel.getMetadata().getRules();
				Boolean res = null;
				// Get rules and make the algo generic
				int noOfRules = 0;
				if (modelRules != null) {
					noOfRules = modelRules.size();
				}
				// Rules run in list order and stop at the first false; a null or empty rule list
				// counts as a pass.
				if (noOfRules != 0) {
					for (int x = 0; x < noOfRules; x++) {
						Rule iRule = modelRules.get(x);
						res = cmnFns.executeModelRule(iRule, DF, sSession);
						if (!res) {
							break;
						}
						sifsLogger.info("Rule :" + x + "Result :" + res);
					}
				} else {
					res = true;
				}

				if (res) {
					// The window start is passed as the time of the inference request.
					InferenceRequest iR = cmnFns.buildInferenceRequest(DF, sSession, startWindowTime.toString(),
							iRiskModel, ticker);
					if (iR != null) {
						iR.setModelJSON(iRiskModel.getRiskModelJSONStr().toString());
						iR.setTicker(ticker);
						sifsLogger.info(
								"Risk idetified between " + startWindowTime + " and " + endWindowTime + " for ticker :"
										+ ticker);
						System.out.println("Risk idetified between " + startWindowTime + " and " + endWindowTime
								+ " for ticker :" + ticker);
						boolean inferResult = tInfer.infer(iR);
						sifsLogger.info("Inference Result = " + inferResult);
						System.out.println("Inference Result = " + inferResult);
					}
				} else {
					sifsLogger.info(
							"No risk idetified between " + startWindowTime + " and " + endWindowTime + " for ticker :"
									+ ticker);
					System.out.println("No risk idetified between " + startWindowTime + " and " + endWindowTime
							+ " for ticker :" + ticker);
				}
				} catch (Exception e) {
					sifsLogger.error("Analysis failed for window row " + lst, e);
				}
			}

		} catch (Exception e) {
			// An exception before the window loop ends the analysis; per-window exceptions are
			// logged and the remaining windows are still analysed. The method always returns null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Joins the map keys as quoted, comma-separated text and ignores the values. For example, keys
	 * A and B give 'A','B' in HashMap iteration order, and an empty map gives null.
	 */
	public String getRiskIndicators(HashMap<String, String> indicators) {
		Map map = indicators;
		Iterator entries = map.entrySet().iterator();
		String result = null;
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			String key = (String) entry.getKey();
			if (result == null || result.length() == 0) {
				result = "'" + key + "'";
			} else {
				result = result + "," + "'" + key + "'";
			}
		}
		return result;
	}

	/**
	 * Returns the keys in HashMap iteration order; an empty map gives an empty list.
	 */
	public ArrayList<String> getRiskIndicatorsList(HashMap<String, String> indicators) {
		Map map = indicators;
		Iterator entries = map.entrySet().iterator();
		ArrayList<String> result = new ArrayList<String>();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			String key = (String) entry.getKey();
			result.add(key);
		}
		return result;
	}

	/**
	 * Needs at least two indicators on the rule. Each row of the first indicator is checked
	 * against rows of the second, and the search stops at the first pair the comparison accepts.
	 * Exceptions inside the loop are logged and skipped per row.
	 */
	private boolean executeRule(Rule iRule, Dataset<Row> dsRecordsWindow) {
		// The view name is fixed, so each call replaces the previous view in this session.
		dsRecordsWindow.createOrReplaceTempView("DatasourceWindow");
		final String[] indicators = iRule.getIndicators();
		Dataset<Row> dsRecordsBO = sSession
				.sql("select RISK_INDICATOR_ID, SIDE from DatasourceWindow where RISK_INDICATOR_ID = '" + indicators[0]
						+ "'");
		Dataset<Row> dsRecordsBE = sSession
				.sql("select RISK_INDICATOR_ID, SIDE from DatasourceWindow where RISK_INDICATOR_ID = '" + indicators[1]
						+ "'");
		List<Row> rowsBO = dsRecordsBO.select("RISK_INDICATOR_ID", "SIDE").collectAsList();
		ListIterator<Row> it1 = rowsBO.listIterator();
		Row record = null;
		Boolean result = false;
		while (it1.hasNext()) {
			try {
				record = it1.next();
				String lHS = iRule.getlHS();
				iRule.getOperator();
				// The second indicator's rows are collected again on every pass of the outer loop.
				List<Row> rowsBE = dsRecordsBE.select("RISK_INDICATOR_ID", "SIDE").collectAsList();
				ListIterator<Row> it2 = rowsBE.listIterator();
				sifsLogger.info("length of second dataset :" + it2.toString());
				while (it2.hasNext()) {
					Row record2 = it2.next();
					String rHS = iRule.getrHS();
					sifsLogger.info("LHS =:" + lHS + " and RHS =:" + rHS);
					// Only `RISK_INDICATOR_ID` and `SIDE` are selected, so lHS and rHS must name
					// one of these columns, or the lookup throws and the row is skipped. For
					// example, with SIDE on both sides, BUY against SELL returns true.
					if (!Objects.equals(record.getString(record.fieldIndex(lHS)),
							record2.getString(record2.fieldIndex(rHS)))) {
						result = true;
						break;
					}
				}
				if (result) {
					break;
				}
			} catch (Exception e) {
				sifsLogger.error("Rule evaluation failed for a row", e);
			}
		}
		return result;
	}

	private Dataset<Row> getRiskEvidence(RiskModel rModel) {
		// Every column is read as a string except `RISK_SCORE`, which is read as decimal.
		// DROPMALFORMED discards lines that do not fit this schema.
		StructType schema = new StructType().add("RISK_EVIDENCE_ID", "string").add("RISK_INDICATOR_ID", "string")
				.add("RISK_SCORE", "decimal").add("TICKER", "string").add("TRADER", "string").add("DATE_TIME", "string")
				.add("RISK_EVIDENCE_TYPE_ID", "string").add("SIDE", "string").add("RELATED_EVIDENCES", "string");
		Dataset<Row> df = sSession.read().option("mode", "DROPMALFORMED").schema(schema)
				.csv("file:///home/sifsuser/data/trade_evidences.csv");
		HashMap<String, String> rind = rModel.getTradeRiskIndicator();
		String result = getRiskIndicators(rind);
		String windowLength = "";
		// The window length stays an empty string when the metadata or its detection window is
		// missing.
		if (rModel.getMetadata() != null && rModel.getMetadata().getDetectionWindow() != null) {
			windowLength = rModel.getMetadata().getDetectionWindow();
		}
		df.createOrReplaceTempView("riskevidence1");
		// The IN list comes from the model's trade risk indicator keys in the quoted form that
		// `getRiskIndicators` builds.
		Dataset<Row> sqlResult = sSession.sql(
				"select RISK_EVIDENCE_ID,RISK_INDICATOR_ID,RISK_SCORE,TICKER,TRADER,DATE_TIME,RISK_EVIDENCE_TYPE_ID,SIDE,RELATED_EVIDENCES from riskevidence1 where RISK_INDICATOR_ID in("
						+ result + ")");
		final Dataset<Row> df_open_window;
		if (windowLength != null) {
			df_open_window = sqlResult.withColumn("windo",
					functions.window(col("DATE_TIME"), windowLength, slidingLength));
		} else {
			df_open_window = sqlResult;
		}

		return df_open_window;
	}

	private String tempCode(String jsonRiskModel, RiskModel rModel) {
		String modelName = rModel.getMetadata().getModelName();
		JSONObject modelJson = new JSONObject();
		// The model name is matched ignoring case and selects fixed descriptor fields, with the
		// given model JSON nested under "model". An unknown name only logs a warning, and the
		// result is an empty JSON object.
		switch (modelName.toLowerCase()) {
		case "painting the tape": {
			modelJson.put("model", new JSONObject(jsonRiskModel));
			modelJson.put("modeltype", 2L);
			modelJson.put("alerttype", "Painting TheTape");
			modelJson.put("modelcode", "PTT");
			modelJson.put("modelid", 6);
			break;
		}
		case "spoofing": {
			modelJson.put("model", new JSONObject(jsonRiskModel));
			modelJson.put("modeltype", 2L);
			modelJson.put("alerttype", "Spoofing");
			modelJson.put("modelcode", "SPOO");
			modelJson.put("modelid", 2);
			break;
		}
		case "frontrunning": {
			modelJson.put("model", new JSONObject(jsonRiskModel));
			modelJson.put("modeltype", 2L);
			modelJson.put("alerttype", "FrontRunning");
			modelJson.put("modelcode", "FR");
			modelJson.put("modelid", 5);
			break;
		}
		default:
			sifsLogger.warn("SIINF0101W-Invalid Model");
		}
		return modelJson.toString();
	}
}
