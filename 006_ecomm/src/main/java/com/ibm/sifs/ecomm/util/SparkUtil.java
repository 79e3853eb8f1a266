/*
 * Spark helper for the communication jobs: it turns a Properties object into session settings and
 * JDBC options, and loads party, feature and risk-indicator data from a database and REST
 * services. It also parses communication text files into JSON datasets and writes risk evidence
 * and per-message features back out. generateJWTToken must run first: it stores the token in the
 * global temp view SIFS_SECURITY, and getJWTToken, getRiskIndicators, getEnityTypes, getEntities
 * and persistsRiskEvidence read it from there. getRiskIndicators registers
 * global_temp.RISK_INDICATOR, which loadMasterData joins to build ENTERPRISE_PROFILE and
 * PARTY_PROFILE. The lookup methods getRiskIndDetails, getEnterpriseProfile and getProfileMap then
 * query those global views by lookup code.
 */
package com.ibm.sifs.ecomm.util;

import com.ibm.fci.jwt.FciJwt;
import com.ibm.sifs.act.util.XMLParser;
import com.ibm.sifs.common.persistence.EvidencePersistence;
import com.ibm.sifs.ecomm.pojo.Party;
import com.ibm.sifs.ecomm.pojo.RiskIndicator;
import com.ibm.sifs.services.client.SIFSRestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.ForeachFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

public class SparkUtil {

	/**
	 * Being static, the logger is not captured by the anonymous Spark functions below; each JVM
	 * that loads this class creates its own.
	 */
	static transient Logger sifsLogger = LogManager.getLogger(SparkUtil.class);

	/**
	 * Spark's bean encoder builds the schema by reflecting on RiskIndicator's getter and setter
	 * pairs, so adding or renaming a bean property changes this schema.
	 */
	public static StructType getRiskIndicatorStructType(){

		Encoder<RiskIndicator> rdEncoder = Encoders.bean(RiskIndicator.class);

		return rdEncoder.schema();
	}




	/**
	 * Every spark.read().jdbc call in this class gets its credentials here; the stored db2password
	 * value goes through Utility.decode before use.
	 */
	public static Properties getDBProperties(Properties configProp) {

		Properties connectionProperties =  new Properties();
		connectionProperties.put("user", configProp.getProperty("db2user"));
		connectionProperties.put("password", Utility.decode(configProp.getProperty("db2password")));

		return connectionProperties;
	}

	/**
	 * Copies every configuration entry into the session's runtime conf. A key containing
	 * "password" anywhere (case-sensitive) has its value decoded first. A null configProp changes
	 * nothing.
	 */
	public static void createSparkProperties(SparkSession spark, Properties configProp) {

		if (configProp != null) {
			Set<String> propertySet =configProp.stringPropertyNames();
			for (String propertyName : propertySet) {
				if (propertyName.contains("password")) {
					spark.conf().set(propertyName, Utility.decode(configProp
							.getProperty(propertyName)));
				} else {
					spark.conf().set(propertyName,
							configProp.getProperty(propertyName));
				}
			}

		}		

	}

	/**
	 * Builds a JSON array string from the models whose status equals "Published", ignoring case.
	 * Each entry keeps five fields. Missing fields come through opt* as empty strings, or 0 for
	 * the id. Any exception, including a missing SIFS_SECURITY view, is logged and the entries
	 * collected so far are returned, so the result is at least "[]" and never null.
	 */
	public static String getEntities(SparkSession spark, Properties configProp) {

		String entityString = null;
		JSONArray entityArray = new JSONArray();
		try {
			String entityJSON = getEnityTypes(spark, configProp);

			if (entityJSON != null) {
				JSONObject responseObject = new JSONObject(entityJSON);
				JSONArray modelArray =  responseObject.optJSONArray("models");

				if (modelArray !=  null) {

					for (int j = 0; j < modelArray.length() ; j++) {
						JSONObject inEntityObject = modelArray.getJSONObject(j);
						String status =  inEntityObject.optString("status");
						if ("Published".equalsIgnoreCase(status)) {
							long  entityTypeId =  inEntityObject.optLong("entitytypeid");
							String entityTypeName =  inEntityObject.optString("entitytypename");	
							String entityColorCode =  inEntityObject.optString("entitycolorcode");
							String entityTypeCategory =  inEntityObject.optString("entitytypecategory");	
							String dictPath =  inEntityObject.optString("lexiconlocation");

							JSONObject entityJSONObj = new JSONObject();
							entityJSONObj.put("entityName", entityTypeName);
							entityJSONObj.put("entityColorCode",entityColorCode);
							entityJSONObj.put("entityTypeCategory",entityTypeCategory);
							// Appending "" turns the numeric id into a JSON string, e.g. 42
							// becomes "42".
							entityJSONObj.put("entityTypeId",entityTypeId+"");
							entityJSONObj.put("dictPath",dictPath);
							entityArray.put(entityJSONObj);
						}
					}


				}


			}
		} catch(Exception e) {
			sifsLogger.error(
					"Error while fetching entities ", e);
		}


		entityString = entityArray.toString();

		return entityString;

	}

