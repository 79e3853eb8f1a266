/*
 * Adds one string column with a JSON object {"tags":[tag]} that says whether a communication
 * matched any configured rule. For each row, the input column's text is posted to a remote
 * service, and the "entities" it returns are matched against the lexicon annotations already in
 * the row's conceptFeature column. The matches build parallel lists of variables, which are fed to
 * each JEXL expression in the rule list until one evaluates true. The tag param supplies the two
 * possible labels: element 0 when a rule passes, element 1 otherwise, including when the service
 * returns nothing.
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.ecomm.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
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
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

public class RuleFeatureExtraction extends Transformer {

	static transient Logger sifsLogger = LogManager.getLogger(RuleFeatureExtraction.class);

	private String uid;
	private Param inputCol;
	private Param outputCol;
	private Param serviceUrl;
	/**
	 * A JSON array of JEXL expression strings, each of which must evaluate to a boolean over
	 * context, actionverb, emotion, object and is_negative.
	 */
	private Param ruleList;
	/**
	 * A JSON array that needs at least two entries, because both index 0 and index 1 are read.
	 */
	private Param tag;

	public RuleFeatureExtraction() {
		uid = "RuleFeatureExtraction" + UUID.randomUUID().toString();
		inputCol = new Param(this, "inputCol", "Input Column");
		outputCol = new Param(this, "outputCol", "Output Column");
		this.serviceUrl = new Param(this, "serviceUrl", "Discovery Service URL");
		this.ruleList = new Param(this, "ruleList", "Rule JSON");
		this.tag = new Param(this, "tag", "tag name");
	}

	@Override
	public String uid() {
		return null;
	}

	@Override
	public Transformer copy(ParamMap arg0) {
		return null;
	}

	@Override
	public Dataset<Row> transform(Dataset<?> dataset) {
		JavaRDD<Row> commRDD = (JavaRDD<Row>) dataset.toJavaRDD();
		JavaRDD<Row> rowRDD = commRDD.map(new Function<Row, Row>() {
			public Row call(Row commRow) throws Exception {
				List<Object> dataList = new ArrayList<Object>();
				// Original values are copied so the feature string is appended as the last field,
				// matching the extended schema.
				for (int i = 0; i < commRow.length(); i++) {
					dataList.add(commRow.get(i));
				}
				String featureValue = "";
				String content = (String) commRow.getAs(RuleFeatureExtraction.this.getInputCol());
				String serviceUrl = RuleFeatureExtraction.this.getServiceUrl();

				long l1 = System.nanoTime();
				// The row's input text is sent as the POST body, and a null result switches to the
				// fallback branch at the end.
				String result = Utility.invokeRESTService(serviceUrl, content, "POST");
				long l2 = System.nanoTime();
				sifsLogger.debug("Time to execute Discovery Service " + (l2 - l1) + " ns");
				// The tag list is parsed again for every row, since it is stored as a JSON string
				// param.
				JSONArray inTagArray = new JSONArray(RuleFeatureExtraction.this.getTag());
				String features = (String) commRow.getAs("conceptFeature");

				// Maps each lexicon entity name to the distinct texts found for it; duplicate
				// texts collapse in the set.
				Map<String, Set<String>> lexiconMap = new HashMap<String, Set<String>>();
				if (result != null) {
					if (features != null && features.length() > 0) {
						JSONObject featureObj = new JSONObject(features);
						JSONArray inArr = featureObj.getJSONArray("annotations");

						for (int j = 0; j < inArr.length(); j++) {
							JSONObject entityObj = inArr.getJSONObject(j);
							String entityName = entityObj.getString("entityname");
							String entityText = entityObj.getString("entitytext");
							if (lexiconMap.containsKey(entityName)) {
								lexiconMap.get(entityName).add(entityText);
							} else {
								Set<String> set = new HashSet<String>();
								set.add(entityText);
								lexiconMap.put(entityName, set);
							}
						}
					}
					sifsLogger.debug("lexiconMap " + lexiconMap);
					// These five lists stay parallel: each gets exactly one entry per (entity,
					// lexicon key) pair, so index i always refers to the same pair.
					List<String> contextList = new ArrayList<>();
					List<String> actionverbList = new ArrayList<>();
					List<String> negativeList = new ArrayList<String>();
					List<String> emotionList = new ArrayList<String>();
					List<String> objectList = new ArrayList<String>();
					// A parse or cast failure here is logged, and rule evaluation continues with
					// whatever entries were already added.
					try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject != null) {
						JSONObject statusObject = (JSONObject) jsonObject.get("status");
						if (statusObject != null) {
							Integer code = (Integer) statusObject.get("code");
							// Only a status code of 200 yields entities; any other code just logs
							// the communication's source id.
							if (code != null && code == 200) {
								JSONArray jsonrray = jsonObject.getJSONArray("entities");
								if (jsonrray != null && jsonrray.length() > 0) {
									for (int i = 0; i < jsonrray.length(); i++) {
										JSONObject resultObj = jsonrray.getJSONObject(i);
										String context = resultObj.getString("context");
										String actionverb = resultObj.getString("actionverb");
										String is_negative = resultObj.getString("is_negative");
										String emotion = resultObj.getString("emotion");
										String object = resultObj.getString("object");
										// Example: with lexiconMap {"money": {"wire transfer"}}
										// and an entity whose context is "transfer", "wire
										// transfer" contains "transfer", so contextList gets
										// "money"; a context of "loan" adds "".
										Set<String> keySet = lexiconMap.keySet();
										for (String key : keySet) {
											Set<String> set = lexiconMap.get(key);
											List<String> textList = new ArrayList<String>(set);
											// The test asks whether a lexicon text contains the
											// entity's value, not the other way round, so a short
											// entity word can match a longer lexicon phrase.
											boolean match = textList.stream().anyMatch(s -> s.contains(context));
											if (match) {
												contextList.add(key);
											} else {
												contextList.add("");
											}

											match = textList.stream().anyMatch(s -> s.contains(actionverb));
											if (match) {
												actionverbList.add(key);
											} else {
												actionverbList.add("");
											}

											match = textList.stream().anyMatch(s -> s.contains(emotion));
											if (match) {
												emotionList.add(key);
											} else {
												emotionList.add("");
											}

											match = textList.stream().anyMatch(s -> s.contains(object));
											if (match) {
												objectList.add(key);
											} else {
												objectList.add("");
											}
											// is_negative is added unchanged for each key to keep
											// the list the same length as the others.
											negativeList.add(is_negative);

										}

									}
								}
							} else {
								sifsLogger.error("CDPJ0004E RuleFeature  GCID " + commRow.getAs("sourceCommId"));
							}
						}
					}
					} catch (Exception e) {
						sifsLogger.error("CDPJ0004E RuleFeature  GCID " + commRow.getAs("sourceCommId"), e);
					}

					// With no entities or an empty lexicon map, the lists are empty, the loop
					// below never runs, and the row gets the second tag.
					JexlEngine jexl = new JexlBuilder().create();

					boolean rulePassed = false;
					for (int i = 0; i < contextList.size(); i++) {
						if (RuleFeatureExtraction.this.getRuleList() != null
								&& RuleFeatureExtraction.this.getRuleList().length() > 0) {
							// The rule list is parsed on each pass of the outer loop; if it is
							// null or empty, no rule can pass.
							JSONArray ruleArray = new JSONArray(RuleFeatureExtraction.this.getRuleList());
							if (ruleArray != null) {
								for (int j = 0; j < ruleArray.length(); j++) {
									JexlExpression e = jexl.createExpression(ruleArray.getString(j));
									JexlContext context2 = new MapContext();
									context2.set("context", contextList.get(i));
									context2.set("actionverb", actionverbList.get(i));
									context2.set("emotion", emotionList.get(i));
									context2.set("object", objectList.get(i));
									context2.set("is_negative", negativeList.get(i));
									// Each expression sees only the values at index i; the result
									// is cast to boolean, so an expression must yield a boolean
									// value.
									boolean ruleOutput = (boolean) e.evaluate(context2);
									if (ruleOutput) {
										sifsLogger.debug("Rule output is === " + ruleOutput);
										rulePassed = true;
										// The first true rule ends the inner loop, and the check
										// below then ends the outer loop, so evaluation stops at
										// the first match.
										break;
									}
								}
							}
						}
						if (rulePassed) {
							break;
						}
					}

					// first configured tag when a rule matched, second otherwise
					JSONObject resultObject = new JSONObject();
					JSONArray tagArray = new JSONArray();
					if (rulePassed) {
						tagArray.put(inTagArray.get(0));
					} else {
						tagArray.put(inTagArray.get(1));
					}
					resultObject.put("tags", tagArray);
					featureValue = resultObject.toString();
				} else {

					// With no service response, no matching is done and the row is labelled with
					// the second tag.
					sifsLogger.error("CDPJ0004E RuleFeature GCID " + commRow.getAs("sourceCommId"));

					JSONObject resultObject = new JSONObject();
					JSONArray tagArray = new JSONArray();
					tagArray.put(inTagArray.get(1));
					resultObject.put("tags", tagArray);
					featureValue = resultObject.toString();

				}

				dataList.add(featureValue);

				Row row = RowFactory.create(dataList.toArray());
				return row;

			}
		});
		// The output column is appended after all input columns, in the same position as the value
		// added to each row.
		StructType updatedStructType = dataset.schema().add(getOutputCol(), DataTypes.StringType);
		Dataset<Row> transformedDataset = dataset.sparkSession().createDataFrame(rowRDD, updatedStructType);
		return transformedDataset;

	}

	@Override
	public StructType transformSchema(StructType arg0) {
		return null;
	}

	public Param inputCol() {
		return inputCol;
	}

	public RuleFeatureExtraction setInputCol(String value) {
		return (RuleFeatureExtraction) set(inputCol(), value);
	}

	public String getInputCol() {
		// Reads the value set on this param; Spark's param lookup raises an error if it was never
		// set and has no default.
		return (String) $(inputCol());
	}

	public Param outputCol() {
		return outputCol;
	}

	public RuleFeatureExtraction setOutputCol(String outputCol) {
		return (RuleFeatureExtraction) set(outputCol(), outputCol);
	}

	public String getOutputCol() {
		return (String) $(outputCol());
	}

	public Param serviceUrl() {
		return serviceUrl;
	}

	public RuleFeatureExtraction setServiceUrl(String serviceUrl) {
		return (RuleFeatureExtraction) set(serviceUrl(), serviceUrl);
	}

	public String getServiceUrl() {
		return (String) $(serviceUrl());
	}

	public Param ruleList() {
		return ruleList;
	}

	public RuleFeatureExtraction setRuleList(String ruleList) {
		return (RuleFeatureExtraction) set(ruleList(), ruleList);
	}

	public String getRuleList() {
		return (String) $(ruleList());
	}

	public Param tag() {
		return tag;
	}

	public RuleFeatureExtraction setTag(String tag) {
		return (RuleFeatureExtraction) set(tag(), tag);
	}

	public String getTag() {
		return (String) $(tag());
	}
}
