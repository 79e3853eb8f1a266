/*
 * Turns raw communication records into an enriched Spark dataset and runs feature pipelines over
 * it. processPipeline gets a JWT token and builds a policy map with enrichPolicyDetails, keyed by
 * job role or "system". convertRowDataset then rewrites every row into a fixed 18-column schema
 * holding a hashed id, party ids and names from master data, and a featureMap of the features
 * those policies ask for. The result passes through a preprocessing service and is split on its
 * outOfOffice flag; only the "false" rows go on to email-part extraction and the caller's pipeline
 * stages. The other static helpers build party lists and scan JSON tag and annotation arrays.
 */
package com.ibm.sifs.ecomm.util;

import com.ibm.sifs.ecomm.pojo.Party;
import com.ibm.sifs.ecomm.pojo.Policy;
import com.ibm.sifs.ecomm.transformer.ExtractEmailPartsFeature;
import com.ibm.sifs.ecomm.transformer.PreprocessingFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.Predef;
import scala.Tuple2;
import scala.collection.JavaConverters;

public class CommUtil {
	static transient Logger sifsLogger = LogManager.getLogger(CommUtil.class);
	/**
	 * Enriches the communications with their policy features, runs the preprocessing,
	 * the email part extraction and the given pipeline stages, and optionally persists the result.
	 */
	public static Dataset<Row> processPipeline(Dataset<Row> commDataSet,Properties sifsSparkProperties,Map<String,Object> masterDataMap,List<PipelineStage> features,boolean persist) throws Exception{
		// Stays null unless a non-empty stage list is given and the pipeline transform runs, so
		// null comes back for a null input, for no stages, or for a failure before that transform.
		Dataset<Row> resDataSet =null;
		try{
		if(commDataSet!=null){
			SparkSession spark = commDataSet.sparkSession();
			// Cached because the input is read by the conversion and again by the final count().
			commDataSet.cache();
			// The token must be generated into the session first, so that the next line can read
			// it back for the policy service call.
			SparkUtil.generateJWTToken(spark, sifsSparkProperties);
			String token = SparkUtil.getJWTToken(commDataSet.sparkSession());
			Map<String, Object> policyRoleMap = enrichPolicyDetails(sifsSparkProperties, token, masterDataMap);
		
			long l1 = System.nanoTime();
			//Convert the communications to the enriched row schema
			Dataset<Row> transDataset = convertRowDataset(commDataSet, policyRoleMap, masterDataMap);
			long l2 = System.nanoTime();
			sifsLogger.info("Total time to create row dataset " + (l2 - l1) + " ns");
			// This transform is what adds the outOfOffice column filtered on below; the converted
			// schema has no such column.
			PreprocessingFeature preprocessingFeature = new PreprocessingFeature().setInputCol("commText").setOutputCol("preprocessingFeature").setServiceUrl(sifsSparkProperties.getProperty("preprocessingUrl"));
			Dataset<Row> preprocessDataset = preprocessingFeature.transform(transDataset);
				
			// Cached since both filters below read it.
			preprocessDataset.cache();
			// Matches the strings "false" and "true" exactly, so a row with any other value, or
			// null, lands in neither dataset and is dropped from further processing.
			Dataset<Row> filteredDataset    = preprocessDataset.filter(preprocessDataset.col("outOfOffice").equalTo("false"));
			Dataset<Row> outOfOfficeDataset = preprocessDataset.filter(preprocessDataset.col("outOfOffice").equalTo("true"));
			
			filteredDataset.cache();
			
			//Remove the email disclaimer details and extract the clean part of email text
			ExtractEmailPartsFeature emailPartsFeature = new ExtractEmailPartsFeature().setInputCol("commText").setOutputCol("commCleanText").setServiceUrl(sifsSparkProperties.getProperty("disclaimerUrl"));
			// Only rows that are not out-of-office reach extraction and the pipeline stages.
			Dataset<Row> extractedDataset = emailPartsFeature.transform(filteredDataset);
			extractedDataset.cache();
			
			if(features != null && features.size()>0 ){
				PipelineStage[] pipelineStages = new PipelineStage[features.size()];
					
				Pipeline pipeline = new Pipeline().setStages(
						features.toArray(pipelineStages));
				// fit trains any estimator stages on the extracted rows and returns a model whose
				// transform applies all stages in list order.
				PipelineModel model = pipeline.fit(extractedDataset);
				resDataSet = model.transform(extractedDataset);
			}

			if(resDataSet != null){
				resDataSet.cache();
				// Out-of-office rows are persisted untransformed, and only when the pipeline
				// produced a result; with no stages, neither set is persisted.
				if(persist){
					l1 = System.nanoTime();
					DataUtil.persistsData(resDataSet, sifsSparkProperties);
					
					DataUtil.persistsData(outOfOfficeDataset, sifsSparkProperties);
					l2 = System.nanoTime();
					sifsLogger.info("Total time to persist data in HBase " + (l2 - l1) + " ns");
				}
			}
			
			// count() runs a job over the cached input, so the logged number also includes
			// out-of-office rows and rows dropped by the filters.
			sifsLogger.info("CDPJ0003I No of communications Processed = " + commDataSet.count());
				
		}
		}catch(Exception e){
			sifsLogger.error("Error while processing pipeline ",e);
		}
		return resDataSet;
	}
	