	/**
	 * Load the active parties from the database, grouped by communication type
	 * into maps keyed by primary contact point
	 * @param spark
	 * @param configProp
	 * @return Map
	 * @throws Exception
	 */
	public static Map<String, Object> loadInitialData(SparkSession spark,Properties configProp) throws Exception {

		// The parenthesised subquery with alias P lets the JDBC reader treat it as a table. The
		// inner joins keep only active parties that have a contact point, a known comm type and a
		// job role, giving one row per contact point.
		String sql = "(SELECT A.PARTY_ID,A.PARTY_FIRST_NAME,A.PARTY_LAST_NAME,B.PRIMARY_CONTACT_POINT, B.ALTERNATE_CONTACT_POINT, C.COMM_TYPE as COMM_TYPE, D.PARTY_JOB_ROLE_NAME as PARTY_JOB_ROLE_NAME FROM party_master A, party_contact_point B, comm_type_master C, party_job_role_master D WHERE A.PARTY_ID = B.PARTY_ID AND B.COMM_TYPE_ID = C.COMM_TYPE_ID AND A.PARTY_JOB_ROLE_ID = D.PARTY_JOB_ROLE_ID AND A.PARTY_STATUS = 'active') P";

		Dataset<Row> partyData = spark.read().jdbc(configProp.getProperty("db2jdbcurl"), sql, getDBProperties(configProp));
		Map<String,Party> emailPartyMap = new HashMap<String,Party>();
		Map<String,Party> chatPartyMap = new HashMap<String,Party>();
		Map<String,Party> phonePartyMap = new HashMap<String,Party>();
		Map<String,Party> ipAddressPartyMap = new HashMap<String,Party>();
		Map<String,Party> loginNamePartyMap = new HashMap<String,Party>();
		// collectAsList pulls every matching row onto the driver, so the whole party list must fit
		// in driver memory.
		List<Row> rowList = partyData.collectAsList();
		for (Row row :rowList ) {

			Party party = new Party();
			// The cast needs the column to arrive as a Spark LongType; an INTEGER column would
			// come back as Integer and throw ClassCastException.
			party.setPartyId((Long)row.getAs("PARTY_ID"));
			party.setFirstName((String)row.getAs("PARTY_FIRST_NAME"));
			party.setLastName((String)row.getAs("PARTY_LAST_NAME"));
			party.setPrimaryContactPoint((String)row.getAs("PRIMARY_CONTACT_POINT"));
			party.setAlternateContactPoint((String)row.getAs("ALTERNATE_CONTACT_POINT"));
			party.setCommmType((String)row.getAs("COMM_TYPE"));
			party.setJobRole((String)row.getAs("PARTY_JOB_ROLE_NAME"));

			// Comm types are matched ignoring case; rows of any other type are built and then
			// dropped. Within one type, a later row with the same primary contact point replaces
			// the earlier one.
			if("e-mail".equalsIgnoreCase((String)row.getAs("COMM_TYPE"))) {
				emailPartyMap.put(party.getPrimaryContactPoint(), party);
			} else if("chat".equalsIgnoreCase((String)row.getAs("COMM_TYPE"))) {
				chatPartyMap.put(party.getPrimaryContactPoint(), party);
			} else if("phone".equalsIgnoreCase((String)row.getAs("COMM_TYPE"))) {
				phonePartyMap.put(party.getPrimaryContactPoint(), party);
			} else if("ipaddress".equalsIgnoreCase((String)row.getAs("COMM_TYPE"))) {
				ipAddressPartyMap.put(party.getPrimaryContactPoint(), party);
			} else if("loginname".equalsIgnoreCase((String)row.getAs("COMM_TYPE"))) {
				loginNamePartyMap.put(party.getPrimaryContactPoint(), party);
			}


		}

		// The outer keys are the lowercase type names; values are typed Object, so callers must
		// cast each to Map<String,Party>.
		Map<String,Object> masterDataMap = new HashMap<String,Object>();
		masterDataMap.put("e-mail", emailPartyMap);
		masterDataMap.put("chat", chatPartyMap);
		masterDataMap.put("phone", phonePartyMap);
		masterDataMap.put("ipaddress", ipAddressPartyMap);
		masterDataMap.put("loginname", loginNamePartyMap);

		return masterDataMap;

	}

