package com.ibm.sifs.services.slmtags.util;

import com.ibm.license.metric.InstanceDetails;
import com.ibm.license.metric.LicenseMetricLogger;
import com.ibm.license.metric.LoggerConfiguration;
import com.ibm.license.metric.Metric;
import com.ibm.license.metric.MetricPersistenceException;
import com.ibm.license.metric.SoftwareIdentity;
import com.ibm.sifs.services.common.util.SIJNDIManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Builds a SoftwareIdentity and a Metric for each product, then writes them through the shared
 * generateSLMTag.
 */
public class SLMTagUtil {

	private SLMTagUtil() {
	}

	/**
	 * Returns the given date shifted by the given (signed) number of days.
	 */
	public static Date getFromDate(Date toDate, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(toDate.getTime());
		// Calendar.add on DATE crosses month and year boundaries, and a negative value moves back
		// in time. For example, -1 gives the same time one day earlier.
		calendar.add(Calendar.DATE, days);
		return calendar.getTime();
	}

	/**
	 * This method generates SLM tag for Complaints
	 * 
	 * @param partyCount
	 * @param startTimestamp
	 * @param endTimestamp
	 * @throws MetricPersistenceException
	 */
	public static void generateSLMForComplaints(long partyCount, Date startTimestamp, Date endTimestamp)
			throws MetricPersistenceException {
		SoftwareIdentity softwareIdentity = new SoftwareIdentity(SLMTagConstants.COMPLAINTS_APP_PERSISTENT_ID,
				SLMTagConstants.COMPLAINTS_APP_NAME, new InstanceDetails(SLMTagConstants.INSTANCE_PATH));

		// Party counts are sent as metric type "USER". The count is passed on as given, including
		// -1 when the query returned no row.
		Metric userMetric = new Metric("USER", SLMTagConstants.COMPLAINTS_METRIC_SUB_TYPE, partyCount,
				startTimestamp, endTimestamp);
		generateSLMTag(softwareIdentity, userMetric);
	}

	/**
	 * This method generates SLM tag for Ecomm
	 * 
	 * @param partyCount
	 * @param startTimestamp
	 * @param endTimestamp
	 * @throws MetricPersistenceException
	 */
	public static void generateSLMForEcomm(long partyCount, Date startTimestamp, Date endTimestamp)
			throws MetricPersistenceException {
		SoftwareIdentity softwareIdentity = new SoftwareIdentity(SLMTagConstants.ECOMM_APP_PERSISTENT_ID,
				SLMTagConstants.ECOMM_APP_NAME, new InstanceDetails(SLMTagConstants.INSTANCE_PATH));

		Metric userMetric = new Metric("USER", SLMTagConstants.ECOMM_METRIC_SUB_TYPE, partyCount,
				startTimestamp, endTimestamp);
		generateSLMTag(softwareIdentity, userMetric);
	}

	/**
	 * This method generates SLM tag for Trade
	 * 
	 * @param partyCount
	 * @param startTimestamp
	 * @param endTimestamp
	 * @throws MetricPersistenceException
	 */
	public static void generateSLMForTrade(long partyCount, Date startTimestamp, Date endTimestamp)
			throws MetricPersistenceException {
		SoftwareIdentity softwareIdentity = new SoftwareIdentity(SLMTagConstants.TRADE_APP_PERSISTENT_ID,
				SLMTagConstants.TRADE_APP_NAME, new InstanceDetails(SLMTagConstants.INSTANCE_PATH));

		Metric userMetric = new Metric("USER", SLMTagConstants.TRADE_METRIC_SUB_TYPE, partyCount,
				startTimestamp, endTimestamp);
		generateSLMTag(softwareIdentity, userMetric);
	}

	/**
	 * This method generates SLM tag for Voice
	 * 
	 * @param voiceHrs
	 * @param startTimestamp
	 * @param endTimestamp
	 * @throws MetricPersistenceException
	 */
	public static void generateSLMForVoice(long voiceHrs, Date startTimestamp, Date endTimestamp)
			throws MetricPersistenceException {
		SoftwareIdentity softwareIdentity = new SoftwareIdentity(SLMTagConstants.VOICE_APP_PERSISTENT_ID,
				SLMTagConstants.VOICE_APP_NAME, new InstanceDetails(SLMTagConstants.INSTANCE_PATH));

		// Voice uses metric type "FEED". The caller passes the total in seconds.
		Metric userMetric = new Metric("FEED", SLMTagConstants.VOICE_METRIC_SUB_TYPE, voiceHrs,
				startTimestamp, endTimestamp);
		generateSLMTag(softwareIdentity, userMetric);
	}

	/**
	 * This method logs the given metric as an SLM tag into the configured output
	 * directory.
	 * 
	 * @param softwareIdentity
	 * @param userMetric
	 * @throws MetricPersistenceException
	 */
	private static void generateSLMTag(SoftwareIdentity softwareIdentity, Metric userMetric)
			throws MetricPersistenceException {
		LoggerConfiguration loggerConfiguration = new LoggerConfiguration();
		// The output directory is read from JNDI on every call, so a changed SLM_TAG_OUTPUT_DIR
		// applies to the next tag written.
		loggerConfiguration.setOutputDir(SIJNDIManager.getValue("SLM_TAG_OUTPUT_DIR"));
		// The configuration is set before getLogger so that the logger it returns writes to this
		// directory. The setting is static and shared by every product.
		LicenseMetricLogger.setLoggerConfiguration(loggerConfiguration);
		LicenseMetricLogger logger = LicenseMetricLogger.getLogger(softwareIdentity);
		logger.log(userMetric);

	}
}