	/**
	 * Maps each input row to the schema built below and adds party and policy data per row.
	 * Required input columns are commType, commChannel, commText, sourceCommId, commStartTime,
	 * commEndTime, commSubject, metaFeatures and an array column participants; initiator is
	 * optional, and alternateUtterance is read only for voice rows.
	 */
	public static Dataset<Row> convertRowDataset(Dataset<Row> commDataSet,Map<String,Object> policyRoleMap,Map<String,Object> masterDataMap){
		 List<String> fieldNameList = Arrays.asList(commDataSet.schema().fieldNames());
					// queues is normalised to a string: an existing column is serialised to JSON
					// text through a temporary name, and a missing one becomes an empty-string
					// literal, so the row mapper can always read it as a String.
					if(fieldNameList.contains("queues")) {
						String tempColName = "queuesArr";
						Dataset<Row> commDataSet1 = commDataSet.withColumnRenamed("queues", tempColName);
						commDataSet = commDataSet1.withColumn("queues", functions.to_json(commDataSet1.col(tempColName)));
						commDataSet.drop(tempColName);
					}else {
						commDataSet = commDataSet.withColumn("queues", functions.lit(""));
					}
		// Field order here must match the positional argument order of RowFactory.create in the
		// mapper, since createDataFrame pairs values with fields by position.
		List<StructField> fields = new ArrayList<StructField>();
		StructField field = DataTypes.createStructField("communicationId", DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("commType", 			DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("commChannel", 			DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("sourceCommId", 		DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("commStartTime", 		DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("commEndTime", 			DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("commSubject",			DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("commText", 			DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("initiator", 			DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("initiatorId", 			DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("initiatorName", 		DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("participants",			DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("participantsId", 		DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("participantsName", 	DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("alternateUtterance",	DataTypes.StringType, true);
		fields.add(field);
		field = DataTypes.createStructField("metaFeatures", 			DataTypes.StringType, true);
		fields.add(field);
	
		// Used as a set: every value stored in it is 1.
		field = DataTypes.createStructField("featureMap", DataTypes.createMapType(DataTypes.StringType, DataTypes.IntegerType), true);
		fields.add(field);
		
		field = DataTypes.createStructField("queues", DataTypes.StringType, true);
		fields.add(field);

		StructType schema = DataTypes.createStructType(fields);
		
		JavaRDD<Row> commRdd =  commDataSet.toJavaRDD();		
		
		// The anonymous Function is serialised to the executors together with the captured
		// policyRoleMap and masterDataMap, so those maps and the Party and Policy objects in them
		// must be serialisable.
		JavaRDD<Row> rowRdd = commRdd.map(
				new Function<Row,Row>(){
                 @Override
                 public Row call(Row commRow) throws Exception {
                	 // Field names of this row, used to tell whether the optional initiator column
                	 // exists.
                	 List<String> fieldList = Arrays.asList(commRow.schema().fieldNames()); 
                	
                	    // getAs throws IllegalArgumentException for a column that is not in the
                	    // row, so each of these columns must be present.
                	    String commType     	= (String) commRow.getAs("commType");
                	    String commChannel  	= (String) commRow.getAs("commChannel");
                	    String commText     	= (String) commRow.getAs("commText");
                	    String sourceCommId 	= (String) commRow.getAs("sourceCommId");
                		String commStartTime 	= (String) commRow.getAs("commStartTime");
                		String commEndTime 		= (String) commRow.getAs("commEndTime");
                		String commSubject   	= (String) commRow.getAs("commSubject");
                		String metaFeatures  	= (String) commRow.getAs("metaFeatures");
                		String queues           = (String) commRow.getAs("queues");
                		String initiator  = "";
                		if(fieldList.contains("initiator")){
                			initiator  = (String) commRow.getAs("initiator");
                			
                		}
                		
                		String alternateUtterances ="";
                		// Non-voice rows get an empty string instead of reading
                		// alternateUtterance, so that column need only exist for voice input.
                		if("voice".equalsIgnoreCase(commChannel)){
                			 alternateUtterances = (String) commRow.getAs("alternateUtterance");
                			
                		}
                		//Hash the source communication id
                		String commId = Utility.getUniqueHash(sourceCommId);
                		
                		Map<String,Party> partyMap = null;
                		//Replace the involvedParty by their unique party id and name.
                		if(masterDataMap!=null){
                			// masterDataMap is looked up by communication type and is expected to
                			// map contact strings to Party records; an unknown type leaves
                			// partyMap null and all party fields empty.
                			partyMap = (Map<String,Party>) masterDataMap.get(commType);	
                		}
                		
                		String initiatorPartyId   = "";
                		String initiatorPartyName = "";
                		String initiatorJobRole   = "";
                		// An initiator not found in the party map keeps its id, name and job role
                		// as empty strings, which later skips the role policy lookup.
                		if(partyMap!=null){
	                		Party party = partyMap.get(initiator);
	                		if(party!=null){
	                			initiatorPartyId   = party.getPartyId().toString();
	    	                	initiatorPartyName = party.getPartyName();
	    	                	initiatorJobRole   = party.getJobRole();
	                		}
                		}
                		// participants must be an array column, and each element is cast to
                		// String.
                		List<Object> participantList = commRow.getList(commRow.fieldIndex("participants"));
                		
                		StringBuffer participantBuffer = new StringBuffer();
                		StringBuffer particpantsPartyIdBuffer = new StringBuffer();
                		StringBuffer particpantsPartyNameBuffer = new StringBuffer();
                		
                		// Every contact goes into participantBuffer, but a party id is added only
                		// when the contact resolves to a party, differs from the initiator's id
                		// and is not yet listed. Example: with the buffer at "12;34;", id 3 is
                		// checked as ";3;" against ";12;34;" and added, while 34 matches ";34;"
                		// and is skipped.
                		for(Object str :participantList){
                			String participantContact = (String) str;
                			if(partyMap!=null){
                				Party party = partyMap.get(participantContact);
                				if(party != null){
	                				String participantPartyId = party.getPartyId().toString();
	    	                		if(initiatorPartyId !=null && !initiatorPartyId.equals(participantPartyId)){
	    	                			//Match whole ids only, the buffer holds "id;" entries
	    	                			if(!(";" + particpantsPartyIdBuffer.toString()).contains(";" + participantPartyId + ";")){
	    	                				particpantsPartyIdBuffer.append(participantPartyId);
	    	                				particpantsPartyIdBuffer.append(";");
	    	                				particpantsPartyNameBuffer.append(party.getPartyName());
	    	                				particpantsPartyNameBuffer.append(";");
	    	                			}
	    	                		}
                				}
                			}
                			participantBuffer.append(participantContact);
        					participantBuffer.append(";");
                		}
                		
                		// Drops the trailing ";", so "c1;c2;" becomes "c1;c2"; with no
                		// participants the value is an empty string, not null.
                		String particpants = null;
                		if(participantBuffer.length()>0){
                			particpants = participantBuffer.substring(0, participantBuffer.length()-1).toString();
                		}else{
                			particpants = participantBuffer.toString();
                		}
                		
                		String particpantsPartyIds = null;
                		// Ids get the same trimming; names are appended in the same step as ids,
                		// so the two lists line up by position.
                		if(particpantsPartyIdBuffer.length()>0){
                			particpantsPartyIds = particpantsPartyIdBuffer.substring(0, particpantsPartyIdBuffer.length()-1).toString();
                		}else{
                			particpantsPartyIds = particpantsPartyIdBuffer.toString();
                		}
                		
                		
                		String particpantsPartyNames = null;
                		if(particpantsPartyNameBuffer.length()>0){
                			particpantsPartyNames = particpantsPartyNameBuffer.substring(0, particpantsPartyNameBuffer.length()-1).toString();
                		}else{
                			particpantsPartyNames = particpantsPartyNameBuffer.toString();
                		}
                		
                		// Holds the union of the features of every policy for the initiator's job
                		// role and of every "system" policy; a feature named by several policies
                		// is stored once.
                		Map<String,Integer> featureMap = new HashMap<>();
                		
                		// Skipped when the initiator was not resolved, since the job role is then
                		// empty.
                		if(!initiatorJobRole.equals("")){
                			Map<String, Policy> policyMap = (Map<String, Policy>) policyRoleMap.get(initiatorJobRole);
                			if(policyMap!=null){
		                		Set<String> policyKeys = policyMap.keySet();
		                		for(String policyCode : policyKeys){
		                			Policy policy = policyMap.get(policyCode);
		                			List<String> featureList = policy.getFeatures();
		                			for(String feature : featureList){
		                				if(!featureMap.containsKey(feature)){
		                					featureMap.put(feature, 1);
		                				}
		                			}
		                		}
                		   }
                		}
                		
                		// System policies apply to every row whatever its initiator; a missing
                		// "system" entry adds nothing.
                		Map<String, Policy> policyMap = (Map<String, Policy>) policyRoleMap.get("system");
                		if(policyMap!=null){
	                		Set<String> policyKeys = policyMap.keySet();
	                		for(String policyCode : policyKeys){
	                			Policy policy = policyMap.get(policyCode);
	                			List<String> featureList = policy.getFeatures();
	                			for(String feature : featureList){
	                				if(!featureMap.containsKey(feature)){
	                					featureMap.put(feature, 1);
	                				}
	                			}
	                		}
                		}
                		
                		// Arguments must follow the schema order; featureMap is converted to an
                		// immutable Scala Map because Spark expects that type for a MapType
                		// column.
                		Row newCommRow = RowFactory.create(
						                			commId,
						                			commType, 
						                			commChannel, 
						                			sourceCommId,
						                			commStartTime,
						                			commEndTime,
						                			commSubject,
						                			commText,
						                			initiator,
						                			initiatorPartyId,
						                			initiatorPartyName,
						                			particpants,
						                			particpantsPartyIds,
						                			particpantsPartyNames,
						                			alternateUtterances,
						                			metaFeatures,
						                			JavaConverters.mapAsScalaMapConverter(featureMap).asScala().toMap(Predef.<Tuple2<String, Integer>>conforms()),
						                			queues
                 				 );
						return newCommRow;
                 
                 }
			}
		);
		// Rows are checked against the schema only when the dataset is evaluated, so a type
		// mismatch surfaces then, not here.
		Dataset<Row> transDataset = commDataSet.sparkSession().createDataFrame(rowRdd, schema);
		return transDataset;
	}
	
	
	/**
	 * Calls the policy service and indexes its JSON reply, which holds a "policy" array whose
	 * entries have policycode, policytype, features (objects with a name) and, optionally, role.
	 * Policies of type "system" are grouped under the policytype value, policies of type "role"
	 * are filed under each role they list, and any other type is ignored. Under one key, a later
	 * entry with the same policycode replaces the earlier one.
	 */
	public static Map<String,Object> enrichPolicyDetails(Properties sifsSparkProperties,String token,Map<String,Object> masterDataMap){
		String serviceResponse = SparkUtil.invokePolicyService(sifsSparkProperties, token);
        Map<String,Object> policyRoleMap = new HashMap<>();
        // A null reply leaves the map empty, which triggers the default system policy below.
        if(serviceResponse!=null){
            JSONObject jsonObject = new JSONObject(serviceResponse);
            JSONArray jsonArray = jsonObject.getJSONArray("policy");
            for(int k=0;k<jsonArray.length();k++){
            	JSONObject policyJSONObject = jsonArray.getJSONObject(k);
            	Policy policy = new Policy();
            	String policyCode = policyJSONObject.getString("policycode");
            	String policyCategory = policyJSONObject.getString("policytype");
            	policy.setPolicyCode(policyCode);
            	policy.setPolicyCategory(policyCategory);
            	JSONArray featureArray = policyJSONObject.getJSONArray("features");
            	List<String> featureList = new ArrayList<>();
                	for(int i=0;i<featureArray.length();i++){
                		// Each features entry must be a JSON object with a name; a plain string
                		// element would fail this cast.
                		JSONObject featureJSONObject =(JSONObject) featureArray.get(i);
                		featureList.add(featureJSONObject.getString("name"));
                	}
                	policy.setFeatures(featureList);
                	List<String> roleList = new ArrayList<>();
                	// Without a role key, the policy's roles stay unset and roleList is empty, so
                	// a role-type policy is then filed under no key.
                	if(policyJSONObject.has("role")){
                		JSONArray roleArray =(JSONArray) policyJSONObject.get("role");
                		if(roleArray!=null){
		                	for(int i=0;i<roleArray.length();i++){
		                		roleList.add(roleArray.getString(i));
		                	}
		                }
                    	policy.setRoles(roleList);
	                }
                	if("system".equalsIgnoreCase(policyCategory)){
                   	 if(policyRoleMap.containsKey(policyCategory)){
                   		 Map<String,Policy> policyMap = (Map<String,Policy>) policyRoleMap.get(policyCategory);
                   		 policyMap.put(policyCode, policy);
                   	 }else{
                   		 Map<String,Policy> policyMap = new HashMap<>();
                   		 policyMap.put(policyCode, policy);
                   		 policyRoleMap.put(policyCategory, policyMap);
                   	 }
                    }else if("role".equalsIgnoreCase(policyCategory)){
                   	 // The same Policy object is shared by every role it lists.
                   	 for(String role:roleList){
                   		 if(policyRoleMap.containsKey(role)){
                       		 Map<String,Policy> policyMap = (Map<String,Policy>) policyRoleMap.get(role);
                       		 policyMap.put(policyCode, policy);
                       	  }else{
                       		 Map<String,Policy> policyMap = new HashMap<>();
                       		 policyMap.put(policyCode, policy);
                       		 policyRoleMap.put(role, policyMap);
                       	 }
                   	  }
                    }
                }
          }
            
            // With no usable policies, one default "system" policy is built from every feature
            // name in the master data's FEATURE_NAME map plus every value returned by
            // getAllNLCModels, so every communication gets all of these features. masterDataMap
            // must then hold FEATURE_NAME, or a NullPointerException ends the call.
            if(policyRoleMap.size()==0){
            	//Get the all the supported features
            	Map<String,Integer> featureMapInt = (Map<String, Integer>) masterDataMap.get("FEATURE_NAME");
            	Set<String> featureSet = featureMapInt.keySet();
            	List<String> featureList = featureSet.stream().collect(Collectors.toList());
            	
            	Map<String,String> modelMap = SparkUtil.getAllNLCModels(sifsSparkProperties);
            	
            	//build the featureList using the model map values
            	List<String> nlcFeatures = modelMap.values().stream().collect(Collectors.toList());
            	featureList.addAll(nlcFeatures);
            	
            	
            	policyRoleMap = new HashMap<>();
            	Policy policy = new Policy();
            	policy.setPolicyCode("system");
            	policy.setFeatures(featureList);
            	Map<String,Policy> policyMap = new HashMap<>();
            	policyMap.put("system", policy);
            	policyRoleMap.put("system", policyMap);
            	sifsLogger.info("Policies are not registered in the system!! A default system policy is created with features "+featureList);
            }else{
            	sifsLogger.info("Executing features associated to policies  "+policyRoleMap.keySet());
            }
            	return policyRoleMap;
	}

	/**
	 * Builds the involved party list with the initiator as primary and the
	 * ";" separated participants as participant parties.
	 */
	public static List<Party> createInvolvedPartyList(String initiatorPartyId,String participantsPartyId){
		 	List<Party> involvedParties = new ArrayList<>();
		 	Party party = new Party();
		 	party.setPartyId(Long.valueOf(initiatorPartyId));
		 	party.setRole("primary");
		 	involvedParties.add(party);
		 	if (Utility.isNotEmpty(participantsPartyId)) {
				StringTokenizer stringTokenizer = new StringTokenizer(participantsPartyId, ";");
				if (stringTokenizer != null) {
					while (stringTokenizer.hasMoreTokens()) {
						String partyId = stringTokenizer.nextToken();
						Party p = new Party();
						p.setPartyId(Long.valueOf(partyId));
						p.setRole("participant");
						involvedParties.add(p);
					}
				}
		 }
		 return involvedParties;
	}

	/**
	 * tagList.contains compares with equals, so the lexicon must match a tag exactly, including
	 * case.
	 */
	public static boolean isLexiconFound(JSONArray tagsArray,String lexicon){
		//Consolidated list of lexicons
		List<String> tagList = Utility.convertArrayToList(tagsArray);
		return tagList.contains(lexicon);
	}
	
	
	/**
	 * Appends to the caller's list in place the entitytext of each annotation whose entityname is
	 * "ticker" in any case, skipping texts already present, so each ticker appears once in
	 * first-seen order. Each annotation must have entityname, and ticker annotations must also
	 * have entitytext, or getString throws JSONException.
	 */
	public static void updateTickerList(JSONArray annotationsArray,List<String> tickerList ) {
		for(int i=0;i<annotationsArray.length();i++) {
			JSONObject entityObj =annotationsArray.getJSONObject(i);
			String entityName = entityObj.getString("entityname");
			if("ticker".equalsIgnoreCase(entityName)) {
				String ticker = entityObj.getString("entitytext");
				if(!tickerList.contains(ticker)) {
				    tickerList.add(entityObj.getString("entitytext"));
				}
			}
		}
	}

}
