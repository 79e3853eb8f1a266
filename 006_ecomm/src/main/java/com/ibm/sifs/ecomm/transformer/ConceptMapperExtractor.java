/*
 * Adds one string column to each row of a Spark dataset, holding JSON concept annotations found in
 * that row's text. For every row, the entityList parameter is parsed as a JSON array of entity
 * configurations. Each entity whose name is a key in the row's featureMap is run through a
 * ConceptMapper over the input column, and again over alternateUtterance when that field exists
 * and is non-empty. extractConceptResponse folds each non-null detection result into shared
 * annotation and tag arrays. The column value becomes {"annotations":[...],"tags":[...]}.
 * ConceptMapper instances are cached per entity name in a static map shared by every row processed
 * in the same JVM.
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.analytics.ConceptMapper;
import com.ibm.sifs.ecomm.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.ml.Transformer;
import org.apache.spark.ml.param.Param;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Spark ML Transformer configured through string Params; only entityList, rulesPath, inputCol and
 * outputCol are read during transform.
 */
public class ConceptMapperExtractor extends Transformer {
	
	private static final long serialVersionUID = 1L;
	static transient Logger sifsLogger = LogManager.getLogger(ConceptMapperExtractor.class);
	/**
	 * A random suffix gives each instance a distinct uid, which Spark uses to tie Params to their
	 * owner.
	 */
	private String uid = "ConceptMapperExtractor" + UUID.randomUUID().toString();
	private Param inputCol;
	
	private Param outputCol;
	
	private Param dictPath;
	
	private Param rulesPath;
	
	/**
	 * Holds a JSON array string; every element must carry string keys entityName, dictPath,
	 * entityColorCode, entityTypeId and entityTypeCategory, because getString throws when any of
	 * them is absent.
	 */
	private Param entityList;
	
	private Param entityColorCode;
	
	private Param entityTypeId;

	/**
	 * Keyed by entityName, so all rows and entities with the same name in one JVM reuse a single
	 * ConceptMapper.
	 */
	static transient Map<String, ConceptMapper> objectMap = new ConcurrentHashMap<String, ConceptMapper>();

	
	public ConceptMapperExtractor() {
		inputCol = new Param(this,"inputCol", "Input Column");
		outputCol = new Param(this,"outputCol","Output Column");
		dictPath = new Param(this,"dictPath", "Dict Path Column");
		rulesPath = new Param(this,"rulesPath", "Rules Path Column");
		entityColorCode = new Param(this,"entityColorCode", "Entity Color Code Column");
		entityTypeId = new Param(this,"entityTypeId", "Entity Type Id");
		entityList = new Param(this,"entityList", "Entity List Column");
	}


	@Override
	public String uid() {
		return uid;
	}

	@Override
	public Transformer copy(ParamMap extra) {
		return null;
	}

