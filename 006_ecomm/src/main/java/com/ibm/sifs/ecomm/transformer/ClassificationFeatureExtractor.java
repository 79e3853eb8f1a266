/*
 * Adds one string column to a Spark dataset holding classification results for each row. The
 * configured model list is a JSON array of objects with "id" and "name". A model is called only
 * when its name is a key of the row's "featureMap" column, and the call sends the text of the
 * input column to that model's REST endpoint. Each row's value is a JSON object whose "classifier"
 * array holds every successful response and whose "tags" array holds each response's "top_class".
 * All settings are Spark ML params read through the getters, so they must be set before transform
 * runs.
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
import org.json.JSONArray;
import org.json.JSONObject;

public class ClassificationFeatureExtractor extends Transformer {

	private static final long serialVersionUID = 1L;

	static transient Logger sifsLogger = LogManager.getLogger(ClassificationFeatureExtractor.class);

	/**
	 * Built once per instance from the class's simple name plus a random UUID.
	 */
	private String uid;
	private Param inputCol;
	private Param outputCol;
	private Param serviceHost;
	private Param servicePath;
	private Param featureName;
	/**
	 * Holds the JSON array text of models; when unset or null no model is called and every row
	 * gets "".
	 */
	private Param modelJSON;

	private static final String TEXT = "text";

	public ClassificationFeatureExtractor() {
		super();
		uid = ClassificationFeatureExtractor.class.getSimpleName() + UUID.randomUUID().toString();

		inputCol = new Param(this, "inputCol", "Input Column");
		outputCol = new Param(this, "outputCol", "Output Column");

		serviceHost = new Param(this, "serviceHost", "Classification Service host");
		servicePath = new Param(this, "servicePath", "Classification Service path");
		featureName = new Param(this, "featureName", "Feature Name");
		modelJSON = new Param(this, "modelJSON", "modelJSON");
	}

	public String uid() {
		return uid;
	}

	@Override
	public Transformer copy(ParamMap paramMap) {
		return null;
	}

	/**
	 * Copies each row's values, computes the classification JSON for it, appends that value last,
	 * and rebuilds a DataFrame whose schema is the input schema plus the output column.
	 */
	public Dataset<Row> transform(Dataset<?> dataset) {
		try {
			JavaRDD<Row> commRDD = (JavaRDD<Row>) dataset.toJavaRDD();

			JavaRDD<Row> rowRDD = commRDD.map(new Function<Row, Row>() {
				@Override
				public Row call(Row commRow) throws Exception {

					List<Object> dataList = new ArrayList<Object>();
					// Every input value is kept in its original order, so the appended value lines
					// up with the output column added to the schema below.
					for (int i = 0; i < commRow.length(); i++) {
						dataList.add(commRow.get(i));
					}

					List<String> fieldList = Arrays.asList(commRow.schema().fieldNames());

					// The id is used only in log messages; it stays "" when the row has no
					// "sourceCommId" column.
					String id = "";
					if (fieldList.contains("sourceCommId")) {
						id = (String) commRow.getAs("sourceCommId");
					}

					String featureValue = "";
					// The map's keys act as the switch that decides which models run for this row;
					// its values are not read.
					Map<Object, Object> mapObj = commRow.getJavaMap(commRow.fieldIndex("featureMap"));
					String modelJSONString = getModelJSON();
					try {
					if (modelJSONString != null) {
						JSONArray modelArray = new JSONArray(modelJSONString);
						if (modelArray != null) {
							JSONArray classifierArray = new JSONArray();
							JSONArray tagArray = new JSONArray();
							for (int i = 0; i < modelArray.length(); i++) {
								JSONObject modelObject = modelArray.getJSONObject(i);
								String modelId = modelObject.getString("id");
								String modelName = modelObject.getString("name");
								if (mapObj != null && mapObj.containsKey(modelName)) {
									String content = (String) commRow.getAs(getInputCol());
									// Host, model id and path are joined with no separator, so
									// host "H", id "m1" and path "/P" give "Hm1/P".
									String serviceUrl = getServiceHost() + modelId + getServicePath();
									long l1 = System.nanoTime();
									String result = Utility.invokeRESTService(serviceUrl, content, "POST");
									long l2 = System.nanoTime();
									sifsLogger.info("Time to execute Classifier Service " + (l2 - l1) + " ns");
									sifsLogger.debug("Classifier respoinse " + result);
									if (result != null) {
										JSONObject jsonObject = new JSONObject(result);
										if (jsonObject != null) {
											JSONObject statusObject = (JSONObject) jsonObject.get("status");
											if (statusObject != null) {
												Integer code = (Integer) statusObject.get("code");
												// A response adds to the result only when
												// "status.code" is the integer 200; anything else
												// logs an error and skips that model, keeping
												// results from the other models.
												if (code != null && code.intValue() == 200) {
													JSONObject responseObject = jsonObject.getJSONObject("response");
													classifierArray.put(responseObject);
													tagArray.put(responseObject.getString("top_class"));
												} else {
													sifsLogger
															.error("CDPJ0004E " + getFeatureName() + " GCID " + id);
												}
											}
										}
									} else {
										sifsLogger.error("CDPJ0004E " + getFeatureName() + " GCID " + id);
									}
								}
							}
							// Built even when no model matched, giving
							// {"classifier":[],"tags":[]}; the value is "" only when the model
							// list is null or an exception occurs.
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("classifier", classifierArray);
							jsonObject.put("tags", tagArray);

							featureValue = jsonObject.toString();
						}
					}
					} catch (Exception e) {
						// Any exception in parsing or in a service call discards results already
						// gathered for other models, so the whole row gets "".
						featureValue = "";
						sifsLogger.error("CDPJ0004E " + getFeatureName() + " GCID " + id, e);
					}
					dataList.add(featureValue);

					Row row = RowFactory.create(dataList.toArray());

					return row;
				}
			});

			// The output column is added as a string type, matching the string value appended to
			// every row.
			StructType updatedStructType = dataset.schema().add(getOutputCol(), DataTypes.StringType);
			Dataset<Row> transformedDataset = dataset.sparkSession().createDataFrame(rowRDD, updatedStructType);

			return transformedDataset;
		} catch (Exception e) {
			// Failures while setting up the job return the input with an all-"" output column;
			// logging dataset.count() runs a separate Spark job to count the rows.
			sifsLogger.error("CDPJ0004E " + getFeatureName() + " " + dataset.count());
			sifsLogger.error("Execption during Classification Feature extractor ", e);
			return dataset.withColumn(getOutputCol(), functions.lit(""));
		}
	}

	@Override
	public StructType transformSchema(StructType schema) {
		return null;
	}

	public Param inputCol() {
		return this.inputCol;
	}

	public ClassificationFeatureExtractor setInputCol(String inputCol) {
		return (ClassificationFeatureExtractor) set(inputCol(), inputCol);
	}

	public String getInputCol() {
		// Like the other getters, this reads the param through Spark's $ lookup, which throws if
		// the param was never set and has no default.
		return (String) $(inputCol());
	}

	public Param outputCol() {
		return this.outputCol;
	}

	public ClassificationFeatureExtractor setOutputCol(String outputCol) {
		return (ClassificationFeatureExtractor) set(outputCol(), outputCol);
	}

	public String getOutputCol() {
		return (String) $(outputCol());
	}

	public Param serviceHost() {
		return this.serviceHost;
	}

	public ClassificationFeatureExtractor setServiceHost(String serviceHost) {
		return (ClassificationFeatureExtractor) set(serviceHost(), serviceHost);
	}

	public String getServiceHost() {
		return (String) $(serviceHost());
	}

	public Param servicePath() {
		return this.servicePath;
	}

	public ClassificationFeatureExtractor setServicePath(String servicePath) {
		return (ClassificationFeatureExtractor) set(servicePath(), servicePath);
	}

	public String getServicePath() {
		return (String) $(servicePath());
	}

	public Param featureName() {
		return this.featureName;
	}

	public ClassificationFeatureExtractor setFeatureName(String featureName) {
		return (ClassificationFeatureExtractor) set(featureName(), featureName);
	}

	public String getFeatureName() {
		return (String) $(featureName());
	}

	public Param modelJSON() {
		return this.modelJSON;
	}

	public ClassificationFeatureExtractor setModelJSON(String modelJSON) {
		return (ClassificationFeatureExtractor) set(modelJSON(), modelJSON);
	}

	public String getModelJSON() {
		return (String) $(modelJSON());
	}
}
