package com.ibm.sifs.ecomm.util;

import com.ibm.sifs.services.client.SIFSRestClient;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.spark.JavaHBaseContext;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.phoenix.spark.DataFrameFunctions;
import org.apache.phoenix.spark.SparkSqlContextFunctions;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.ForeachFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.Option;
import scala.collection.JavaConverters;
import scala.collection.Seq;

public class DataUtil {

	
	
	/**
	 * Static logger shared by every method and by the Spark functions declared inside them;
	 * because it is static it is not serialized into those closures, so each executor JVM
	 * initializes its own copy, logging under SparkUtil's class name.
	 */
	static transient Logger sifsLogger = LogManager.getLogger(SparkUtil.class);
	/**
	 * Creates map to move the participants and initiator data to the 
	 * new contact columns
	 * @return Map
	 */
	public static Map<String, String> createDBColumnMap(){
		// Only these two dataset columns get an explicit table name; persistsData upper-cases
		// every other column name, and getCommDataByDate renames both back when reading, so the
		// three places must change together.
		Map<String,String> columnMap = new HashMap<String,String>();
		columnMap.put("initiator", "INITIATORCONTACT");
		columnMap.put("participants", "PARTICIPANTSCONTACT");
		return columnMap;
	}
	
	/**
	 * Runs three steps in order on the same rows: HBase cells through bulkPut, entity relations
	 * through Phoenix, then one REST POST per row. Any exception is logged and not rethrown, so
	 * the caller cannot tell a failure apart from success, and steps that finished before the
	 * failure stay written.
	 */
	public static void persistsData(Dataset<Row> commDataset,
			Properties sifsSparkProperties) {
		try {
			sifsLogger.info("persistsData for Hbase");
			
			Map<String, String> dbColumnMap = createDBColumnMap();
			
			// Fetched once on the driver and captured by the foreach closure below, so every
			// executor posts with this same token instead of requesting its own.
			String token = SparkUtil.getJWTToken(commDataset.sparkSession());
     
            String[] colArr = commDataset.columns();
            // These columns never become HBase cells, but commText and alternateUtterance still
            // reach the REST payload because the foreach reads them straight from each row.
            List<String> skipColList = Arrays.asList("featureMap","commText","commCleanText","alternateUtterance");
            List<String> featureColList = new ArrayList<String>();
            List<String> allColList = new ArrayList<String>();
            for(int i=0;i < colArr.length;i++) {
              if(!skipColList.contains(colArr[i])){
                allColList.add(colArr[i]);
              }
              // The match is case-sensitive and on a substring, so entityFeature and metaFeatures
              // count as feature columns while featureMap does not; feature columns also stay in
              // allColList and are stored as cells too.
              if(colArr[i].contains("Feature")){
                featureColList.add(colArr[i]);
              }
            }
            // The same RDD feeds both bulkPut and the flatMap below; it is not cached, so each of
            // those actions recomputes commDataset's lineage.
            JavaRDD<Row> incomingRdd = commDataset.toJavaRDD();
            
            JavaHBaseContext hbaseContext = HbaseUtil.getHbaseContextFromDataset(commDataset);
            // Column family "0" is Phoenix's default family, which lets these cells appear as
            // columns of SIFS.COMMUNICATION when read through Phoenix; ResultFunction filters on
            // the same family.
            byte[] defaultColumnFamily = Bytes.toBytes("0");
            
            
            hbaseContext.bulkPut(incomingRdd, TableName.valueOf("SIFS:COMMUNICATION"), new Function<Row,Put>(){

              @Override
              public Put call(Row row) throws Exception {
                // communicationId is the row key, so a later write for the same id replaces the
                // earlier cells of the same column rather than adding a row.
                Put put = new Put(Bytes.toBytes((String) row.getAs("communicationId")));
                
                JSONObject tagObject = new JSONObject();
                JSONArray tags = new JSONArray();
                
                for(String columnName : allColList) {
                  // Example: "initiator" maps to INITIATORCONTACT, while "commType" has no entry
                  // and becomes COMMTYPE.
                  String tableColumnName = dbColumnMap.get(columnName);
                  if(tableColumnName == null){
                	  tableColumnName = columnName.toUpperCase();
                  }
                	  
                  // A null cell makes toString throw; the catch logs it and writes no cell for
                  // that column, and value stays empty so the feature parsing below is skipped for
                  // it.
                  String value = "";
                  try {
                	  value = row.getAs(columnName).toString();
                	  put.addColumn(defaultColumnFamily, Bytes.toBytes(tableColumnName), 
                              Bytes.toBytes(value));
                  }catch(Exception excp){
                	  sifsLogger.error("Error fetching column "+columnName+", of Communication :"+row.getAs("communicationId"));
                  }
                  
                  // Each non-empty feature column must hold JSON object text; a parse error here
                  // is not caught and fails the bulkPut task. Arrays found under "tags" in any
                  // feature column go through Utility.concatArray with the one shared tags array.
                  if(featureColList.contains(columnName)){
                    if(Utility.isNotEmpty(value)) {
                      JSONObject featureJSON = new JSONObject(value);
                      if(featureJSON.has("tags")) {
                        Utility.concatArray(featureJSON.getJSONArray("tags"), tags);
                      }
                    }
                    
                  }
                }
                
                // The TAGS cell is written for every row, as {"tags":[]} when no feature column
                // carried tags, so it always replaces any earlier value.
                tagObject.put("tags", tags);
                
                 put.addColumn(defaultColumnFamily, Bytes.toBytes("tags".toUpperCase()), 
                       Bytes.toBytes(tagObject.toString()));

                
                return put;
              }
            });
            
            sifsLogger.info("Loaded communication data");

            // Now Process the Entity List to persist relationshp
			JavaRDD<Row> entityRdd = incomingRdd.flatMap( new FlatMapFunction<Row,Row>() {

				// Emits one relation row per element of entityFeature's "entities" array, e.g.
				// entities [{"name":"X","type":"T"}] with initiator "I" gives (commId, "mentions",
				// "I", "people", "X", "T"). A row yields nothing when the feature or initiatorName
				// is empty; an entity lacking "name" or "type" throws.
				@Override
				public Iterator<Row> call(Row row) throws Exception {
					List<Row> rowList = new ArrayList<Row>();
					// Tested against the column list instead of calling getAs directly, because
					// getAs on a column absent from the schema throws.
					if(featureColList.contains("entityFeature")){
						String featureValue = row.getAs("entityFeature");
						String initiatorName = row.getAs("initiatorName");
						if(Utility.isNotEmpty(featureValue) && Utility.isNotEmpty(initiatorName)) {
							JSONObject featureJSON = new JSONObject(featureValue);
							String communicationId = row.getAs("communicationId");
							JSONArray entityArray = featureJSON.optJSONArray("entities");
							for(int i =0 ; entityArray != null && i < entityArray.length();i++) {
								JSONObject entityObj = entityArray.getJSONObject(i);
								Row outRow = RowFactory.create(communicationId,"mentions",initiatorName,"people",entityObj.getString("name"),entityObj.getString("type"));
								rowList.add(outRow);
							}
							
						}
					}
					
					return rowList.iterator();
				}
			});
			
			// Field order must match the RowFactory.create arguments above, since rows are bound
			// to the schema by position; the upper-case names are what saveToPhoenix matches to
			// table columns.
			List<StructField> fields = new ArrayList<StructField>();
		    StructField field = DataTypes.createStructField("COMMUNICATIONID", DataTypes.StringType, true);  
		    fields.add(field);
		    
		    field = DataTypes.createStructField("ENTITYRELATIONTYPE", DataTypes.StringType, true);  
		    fields.add(field);
		    
		    field = DataTypes.createStructField("SOURCEENTITY", DataTypes.StringType, true);  
		    fields.add(field);
		    
		    field = DataTypes.createStructField("SOURCEENTITYTYPE", DataTypes.StringType, true);  
		    fields.add(field);
		    
		    field = DataTypes.createStructField("TARGETENTITY", DataTypes.StringType, true);  
		    fields.add(field);
		    
		    field = DataTypes.createStructField("TARGETENTITYTYPE", DataTypes.StringType, true);  
		    fields.add(field);

		    StructType schema = DataTypes.createStructType(fields);
		    
			// Building the DataFrame runs nothing yet; saveToPhoenix below triggers the flatMap,
			// which recomputes commDataset again.
			Dataset<Row> commEntityDataset = commDataset.sparkSession().createDataFrame(entityRdd, schema);
			
            DataFrameFunctions dataFrameFunctions = new DataFrameFunctions(commEntityDataset);
            Configuration config = HbaseUtil.getHbaseConfiguration();
            String zkUrlStr = HbaseUtil.getZookeeperUrl(sifsSparkProperties);
            Option<String> tenantId = Option.apply("");
            Option<String> zkUrl = Option.apply(zkUrlStr);
            // saveToPhoenix issues Phoenix UPSERTs, so relation rows whose primary key already
            // exists are overwritten rather than duplicated.
            dataFrameFunctions.saveToPhoenix("SIFS.COMM_ENTITY_REL", config, zkUrl, tenantId, false);
            
            sifsLogger.info("Loaded communication entities");
            
            /**
             * Persist the dataset in Comm Service
             */
            commDataset.foreach(new ForeachFunction<Row>() {

				// Builds one payload per row from fixed columns. Each getAs is cast to String, so
				// these columns must be string-typed and present; an absent column throws, stops
				// the foreach and ends in the outer catch after some rows may already have been
				// posted.
				@Override
				public void call(Row row) throws Exception {
					// Read from each row's own schema so the optional alternateUtterance column
					// can be tested before it is read.
					List<String> fieldList = Arrays.asList(row.schema().fieldNames());
					
					JSONObject serviceObject = new JSONObject();
					serviceObject.put("commid",(String) row.getAs("communicationId"));
					serviceObject.put("commtype",(String) row.getAs("commType"));
					serviceObject.put("commchannel",(String) row.getAs("commChannel"));
					serviceObject.put("sourcereferenceid",(String) row.getAs("sourceCommId"));
					serviceObject.put("commstarttime",(String) row.getAs("commStartTime"));
					serviceObject.put("commendtime",(String) row.getAs("commEndTime"));
					serviceObject.put("commsubject",(String) row.getAs("commSubject"));
					serviceObject.put("commtext",(String) row.getAs("commText"));
					serviceObject.put("comminitiatorname",(String) row.getAs("initiatorName"));
					serviceObject.put("comminitiatorid",(String) row.getAs("initiatorId"));
					serviceObject.put("comminitiatorcontact",(String) row.getAs("initiator"));
					// org.json's put with a null value removes the key, so null columns here, and
					// above, are simply left out of the payload.
					if(fieldList.contains("alternateUtterance")){
						serviceObject.put("alternateutterance_ws",(String) row.getAs("alternateUtterance"));
					}
					String participantsPartyId = row.getAs("participantsId");
					// Splits on ';' and StringTokenizer skips empty tokens, so "p1;;p2;" gives
					// ["p1","p2"] and a null column gives an empty array.
					StringTokenizer stringTokenizer = new StringTokenizer(participantsPartyId == null ? "" : participantsPartyId, ";");
					JSONArray participantsId = new JSONArray();
					if(stringTokenizer != null) {
						while(stringTokenizer.hasMoreTokens()) {
							participantsId.put(stringTokenizer.nextToken());
						}
					}
					
					String participantsPartyName = row.getAs("participantsName");
					stringTokenizer = new StringTokenizer(participantsPartyName == null ? "" : participantsPartyName, ";");
					JSONArray participantsName = new JSONArray();
					if(stringTokenizer != null) {
						while(stringTokenizer.hasMoreTokens()) {
							participantsName.put(stringTokenizer.nextToken());
						}
					}
					serviceObject.put("commparticipantsid",participantsId);
					serviceObject.put("commparticipantsname",participantsName);
					
					// Contacts use the same ';' splitting, so the three participant arrays line up
					// by position only when the source strings list the same participants in the
					// same order.
					String participants = row.getAs("participants");
					stringTokenizer = new StringTokenizer(participants == null ? "" : participants, ";");
					JSONArray participantsContact = new JSONArray();
					if(stringTokenizer != null) {
						while (stringTokenizer.hasMoreTokens()) {
							participantsContact.put(stringTokenizer.nextToken());
						}
					}
					serviceObject.put("commparticipantscontact",participantsContact);
					
					JSONArray features = new JSONArray();
					
		            // Each non-empty feature column becomes {"name": column, "value": raw JSON
		            // text}; the value is passed on as a string, not parsed, unlike the attachment
		            // path.
		            for(String col : featureColList) {
		            	String json = row.getAs(col);
							 if((json != null) && (json.length()>0)) {
					                JSONObject jsonObj = new JSONObject();
					                jsonObj.put("name",col);
					                jsonObj.put("value",json);
					                features.put(jsonObj);
	            
	              }
					}
		            serviceObject.put("features",features);
		            
		            // queue parsing
		            JSONArray queueIds = new JSONArray();
					// queues must be a JSON array of objects each carrying "id", e.g.
					// [{"id":"q1"},{"id":"q2"}] gives ["q1","q2"]; an element without "id" throws
					// and stops the foreach.
					String queueStr = row.getAs("queues");
					if(Utility.isNotEmpty(queueStr)){
					  JSONArray queueArr = new JSONArray(queueStr);
					  if(queueArr !=  null){
						   for(int i=0; i < queueArr.length();i++){
							   JSONObject queueObject = queueArr.getJSONObject(i);
							   queueIds.put(queueObject.getString("id"));
						  }
					  }
					}
					serviceObject.put("queueIds_ss", queueIds);
					
				   sifsLogger.debug("Comm Service input "+serviceObject.toString());
				   // Elapsed time covers only the POST call and is logged in nanoseconds for every
				   // row.
				   long l1 = System.nanoTime();
	               String response = SIFSRestClient.invokePOST(token, sifsSparkProperties.getProperty("CreateCommREST"), serviceObject.toString()); 
	               // A null response is only logged with the source reference id; the row is not
	               // retried and processing goes on with the next row.
	               if(response == null){
	            	   sifsLogger.error("CDPJ0004E"+"  Persisting data in DB and Solr "+" GCID "+serviceObject.get("sourcereferenceid"));
	               }
	               long l2 = System.nanoTime();
	               sifsLogger.info("Comm service processing time "+(l2 - l1)+" ns");
				}
				
			});
			
		} catch (Exception e) {
			// Catches failures from all three steps; nothing is rethrown, so callers see a normal
			// return.
			sifsLogger.error("Error while persisting comm data through service ",e);
			
		}
	}
	
