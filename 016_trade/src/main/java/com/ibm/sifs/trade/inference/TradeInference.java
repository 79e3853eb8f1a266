/*
 * Sends high-scoring evidence to a remote inference service and, when the reply marks an alert,
 * records that alert through TradePersistence. infer turns the evidence map into a {"nodes":[...]}
 * payload, pairs it with the trained model from the request's model JSON, and posts both with the
 * request's token. A reply with status code 200 and isAlert true leads to an alert built from the
 * request's parties, evidence IDs, ticker and date, plus the returned score and results. The
 * return value says whether createAlert succeeded; main drives one run with fixed sample inputs.
 */
package com.ibm.sifs.trade.inference;

import com.ibm.sifs.services.client.SIFSRestClient;
import com.ibm.sifs.trade.framework.persistence.TradePersistence;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class TradeInference
{
    static final transient Logger sifsLogger = LogManager.getLogger(TradeInference.class);

    /**
     * Builds a request the way infer reads it: the model file's JSON is wrapped under "model", and
     * the properties map supplies the inference endpoint and the credential keys.
     */
    public static void main(String[] args){
    	HashMap<String, Double> eviMap=new HashMap<String,Double>();
    	eviMap.put("RD17", 0.85);
    	eviMap.put("RD18", 0.75);
    	
    	
    	ArrayList<Long> evidenceIDs = new ArrayList<Long>();
    	evidenceIDs.add(9999L);
    	evidenceIDs.add(9996L);    	
    	
    	ArrayList<Long> allParties = new ArrayList<Long>();
    	allParties.add(100001L);
    	allParties.add(100002L);
    	
    	try {
			String model;
			try (InputStream is = new FileInputStream("C:\\Users\\sampleuser\\Desktop\\TA\\SpoofingModel.json")) {
				model = IOUtils.toString(is, "UTF-8");
			}
			JSONObject modelJson = new JSONObject();
			modelJson.put("model",new JSONObject(model));
			modelJson.put("modeltype", 1L);
			modelJson.put("alerttype", "Spoofing");
			modelJson.put("modelcode", "SPOO");
			modelJson.put("modelid", 1011L);
			
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date parsedDate = null;
			parsedDate = dateFormat.parse("2018-06-09 12:00:00");
			
			HashMap<String, String> allPropertiesMap = new HashMap<String,String>();
			allPropertiesMap.put("InferenceREST", "https://203.0.113.10:9443/SIFSModelServices/inference/model/predict");
			allPropertiesMap.put("CreateAlertREST", "URL");
			allPropertiesMap.put("db2user", "URL");
			allPropertiesMap.put("db2password", "URL");
			allPropertiesMap.put("db2jdbcurl", "URL");
			String ticker = "PDZ";
			
			InferenceRequest inRequest = new InferenceRequest();
			inRequest.setEvidenceIDs(evidenceIDs);
			inRequest.setAllParties(allParties);
			inRequest.setAllPropertiesMap(allPropertiesMap);
			inRequest.setEvidenceWithHighScore(eviMap);
			inRequest.setDatetime(new Timestamp(parsedDate.getTime()));
			inRequest.setModelJSON(modelJson.toString());
			inRequest.setTicker(ticker);
			
			new TradeInference().infer(inRequest);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }

	
	public boolean infer(InferenceRequest inRequest) {
		boolean alertCreated = false;
		String db2user = "";
		String db2password = "";
		String db2jdbcurl = "";
		String inferenceREST = inRequest.getAllPropertiesMap().get("InferenceREST");
		String createAlertREST = inRequest.getAllPropertiesMap().get("CreateAlertREST");
		
		JSONObject nodes = new JSONObject();
		JSONArray nodesArray = new JSONArray();
		HashMap<String,Double> riskIDs = inRequest.getEvidenceWithHighScore();
		// Each evidence entry becomes {"id": code, "value": score}, so RD17 with 0.85 gives
		// {"id":"RD17","value":0.85}. The array order follows the HashMap.
		for (Map.Entry<String, Double> entry : riskIDs.entrySet())
		{
			JSONObject j = new JSONObject();
			j.put("id", entry.getKey());
			j.put("value", entry.getValue());
			nodesArray.put(j);
		}
		nodes.put("nodes", nodesArray);
		String evidenceJSON = nodes.toString();
		String response = null;
		sifsLogger.debug("Preparing to invoke inference engine");
		try
		{
			JSONObject inferenceObj = new JSONObject();
			// The trained model is the object at model.model in the request's model JSON, so the
			// wrapped file must itself contain a "model" object.
			inferenceObj.put("riskModelTrained", new JSONObject(inRequest.getModelJSON()).getJSONObject("model").getJSONObject("model"));
			inferenceObj.put("toBeScoredData",new JSONObject(evidenceJSON));
			
			sifsLogger.debug("Inference Engine request is : "+inferenceObj.toString());
			sifsLogger.debug("Inference Engine request is :"+inferenceObj.toString());
			
			System.out.println("Inference Engine request is : "+inferenceObj.toString());
			HashMap<String,String> RMSProperties = inRequest.getAllPropertiesMap();
			// The token comes from the properties key "jwtToken" and goes to invokePOST; main's
			// map has no such key, so it passes null.
			String token = RMSProperties.get("jwtToken");
			StringBuilder rmsInferenceREST = new StringBuilder();
			rmsInferenceREST.append(inferenceREST);
			System.out.println("Inference Engine inferenceRest is : "+rmsInferenceREST.toString());
			response = SIFSRestClient.invokePOST(token, rmsInferenceREST.toString(), inferenceObj.toString());
			sifsLogger.debug("Inference Engine response is :"+response);		
		}
		catch(Exception e1)
		{
			// A failed call is logged, and response stays null.
			e1.printStackTrace();
			sifsLogger.error("Error while invoking Inference service",e1);
		}
		
		
		boolean alertable = false;
		JSONObject resObject = new JSONObject(response);
		// Only status code 200 goes on to read the alert flag, which comes from alert.isAlert.
		if(resObject.getJSONObject("status").getInt("code")==200){
			JSONObject alertObj = resObject.getJSONObject("alert");
			if (alertObj != null) {
				alertable = alertObj.getBoolean("isAlert");				
			}
			if(alertable){
			double alertScoreFromIE = alertObj.getDouble("score");
			try
			{
				JSONArray riScores = resObject.getJSONArray("results");
				DateFormat sdfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				DateFormat sdfm2 = new SimpleDateFormat("MM/dd/yyyy"); //for formatting only date
				String convertedDate = null;
								
				// Each list element is cast to long, so the party and evidence lists must hold
				// Long values.
				Object[] pIds = inRequest.getAllParties().toArray();
				long[] partyIds = new long[pIds.length];
				for (int i = 0; i < partyIds.length; i++) {
					partyIds[i] = (long) pIds[i];
				}
				
				String symbol = inRequest.getTicker();
				sdfm = new SimpleDateFormat("yyyy-MM-dd");
				// Only the date part of the request timestamp is sent, formatted MM/dd/yyyy. The
				// time is always "12:00:00"; the yyyy-MM-dd formatter assigned above is not used
				// for it.
				String date = sdfm2.format(inRequest.getDatetime());
				String time = "12:00:00";
				long[] evidenceArray = new long[inRequest.getEvidenceIDs().size()];				
				Object[] evidenceIds = inRequest.getEvidenceIDs().toArray();
				for (int i = 0; i < evidenceIds.length; i++)
				{
					evidenceArray[i] = (long) evidenceIds[i];
				}
				sifsLogger.debug("#CreatingAlert ");
				// modelid and name are read from inside the "model" object, that is the file's own
				// JSON, not from the top-level fields main puts beside it.
				JSONObject modelJSON = new JSONObject(inRequest.getModelJSON()).getJSONObject("model");
				long modelId = modelJSON.getLong("modelid");
				sifsLogger.debug("sending alert request ");
				TradePersistence persistor = new TradePersistence(inRequest.getAllPropertiesMap());
				String modelName = modelJSON.getString("name");
				
				// The boolean result of createAlert becomes infer's return value; the fixed "SIFS"
				// string and a null String[] are passed along with the alert data.
				alertCreated = persistor.createAlert(evidenceArray, System.currentTimeMillis(), modelName, partyIds, symbol, date, time, alertScoreFromIE, "SIFS", riScores,(String[])null,modelId);
			} catch (Exception e)
			{
				// Any failure while building or saving the alert is logged, and alertCreated stays
				// false.
				e.printStackTrace();
				sifsLogger.error("Exception from create alert service "+e.getMessage());
			}
			}else
				sifsLogger.debug("off market not alertable ");
		
		}else{
			sifsLogger.debug("Error response returned by Inference Engine for Network Model: ");
		}		
		return alertCreated;
	}
}
