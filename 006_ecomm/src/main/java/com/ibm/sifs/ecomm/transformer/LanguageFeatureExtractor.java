/*
 * Adds a language-analysis column to a Spark dataset. Each row's text is posted to a configured
 * REST service, and the service's response fields are stored as a JSON string in a new string
 * column. A row is sent only when its featureMap contains the configured feature name and its
 * commChannel, if that column exists, is "e-comm"; any other row gets "". If one row's call or
 * response parsing fails, that row gets "". If building the dataset fails, the input is returned
 * with the output column filled with "".
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.ecomm.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import org.json.JSONObject;

public class LanguageFeatureExtractor extends Transformer{

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so each executor JVM gets the logger when the class loads instead of serializing it
	 * with the map function.
	 */
	static transient Logger sifsLogger = LogManager.getLogger(LanguageFeatureExtractor.class);
	
	
	/**
	 * A random suffix gives each instance its own uid.
	 */
	private String uid = "LanguageFeatureExtractor"
			+ UUID.randomUUID().toString();
	private Param inputCol;
	private Param outputCol;
	private Param serviceUrl;
	private Param featureName;
	private Param modelName;
	
	public LanguageFeatureExtractor() {
		
		// Each Param is registered with this instance as parent. The getters read values through
		// $, which throws when a param was never set and has no default.
		inputCol = new Param(this, "inputCol", "Input Column");
		outputCol = new Param(this, "outputCol", "Output Column");
		serviceUrl = new Param(this, "serviceUrl", "Language Service url");
		featureName = new Param(this, "featureName", "Feature Name");
		modelName = new Param(this, "modelName", "Model Name");
		
	}
	
	
	@Override
	public String uid() {
		return uid;
	}

	@Override
	public Transformer copy(ParamMap arg0) {
		
		return null;
	}

	@Override
	public Dataset<Row> transform(Dataset<?> dataSet) {
		Dataset<Row> transformedDataset ;
		try{
			// Each output row keeps all input columns in their order and adds one more column at
			// the end.
			JavaRDD<Row> commRDD = (JavaRDD<Row>) dataSet.toJavaRDD();
			JavaRDD<Row> rowRDD= commRDD.map(new Function<Row, Row>(){

				@Override
				public Row call(Row commRow) throws Exception {
					List<Object> dataList = new ArrayList<Object>();
					// Values are copied by position so that the appended feature value lines up
					// with the column added to the schema below.
					for (int i = 0; i < commRow.length(); i++) {
						dataList.add(commRow.get(i));
					}
					List<String> fieldList = Arrays.asList(commRow.schema().fieldNames());
					String id = "";
					// The id is used only in log messages and stays "" when the row has no
					// sourceCommId column.
					if (fieldList.contains("sourceCommId"))
						id = (String) commRow.getAs("sourceCommId");
						
					
					String featureValue = "";
					// fieldIndex throws when the schema has no featureMap column, so that column
					// is required.
					Map<Object,Object> mapObj = commRow.getJavaMap(commRow.fieldIndex("featureMap"));
					// The configured feature name acts as a switch. For example, with featureName
					// "lang", only rows whose featureMap has the key "lang" are sent to the
					// service.
					if(mapObj!=null && mapObj.containsKey(getFeatureName())){	
						
						boolean execute=true;
						// If there is no commChannel column, the row is processed. If the column
						// exists, any value other than "e-comm" (ignoring case) skips the row.
						if(fieldList.contains("commChannel")){
							String channel = (String) commRow.getAs("commChannel");
							if(!"e-comm".equalsIgnoreCase(channel))
							execute=false;
											
						}
						if(execute){
							
						String content = (String) commRow.getAs(getInputCol());
						// Rows without a commType column are sent as "e-mail".
						String commType = "e-mail"; 
						if(fieldList.contains("commType"))
						commType = (String) commRow.getAs("commType");
						
						
						// The request body carries three keys: text, model_name and comm_type.
						JSONObject inputObject = new JSONObject();
						inputObject.put("text", content);
						inputObject.put("model_name",getModelName());
						inputObject.put("comm_type",commType);
						
						
						long startTime = System.nanoTime();
						String result = Utility.invokeRESTService(getServiceUrl(), inputObject.toString(),"POST");
						long endTime = System.nanoTime();
						sifsLogger.debug("Time to execute Language Service "+(endTime-startTime) + " ns");
						sifsLogger.debug("Language Response "+result);
						
						try {
						if(result!=null){
						JSONObject jsonObject = new JSONObject(result);
						JSONObject outputObject = new JSONObject();
						if(jsonObject!=null){
							// get throws when "status" is missing or is not an object. The catch
							// below turns that into "" for this row.
							JSONObject statusObject = (JSONObject)jsonObject.get("status");
							if(statusObject!=null){
								Integer code = (Integer)statusObject.get("code");
								// Any status code other than 200 is logged and leaves the value as
								// "".
								if(code!=null && code==200){
								JSONObject responseObject = (JSONObject)jsonObject.get("response");
							
								
								if(responseObject!=null){
							
								
								
								// getNames returns null for an empty response, and the loop guard
								// turns that into "{}". For example, the response {"lang":"en"}
								// becomes the value {"lang":"en"}.
								String[] names = JSONObject.getNames(responseObject) ;
								for(int i=0;names!=null && i<names.length;i++){
									outputObject.put(names[i], responseObject.get(names[i]));
								}
									
								featureValue= outputObject.toString();	
							}
								}else{
									sifsLogger.error("CDPJ0004E "+getFeatureName()+" GCID "+id);
								}
							}
							
							}
						}else{
							sifsLogger.error("CDPJ0004E "+getFeatureName()+" GCID "+id);
						}
						} catch (Exception e) {
							featureValue = "";
							sifsLogger.error("CDPJ0004E "+getFeatureName()+" GCID "+id, e);
						}
					
						
				}
				}
				// This runs for every row, so skipped rows get "" instead of a missing column.
				dataList.add(featureValue);
				Row row = RowFactory.create(dataList.toArray());
				return row;
				}
			});
		
			// StructType.add appends the column at the end, which matches the value appended in
			// call.
			StructType updatedStructType = dataSet.schema().add(getOutputCol(), DataTypes.StringType);
			transformedDataset = dataSet.sparkSession().createDataFrame(rowRDD,updatedStructType);
		}
		catch (Exception e){
			// count() runs a separate Spark job just to put the row total in this log line.
			sifsLogger.error("CDPJ0004E "+getFeatureName()+" "+dataSet.count());
			sifsLogger.error("Execption during Langauge Feature extractor ",e);
			// Fallback: the original rows plus the output column set to "" everywhere.
			transformedDataset = dataSet.withColumn(getOutputCol(), functions.lit(""));
		}
		
		return transformedDataset;
	}

	@Override
	public StructType transformSchema(StructType structType) {
		
		return null;
	}

	public Param inputCol() {
		return inputCol;
	}

	/**
	 * @param col the input column name.
	 */
	public LanguageFeatureExtractor setInputCol(String col) {
		return (LanguageFeatureExtractor) set(inputCol(), col);
	}

	/**
	 * Gets the inputCol or its default value.
	 */
	public String getInputCol() {
		return (String) $(inputCol());
	}
	
	public Param outputCol() {
		return outputCol;
	}

	public LanguageFeatureExtractor setOutputCol(String col) {
		return (LanguageFeatureExtractor) set(outputCol(), col);
	}

	public String getOutputCol() {
		return (String) $(outputCol());
	}

	public Param serviceUrl() {
		return serviceUrl;
	}
	
	public LanguageFeatureExtractor setServiceUrl(String col) {
		return (LanguageFeatureExtractor) set(serviceUrl(), col);
	}

	public String getServiceUrl() {
		return (String) $(serviceUrl());
	}

	public Param featureName() {
		return featureName;
	}

	public LanguageFeatureExtractor setFeatureName(String col) {
		return (LanguageFeatureExtractor) set(featureName(), col);
	}

	public String getFeatureName() {
		return (String) $(featureName());
	}
	
	public Param modelName() {
		return modelName;
	}

	public LanguageFeatureExtractor setModelName(String col) {
		return (LanguageFeatureExtractor) set(modelName(), col);
	}

	public String getModelName() {
		return (String) $(modelName());
	}
}