	/**
	 * Lists the column names of SIFS.COMMUNICATION by reading Phoenix's SYSTEM.CATALOG on the
	 * driver. The catalog's table-level entry has a null COLUMN_NAME and is dropped by the filter,
	 * so only real column names are returned.
	 */
	public static List<String> getCommunicationFields(SparkSession spark, Properties sifsSparkProperties){
		SQLContext sqlContext = new SQLContext(spark);
		SparkSqlContextFunctions functions = new SparkSqlContextFunctions(sqlContext);
		Configuration config = HbaseUtil.getHbaseConfiguration();
		String zkUrlStr = HbaseUtil.getZookeeperUrl(sifsSparkProperties);
		// phoenixTableAsDataFrame takes a Scala Seq, so the Java list is converted through
		// JavaConverters; the same conversion is repeated in every reader below.
		Seq<String> columns = JavaConverters.asScalaIteratorConverter(Arrays.asList("COLUMN_NAME").iterator()).asScala().toSeq();
		String predicateStr = "TABLE_SCHEM  = 'SIFS' AND TABLE_NAME = 'COMMUNICATION'";
		Option<String> predicate = Option.apply(predicateStr);
		Option<String> tenantId = Option.apply("");
		Option<String> zkUrl = Option.apply(zkUrlStr);
		
		Dataset<Row> columnDs = functions.phoenixTableAsDataFrame("SYSTEM.CATALOG", 
				columns, predicate, zkUrl, tenantId, config);
		
		List<Row> columnNameList = columnDs.collectAsList();
		List<String> strList = columnNameList.stream().filter(obj -> obj.getString(0) != null
				).map(obj -> obj.getString(0)).collect(Collectors.toList()) ;
		
		return strList;
	}
	