	/**
	 * Returns a set-like map with value 1 for each feature name and each published entity name;
	 * duplicate names collapse into one key. A fresh token is minted first because getEntities
	 * reads it. JDBC failures propagate, while entity-service failures are swallowed inside
	 * getEntities.
	 */
	public static Map<String,Integer> loadFeaturesData(SparkSession spark,Properties configProp)  throws Exception {

		generateJWTToken(spark, configProp);

		Map<String,Integer> featureMap = new HashMap<String,Integer>();

		String sql = "(SELECT A.FEATURE_NAME AS FEATURE_NAME FROM feature_master A) F";

		Dataset<Row> features = spark.read().jdbc(configProp.getProperty("db2jdbcurl"), sql, getDBProperties(configProp));

		List<Row> rowList = features.collectAsList();

		for (Row row: rowList) {
			featureMap.put(row.getAs("FEATURE_NAME"), 1);	  
		}

		String entityString =  getEntities(spark, configProp);

		if (entityString != null) {

			JSONArray entityArray = new JSONArray(entityString);	
			for (int i = 0; i < entityArray.length(); i++) {

				JSONObject entityObject = 		entityArray.getJSONObject(i);		
				featureMap.put(entityObject.getString("entityName"), 1); 

			}

		}

		return featureMap;
	}

	/**
	 * Register the risk indicator, enterprise profile and party profile global temp views
	 * @param spark
	 * @param configProp
	 * @throws Exception
	 */
	public static void loadMasterData(SparkSession spark,Properties configProp)  throws Exception {
		// The order matters: getRiskIndicators reads the token, and both joins below need
		// global_temp.RISK_INDICATOR. If the service returns no indicators that view is never
		// created and the first join fails. createGlobalTempView throws when a view already
		// exists, so a second call in the same application fails.
		generateJWTToken(spark, configProp);
		getRiskIndicators(spark, configProp);
		Dataset<Row> entProfileDBData = DataUtil.getEnterpriseProfile(spark,configProp);

		entProfileDBData.createOrReplaceTempView("DB_ENTERPRISE_PROFILE");
		// The join swaps the database's numeric indicator id for its lookup code, so later lookups
		// work by code. Profile rows whose id the REST service did not return are dropped.
		Dataset<Row> entProfileData = spark.sql("SELECT A.RISK_INDICATOR_LOOKUP_CODE,B.MEAN,B.STD FROM global_temp.RISK_INDICATOR A, DB_ENTERPRISE_PROFILE B WHERE A.RISK_INDICATOR_ID = B.RISK_INDICATOR_ID");
		entProfileData.createGlobalTempView("ENTERPRISE_PROFILE");

		Dataset<Row> partyProfileDBData = DataUtil.getPartyProfile(spark,configProp);

		sifsLogger.info("partyProfileDBData is ");

		partyProfileDBData.createOrReplaceTempView("DB_PARTY_PROFILE");
		Dataset<Row> partyProfileData = spark.sql("SELECT A.RISK_INDICATOR_LOOKUP_CODE,B.PARTY_ID,B.MEAN,B.STD FROM global_temp.RISK_INDICATOR A, DB_PARTY_PROFILE B WHERE A.RISK_INDICATOR_ID = B.RISK_INDICATOR_ID ORDER BY B.PARTY_ID");
		partyProfileData.createGlobalTempView("PARTY_PROFILE");

	}

