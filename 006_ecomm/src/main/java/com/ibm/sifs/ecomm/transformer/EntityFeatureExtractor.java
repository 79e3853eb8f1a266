/*
 * Calls a REST entity service for each row that requests it and appends the raw JSON reply as a
 * new string column. Rows are copied field by field, and the inputCol text is POSTed to serviceUrl
 * only when the featureMap holds the featureName key. A reply is kept only when its status code is
 * the integer 200; any other outcome gives an empty string. Per-row errors are caught inside the
 * map, so one failing row does not stop the others. The output schema is the input schema with
 * outputCol appended.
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

public class EntityFeatureExtractor extends Transformer {
	private static final long serialVersionUID = 1L;
	static transient Logger sifsLogger = LogManager.getLogger(EntityFeatureExtractor.class);

	private String uid = "EntityFeatureExtractor" + UUID.randomUUID().toString();
	/**
	 * Params are built in field initializers, so they exist before any setter runs; none has a
	 * default, so each getter throws until its setter has been called.
	 */
	private Param inputCol = new Param(this, "inputCol", "Input Column");
	private Param outputCol = new Param(this, "outputCol", "Output Column");
	private Param serviceUrl = new Param(this, "serviceUrl", "Entity Service url");
	private Param featureName = new Param(this, "featureName", "Feature Name");

	@Override
	public String uid() {

		return uid;
	}

	@Override
	public Transformer copy(ParamMap arg0) {

		return null;
	}

	@Override
	public Dataset<Row> transform(Dataset<?> dataset) {
		try {
			JavaRDD<Row> commRDD = (JavaRDD<Row>) dataset.toJavaRDD();
			JavaRDD<Row> rowRDD = commRDD.map(new Function<Row, Row>() {
				public Row call(Row commRow) throws Exception {
					List<Object> dataList = new ArrayList<Object>();
					for (int i = 0; i < commRow.length(); i++) {
						dataList.add(commRow.get(i));
					}
					List<String> fieldList = Arrays.asList(commRow.schema().fieldNames());
					String id = "";

					if (fieldList.contains("sourceCommId")) {
						id = (String) commRow.getAs("sourceCommId");
					}
					String featureValue = "";
					// Keeps failures local to the row: a reply without status, a non-Integer code
					// or an exception from the REST call yields an empty value plus a logged stack
					// trace.
					try {
					// Only rows whose feature map requests this feature call the entity service
					Map<Object, Object> mapObj = commRow.getJavaMap(commRow.fieldIndex("featureMap"));
					if (mapObj != null && mapObj.containsKey(getFeatureName())) {
						String content = (String) commRow.getAs(getInputCol());
						// Elapsed nanoseconds are logged at info level for every service call.
						long l1 = System.nanoTime();
						String result = Utility.invokeRESTService(getServiceUrl(), content, "POST");
						long l2 = System.nanoTime();
						sifsLogger.info("Time to execute Entity Service " + (l2 - l1) + " ns");
						if (result != null) {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject != null) {
								JSONObject statusObject = (JSONObject) jsonObject.get("status");
								if (statusObject != null) {
									// The cast requires a JSON number; a reply with "200" as a
									// string throws ClassCastException, which the catch below
									// turns into an empty value.
									Integer code = (Integer) statusObject.get("code");
									if (code != null && code == 200) {
										featureValue = result;
									} else {
										sifsLogger.error("CDPJ0004E " + getFeatureName() + " GCID " + id);
									}
								}
							}
						} else {
							// A null reply is logged with the row's id and leaves the value empty.
							sifsLogger.error("CDPJ0004E " + getFeatureName() + " GCID " + id);
						}

					}
					} catch (Exception e) {
						featureValue = "";
						sifsLogger.error("CDPJ0004E " + getFeatureName() + " GCID " + id, e);
					}

					// Added last so its position matches outputCol at the end of the schema built
					// below.
					dataList.add(featureValue);
					Row row = RowFactory.create(dataList.toArray());
					return row;
				}
			});
			StructType updatedStructType = dataset.schema().add(getOutputCol(), DataTypes.StringType);
			Dataset<Row> transformedDataset = dataset.sparkSession().createDataFrame(rowRDD, updatedStructType);

			return transformedDataset;
		} catch (Exception e) {
			// Reached only by errors during driver-side setup; the count() call runs an extra job
			// over the input just for logging.
			sifsLogger.error("CDPJ0004E " + getFeatureName() + " " + dataset.count());
			sifsLogger.error("Execption during Entity Feature extractor ", e);
			// Returns every input column plus outputCol filled with empty strings, the same shape
			// as the success path.
			return dataset.withColumn(getOutputCol(), functions.lit(""));
		}

	}

	@Override
	public StructType transformSchema(StructType arg0) {

		return null;
	}

	public Param inputCol() {
		return inputCol;
	}

	public EntityFeatureExtractor setInputCol(String inputCol) {
		return (EntityFeatureExtractor) set(inputCol(), inputCol);
	}

	public String getInputCol() {
		return (String) $(inputCol());
	}

	public Param outputCol() {
		return outputCol;
	}

	public EntityFeatureExtractor setOutputCol(String outputCol) {
		return (EntityFeatureExtractor) set(outputCol(), outputCol);
	}

	public String getOutputCol() {
		return (String) $(outputCol());
	}

	public Param serviceUrl() {
		return serviceUrl;

	}

	public EntityFeatureExtractor setServiceUrl(String serviceUrl) {
		return (EntityFeatureExtractor) set(serviceUrl(), serviceUrl);
	}

	public String getServiceUrl() {
		return (String) $(serviceUrl());
	}

	public Param featureName() {
		return featureName;
	}

	public EntityFeatureExtractor setFeatureName(String featureName) {
		return (EntityFeatureExtractor) set(featureName(), featureName);
	}

	public String getFeatureName() {
		return (String) $(featureName());
	}
}