	/**
	 * Selects every current column of SIFS.COMMUNICATION for rows whose COMMSTARTTIME text starts
	 * with commDate, so a shorter prefix selects a wider span; the result is cached for the
	 * callers that read it more than once.
	 */
	public static Dataset<Row> getCommDataByDate(SparkSession spark, String commDate, Properties sifsSparkProperties){
		Dataset<Row> commDataset = null;
		SQLContext sqlContext = new SQLContext(spark);
		SparkSqlContextFunctions functions = new SparkSqlContextFunctions(sqlContext);
		Configuration config = HbaseUtil.getHbaseConfiguration();
		String zkUrlStr = HbaseUtil.getZookeeperUrl(sifsSparkProperties);
		// Reading the catalog first means newly added table columns are picked up without code
		// changes.
		List<String> strList = getCommunicationFields(spark, sifsSparkProperties);
		Seq<String> columns = JavaConverters.asScalaIteratorConverter(strList.iterator()).asScala().toSeq();
		// The value is placed inside a quoted SQL literal, so quotes are doubled first: a'b
		// becomes a''b.
		String predicateStr = "COMMSTARTTIME LIKE '"+escapeStringLiteral(commDate)+"%'";
		Option<String> predicate = Option.apply(predicateStr);
		Option<String> tenantId = Option.apply("");
		Option<String> zkUrl = Option.apply(zkUrlStr);
		
		commDataset = functions.phoenixTableAsDataFrame("SIFS.COMMUNICATION", 
				columns, predicate, zkUrl, tenantId, config);
	
		/* Phoenix returns the column names in upper case.
		 * Rename them back to the column names used by the dataset.
		 */
		 
		commDataset = commDataset.withColumnRenamed("communicationId".toUpperCase(), "communicationId");
		commDataset = commDataset.withColumnRenamed("commType".toUpperCase(), "commType");
		commDataset = commDataset.withColumnRenamed("commChannel".toUpperCase(), "commChannel");
		commDataset = commDataset.withColumnRenamed("sourceCommId".toUpperCase(), "sourceCommId");
		commDataset = commDataset.withColumnRenamed("commStartTime".toUpperCase(), "commStartTime");
		commDataset = commDataset.withColumnRenamed("commEndTime".toUpperCase(), "commEndTime");
		commDataset = commDataset.withColumnRenamed("commSubject".toUpperCase(), "commSubject");
		commDataset = commDataset.withColumnRenamed("commSubject".toUpperCase(), "commSubject");

		// Reverses createDBColumnMap so persistsData and the payload builder find "initiator" and
		// "participants" again; withColumnRenamed does nothing when the source column is absent,
		// and columns not named here keep their upper-case names.
		commDataset = commDataset.withColumnRenamed("INITIATORCONTACT", "initiator");
		commDataset = commDataset.withColumnRenamed("initiatorId".toUpperCase(), "initiatorId");
		commDataset = commDataset.withColumnRenamed("initiatorName".toUpperCase(), "initiatorName");

		commDataset = commDataset.withColumnRenamed("PARTICIPANTSCONTACT", "participants");
		commDataset = commDataset.withColumnRenamed("participantsId".toUpperCase(), "participantsId");
		commDataset = commDataset.withColumnRenamed("participantsName".toUpperCase(), "participantsName");
		
		// Restoring camel-case feature names lets the "Feature" substring test in the writers
		// recognize these columns again.
		commDataset = commDataset.withColumnRenamed("metaFeatures".toUpperCase(), "metaFeatures");
		commDataset = commDataset.withColumnRenamed("conceptFeature".toUpperCase(), "conceptFeature");
		commDataset = commDataset.withColumnRenamed("emotionFeature".toUpperCase(), "emotionFeature");
		commDataset = commDataset.withColumnRenamed("classificationFeature".toUpperCase(), "classificationFeature");
		commDataset = commDataset.withColumnRenamed("attachment".toUpperCase(), "attachment");

		// cache only marks the dataset; it is filled on the first action a caller runs on it.
		commDataset.cache();
		
		
		return commDataset;
	}
	
