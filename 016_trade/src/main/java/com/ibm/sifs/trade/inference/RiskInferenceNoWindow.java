/*
 * Sends risk evidence to TradeInference, either one request per evidence row or one per ticker
 * whose rows pass every model rule. The `isGenerateAlertPerEvidence` flag in the model metadata
 * chooses the path. The grouped path filters the evidence with `Common`, groups it by ticker, runs
 * the model rules against each ticker's rows in list order and builds a request when all of them
 * pass. `AnalyseRisk` stores the Spark session in a field before any Spark work, and both paths
 * return null.
 */
package com.ibm.sifs.trade.inference;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.collect_set;
import static org.apache.spark.sql.functions.max;

import com.ibm.sifs.trade.framework.helpers.SIFSHelper;
import com.ibm.sifs.trade.framework.types.RiskModel;
import com.ibm.sifs.trade.framework.types.Rule;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.ForeachFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class RiskInferenceNoWindow implements InferRisk, Serializable {

	private SparkSession sSession;
	static final transient Logger sifsLogger = LogManager
			.getLogger(RiskInferenceNoWindow.class);
	Common cmnFns = new Common();

	RiskInferenceNoWindow() {

	}

	/**
	 * Analyses input data per ticker based on the model rules
	 */
	@Override
	public InferData AnalyseRisk(SparkSession sparkSession, Dataset<Row> iRiskEvidence, RiskModel iRiskModel) {
		// Setting Saprk Session so that it can be used for all the methods
		sSession = sparkSession;
		TradeInference tInfer = new TradeInference();
		if (iRiskModel.getMetadata().isGenerateAlertPerEvidence()) {
			return generateAlertForEveryEvidence(iRiskEvidence, iRiskModel);
		} else {
			try {
				// The filtered dataset feeds both the per-ticker grouping and each ticker's slice,
				// so rows removed here are never seen by the rules.
				Dataset<Row> iRiskEvidenceStaging = cmnFns.filterDataBasedOnRule(iRiskModel, iRiskEvidence);
				// Produces one row per ticker. For example, rows (AAA, X, 10:00), (AAA, Y, 10:05)
				// and (AAA, X, 10:07) become AAA with indicators {X, Y} and evidence time 10:07.
				Dataset<Row> df_limitcount = iRiskEvidenceStaging.groupBy("TICKER").agg(
						collect_set("RISK_INDICATOR_ID").as("RISK_INDICATORS"), max("DATE_TIME").as("EVIDENCE_TIME"));
				// The tickers are brought to the driver and processed one after another, each with
				// its own Spark queries.
				List<Row> lsts = df_limitcount.collectAsList();
				for (Row lst : lsts) {
					try {
					String ticker = lst.getString(lst.fieldIndex("TICKER"));
					Timestamp tradingDatetime = lst.getTimestamp(lst.fieldIndex("EVIDENCE_TIME"));
					// The rules are evaluated against all of this ticker's rows, not against the
					// aggregated row.
					Dataset<Row> DF = iRiskEvidenceStaging.filter(col("TICKER").equalTo(ticker));
					ArrayList<Rule> modelRules = iRiskModel.getMetadata().getRules();
					// Rules run in list order and the loop stops at the first false result; an
					// empty rule list counts as a pass.
					Boolean res = false;
					int noOfRules = modelRules.size();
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
						InferenceRequest iR = cmnFns.buildInferenceRequest(DF, sSession, tradingDatetime.toString(),
								iRiskModel, ticker);
						// A null request from `buildInferenceRequest` means nothing is inferred,
						// and it is logged as no risk.
						if (iR != null) {
							iR.setModelJSON(iRiskModel.getRiskModelJSONStr().toString());
							iR.setTicker(ticker);
							sifsLogger.info("Risk idetified at " + tradingDatetime.toString());
							boolean inferResult = tInfer.infer(iR);
							sifsLogger.info("Inference Result = " + inferResult);

						} else {
							sifsLogger.info("No risk identified on = " + tradingDatetime.toString());
						}
					} else {
						sifsLogger.info("No risk identified on = " + tradingDatetime.toString());
					}
					} catch (Exception e) {
						sifsLogger.error("Analysis failed for ticker row " + lst, e);
					}
				}
			}

			catch (Exception e) {
				// An exception before the ticker loop ends the analysis; per-ticker exceptions
				// are logged and the remaining tickers are still analysed.
				e.printStackTrace();
			}

			return null;
		}

	}

	private InferData generateAlertForEveryEvidence(Dataset<Row> iRiskEvidence, RiskModel iRiskModel) {
		// The function runs on the executors, once per evidence row, with no rule checks. It is
		// serialized together with the enclosing instance, and the logger is static so it is not
		// part of that.
		iRiskEvidence.foreach(new ForeachFunction<Row>() {
			@Override
			public void call(Row r) throws Exception {
				InferenceRequest iR = new InferenceRequest();
				ArrayList<Long> party = new ArrayList<Long>();
				party.add(r.getAs("TRADER"));
				iR.setAllParties(party);
				// The properties file is read again for every row.
				HashMap<String, String> allPropertiesMap = SIFSHelper.getSparkProperties(AppConstants.PROPERTIES_FILE);
				iR.setAllPropertiesMap(allPropertiesMap);
				iR.setDatetime((Timestamp) r.getAs("DATE_TIME"));
				ArrayList<Long> evidence = new ArrayList<Long>();
				evidence.add(r.<Long>getAs("RISK_EVIDENCE_ID"));
				iR.setEvidenceIDs(evidence);
				HashMap<String, Double> highScore = new HashMap<String, Double>();
				// The single high-score entry maps this row's `RELATED_EVIDENCES` id, as text, to
				// its `RISK_SCORE`.
				highScore.put(r.<Long>getAs("RELATED_EVIDENCES").toString(), r.getDouble(r.fieldIndex("RISK_SCORE")));
				iR.setEvidenceWithHighScore(highScore);
				iR.setModelJSON(iRiskModel.getRiskModelJSONStr());
				iR.setTicker(r.<String>getAs("TICKER"));
				boolean inferResult = new TradeInference().infer(iR);
				sifsLogger.info("Inference Result = " + inferResult);
			}

		});
		return null;
	}

}