	@Override
	public Dataset<Row> transform(Dataset<?> dataset) {

		try{
		JavaRDD<Row> commRDD = (JavaRDD<Row>) dataset.toJavaRDD();

		JavaRDD<Row> rowRDD =  commRDD.map(new Function<Row, Row>() {

			@Override
			public Row call(Row commRow) throws Exception {

				// Copies every existing value in order so the new row keeps the input columns,
				// with the feature JSON appended last to match the schema built below.
				List<Object> dataList = new ArrayList<Object>();

				for(int i=0;i<commRow.length();i++){
					dataList.add(commRow.get(i));
				}

				String featureValue = "";
				
				// The row must have a featureMap column, since fieldIndex throws otherwise; its
				// keys decide which configured entities are evaluated for this row.
				Map<Object, Object> mapObj = commRow.getJavaMap(commRow.fieldIndex("featureMap"));

				String entityList = getEntityList();
				// When entityList is null or empty, featureValue stays "" and the row gets an
				// empty output string.
				if(entityList != null && entityList.length()>0){
					JSONArray entityArr = new JSONArray(entityList);
					JSONObject resultObject = new JSONObject();
					JSONArray entityArray = new JSONArray();
					JSONArray tagArray = new JSONArray();
					// resultObject holds a reference to entityArray, so annotations added later by
					// extractConceptResponse show up in the final JSON without being put again.
					resultObject.put("annotations", entityArray);
					if(entityArr != null){

						for (int j=0;j<entityArr.length();j++) {
							JSONObject entity = entityArr.getJSONObject(j);
							String entityName = entity.getString("entityName");
							
								if(mapObj!= null && mapObj.containsKey(entityName)){
									
								String dictPath = entity.getString("dictPath");
								
								String entityColorCode = entity.getString("entityColorCode");
								
								String entityTypeId = entity.getString("entityTypeId");
								
								String entityTypeCategory = entity.getString("entityTypeCategory");

								// The instance is created lazily. putIfAbsent keeps a single
								// instance if two tasks race, which is why the mapper is fetched
								// from the map again rather than from the local variable.
								if (objectMap.get(entityName) == null) {
									ConceptMapper conceptMapper = new ConceptMapper();
									sifsLogger.debug("conceptMapper is ====== " + conceptMapper);

									objectMap.putIfAbsent(entityName, conceptMapper);
								}

								// The dictionary path comes from the per-entity JSON, while the
								// rules path is the transformer-wide parameter; a null result adds
								// nothing.
								String result = objectMap.get(entityName).detectConcept(dictPath, getRulesPath(),entityName,(String) commRow.getAs(getInputCol()));

								sifsLogger.debug("Result is ====== " + result);
								if(result!=null) {
									extractConceptResponse(commRow, entityName, result,  entityArray, tagArray,  entityColorCode,  entityTypeId,  entityTypeCategory);
								}
								
								// The schema is checked first because getAs on a missing field
								// name throws; results from the alternate text land in the same
								// arrays as the main text.
								List<String> fieldList = Arrays.asList(commRow.schema().fieldNames());
								if(fieldList.contains("alternateUtterance")) {
									String alternateUtterances = (String)commRow.getAs("alternateUtterance");
									if(alternateUtterances!= null && alternateUtterances.length()>0) {
										result = objectMap.get(entityName).detectConcept(dictPath, getRulesPath(),entityName,alternateUtterances);
										sifsLogger.debug("Result from alternate utterances ===== "+result);
										if(result!=null) {
									extractConceptResponse(commRow, entityName, result,  entityArray, tagArray,  entityColorCode,  entityTypeId,  entityTypeCategory);
									}
									}
								}
							}
						}
						
						// tagArray is replaced here, so it is put into resultObject only after all
						// entities are done.
						tagArray = Utility.getDistinctArray(tagArray);
						resultObject.put("tags", tagArray);
						featureValue = resultObject.toString();
						sifsLogger.debug("featureValue is ====== "+ featureValue);
					}
				}
				// The appended value is always a string, possibly empty, matching the StringType
				// column added at the end of the schema.
				dataList.add(featureValue);
				Row row = RowFactory.create(dataList.toArray());

				return row;

			}
		});

		// Appending to the input schema keeps the column order in step with the rows built in the
		// map, where the feature value is the last element.
		StructType updatedStructType = dataset.schema().add(getOutputCol(), DataTypes.StringType);

		Dataset<Row> transformedDataset = dataset.sparkSession().createDataFrame(rowRDD, updatedStructType);

		return transformedDataset;
		
		} catch (Exception e) {
			// count() runs a full Spark job just to report the row count in the error log.
			sifsLogger.error("CDPJ0004E ConceptMapper " + dataset.count());
			sifsLogger.error("Execption during Concept Mapper extractor ",e);
			return dataset.withColumn(getOutputCol(), functions.lit(""));
		}
	}

	@Override
	public StructType transformSchema(StructType schema) {

		return null;
	}

	public Param inputCol(){
		return this.inputCol;
	}


	/**
	 * Returns this instance, cast from Params.set, so setters can be chained.
	 */
	public ConceptMapperExtractor setInputCol(String inputCol){
		return (ConceptMapperExtractor) set(inputCol(),inputCol);
	}



	public String getInputCol() {
		return (String) $(inputCol());
	}

	public Param outputCol(){
		return this.outputCol;
	}

	public ConceptMapperExtractor setOutputCol(String outputCol){
		return (ConceptMapperExtractor) set(outputCol(),outputCol);
	}

	public String getOutputCol() {
		return (String) $(outputCol());
	}
	
