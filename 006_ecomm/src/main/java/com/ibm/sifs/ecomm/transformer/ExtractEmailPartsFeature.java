/*
 * Writes e-mail text with the disclaimer removed into a new column, using a REST disclaimer
 * service. Each row is copied field by field. Rows whose commType is "e-mail" send their inputCol
 * text to serviceUrl. Only when the reply has status 200 and email_zones.has_disclaimer is true is
 * the text replaced by email_zones.body. All other rows keep their original text. The output
 * schema is the input schema with outputCol appended.
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.ecomm.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.json.JSONObject;

public class ExtractEmailPartsFeature extends Transformer {

	/**
	 * Static name used as the uid prefix and in log messages; there is no featureName param or
	 * featureMap check, so every e-mail row calls the service.
	 */
	private static String featureName = "ExtractEmailPartsFeature";
	private static final long serialVersionUID = 1L;
	static transient Logger sifsLogger = LogManager.getLogger(ExtractEmailPartsFeature.class);

	private String uid = featureName + UUID.randomUUID().toString();
	private Param inputCol = new Param(this, "inputCol", "Input Column");
	private Param outputCol = new Param(this, "outputCol", "Output Column");
	private Param serviceUrl = new Param(this, "serviceUrl", "Service url");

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
					// getAs by name throws if the row has no commType column; a null commType does
					// not match "e-mail" and the text passes through.
					String commType = (String) commRow.getAs("commType");
					String content = (String) commRow.getAs(getInputCol());
					// Non e-mail content and e-mails without a detected disclaimer keep the original text
					String cleanCommText = content;
					if ("e-mail".equalsIgnoreCase(commType)) {
						// The service receives the content wrapped as a JSON object with a single
						// text field.
						JSONObject textObject = new JSONObject();
						textObject.put("text", content);
						long l1 = System.nanoTime();
						// This call sits outside the inner try, so an exception it throws is not
						// handled per row.
						String result = Utility.invokeRESTService(getServiceUrl(), textObject.toString(), "POST");
						long l2 = System.nanoTime();
						sifsLogger.info("Time to execute disclaimer service " + (l2 - l1) + " ns");

						try {
						if (result != null) {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject != null) {
								JSONObject statusObject = (JSONObject) jsonObject.get("status");
								if (statusObject != null) {
									Integer code = (Integer) statusObject.get("code");
									if (code != null && code == 200) {
										JSONObject responseObject = jsonObject.optJSONObject("response");
										// A reply without response.email_zones, or with
										// has_disclaimer missing or false, keeps the original
										// content.
										if (responseObject != null && responseObject.has("email_zones")) {
											JSONObject emailZoneObject = responseObject.getJSONObject("email_zones");
											boolean hasDisclaimer = emailZoneObject.optBoolean("has_disclaimer",
													false);
											if (hasDisclaimer) {
												// If body is absent, getString throws before the
												// assignment, and the catch below leaves the
												// original content in place.
												cleanCommText = emailZoneObject.getString("body");

											}
										}
									} else {
										sifsLogger.error("CDPJ0004E " + featureName + " GCID " + id);
									}
								}
							}
						} else {
							sifsLogger.error("CDPJ0004E " + featureName + " GCID " + id);
						}
						} catch (Exception e) {
							sifsLogger.error("CDPJ0004E " + featureName + " GCID " + id, e);
						}
					}
					// Appended last to line up with outputCol, which is added at the end of the
					// schema.
					dataList.add(cleanCommText);
					Row row = RowFactory.create(dataList.toArray());
					return row;
				}
			});
			StructType updatedStructType = dataset.schema().add(getOutputCol(), DataTypes.StringType);
			Dataset<Row> transformedDataset = dataset.sparkSession().createDataFrame(rowRDD, updatedStructType);

			return transformedDataset;
		} catch (Exception e) { 
			sifsLogger.error("CDPJ0004E " + featureName + " " + dataset.count());
			sifsLogger.error("Execption during " + featureName, e);
			// Unlike per-row failures, which keep the original text, this setup-time fallback
			// fills outputCol with empty strings.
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

	public ExtractEmailPartsFeature setInputCol(String inputCol) {
		return (ExtractEmailPartsFeature) set(inputCol(), inputCol);
	}

	public String getInputCol() {
		return (String) $(inputCol());
	}

	public Param outputCol() {
		return outputCol;
	}

	public ExtractEmailPartsFeature setOutputCol(String outputCol) {
		return (ExtractEmailPartsFeature) set(outputCol(), outputCol);
	}

	public String getOutputCol() {
		return (String) $(outputCol());
	}

	public Param serviceUrl() {
		return serviceUrl;

	}

	public ExtractEmailPartsFeature setServiceUrl(String serviceUrl) {
		return (ExtractEmailPartsFeature) set(serviceUrl(), serviceUrl);
	}

	public String getServiceUrl() {
		return (String) $(serviceUrl());
	}

}
