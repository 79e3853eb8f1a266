/*
 * Adds one string column to every row, holding the JSON result of emotion analysis or an empty
 * string. Each row is copied field by field. The text in the inputCol column goes to
 * EmotionAnalyzer only when the row's featureMap holds the featureName key, using the dictionary
 * and rules paths given to the constructor. The result is kept only if its status code parses to
 * 200. setInputCol, setOutputCol and setFeatureName must be called before transform.
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.analytics.emotion.EmotionAnalyzer;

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

public class EmotionFeatureExtractor extends Transformer {

	private static final long serialVersionUID = 1L;
	/**
	 * Being static, the logger is not part of the serialized map function; each executor JVM gets
	 * its own logger when the class loads.
	 */
	static transient Logger sifsLogger = LogManager.getLogger(EmotionFeatureExtractor.class);
	private Param inputCol;
	private Param outputCol;
	/**
	 * Set once per instance as the class name plus a random UUID, so two extractors built with the
	 * same paths still get distinct ids.
	 */
	private String uid = "EmotionFeatureExtractor" + UUID.randomUUID().toString();
	private String dictPathValue;
	private String rulesPathValue;
	private Param featureName;

	public EmotionFeatureExtractor(String dictPathValue, String rulesPathValue) {
		inputCol = new Param(this, "inputCol", "Input Column");
		outputCol = new Param(this, "outputCol", "Output Column");
		this.dictPathValue = dictPathValue;
		this.rulesPathValue = rulesPathValue;
		featureName = new Param(this, "featureName", "Feature Name");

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
	public Dataset<Row> transform(Dataset<?> dataset) {
		try {
			// map is lazy, so the analyzer runs only when an action is taken on the returned
			// dataset.
			JavaRDD<Row> commRDD = (JavaRDD<Row>) dataset.toJavaRDD();
			JavaRDD<Row> rowRDD = commRDD.map(new Function<Row, Row>() {
				public Row call(Row commRow) throws Exception {
					List<Object> dataList = new ArrayList<Object>();
					for (int i = 0; i < commRow.length(); i++) {
						dataList.add(commRow.get(i));
					}

					List<String> fieldList = Arrays.asList(commRow.schema().fieldNames());
					String id = "";

					// The id is used only in log messages; rows without a sourceCommId column log
					// an empty id.
					if (fieldList.contains("sourceCommId")) {
						id = (String) commRow.getAs("sourceCommId");
					}
					String featureValue = "";
					// Only rows whose feature map requests this feature are analyzed
					Map<Object, Object> mapObj = commRow.getJavaMap(commRow.fieldIndex("featureMap"));
					// A null featureMap, or one without the featureName key, skips analysis and
					// leaves an empty string; a row with no featureMap column at all makes
					// fieldIndex throw.
					if (mapObj != null && mapObj.containsKey(getFeatureName())) {
						String result = EmotionAnalyzer.detectEmotion(commRow.getAs(getInputCol()), dictPathValue,
								rulesPathValue);
						if (result != null) {
							JSONObject jsonObject = new JSONObject(result);
							JSONObject statusObject = (JSONObject) jsonObject.get("status");
							if (statusObject != null) {
								String code = (String) statusObject.get("code");
								// The code arrives as a string and is parsed, so "200" is kept and
								// "500" is logged; a non-numeric code throws
								// NumberFormatException, which nothing inside the map catches.
								if (code != null && Integer.valueOf(code) == 200) {
									featureValue = result;
								} else {
									sifsLogger.error("CDPJ0004E " + getFeatureName() + " GCID " + id);
								}
							}
						}
					}

					// Appended after every copied field, so it lines up with outputCol, which is
					// added as the last schema field below.
					dataList.add(featureValue);
					Row row = RowFactory.create(dataList.toArray());
					return row;
				}
			});
			StructType updatedStructType = dataset.schema().add(getOutputCol(), DataTypes.StringType);
			Dataset<Row> transformedDataset = dataset.sparkSession().createDataFrame(rowRDD, updatedStructType);
			return transformedDataset;
		} catch (Exception e) {
			// count() runs a separate job over the whole input only for this log line; this catch
			// sees errors raised while the job is set up on the driver.
			sifsLogger.error("CDPJ0004E " + getFeatureName() + " " + dataset.count());
			sifsLogger.error("Error while extracting Emotions ", e);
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

	public EmotionFeatureExtractor setInputCol(String inputCol) {
		return (EmotionFeatureExtractor) set(inputCol(), inputCol);
	}

	/**
	 * None of these params has a default, so reading one that was never set makes $ throw.
	 */
	public String getInputCol() {
		return (String) $(inputCol());
	}

	public Param outputCol() {
		return outputCol;
	}

	public EmotionFeatureExtractor setOutputCol(String outputCol) {
		return (EmotionFeatureExtractor) set(outputCol(), outputCol);
	}

	public String getOutputCol() {
		return (String) $(outputCol());
	}

	public Param featureName() {
		return featureName;
	}

	public EmotionFeatureExtractor setFeatureName(String featureName) {
		return (EmotionFeatureExtractor) set(featureName(), featureName);
	}

	public String getFeatureName() {
		return (String) $(featureName());
	}

}