	public Param dictPath(){
		return this.dictPath;
	}

	public ConceptMapperExtractor setDictPath(String dictPath){
		return (ConceptMapperExtractor) set(dictPath(),dictPath);
	}

	public String getDictPath() {
		return (String) $(dictPath());
	}
	
	//rulesPath
	
	public Param rulesPath() {
		return rulesPath;
	}

	public ConceptMapperExtractor setRulesPath(String rulesPath) {
		return (ConceptMapperExtractor)set(rulesPath(), rulesPath);
	}

	public String getRulesPath() {
		return (String)$(rulesPath());
	}
	
	//entityTypeId
	
	public Param entityTypeId(){
		return this.entityTypeId;
	}

	public ConceptMapperExtractor setEntityTypeId(String entityTypeId){
		return (ConceptMapperExtractor) set(entityTypeId(),entityTypeId);
	}

	public String getEntityTypeId() {
		return (String) $(entityTypeId());
	}

	//entityColorCode
	
	public Param entityColorCode(){
		return this.entityColorCode;
	}

	public ConceptMapperExtractor setEntityColorCode(String entityColorCode){
		return (ConceptMapperExtractor) set(entityColorCode(),entityColorCode);
	}

	public String getEntityColorCode() {
		return (String) $(entityColorCode());
	}
	
	//entity List
	public Param entityList() {
		return entityList;
	}

	public ConceptMapperExtractor setEntityList(String entityList) {
		return (ConceptMapperExtractor)set(entityList(), entityList);
	}

	public String getEntityList() {
		return (String)$(entityList());
	}


	/**
	 * Parses a detection result and, on status code "200" with concepts[entityName] true, adds one
	 * annotation per keyword to entityArray and copies every tag into tagArray. Other codes are
	 * logged with the row's sourceCommId, or an empty id when that column is absent.
	 */
	private void extractConceptResponse(Row commRow, String entityName, String result, JSONArray entityArray,
			JSONArray tagArray, String entityColorCode, String entityTypeId, String entityTypeCategory) {
		JSONObject jsonObject = new JSONObject(result);

		JSONObject statusObject = (JSONObject) jsonObject.get("status");
		
		List<String> fieldList = Arrays.asList(commRow.schema().fieldNames());
		String id = "";
		if (fieldList.contains("sourceCommId")) {
			id = (String) commRow.getAs("sourceCommId");
		}
		if(statusObject != null){
			String code = (String) statusObject.get("code");
			// The code is a string. Integer.valueOf throws on non-numeric text, and that exception
			// propagates out of the row map.
			if(code!=null && Integer.valueOf(code).intValue()==200){

				JSONObject conceptsObject = (JSONObject) jsonObject.get("concepts");

				// getBoolean throws if the concepts object has no key for this entity, so the
				// detector must report every requested entity.
				boolean featureFlag = conceptsObject.getBoolean(entityName);

				if(featureFlag){

					JSONArray keywords = jsonObject.getJSONArray("keywords");

					if(keywords!= null && keywords.length()>0){
						//remove the redundant entities
						keywords = Utility.getDistinctArray(keywords);
						// Each keyword yields an object with five keys. For example, keywords
						// ["a","b"] add two annotations that differ only in entitytext.
						for (int i = 0; i < keywords.length(); i++) {
							JSONObject entityObj = new JSONObject();
							entityObj.put("entitytypeid", entityTypeId);
							entityObj.put("entityname", entityName);
							entityObj.put("entitytypecategory",entityTypeCategory);
							entityObj.put("entitycolorcode", entityColorCode);
							entityObj.put("entitytext",keywords.getString(i));
							entityArray.put(entityObj);
						}
					}

					// Tags are appended without filtering here; duplicates across entities and
					// utterances are removed once the whole row is done.
					JSONArray tags = jsonObject.getJSONArray("tags");
					if(tags!= null && tags.length()>0){
						for (int i = 0; i < tags.length(); i++) {
							tagArray.put(tags.get(i));
						}

					}
				}
			} else {
				// The raw result is logged so a failed detection can be traced back to its
				// communication.
				sifsLogger.error("CDPJ0004E ConceptMapper GCID "+id + " " + result);
			}
		}
	}

}
