/*
 * Adds an insider-information indicator column to each communication row. Only rows with a
 * non-empty, non-zero initiator id are examined. For those, the annotator JSON in the input column
 * and, if an "attachment" column exists, each attachment's annotator JSON under the same key are
 * searched for "insiderinformation" and "ticker" tags. If either source carries the
 * insider-information tag, the new column holds a fixed-score indicator JSON listing the involved
 * parties and any collected tickers; otherwise it holds an empty string. The indicator id and
 * description are loaded on the first call and cached; if an exception is thrown here, the input
 * is returned with an empty output column.
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.ecomm.ECommConstants;
import com.ibm.sifs.ecomm.pojo.Party;
import com.ibm.sifs.ecomm.pojo.RiskIndicator;
import com.ibm.sifs.ecomm.util.CommUtil;
import com.ibm.sifs.ecomm.util.SparkUtil;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class InsiderInformationRD extends Transformer{

	private static final long serialVersionUID = 1L;
	private String uid;
	private Param inputCol;
	private Param outputCol;
	transient static Logger sifsLogger = LogManager.getLogger(InsiderInformationRD.class);
	/**
	 * A null description marks that the indicator details have not been loaded yet; both values
	 * are set together on the first transform.
	 */
	private String description = null;
	private Long id = 0L;
	

	public InsiderInformationRD(){
		uid = "InsiderInformationRD" + UUID.randomUUID().toString();
		inputCol = new Param(this, "inputCol", "Input Column");
		outputCol = new Param(this, "outputCol", "Output Column");
	}

	public String uid(){
		
		return uid;
	}

	public Transformer copy(ParamMap arg0){
		
		return null;
	}

	public Dataset<Row> transform(Dataset<?> dataset)	{
		
		try	{
			/***************************************************
			 * Compute insider information indicator
			 ***************************************************/
			
			if (description == null){
				// Index 0 of the lookup list holds the id as a decimal string and index 1 holds
				// the description template.
				List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(), getOutputCol());
				id =  Long.valueOf(rdDetails.get(0));
				description = rdDetails.get(1);
			}
		
			JavaRDD<Row> commRDD = (JavaRDD<Row>) dataset.toJavaRDD();
			
			JavaRDD<Row> rowRDD = commRDD.map(new Function<Row, Row>()	{

				@Override
				public Row call(Row commRow) throws Exception {

					/***************************************************
					 * Append new column (i.e. risk indicator column) to each comm record
					 ***************************************************/
					
					List<String> fieldList = Arrays.asList(commRow.schema().fieldNames());
					// Every existing field value is copied in order so the new value lands last,
					// matching the schema extended at the end.
					List<Object> dataList = new ArrayList<Object>();
							
					for (int i = 0; i < commRow.length(); i++){
						dataList.add(commRow.get(i));
					}

					/***************************************************
					 * Run annotator output through the insider information lexicon 
					 ***************************************************/
					
					String value = "";
					
					String initiatorPartyId = (String) commRow.getAs("initiatorId");
					String participantsPartyId = (String) commRow.getAs("participantsId");
					
					List<Party> involvedParties = new ArrayList<Party>();
					
					String initiatorPartyName = "";
					// A non-numeric initiator id makes Long.parseLong throw. An id of "0" or an
					// empty id skips all checks and yields an empty value.
					if ((initiatorPartyId != null) && (initiatorPartyId.length() > 0) && (Long.parseLong(initiatorPartyId) != 0)){
						involvedParties = CommUtil.createInvolvedPartyList(initiatorPartyId, participantsPartyId);
						initiatorPartyName = (String) commRow.getAs("initiatorName");
						
						String json = (String) commRow.getAs(getInputCol());
						
						Boolean manipulate = false;
						Boolean ticker = false;
						
						List<String> tickerList = new ArrayList<String>();
						if (Utility.isNotEmpty(json)){

							JSONObject jsonObject = new JSONObject(json);
							if (jsonObject.has("tags")){
								JSONArray tagsArray = jsonObject.getJSONArray("tags");
								// The ticker flag only decides whether annotations are read; an
								// input with the "ticker" tag must also carry an "annotations"
								// array.
								manipulate = CommUtil.isLexiconFound(tagsArray, "insiderinformation");
								ticker = CommUtil.isLexiconFound(tagsArray, "ticker");
								if (ticker){
									JSONArray annotationsArray = jsonObject.getJSONArray("annotations");								
									CommUtil.updateTickerList(annotationsArray, tickerList);
								}
									
							}
						}
											
						// The column's existence is checked first, because getAs on a missing
						// field name would throw.
						if (fieldList.contains("attachment")){
							String attachment = (String) commRow.getAs("attachment");
							if (Utility.isNotEmpty(attachment)){
								JSONObject outObject = new JSONObject(attachment);
								if (outObject != null){
									// getNames returns null for an empty object, so the null check
									// ends the loop before any key is read.
									String[] keys = JSONObject.getNames(outObject);
									for (int i = 0; keys != null && i < keys.length; i++) {
									    // Each attachment entry must itself be a JSON object, and
									    // only entries holding the input column's key are
									    // searched.
									    JSONObject attachObject = outObject.getJSONObject(keys[i]);
									    if (attachObject.has(getInputCol())){
									    	JSONObject conceptAtachObject = attachObject.getJSONObject(getInputCol());
									    	if (conceptAtachObject.has("tags")){
												JSONArray tagsArray = conceptAtachObject.getJSONArray("tags");
												// The insider-information flag is ORed, so one hit
												// in any source is enough. The ticker flag is
												// reassigned per source, but tickerList keeps the
												// tickers from every source.
												manipulate = CommUtil.isLexiconFound(tagsArray, "insiderinformation") || manipulate;
												ticker = CommUtil.isLexiconFound(tagsArray, "ticker");
												if (ticker){
													JSONArray annotationsArray = conceptAtachObject.getJSONArray("annotations");								
													CommUtil.updateTickerList(annotationsArray, tickerList);													
												}
																						
											}
									    	
									    }									    
									}
								}
								
							}
						}
						
						
						// The evidence type is derived from the row's communication type and used
						// only when an indicator is built.
						String evidenceType = Utility.getEvidenceType((String) commRow.getAs("commType"));
						
						if (manipulate){
								
							RiskIndicator rd = new RiskIndicator();
							rd.setId(id);
							rd.setCode(getOutputCol());
							// Every flagged row gets the same constant score, with no threshold
							// applied.
							rd.setScore(ECommConstants.RISK_SCORE);
							rd.setEvidenceTime((String) commRow.getAs("commStartTime"));
							rd.setCommId((String) commRow.getAs("communicationId"));
							rd.setEvidenceType(evidenceType);
							rd.setDescription(Utility.generatePartyDescription(description, initiatorPartyName));
							rd.setInvolvedParties(involvedParties);
							rd.setTickers(tickerList);
							
							String jsonRowData = rd.toJSON();
							value = jsonRowData;
			
						}

					} 
						
					dataList.add(value);
					Row row = RowFactory.create(dataList.toArray());

					return row;
				}		
			});

			// The output schema is the input schema plus one string column, matching the copied
			// values followed by the appended value.
			StructType finalStructType = dataset.schema().add(getOutputCol(), DataTypes.StringType);
			Dataset<Row> outDataSet = dataset.sparkSession().createDataFrame(rowRDD, finalStructType);
			return outDataSet;
			
		} catch (Exception e) {
			sifsLogger.error("Error while computing intent to insider information Risk Indicator ",e);	
		}
		
		// withColumn adds the column, or replaces it if the input already has one with that name,
		// filling it with empty strings.
		return dataset.withColumn(getOutputCol(), functions.lit(""));
		
	}

	public StructType transformSchema(StructType arg0)	{
		
		return null;
	}

	public Param inputCol()	{
		
		return inputCol;
	}

	public InsiderInformationRD setInputCol(String inputCol){
		
		return (InsiderInformationRD) set(inputCol(), inputCol);
	}

	public String getInputCol()	{
		
		return (String) $(inputCol());
	}
	
	public Param outputCol()	{
		
		return outputCol;
	}

	public InsiderInformationRD setOutputCol(String outputCol)	{
		
		return (InsiderInformationRD) set(outputCol(), outputCol);
	}

	public String getOutputCol(){
		
		return (String) $(outputCol());
	}

}