	/**
	 * Builds one SIFS.PARTY_BEHAVIOR_PROFILE row per initiator per day from the emotion feature
	 * JSON. Column names are given in upper case; with Spark's default case-insensitive resolution
	 * they also match the camel-case names from getCommDataByDate. Unlike the other writers, this
	 * one rethrows after logging.
	 */
	public static void persistBehaviorProfile(Dataset<Row> commDataset, String date, Properties configProp){
		try{
			sifsLogger.info("Persisting Behavior Profile in DB!!");
			SparkSession spark = commDataset.sparkSession();
			commDataset.createOrReplaceTempView("communication");
			// Casting COMMSTARTTIME to a date drops the time part, so rows are kept only when
			// their day equals the date argument.
			Column commDateColumn = commDataset.col("COMMSTARTTIME").cast(DataTypes.DateType);
			Dataset<Row> resultDataset = commDataset
					.where(commDataset.col("INITIATORID").isNotNull()
							.and(commDataset.col("EMOTIONFEATURE").isNotNull())
							.and(commDateColumn.equalTo(functions.lit(date))))
					.select(commDataset.col("INITIATORID").alias("INITIATORID"), commDataset.col("EMOTIONFEATURE").alias("EMOTIONFEATURE"),
							commDateColumn.alias("commDateTime"));
			JavaRDD<Row> resultRdd = resultDataset.toJavaRDD();
			JavaRDD<Row> transformedRdd = resultRdd.map(new Function<Row, Row>() {

				@Override
				public Row call(Row commRow) throws Exception {
					// Scores start at 0.0, so a row without emotions or without negative sentiment
					// still takes part in the max and min below with zeros.
					Double sadScore = 0.0;
					Double angerScore = 0.0;
					Double sentimentScore = 0.0;
					Double disgustScore = 0.0;
					Double fearScore = 0.0;
					Double joyScore = 0.0;
					
					String json = commRow.getAs("EMOTIONFEATURE");
					// INITIATORID is stored as text and parsed here; a non-numeric id throws,
					// fails the Spark stage and is rethrown by the catch below.
					Long initiatorId = Long.parseLong(commRow.getAs("INITIATORID"));
					if (!(json == null || json.length() == 0)) {
						
						JSONObject jsonObject = new JSONObject(json);
						if(jsonObject.has("emotions")){
						JSONObject emotionObj = jsonObject.getJSONObject("emotions");
						if(emotionObj != null){
							// Each emotion score is read as a string and parsed, so the JSON must
							// carry these five keys with numeric text.
							sadScore = Double.parseDouble(emotionObj.getString("sad"));
							angerScore = Double.parseDouble(emotionObj.getString("anger"));
							disgustScore = Double.parseDouble(emotionObj.getString("disgust"));
							fearScore = Double.parseDouble(emotionObj.getString("fear"));
							joyScore = Double.parseDouble(emotionObj.getString("joy"));
						}
						// Inside the emotions branch a "sentiment" key is required, since get
						// throws on an absent key.
						JSONObject sentimentObj = (JSONObject)jsonObject.get("sentiment");
						
						if(sentimentObj != null){
							
						    String sentimentType = (String)sentimentObj.get("type");
						    // Only negative sentiment is recorded; positive or neutral sentiment
						    // leaves 0.0. The score may be a Long or an Integer and is widened, or
						    // is otherwise cast to Double.
						    if(sentimentType != null && sentimentType.equalsIgnoreCase("negative")){
						    	Object sentObjScore = sentimentObj.get("score");
						    	if(sentObjScore instanceof Long){
						    		Long longSent = (Long)sentObjScore;
						    		sentimentScore = longSent.doubleValue();
						    	}else if(sentObjScore instanceof Integer){
						    		Integer intSent = (Integer)sentObjScore;
						    		sentimentScore = intSent.doubleValue();
						    	}else
						            sentimentScore = (Double)sentObjScore;
						    	
						    	
						    	
						    }
						}
						
						}
					}
					// Argument order must match the schema below: party id, day, anger, sad,
					// disgust, fear, joy, negative sentiment.
					return RowFactory.create(initiatorId,commRow.getAs("commDateTime"),angerScore,sadScore,disgustScore,fearScore,joyScore,sentimentScore);
				}
			});

			List<StructField> fields = new ArrayList<StructField>();
			StructField field = DataTypes.createStructField("PARTY_ID", DataTypes.LongType, true);  
			fields.add(field);
			
			field = DataTypes.createStructField("DATE", DataTypes.DateType, true);  
			fields.add(field);
			
			field = DataTypes.createStructField("ANGER_SCORE", DataTypes.DoubleType, true);  
			fields.add(field);
			
			field = DataTypes.createStructField("SAD_SCORE", DataTypes.DoubleType, true);  
			fields.add(field);

			field = DataTypes.createStructField("DISGUST_SCORE", DataTypes.DoubleType, true);  
			fields.add(field);
			
			field = DataTypes.createStructField("FEAR_SCORE", DataTypes.DoubleType, true);  
			fields.add(field);
			
			field = DataTypes.createStructField("JOY_SCORE", DataTypes.DoubleType, true);  
			fields.add(field);
			
			field = DataTypes.createStructField("NEGATIVE_SENTIMENT_SCORE", DataTypes.DoubleType, true);  
			fields.add(field);
			
			StructType schema = DataTypes.createStructType(fields);

			Dataset<Row> transDataset = spark.createDataFrame(transformedRdd, schema);
			// Per party and day, keeps the highest emotion scores and the lowest sentiment value.
			// Example: rows with anger 0.2 and 0.7 and sentiment -0.3 and 0.0 give ANGER_SCORE
			// 0.7, NEGATIVE_SENTIMENT_SCORE -0.3 and COMMUNICATION_COUNT 2.
			Dataset<Row> dbDataset = transDataset.groupBy(transDataset.col("PARTY_ID"), transDataset.col("DATE")).
					agg(functions.max("ANGER_SCORE").alias("ANGER_SCORE"), 
					functions.max("SAD_SCORE").alias("SAD_SCORE"),
				    functions.max("DISGUST_SCORE").alias("DISGUST_SCORE"),
				    functions.max("FEAR_SCORE").alias("FEAR_SCORE"),
				    functions.max("JOY_SCORE").alias("JOY_SCORE"),
				    functions.min("NEGATIVE_SENTIMENT_SCORE").alias("NEGATIVE_SENTIMENT_SCORE"),
				    functions.count("PARTY_ID").alias("COMMUNICATION_COUNT"));
			
			Configuration config = HbaseUtil.getHbaseConfiguration();
            String zkUrlStr = HbaseUtil.getZookeeperUrl(configProp);
            Option<String> tenantId = Option.apply("");
            Option<String> zkUrl = Option.apply(zkUrlStr);
            DataFrameFunctions dataFrameFunctions = new DataFrameFunctions(dbDataset);
            // Upserts by the table's key, so rerunning for the same date overwrites that day's row
            // for each party.
            dataFrameFunctions.saveToPhoenix("SIFS.PARTY_BEHAVIOR_PROFILE", config, zkUrl, tenantId, false);
            sifsLogger.info("Persisted Behavior Profile in DB!!");
		}catch(Exception e){
			sifsLogger.error("Error in persist behavior profile " , e);
			throw e;
		}
	}
	
	/**
	 * Reads the enterprise mean and standard deviation per risk indicator for the most recent DATE
	 * in the table, as computed by persistPartyAndEntProfile.
	 */
	public static Dataset<Row> getEnterpriseProfile(SparkSession spark, Properties sifsSparkProperties){
		Dataset<Row> entProfileDs = null;
		SQLContext sqlContext = new SQLContext(spark);
		SparkSqlContextFunctions functions = new SparkSqlContextFunctions(sqlContext);
		Configuration config = HbaseUtil.getHbaseConfiguration();
		String zkUrlStr = HbaseUtil.getZookeeperUrl(sifsSparkProperties);
		List<String> strList = Arrays.asList("RISK_INDICATOR_ID","MEAN","STD");
		Seq<String> columns = JavaConverters.asScalaIteratorConverter(strList.iterator()).asScala().toSeq();
		// The subquery runs inside Phoenix, so only rows of the latest stored date are returned.
		String predicateStr = "DATE = (SELECT MAX(DATE) FROM SIFS.ENTERPRISE_PROFILE)";
		Option<String> predicate = Option.apply(predicateStr);
		Option<String> tenantId = Option.apply("");
		Option<String> zkUrl = Option.apply(zkUrlStr);
		
		entProfileDs = functions.phoenixTableAsDataFrame("SIFS.ENTERPRISE_PROFILE", 
				columns, predicate, zkUrl, tenantId, config);
	
	return entProfileDs;
	}
	
	/**
	 * Reads per-party mean and standard deviation for the latest date that has a non-null MEAN.
	 * Daily score rows written by persistPartyProfile carry null MEAN, so this picks the latest
	 * date processed by persistPartyAndEntProfile instead.
	 */
	public static Dataset<Row> getPartyProfile(SparkSession spark, Properties sifsSparkProperties){
		Dataset<Row> partyProfileDs = null;
		
		SQLContext sqlContext = new SQLContext(spark);
		SparkSqlContextFunctions functions = new SparkSqlContextFunctions(sqlContext);
		Configuration config = HbaseUtil.getHbaseConfiguration();
		String zkUrlStr = HbaseUtil.getZookeeperUrl(sifsSparkProperties);
		List<String> strList = Arrays.asList("RISK_INDICATOR_ID","PARTY_ID","MEAN","STD");
		Seq<String> columns = JavaConverters.asScalaIteratorConverter(strList.iterator()).asScala().toSeq();
		String predicateStr = "DATE = (SELECT MAX(DATE) FROM SIFS.PARTY_PROFILE WHERE MEAN IS NOT NULL)";
		Option<String> predicate = Option.apply(predicateStr);
		Option<String> tenantId = Option.apply("");
		Option<String> zkUrl = Option.apply(zkUrlStr);
		
		partyProfileDs = functions.phoenixTableAsDataFrame("SIFS.PARTY_PROFILE", 
				columns, predicate, zkUrl, tenantId, config);
	
	return partyProfileDs;	
	}
	