	public static void persistsRiskEvidence(Dataset<Row> riskDataset, final Properties sifsSparkProperties) {

		try {
			sifsLogger.info("Persisting Risk Evidence!!");
			// The token is read once on the driver and captured by the closure below, so every
			// executor uses the same token.
			final String token = getJWTToken(riskDataset.sparkSession());

			final String[] colArr =  riskDataset.columns();
			final List<String> riskColList = new ArrayList<String>();
			for (int i=0;i<colArr.length;i++) {

				// Keeps columns whose names contain "RD" but neither "_SCORE" nor "_COUNT"; for
				// example, "RD12" is kept while "RD12_SCORE" is skipped.
				if (colArr[i].contains("RD") && !colArr[i].contains("_SCORE") && !colArr[i].contains("_COUNT")) {
					riskColList.add(colArr[i]);
				}


			}

			riskDataset.foreach(new ForeachFunction<Row>() {

				@Override
				public void call(Row row) throws Exception {
					JSONArray riskArray = new JSONArray();
					for (String col:riskColList) {
						// Each selected column must hold a string of one JSON object; the cast
						// throws on any other column type.
						String json = (String)row.getAs(col);
						if (Utility.isNotEmpty(json)) {
							JSONObject jsonObject = new JSONObject(json);
							riskArray.put(jsonObject);
						}
					}
					// Rows with no non-empty indicator JSON send nothing; otherwise one
					// {"riskIndicators":[...]} document is posted per row.
					if (riskArray.length() > 0) {
						JSONObject riskIndObjet = new JSONObject();
						riskIndObjet.put("riskIndicators", riskArray);
						String riskEvidenceJSON = riskIndObjet.toString();

						sifsLogger.debug("Risk JSON == " +riskEvidenceJSON);

						Map<String,String> properties = new HashMap<String,String>();
						properties.put("CreateEvidenceREST",sifsSparkProperties.getProperty("CreateEvidenceREST"));
						properties.put("JWT_TOKEN",token);
						// A new EvidencePersistence is built for every row, using only the service
						// URL and the shared token.
						EvidencePersistence evidencePersistence = new EvidencePersistence(properties);
						evidencePersistence.persistRiskEvidence(riskEvidenceJSON);
					}

				}
			});
			sifsLogger.info("Persisted Risk Evidence!!");
		}  catch (Exception e) {
			sifsLogger.error(
					"Error while persisting risk evidence", e);
		}

	}

