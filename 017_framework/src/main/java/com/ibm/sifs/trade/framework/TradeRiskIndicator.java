package com.ibm.sifs.trade.framework;

import com.ibm.sifs.trade.framework.types.RiskEvidence;
import com.ibm.sifs.trade.framework.types.TradeEvidence;

import java.sql.Date;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;

	/**
	 * TradeRiskIndicator is the base for risk indicator calculations on Order and Trade data.
	 * 
	 * The RiskEvidence and TradeEvidence will be set by the extending risk indicator calculations.
	 *  
	 */

	public abstract class TradeRiskIndicator  {

		public Dataset<RiskEvidence> getRiskEvidence() {
			return riskEvidence;
		}

		public void setRiskEvidence(Dataset<RiskEvidence> riskEvidence) {
			this.riskEvidence = riskEvidence;
		}

		public Dataset<TradeEvidence> getTradeEvidence() {
			return tradeEvidence;
		}

		public void setTradeEvidence(Dataset<TradeEvidence> tradeEvidence) {
			this.tradeEvidence = tradeEvidence;
		}

		/**
		 * These fields are package-private: classes outside this package, subclasses included,
		 * must use the getters and setters.
		 */
		SparkSession spark;
		RiskIndicatorConfig config;

		private Dataset<RiskEvidence> riskEvidence;
		private Dataset<TradeEvidence> tradeEvidence;

		/**
		 * initialize does not set evidenceDate; it stays null until setEvidenceDate is called.
		 */
		private Date evidenceDate;
		/**
		 * The initialize method stores the spark session and the configuration used by the Risk Indicator.
		 * 
		 * @param spark
		 * @param config
		 */
		public void initialize(SparkSession spark, RiskIndicatorConfig config) {
			// Until initialize or the setters run, spark and config are null.
			this.spark = spark;
			this.config = config;
		};

		/**
		 * Implementations read from the given source and set riskEvidence and tradeEvidence.
		 */
		public abstract void detectRisk(TradeDataSource tradeDataSource);

		public SparkSession getSpark() {
			return spark;
		}

		public void setSpark(SparkSession spark) {
			this.spark = spark;
		}

		public RiskIndicatorConfig getConfig() {
			return config;
		}

		public void setConfig(RiskIndicatorConfig config) {
			this.config = config;
		}
		
		public Date getEvidenceDate() {
			return evidenceDate;
		}

		public void setEvidenceDate(Date evidenceDate) {
			this.evidenceDate = evidenceDate;
		}



	}