	/**
	 * Averages every "_SCORE" column per initiator per day, then turns each wide row into one
	 * SIFS.PARTY_PROFILE row per risk indicator with SCORE set and MEAN and STD left null. Does
	 * nothing when no "_SCORE" column exists; exceptions are logged and not rethrown.
	 */
	public static void persistPartyProfile(Dataset<Row> riskDataset, String date, Properties configProp){
		try{
			sifsLogger.info("Persisting Party Profile in DB!!");
			// Cached because the dataset is scanned again by the SQL below and by the lookups that
			// follow.
			riskDataset.cache();
			SparkSession spark = riskDataset.sparkSession();
			
			String[] colArr = riskDataset.columns();
			List<Column> riskScoreList = new ArrayList<Column>();
			boolean process=false;
			for(int i = 0; i < colArr.length; i++) {
				if (colArr[i].contains("_SCORE")) {
					
					riskScoreList.add(riskDataset.col(colArr[i]));
					process = true;
				}
				if("initiatorId".equals(colArr[i])){
					riskScoreList.add(riskDataset.col(colArr[i]));
				}
				if("commStartTime".equals(colArr[i])){
					riskScoreList.add(riskDataset.col(colArr[i]));
				}
			}
			// process is set only by a "_SCORE" column; initiatorId and commStartTime alone give
			// nothing to average.
			if(process){
				Column[] col = new Column[riskScoreList.size()];
				col = riskScoreList.toArray(col);
				Dataset<Row> resultDataset = riskDataset.select(col);
				resultDataset.createOrReplaceTempView("profile");
				// With columns initiatorId, commStartTime, RD1_SCORE, RD2_SCORE the built query
				// is: select initiatorId as PARTY_ID,date(commStartTime) as DATE,avg(RD1_SCORE) as
				// RD1,avg(RD2_SCORE) as RD2 from profile where initiatorId is not null group by
				// initiatorId,date(commStartTime).
				StringBuffer sqlBuffer = new StringBuffer("select ");
				sqlBuffer.append("initiatorId");
				sqlBuffer.append(" as ");
				sqlBuffer.append("PARTY_ID");
				sqlBuffer.append(",");
				sqlBuffer.append("date(");
				sqlBuffer.append("commStartTime");
				sqlBuffer.append(") as ");
				sqlBuffer.append("DATE");
				sqlBuffer.append(",");
				
				colArr = resultDataset.columns();
					for(int i=0;i< colArr.length;i++){
						if(colArr[i].contains("_SCORE")){
							// The alias is the text before the first underscore, so RD1_SCORE is
							// averaged into a column named RD1.
							String rdCode = colArr[i].substring(0, colArr[i].indexOf("_"));
							sqlBuffer.append("avg(");
							sqlBuffer.append(colArr[i]);
							sqlBuffer.append(") as ");
							sqlBuffer.append(rdCode);
							if(i < (colArr.length - 1)){
								sqlBuffer.append(",");
							}
						}
					}
					sqlBuffer.append(" from profile where ");
					sqlBuffer.append("initiatorId");
					sqlBuffer.append(" is not null");
					sqlBuffer.append(" group by ");
					sqlBuffer.append("initiatorId");
					sqlBuffer.append(",");
					sqlBuffer.append("date(");
					sqlBuffer.append("commStartTime");
					sqlBuffer.append(")");
				
					Dataset<Row> transDataset = spark.sql(sqlBuffer.toString());
					// spark.sql has already resolved the query against the view, so the view can
					// be dropped before transDataset is evaluated.
					spark.catalog().dropTempView("profile");
					colArr = transDataset.columns();
					List<String> riskColList = new ArrayList<String>();
					Map<String, Long> riskIndMap = new HashMap<String, Long>();
					for (int i = 0; i < colArr.length; i++) {
						// Aliased columns containing "RD" are the risk columns; PARTY_ID and DATE
						// do not match. Each code is looked up in the global temp view
						// RISK_INDICATOR, which must already be registered in this session;
						// first() throws when no row matches, and each lookup runs its own Spark
						// job on the driver.
						if (colArr[i].contains("RD")) {
							riskColList.add(colArr[i]);
							String sql = "SELECT RISK_INDICATOR_ID FROM global_temp.RISK_INDICATOR WHERE RISK_INDICATOR_LOOKUP_CODE = '" + colArr[i] + "'";
							Dataset<Row> riskIndRow = spark.sql(sql);
							Long riskId = riskIndRow.first().getLong(0);
							riskIndMap.put(colArr[i],riskId);
						}
					}
					
					JavaRDD<Row> transRow = transDataset.toJavaRDD();
					JavaRDD<Row> profileRdd = transRow.flatMap(new FlatMapFunction<Row,Row>() {
					

						@Override
						public Iterator<Row> call(Row inRow) throws Exception {
							List<Row> rowList = new ArrayList<Row>();
							for (String col : riskColList) {
									Double mean = null;
									Double std= null;
									Double score = inRow.getAs(col);
									// PARTY_ID comes from the text initiatorId and is parsed to a
									// long; the day comes from the date argument, not from the SQL
									// DATE column, so date must have the yyyy-mm-dd form
									// Date.valueOf accepts.
									Long partyId = Long.parseLong(inRow.getAs("PARTY_ID"));
									Row newRow = RowFactory.create(partyId,Date.valueOf(date),riskIndMap.get(col),mean,std,score);
									rowList.add(newRow);
							 }
							return rowList.iterator();
						}
					
					});
					
					List<StructField> fields = new ArrayList<StructField>();
					StructField field = DataTypes.createStructField("PARTY_ID", DataTypes.LongType, true);  
					fields.add(field);
					
					field = DataTypes.createStructField("DATE", DataTypes.DateType, true);  
					fields.add(field);
					
					field = DataTypes.createStructField("RISK_INDICATOR_ID", DataTypes.LongType, true);  
					fields.add(field);
					
					field = DataTypes.createStructField("MEAN", DataTypes.DoubleType, true);  
					fields.add(field);
							
					field = DataTypes.createStructField("STD", DataTypes.DoubleType, true);  
					fields.add(field);
							
					field = DataTypes.createStructField("SCORE", DataTypes.DoubleType, true);  
					fields.add(field);
							
					StructType schema = DataTypes.createStructType(fields);
	
					Dataset<Row> profileDataset = spark.createDataFrame(profileRdd, schema);
					
					Configuration config = HbaseUtil.getHbaseConfiguration();
	                String zkUrlStr = HbaseUtil.getZookeeperUrl(configProp);
	                Option<String> tenantId = Option.apply("");
	                Option<String> zkUrl = Option.apply(zkUrlStr);
	                DataFrameFunctions dataFrameFunctions = new DataFrameFunctions(profileDataset);
	                // Upserts by key into the same table that persistPartyAndEntProfile later
	                // reads as its window of daily scores.
	                dataFrameFunctions.saveToPhoenix("SIFS.PARTY_PROFILE", config, zkUrl, tenantId, false);
	                sifsLogger.info("Persisted Party Profile in DB!!");
			}else{
				sifsLogger.info("No updates for Party Profile !!");
			}
		}catch(Exception e){
			// Failures are logged and swallowed, so a failed profile write does not stop the
			// caller.
			sifsLogger.error("Error in persistProfile " , e);
		}
	}
	
	/**
	 * Expects rows already grouped per party and day, with a Long PARTY_ID, a DATE column and one
	 * "<code>_COUNT" column per risk indicator, e.g. RD3_COUNT looks up code RD3. Each count
	 * becomes one SIFS.PARTY_PROFILE row with SCORE set and MEAN and STD null; failures are
	 * logged, not rethrown.
	 */
	public static void persistPartyProfileForCount(Dataset<Row> riskDataset, String date, Properties configProp){
		try{
			sifsLogger.info("Persisting Party Profile for Count in DB!!");
			SparkSession spark = riskDataset.sparkSession();
			
						String[] colArr = riskDataset.columns();
						List<String> riskColList = new ArrayList<String>();
						boolean process=false;
						Map<String, Long> riskIndMap = new HashMap<String, Long>();
						for (int i = 0; i < colArr.length; i++) {
							if (colArr[i].contains("_COUNT")) {
								String rdCode = colArr[i].substring(0, colArr[i].indexOf("_"));
								riskColList.add(colArr[i]);
								String sql = "SELECT RISK_INDICATOR_ID FROM global_temp.RISK_INDICATOR WHERE RISK_INDICATOR_LOOKUP_CODE = '" + rdCode + "'";
								Dataset<Row> riskIndRow = spark.sql(sql);
								// Looked up once per column on the driver; the map is captured by
								// the flatMap closure so executors only read it.
								Long riskId = riskIndRow.first().getLong(0);
								riskIndMap.put(rdCode,riskId);
								process = true;
							}
						}
					if(process){
						JavaRDD<Row> riskRdd = riskDataset.toJavaRDD();
						JavaRDD<Row> profileRdd = riskRdd.flatMap(new FlatMapFunction<Row,Row>() {
							@Override
							public Iterator<Row> call(Row inRow) throws Exception {
								List<Row> rowList = new ArrayList<Row>();
								for (String col : riskColList) {
									Double mean = null;
									Double std= null;
									// The count column is read as Double, so these columns must
									// already hold double values.
									Double score = inRow.getAs(col);
									String rdCode = col.substring(0, col.indexOf("_"));
									// Unlike persistPartyProfile, PARTY_ID is already a Long and
									// the day is taken from each row's DATE rather than from the
									// date argument.
									Long partyId = (Long)inRow.getAs("PARTY_ID");
									Row newRow = RowFactory.create(partyId,inRow.getAs("DATE"),riskIndMap.get(rdCode),mean,std,score);
									rowList.add(newRow);
						 		}
								return rowList.iterator();
							}
						});
						List<StructField> fields = new ArrayList<StructField>();
						StructField field = DataTypes.createStructField("PARTY_ID", DataTypes.LongType, true);  
						fields.add(field);
						
						field = DataTypes.createStructField("DATE", DataTypes.DateType, true);  
						fields.add(field);
						
						field = DataTypes.createStructField("RISK_INDICATOR_ID", DataTypes.LongType, true);  
						fields.add(field);
						
						field = DataTypes.createStructField("MEAN", DataTypes.DoubleType, true);  
						fields.add(field);
								
						field = DataTypes.createStructField("STD", DataTypes.DoubleType, true);  
						fields.add(field);
								
						field = DataTypes.createStructField("SCORE", DataTypes.DoubleType, true);  
						fields.add(field);
								
						StructType schema = DataTypes.createStructType(fields);
		
						Dataset<Row> profileDataset = spark.createDataFrame(profileRdd, schema);
						Configuration config = HbaseUtil.getHbaseConfiguration();
		                String zkUrlStr = HbaseUtil.getZookeeperUrl(configProp);
		                Option<String> tenantId = Option.apply("");
		                Option<String> zkUrl = Option.apply(zkUrlStr);
		                DataFrameFunctions dataFrameFunctions = new DataFrameFunctions(profileDataset);
		                dataFrameFunctions.saveToPhoenix("SIFS.PARTY_PROFILE", config, zkUrl, tenantId, false);
		                sifsLogger.info("Persisted Party Profile Count in DB!!");
					}else{
						sifsLogger.info("No updates for Party Profile for Count !!");
					}
		}catch(Exception e){
			sifsLogger.error("Error in persistProfile " , e);
		}
	}
	