	/**
	 * Escape a value for use inside a single-quoted Spark SQL string literal
	 */
	private static String escapeSqlLiteral(String value) {
		// Backslashes are doubled before quotes are escaped. Reversing the order would double the
		// backslash added for a quote: a'b must become a\'b, not a\\'b, which would end the
		// literal. A null value becomes the text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Returns the indicator id as a decimal string followed by its description. first() throws
	 * when no row has the code, and an arbitrary row is used if several match.
	 */
	public static List<String> getRiskIndDetails(SparkSession spark,String rdCode) {

		String sql = "SELECT RISK_INDICATOR_ID,RISK_INDICATOR_DESCRIPTION FROM global_temp.RISK_INDICATOR WHERE RISK_INDICATOR_LOOKUP_CODE = '"+escapeSqlLiteral(rdCode)+"'";
		Dataset<Row> riskIndRow = spark.sql(sql);
		List<String> riskIndDetails = new ArrayList<String>();
		Row row = riskIndRow.first();
		riskIndDetails.add(Long.valueOf(row.getLong(0)).toString());
		riskIndDetails.add(row.getString(1));

		return riskIndDetails;
	}

	/**
	 * Returns {mean, std}. Each first() call is a separate Spark action, so the query runs twice,
	 * and both throw when the code is absent.
	 */
	public static Double[] getEnterpriseProfile(SparkSession spark, String rdCode) {
		Double[] value = new Double[2];
		sifsLogger.info("getEnterpriseProfile rdcode "+rdCode);
		String sql = "SELECT MEAN,STD FROM global_temp.ENTERPRISE_PROFILE WHERE RISK_INDICATOR_LOOKUP_CODE = '"+escapeSqlLiteral(rdCode)+"'";
		Dataset<Row> row = spark.sql(sql);
		value[0] = row.first().getDouble(0);
		value[1] = row.first().getDouble(1);
		return value;
	}

	/**
	 * Maps each party id to a map with "MEAN" and "STD" entries; a party listed twice for the same
	 * code keeps its last row. The result is empty when no rows match.
	 */
	public static Map<Long,Object> getProfileMap(SparkSession spark,String rdCode) {
		Map<Long,Object> profileMap = new HashMap<Long,Object>();
		String sql = "SELECT PARTY_ID,MEAN,STD FROM global_temp.PARTY_PROFILE WHERE RISK_INDICATOR_LOOKUP_CODE = '"+escapeSqlLiteral(rdCode)+"'";
		Dataset<Row> row = spark.sql(sql);
		List<Row> rowList = row.collectAsList();
		for (Row r: rowList) {
			Long partyId = (Long) r.getAs("PARTY_ID");
			Map<String,Double> valueMap = new HashMap<String,Double>();
			valueMap.put("MEAN", (Double)r.getAs("MEAN"));
			valueMap.put("STD", (Double)r.getAs("STD"));
			profileMap.put(partyId, valueMap);
		}


		return profileMap;
	}

	/**
	 * Returns a dataset whose schema Spark infers from the JSON. The result is null for a
	 * messageType other than EMAIL, CHAT or COMM (matched ignoring case), or when any step throws,
	 * since the exception is only logged.
	 */
	public static Dataset<Row> parseCommunicationFromHDFS(SparkSession spark,String commPath,
			final String messageType) {
		Dataset<Row> commDataSet = null;
		try {
			long l1 = System.nanoTime();

			// The text source yields one row per line, in a single string column named "value", so
			// each message must sit on one line.
			Dataset<Row> commMergedRow = spark.read().option("header", "false").text(commPath);
			long l2 = System.nanoTime();
			JavaRDD<Row> xmlRdd = commMergedRow.toJavaRDD();

			long l3 = System.nanoTime();

			if ("EMAIL".equalsIgnoreCase(messageType)) {

				JavaRDD<String> jsonRDD = xmlRdd.map(new Function<Row,String>() {

					@Override
					public String call(Row row)
							throws Exception {
						String jsonData = XMLParser.parseEmailData((String)row.getAs("value"));
						return jsonData;
					}
				});
				// read().json(RDD) scans the whole RDD to infer a schema, so the file reading and
				// XML parsing actually happen here, inside the "parse" timing. Lines that are not
				// valid JSON appear in a _corrupt_record column under the default permissive mode.
				commDataSet = spark.read().json(jsonRDD);

			} else if ("CHAT".equalsIgnoreCase(messageType)) {

				JavaRDD<String> jsonRDD = xmlRdd.map(new Function<Row,String>() {

					@Override
					public String call(Row row)
							throws Exception {
						String jsonData = XMLParser.parseChatData((String)row.getAs("value"));
						return jsonData;
					}
				});
				commDataSet = spark.read().json(jsonRDD);
			}else if ("COMM".equalsIgnoreCase(messageType)) {

				JavaRDD<String> jsonRDD = xmlRdd.map(new Function<Row,String>() {

					@Override
					public String call(Row row)
							throws Exception {
						// COMM lines are taken to be JSON already and pass through unchanged.
						String jsonData = (String)row.getAs("value");
						return jsonData;
					}
				});
				commDataSet = spark.read().json(jsonRDD);
			}

			long l4 = System.nanoTime();
			// Reading is lazy, so l2-l1 measures only the setup of the read, not the file scan.
			sifsLogger.info("Total Time to Read from HDFS "+(l2-l1)+ " ns");
			sifsLogger.info("Total Time to Parse data "+(l4-l3)+ " ns");
		} catch (Exception e) {
			sifsLogger.error("Error in parseCommunicationFromHDFS ", e);
		}
		return commDataSet;
	}

	/**
	 * Collects every column whose name contains "Feature" (case-sensitive) into one JSON string
	 * per row, skipping null or empty values. For example, TopicFeature="x" becomes
	 * {"features":[{"name":"TopicFeature","value":"x"}]}. The input must also have
	 * communicationId, sourceCommId and commText columns.
	 */
	public static void persistCommWithFeaturestoHDFS (Dataset<Row>  commDataset, final String hdfsPath) {

		try {

			String[] colArr = commDataset.columns();

			final List<String> featureColList =  new ArrayList<String>();

			for (int i=0;i<colArr.length;i++) {
				if (colArr[i].contains("Feature")) {
					featureColList.add(colArr[i]);
				}
			}
			JavaRDD<Row> commRdd = commDataset.toJavaRDD();

			JavaRDD<Row> transformedRdd = commRdd.map(new Function<Row,Row>() {

				@Override
				public Row call(Row row)
						throws Exception {
					JSONArray features = new JSONArray();

					for(String col:featureColList) {

						String json = (String)row.getAs(col);
						if (json != null && json.length() > 0) {
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("name", col);
							jsonObj.put("value",json);
							features.put(jsonObj);
						}
					}

					JSONObject featureobj = new JSONObject();
					featureobj.put("features", features);

					// The value order must match the four StringType fields declared below; the
					// three copied columns must hold strings or null, or the write fails.
					Row outRow = RowFactory.create(row.getAs("communicationId"), row.getAs("sourceCommId"), row.getAs("commText"), featureobj.toString());
					return  outRow;

				}
			});

			List<StructField> fields = new ArrayList<StructField>();
			StructField field = DataTypes.createStructField("communicationId", DataTypes.StringType, true);
			fields.add(field);
			field = DataTypes.createStructField("sourceCommId", DataTypes.StringType, true);
			fields.add(field);
			field = DataTypes.createStructField("commText", DataTypes.StringType, true);
			fields.add(field);
			field = DataTypes.createStructField("features", DataTypes.StringType, true);
			fields.add(field);
			StructType schema = DataTypes.createStructType(fields);
			Dataset<Row>  transDataset = commDataset.sparkSession().createDataFrame(transformedRdd, schema);
			// Overwrite mode replaces whatever already sits at hdfsPath, and each CSV part file
			// starts with a header line.
			transDataset.write().mode("overwrite").option("header", "true").csv(hdfsPath);
			sifsLogger.info("Data persisted to HDFS!!");
		} catch(Exception e) {
			sifsLogger.error("Error while persisting to HDFS ", e);
			// count() runs another Spark job over the input just to log its size.
			sifsLogger.error("CDPJ0004E  HDFS Persistence "+commDataset.count());
		}


	}

	/**
	 * Sends a GET to nlcServiceUrl and maps the id of each model whose status equals "published"
	 * (ignoring case) to its name. A model missing status, id or name makes getString throw
	 * JSONException, which propagates.
	 */
	public static Map<String,String> getAllNLCModels(Properties configProp) {

		String result = Utility.invokeRESTService(configProp.getProperty("nlcServiceUrl"), "", "GET");
		Map<String,String> modelMap = new HashMap<String,String>(); 
		if(result != null) {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray modelArray =  jsonObject.optJSONArray("models");
			for (int i = 0; i < modelArray.length(); i++) {
				JSONObject modelObject = modelArray.getJSONObject(i);
				String status =  modelObject.getString("status");
				if ("published".equalsIgnoreCase(status)) {
					modelMap.put(modelObject.getString("id"), modelObject.getString("name"));
				}
			}
		}


		return modelMap;
	}

	/**
	 * Reads the single token row stored by generateJWTToken. Global temp views are shared by all
	 * sessions of the same Spark application, and the query fails if that view was never created.
	 */
	public static String getJWTToken(SparkSession spark) {

		String sql = "SELECT JWT_TOKEN FROM global_temp.SIFS_SECURITY";
		Dataset<Row> tokenDs = spark.sql(sql);
		String token = tokenDs.first().getString(0);

		return token;
	}

	/**
	 * Builds the service URL by plain concatenation of host and URI. The response must hold a
	 * "Comm" object whose keys each map to an array of indicator objects; getJSONObject throws if
	 * "Comm" is missing. Each object becomes a row of id, lookupcode, name, desc and its
	 * properties array as a string, or "" when absent. For example,
	 * {"id":7,"lookupcode":"X1","name":"n","desc":"d"} becomes (7,"X1","n","d","").
	 */
	public static void getRiskIndicators(SparkSession spark,Properties configProp) throws Exception {

		String token = getJWTToken(spark);
		StringBuilder stringBuilder  = new StringBuilder();
		stringBuilder.append(configProp.getProperty("rmsHostUrl"));
		stringBuilder.append(configProp.getProperty("rmsAllNonDerivedRDUri"));

		String response = SIFSRestClient.invokeGET(token,stringBuilder.toString(), null);

		sifsLogger.info("RD response " + response );

		List<Row> commRDRowList = new ArrayList<Row>();

		if (response != null) {

			JSONObject jsonObject = new JSONObject(response);
			JSONObject commRiskIndObject = jsonObject.getJSONObject("Comm");
			JSONArray commRiskIndNames = commRiskIndObject.names();
			if (commRiskIndNames != null) {	       

				for(int i = 0; i <commRiskIndNames.length() ; i++) {	  

					String keyName = (String) commRiskIndNames.get(i);
					JSONArray rdArray =  commRiskIndObject.optJSONArray(keyName);

					for (int j = 0; j < rdArray.length(); j++) {

						JSONObject rdObject = rdArray.optJSONObject(j);

						String properties ="";
						JSONArray propertyArray =  rdObject.optJSONArray("properties");

						if (propertyArray != null) {
							properties = propertyArray.toString();
						}

						Row row = RowFactory.create(rdObject.optLong("id"),rdObject.optString("lookupcode"),rdObject.optString("name"), rdObject.optString("desc"), properties);
						commRDRowList.add(row);
					}

				}

			}

		}

		// With no rows no view is registered, so later queries against global_temp.RISK_INDICATOR
		// fail.
		if (commRDRowList.size() > 0) {


			List<StructField> fields = new ArrayList<StructField>();
			StructField field = DataTypes.createStructField("RISK_INDICATOR_ID", DataTypes.LongType, true);
			fields.add(field);
			field = DataTypes.createStructField("RISK_INDICATOR_LOOKUP_CODE", DataTypes.StringType, true);
			fields.add(field);
			field = DataTypes.createStructField("RISK_INDICATOR_NAME", DataTypes.StringType, true);
			fields.add(field);
			field = DataTypes.createStructField("RISK_INDICATOR_DESCRIPTION", DataTypes.StringType, true);
			fields.add(field);
			field = DataTypes.createStructField("RISK_INDICATOR_PROPERTY", DataTypes.StringType, true);
			fields.add(field);
			StructType schema = DataTypes.createStructType(fields);
			Dataset<Row> riskIndData = spark.createDataFrame(commRDRowList, schema);
			// Unlike SIFS_SECURITY, this view is not dropped first, so registering it twice
			// throws. show() runs an action and prints up to 20 rows to standard output.
			riskIndData.createGlobalTempView("RISK_INDICATOR");
			riskIndData.show();
		}

	}


	/**
	 * Mints a token for the configured user and role and stores it as a one-row, one-column global
	 * view. Dropping the old view first, which returns false rather than throwing when none
	 * exists, lets repeated calls replace the token. Readers see it at call time, so calling this
	 * again refreshes later lookups.
	 */
	public static void generateJWTToken(SparkSession spark,
			Properties configProp) throws Exception {

		String user =  configProp.getProperty("jwtUser");
		String role = configProp.getProperty("jwtRole");

		String token = new FciJwt(user, role).getToken(); 

		Row row = RowFactory.create(token);
		List<Row> rowList = new ArrayList<Row>();
		rowList.add(row);

		List<StructField> fields = new ArrayList<StructField>();
		StructField field = DataTypes.createStructField("JWT_TOKEN", DataTypes.StringType, true);
		fields.add(field);

		StructType schema = DataTypes.createStructType(fields);

		Dataset<Row> tokenDs = spark.createDataFrame(rowList, schema);
		spark.catalog().dropGlobalTempView("SIFS_SECURITY");
		tokenDs.createGlobalTempView("SIFS_SECURITY");
		sifsLogger.debug("JWT token generated");
	}

	/**
	 * Returns the raw entity-type response body unparsed, or whatever SIFSRestClient.invokeGET
	 * returns, using the token currently stored in SIFS_SECURITY.
	 */
	public static String getEnityTypes(SparkSession spark,Properties configProp)
			throws Exception {

		String token = getJWTToken(spark);
		StringBuilder stringBuilder  = new StringBuilder();
		stringBuilder.append(configProp.getProperty("rmsHostUrl"));
		stringBuilder.append(configProp.getProperty("rmsGetEntityTypes"));

		String response = SIFSRestClient.invokeGET(token,
				stringBuilder.toString(), null);

		sifsLogger.debug("Entity Type response " + response );
		return response;
	}

	/**
	 * Invoke the policy service with the given token
	 * @param sifsSparkProperties
	 * @param token
	 * @return the policy service response
	 */
	public static String invokePolicyService(
			Properties sifsSparkProperties, String token) {

		// Unlike the other REST calls here, the token comes from the caller rather than from the
		// SIFS_SECURITY view, and policyServiceUrl is used as the complete URL.
		return SIFSRestClient
				.invokeGET(token,
						sifsSparkProperties
						.getProperty("policyServiceUrl"), null);
	}


}
