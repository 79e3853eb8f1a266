/*
 * Runs each e-mail row's text through a preprocessing REST service and appends two string columns.
 * The output column holds the service response, with a "tags" array added when the response has
 * model_responses. The outOfOffice column holds "true" or "false". Rows whose commType is not
 * "e-mail" get "" and "false". Errors for a single row reset both values. If building the dataset
 * fails, only the output column is added, filled with "".
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.ecomm.util.Utility;

import java.util.ArrayList;
import java.util.List;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class PreprocessingFeature extends Transformer {

	/**
	 * This name is used both as the uid prefix and as the label in log messages.
	 */
	private static String featureName = "PreprocessingFeature";
	
	private static final long serialVersionUID = 1L;
	
	static transient Logger sifsLogger = LogManager.getLogger(PreprocessingFeature.class);
	
	private String uid = featureName
			+ UUID.randomUUID().toString();
	private Param inputCol;
	private Param outputCol;
	private Param serviceUrl;
	
	public PreprocessingFeature() {
	
		inputCol = new Param(this, "inputCol", "Input Column");
		outputCol = new Param(this, "outputCol", "Output Column");
		serviceUrl = new Param(this, "serviceUrl", "Entity Service url");
		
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
			JavaRDD<Row> commRDD = (JavaRDD<Row>) dataSet.toJavaRDD();
			JavaRDD<Row> rowRDD= commRDD.map(new Function<Row, Row>(){

				@Override
				public Row call(Row commRow) throws Exception {
					List<Object> dataList = new ArrayList<Object>();
					for (int i = 0; i < commRow.length(); i++) {
						dataList.add(commRow.get(i));
					}
					
					String featureValue = "";
					// getAs by name throws when the schema has no commType column, so that column
					// is required.
					String commType = (String) commRow.getAs("commType");
					String content = (String) commRow.getAs(getInputCol());
					boolean isOutOfOffice = false;
					// equalsIgnoreCase returns false for a null commType, so such rows skip the
					// service call.
					if("e-mail".equalsIgnoreCase(commType)){
				
						
						JSONObject textObject = new JSONObject();
						textObject.put("text", content);
						
						long startTime = System.nanoTime();
						// The request body carries only the text.
						String result = Utility.invokeRESTService(getServiceUrl(), textObject.toString(),"POST");
						long endTime = System.nanoTime();
						sifsLogger.info("Time to execute Preprocessing Service "+(endTime-startTime) + " ns");
						try {
						if(result!=null){
							JSONObject jsonObject = new JSONObject(result);
							JSONArray tagArray =new JSONArray();
							if(jsonObject!=null){
								JSONObject statusObject = (JSONObject)jsonObject.get("status");
								if(statusObject!=null){
									Integer code = (Integer)statusObject.get("code");
									if(code!=null && code==200){
										// The raw response is stored first, so a 200 reply without
										// response or model_responses is kept as it is, with no
										// tags.
										featureValue = result;
										JSONObject responseObject = jsonObject.optJSONObject("response");
										if (responseObject != null) {
											JSONArray responseArray = responseObject.optJSONArray("model_responses");
											if (responseArray != null) {
												// The last entry that has out_of_office_status sets
												// the column. For example, entries {true} then
												// {false} give outOfOffice "false" even though the
												// "outofoffice" tag was added.
												for (int i = 0; i < responseArray.length(); i++) {
													JSONObject modelObject = responseArray.optJSONObject(i);
													if (modelObject.has("out_of_office_status")) {
														isOutOfOffice =  modelObject.optBoolean("out_of_office_status");
														if (isOutOfOffice) {
															tagArray.put("outofoffice");
														}
														
													}
													if (modelObject.has("spam_status")) {
														boolean isSpam =  modelObject.optBoolean("spam_status");
														if (isSpam) {
															tagArray.put("spam");
														}
														
														
													}
												}
												// The tags array replaces any "tags" key from the
												// service, and the whole object is serialized again.
												jsonObject.put("tags", tagArray);
												featureValue = jsonObject.toString();
											}
										}
						
										
									}else{
										sifsLogger.error("CDPJ0004E "+featureName+" GCID "+commRow.getAs("sourceCommId"));
									}
								}
								
								}
							}else{
								sifsLogger.error("CDPJ0004E "+featureName+" GCID "+commRow.getAs("sourceCommId"));
							}
						} catch (Exception e) {
							// A parse or cast error resets both values, so a failed row gets ""
							// and "false".
							sifsLogger.error("CDPJ0004E "+featureName+" GCID "+commRow.getAs("sourceCommId"), e);
							featureValue = "";
							isOutOfOffice = false;
						}
						
							
					}
					// These two values are appended in the same order as the two columns added to
					// the schema below.
					dataList.add(featureValue);
					dataList.add(Boolean.valueOf(isOutOfOffice).toString());
					Row row = RowFactory.create(dataList.toArray());
					return row;
				}
			});
		
			StructType updatedStructType = dataSet.schema().add(getOutputCol(), DataTypes.StringType);
			updatedStructType = updatedStructType.add("outOfOffice", DataTypes.StringType);
			transformedDataset = dataSet.sparkSession().createDataFrame(rowRDD,updatedStructType);
		}
		catch (Exception e){
			sifsLogger.error("CDPJ0004E "+featureName+" "+dataSet.count());
			sifsLogger.error("Execption during "+featureName,e);
			
			// Unlike the success path, the fallback adds no outOfOffice column.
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
	public PreprocessingFeature setInputCol(String col) {
		return (PreprocessingFeature) set(inputCol(), col);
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

	public PreprocessingFeature setOutputCol(String col) {
		return (PreprocessingFeature) set(outputCol(), col);
	}

	public String getOutputCol() {
		return (String) $(outputCol());
	}

	public Param serviceUrl() {
		return serviceUrl;
	}
	
	public PreprocessingFeature setServiceUrl(String col) {
		return (PreprocessingFeature) set(serviceUrl(), col);
	}

	public String getServiceUrl() {
		return (String) $(serviceUrl());
	}

}