	/**
	 * Parses profileDate with Date.valueOf, so it must be yyyy-mm-dd, and delegates; failures are
	 * logged and rethrown so the caller sees them.
	 */
	public static void persistProfileInDB(SparkSession spark,Properties configProp, String profileDate,int window) throws Exception{
		try {
			Date profileSqlDate = Date.valueOf(profileDate);
			sifsLogger.info("Compute Profile for "+profileSqlDate);
			persistPartyAndEntProfile(spark,configProp,profileSqlDate,window);
			sifsLogger.info("Profile sucessfully computed!!!");
			
		} catch (Exception e) {
			sifsLogger.error("Error while computing profile in DB "+e);
			throw e;
		}
		
	}

	/**
	 * Reads daily SCOREs for the window ending at profileSqlDate, computes MEAN and STD per party
	 * and risk indicator and per risk indicator overall, and upserts them dated profileSqlDate
	 * into SIFS.PARTY_PROFILE and SIFS.ENTERPRISE_PROFILE. A null date skips all work.
	 */
	private static void persistPartyAndEntProfile(SparkSession spark, Properties configProp, Date profileSqlDate, int window) throws Exception {

		if (profileSqlDate != null) {
			// profileStartDate = profileSqlDate - window days
			Calendar cal = GregorianCalendar.getInstance();
			// The Calendar uses the default time zone, matching how java.sql.Date stores local
			// midnight, so subtracting whole days keeps the result on a day boundary.
			cal.setTimeInMillis(profileSqlDate.getTime());
			cal.add(Calendar.DATE, (window * -1));
			Date profileStartDate = new Date(cal.getTimeInMillis());

			SQLContext sqlContext = new SQLContext(spark);
			SparkSqlContextFunctions sqlContextfunctions = new SparkSqlContextFunctions(sqlContext);
			Configuration config = HbaseUtil.getHbaseConfiguration();
			String zkUrlStr = HbaseUtil.getZookeeperUrl(configProp);

			// Retrieve Profile 
			List<String> strList = Arrays.asList("PARTY_ID", "RISK_INDICATOR_ID", "SCORE");
			Seq<String> columns = JavaConverters.asScalaIteratorConverter(strList.iterator()).asScala().toSeq();
			// BETWEEN is inclusive at both ends, so a window of 30 reads 31 daily dates, the
			// profile date included.
			String predicateStr = "DATE BETWEEN TO_DATE('" + profileStartDate.toString() + "') AND TO_DATE('" + profileSqlDate.toString() + "')";
			Option<String> predicate = Option.apply(predicateStr);
			Option<String> tenantId = Option.apply("");
			Option<String> zkUrl = Option.apply(zkUrlStr);
			sifsLogger.debug("predicateStr == " + predicateStr);
			Dataset<Row> profileDs = sqlContextfunctions.phoenixTableAsDataFrame("SIFS.PARTY_PROFILE", columns, predicate, zkUrl, tenantId, config);
			profileDs.cache();

			// For each party:riskIndicator find the average score for the given duration
			// Calculate the Average:
			Dataset<Row> avgDs = profileDs.groupBy("PARTY_ID", "RISK_INDICATOR_ID").agg(functions.avg("SCORE").as("MEAN"));

			// Now calculate the standard deviation
			Dataset<Row> stdDevDs = profileDs.groupBy("PARTY_ID", "RISK_INDICATOR_ID").agg(functions.stddev("SCORE").as("STD"));

			// Scores 1, 2 and 3 for one party and indicator give MEAN 2.0 and STD 1.0; stddev is
			// the sample deviation, so a pair with a single score gets a null STD.
			List<String> partyRiskList = Arrays.asList("PARTY_ID", "RISK_INDICATOR_ID");
			Seq<String> partyRiskColumns = JavaConverters.asScalaIteratorConverter(partyRiskList.iterator()).asScala().toSeq();

			// Joining on both key columns yields one row per party and indicator with MEAN and STD
			// side by side.
			Dataset<Row> joinedProfileDs = avgDs.join(stdDevDs, partyRiskColumns);
			joinedProfileDs.cache();

			// Get the profile for the current date and merge
			cal.setTimeInMillis(profileSqlDate.getTime());
			// The current-day read spans profileSqlDate and the next day, both inclusive, to
			// collect the keys that already have rows there.
			cal.add(Calendar.DATE, 1);
			Date profileNextDate = new Date(cal.getTimeInMillis());

			strList = Arrays.asList("PARTY_ID", "DATE", "RISK_INDICATOR_ID");
			columns = JavaConverters.asScalaIteratorConverter(strList.iterator()).asScala().toSeq();
			predicateStr = "DATE BETWEEN TO_DATE('" + profileSqlDate.toString() + "') AND TO_DATE('" + profileNextDate.toString() + "')";
			predicate = Option.apply(predicateStr);
			sifsLogger.debug("predicateStr next == " + predicateStr);
			Dataset<Row> currentProfileDs = sqlContextfunctions.phoenixTableAsDataFrame("SIFS.PARTY_PROFILE", columns, predicate, zkUrl, tenantId, config);
			currentProfileDs.cache();

			// The outer join keeps keys from either side; keys found only in the current-day read
			// get null MEAN and STD. withColumn replaces the read DATE with profileSqlDate for
			// every row, and since SCORE is not among the written columns, the upsert leaves each
			// stored SCORE unchanged.
			Dataset<Row> finalProfileDs = joinedProfileDs.join(currentProfileDs, partyRiskColumns, "outer").withColumn("DATE", functions.lit(profileSqlDate));
			finalProfileDs.cache();

			DataFrameFunctions dataFrameFunctions = new DataFrameFunctions(finalProfileDs);
			dataFrameFunctions.saveToPhoenix("SIFS.PARTY_PROFILE", config, zkUrl, tenantId, false);
			sifsLogger.info("Persisted Party Profile in DB!!");

			// Calculate the ENT Profile
			Dataset<Row> entAvgDs = profileDs.groupBy("RISK_INDICATOR_ID").agg(functions.avg("SCORE").as("MEAN"));
			// Enterprise statistics pool every party's daily scores of the same window, grouped
			// only by risk indicator.
			Dataset<Row> entStdDevDs = profileDs.groupBy("RISK_INDICATOR_ID").agg(functions.stddev("SCORE").as("STD"));

			// Every enterprise row is dated profileSqlDate, which getEnterpriseProfile selects as
			// the latest date.
			Dataset<Row> entProfileDs = entAvgDs.join(entStdDevDs, "RISK_INDICATOR_ID").withColumn("DATE", functions.lit(profileSqlDate));
			entProfileDs.cache();

			dataFrameFunctions = new DataFrameFunctions(entProfileDs);
			dataFrameFunctions.saveToPhoenix("SIFS.ENTERPRISE_PROFILE", config, zkUrl, tenantId, false);
			sifsLogger.info("Persisted Enterprise Profile in DB!!");
		}
	}
	
	/**
	 * Takes one row per attachment and, per communication, merges the new attachment JSON with the
	 * ATTACHMENT cell already in HBase, writes it back, stores entity relations from the
	 * attachments and posts the new attachments to the service named by CreateAttachmentREST.
	 * Exceptions are logged and not rethrown.
	 */
	public static void persistsAttachmentData(Dataset<Row> commDataset,
			Properties sifsSparkProperties) {
		try {
			sifsLogger.info("persistsData for attachment in Hbase");
			

				String token = SparkUtil.getJWTToken(commDataset.sparkSession());
     
            String[] colArr = commDataset.columns();
            // Unlike persistsData, only featureMap and sourceCommId are skipped, so text columns
            // stay available for the attachment JSON.
            List<String> skipColList = Arrays.asList("featureMap","sourceCommId");
            List<String> featureColList = new ArrayList<String>();
            List<String> allColList = new ArrayList<String>();
            List<String> attachmentColList = new ArrayList<String>();
            String CURRENT_ATTACHMENT = "current_attachment";
            for(int i=0;i < colArr.length;i++) {
              if(!skipColList.contains(colArr[i])){
                allColList.add(colArr[i]);
              }
              if(colArr[i].contains("Feature")){
                featureColList.add(colArr[i]);
              }
              
              // Any remaining column whose name contains "attachment", such as attachmentId or
              // attachmentText, is copied as is into the attachment JSON.
              if(!skipColList.contains(colArr[i]) && colArr[i].contains("attachment")){
                  attachmentColList.add(colArr[i]);
                }
            }
            JavaRDD<Row> incomingRdd = commDataset.toJavaRDD();
            
            
            // Row keys for the bulkGet that reads each communication's stored attachments and
            // initiator name.
            JavaRDD<byte[]> rowKeyRdd = incomingRdd.map( new Function<Row,byte[]>(){

				@Override
				public byte[] call(Row row) throws Exception {
					return Bytes.toBytes((String) row.getAs("communicationId"));
				}
            });
            
            JavaRDD<byte[]> uniqueRowKeyRdd = rowKeyRdd.distinct();
            
            List<StructField> fields = new ArrayList<StructField>();
		    StructField field = DataTypes.createStructField("communicationId", DataTypes.StringType, true);  
		    fields.add(field);
		    
		    field = DataTypes.createStructField("attachment", DataTypes.StringType, true);  
		    fields.add(field);
		    
		    StructType schema = DataTypes.createStructType(fields);
		    
            // Builds one JSON string per attachment keyed by its attachmentId. Example:
            // attachmentId "a1", attachmentText "t" and entityFeature {"tags":["x"]} give
            // {"a1":{"attachmentId":"a1","attachmentText":"t","entityFeature":{"tags":["x"]},"tags":[...]}}.
            JavaRDD<Row> finalRdd = incomingRdd.map(new Function<Row,Row>(){

			@Override
			public Row call(Row row) throws Exception {
				JSONObject attachObject = new JSONObject();
				JSONObject attachIdObject = new JSONObject();
				JSONArray tags = new JSONArray();
				
				for(String columnName : attachmentColList) {
					Object objValue = row.getAs(columnName);
					attachObject.put(columnName,objValue);
				}

				
				
				// Only feature columns act here: each non-empty one is parsed into a JSON object,
				// replacing any raw value copied above, and its "tags" go through
				// Utility.concatArray with the shared tags array.
				for(String columnName : allColList) {
					Object objValue = row.getAs(columnName);
					
					if(featureColList.contains(columnName)){
						if(objValue != null && Utility.isNotEmpty(objValue.toString())) {
							JSONObject featureJSON = new JSONObject(objValue.toString());
							if(featureJSON.has("tags")) {
								Utility.concatArray(featureJSON.getJSONArray("tags"), tags);
							}
							attachObject.put(columnName, featureJSON);
						}
					}
                  
				}
			    attachObject.put("tags", tags);
                
				attachIdObject.put((String) row.getAs("attachmentId"), attachObject);
				
				return RowFactory.create(row.getAs("communicationId"), attachIdObject.toString());
			}
            	
            });
            
            
            Dataset<Row> finalDataset = commDataset.sparkSession().createDataFrame(finalRdd, schema);
            
            // Collects all new attachment strings of a communication into one list column, so
            // later steps see one row per communication.
            Dataset<Row> cuurentAttachDs = finalDataset.groupBy(finalDataset.col("communicationId")).
            		agg(functions.collect_list("attachment").as(CURRENT_ATTACHMENT));
            
            
            // Now start processing with the hbase get
            JavaHBaseContext hbaseContext = HbaseUtil.getHbaseContextFromDataset(commDataset);
          
            // count() clamped to int range because bulkGet takes an int batch size; each count()
            // runs a separate Spark job over the keys.
            int batchSize = uniqueRowKeyRdd.count() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)uniqueRowKeyRdd.count();           
            JavaRDD<Row> resultRdd = hbaseContext.bulkGet(TableName.valueOf("SIFS:COMMUNICATION"),batchSize, 
            		uniqueRowKeyRdd, 
            		new GetFunction(), new ResultFunction());
            
            // StructType.add returns a new type, so schema stays two fields for the attachment
            // DataFrame, while dbSchema adds initiatorName in the order ResultFunction emits its
            // values.
            StructType dbSchema = schema.add("initiatorName", DataTypes.StringType);
            
            Dataset<Row> dbDataset = commDataset.sparkSession().createDataFrame(resultRdd, dbSchema);
            
            Seq<String> columns = JavaConverters.asScalaIteratorConverter(Arrays.asList("communicationId").iterator()).asScala().toSeq();
            // left_outer keeps every communication with new attachments even when HBase returns no
            // stored row, leaving its attachment and initiatorName null.
            Dataset<Row> transDataset = cuurentAttachDs.join(dbDataset, columns,"left_outer");

            
            JavaRDD<Row> transRdd = transDataset.toJavaRDD();
            
            byte[] defaultColumnFamily = Bytes.toBytes("0");
            
            hbaseContext.bulkPut(transRdd, TableName.valueOf("SIFS:COMMUNICATION"),new Function<Row,Put>(){
            	
            	@Override
            	public Put call (Row row) throws Exception {
            		 // Starts from the stored ATTACHMENT JSON and adds each new attachment under
            		 // its id, replacing an entry with the same id, after removing attachmentText.
            		 // Example: stored {"a1":{...}} plus new {"a2":{...}} gives
            		 // {"a1":{...},"a2":{...}}.
            		 Put put = new Put(Bytes.toBytes((String) row.getAs("communicationId")));
            		 // The removal below works on objects parsed inside this function, so the
            		 // strings in current_attachment, and the service payload built from them,
            		 // still contain attachmentText.
            		 List<String> attachmentList = row.getList(row.fieldIndex(CURRENT_ATTACHMENT));
            		 String dbAttachment = row.getAs("attachment");
            		 JSONObject finalAttachObject = new JSONObject();
            		 if(Utility.isNotEmpty(dbAttachment)){
            			 finalAttachObject = new JSONObject(dbAttachment);
            		 }
            		 for (String attachment : attachmentList){
            			 
            			 JSONObject jsonObject = new JSONObject(attachment);
            			 String[] nameArray =  JSONObject.getNames(jsonObject);
          				 
            			 for(int i = 0; nameArray != null && i < nameArray.length;i++){
            				 JSONObject attachObject= jsonObject.getJSONObject(nameArray[i]);
            				 attachObject.remove("attachmentText");
            				 finalAttachObject.put(nameArray[i], attachObject);
            			 }
            		 }
            		 DataUtil.sifsLogger.debug("finalAttachObject -- "+finalAttachObject.toString());
            		 put.addColumn(defaultColumnFamily, Bytes.toBytes("attachment".toUpperCase()), 
                             Bytes.toBytes(finalAttachObject.toString()));
                     return put;
            	}
            });

            sifsLogger.info("Loaded attachment data");
         // Now Process the Entity List to persist relationshp
			JavaRDD<Row> entityRdd = transRdd.flatMap( new FlatMapFunction<Row,Row>() {

				@Override
				public Iterator<Row> call(Row row) throws Exception {
					List<Row> rowList = new ArrayList<Row>();
					// Relations come only from the new attachments and use the initiatorName read
					// back from HBase; when that name is null or empty, or no entityFeature column
					// exists, the row yields nothing.
					if(featureColList.contains("entityFeature")){
						String initiatorName = row.getAs("initiatorName");
						List<String> attachmentList = row.getList(row.fieldIndex(CURRENT_ATTACHMENT));
						for(String attachment : attachmentList){
							JSONObject jsonObject = new JSONObject(attachment);
							String[] nameArray = JSONObject.getNames(jsonObject);
							for(int i = 0 ;nameArray != null && i < nameArray.length;i++) {
								JSONObject attachObject = jsonObject.getJSONObject(nameArray[i]);
								if(attachObject.has("entityFeature")){
									// entityFeature was stored as a parsed object above, so it is
									// turned back into text and parsed again to reach its
									// "entities" array.
									String featureValue = attachObject.get("entityFeature").toString();
									if(Utility.isNotEmpty(featureValue) && Utility.isNotEmpty(initiatorName)) {
										JSONObject featureJSON = new JSONObject(featureValue);
										String communicationId = row.getAs("communicationId");
										JSONArray entityArray = featureJSON.optJSONArray("entities");
										for(int j =0 ; entityArray != null && j < entityArray.length();j++) {
											JSONObject entityObj = entityArray.getJSONObject(j);
											Row outRow = RowFactory.create(communicationId,"mentions",initiatorName,"people",entityObj.getString("name"),entityObj.getString("type"));
											rowList.add(outRow);
										}
									}
								}
							}
						}
					}
					
					return rowList.iterator();
				}
			});
			
			// Same relation schema as in persistsData; field order must match the
			// RowFactory.create arguments above.
			fields = new ArrayList<StructField>();
		    field = DataTypes.createStructField("COMMUNICATIONID", DataTypes.StringType, true);  
		    fields.add(field);
		    
		    field = DataTypes.createStructField("ENTITYRELATIONTYPE", DataTypes.StringType, true);  
		    fields.add(field);
		    
		    field = DataTypes.createStructField("SOURCEENTITY", DataTypes.StringType, true);  
		    fields.add(field);
		    
		    field = DataTypes.createStructField("SOURCEENTITYTYPE", DataTypes.StringType, true);  
		    fields.add(field);
		    
		    field = DataTypes.createStructField("TARGETENTITY", DataTypes.StringType, true);  
		    fields.add(field);
		    
		    field = DataTypes.createStructField("TARGETENTITYTYPE", DataTypes.StringType, true);  
		    fields.add(field);

		    StructType entitySchema = DataTypes.createStructType(fields);
		    
			Dataset<Row> commEntityDataset = commDataset.sparkSession().createDataFrame(entityRdd, entitySchema);
			
            DataFrameFunctions dataFrameFunctions = new DataFrameFunctions(commEntityDataset);
            Configuration config = HbaseUtil.getHbaseConfiguration();
            String zkUrlStr = HbaseUtil.getZookeeperUrl(sifsSparkProperties);
            Option<String> tenantId = Option.apply("");
            Option<String> zkUrl = Option.apply(zkUrlStr);
            // Upserts by key, so reprocessing the same attachments overwrites their relation rows.
            dataFrameFunctions.saveToPhoenix("SIFS.COMM_ENTITY_REL", config, zkUrl, tenantId, false);
            
            sifsLogger.info("Loaded attachment entities");
            
            /**
             * Persist the dataset in Attachment Service
             */
            
            transDataset.foreach(new ForeachFunction<Row>() {

				// Posts the communication id and an array of only this batch's new attachment
				// objects, attachmentText included; stored attachments merged into HBase above are
				// not resent.
				@Override
				public void call(Row row) throws Exception {
					List<String> attachmentList = row.getList(row.fieldIndex(CURRENT_ATTACHMENT));
					JSONArray attachmentArray = new JSONArray();
					for (String attachment : attachmentList){
						 
           			 JSONObject jsonObject = new JSONObject(attachment);
           			 attachmentArray.put(jsonObject);
        		 }
					
					JSONObject serviceObject = new JSONObject();
					serviceObject.put("commid",(String) row.getAs("communicationId"));
					serviceObject.put("attachment", attachmentArray);
					
				   DataUtil.sifsLogger.debug("Attachment Service input "+serviceObject.toString());
				   long l1 = System.nanoTime();
	               String response = SIFSRestClient.invokePOST(token, sifsSparkProperties.getProperty("CreateAttachmentREST"), serviceObject.toString());
	               // A null response is only logged with the communication id; the row is not
	               // retried.
	               if(response == null){
	            	   sifsLogger.error("CDPJ0004E"+"  Persisting data in Solr "+" COMMID "+serviceObject.get("commid"));
	               }
	               long l2 = System.nanoTime();
	               sifsLogger.info("Attachment service processing time "+(l2 - l1)+" ns");
				}
            	
            });
			
		} catch (Exception e) {
			sifsLogger.error("Error while persisting comm data through service ",e);
			
		}
	}
	
	/**
	 * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal, e.g.
	 * a\b'c becomes a\\b''c; null is passed through unchanged.
	 */
	private static String escapeStringLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Turns each row key into a Get with no column or family restriction, so bulkGet fetches every
	 * cell of the row; Spark's Function type is Serializable, so instances can be shipped to
	 * executors.
	 */
	public static class GetFunction implements Function<byte[],Get> {

		private static final long serialVersionUID = 1L;



		@Override
		public Get call(byte[] get) throws Exception {

		    return new Get(get);

		  }

		}

		/**
		 * Reduces an HBase Result to (row key, ATTACHMENT value, INITIATORNAME value) in the order
		 * dbSchema expects; a value not found in family "0" stays an empty string.
		 */
		public static class ResultFunction implements Function<Result, Row> {

		private static final long serialVersionUID = 1L;



		@Override
		public Row call(Result result) throws Exception {
			String attachmentValue = "";
			String initiatorName = "";

		    for (Cell cell : result.rawCells()) {

		      String colFamily = Bytes.toString(cell.getFamilyArray(),cell.getFamilyOffset(),cell.getFamilyLength());
		      String col = Bytes.toString(cell.getQualifierArray(), cell.getQualifierOffset(),
		                      cell.getQualifierLength());
		      String value = Bytes.toString(cell.getValueArray(), cell.getValueOffset(),
		                      cell.getValueLength());
		      

		      // Qualifiers are compared ignoring case because persistsData stores upper-case
		      // qualifiers such as ATTACHMENT and INITIATORNAME.
		      if("0".equalsIgnoreCase(colFamily) && "attachment".equalsIgnoreCase(col)){
		    	  attachmentValue = value;
		      }
		      if("0".equalsIgnoreCase(colFamily) && "initiatorName".equalsIgnoreCase(col)){
		    	  initiatorName = value;
		      }
		    }
		    return RowFactory.create(Bytes.toString(result.getRow()), attachmentValue,initiatorName);

		  }

		}

}
