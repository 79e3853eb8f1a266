/*
 * Reads risk-model JSON from the RMS model service over REST and turns it into two shapes:
 * per-indicator configuration maps wrapped in RMSRiskIndicatorResponse, and RiskModel objects
 * carrying indicator maps plus Metadata. Every public fetch builds its URL from the "rmsHostUrl"
 * property and passes the "jwtToken" property to SIFSRestClient.invokeGET. The all-model methods
 * first fetch the model list, keep entries whose fraudcontext is "SI" and rmstatus is "2", then
 * fetch each by lookup code and version. Each fetched document goes through isTradeModel before
 * its nodes are read, and the private getRiskModel uses getMetadata and parseRule for model-level
 * properties.
 */
package com.ibm.sifs.trade.framework.utils;

import com.ibm.sifs.services.client.SIFSRestClient;
import com.ibm.sifs.trade.framework.types.Metadata;
import com.ibm.sifs.trade.framework.types.RMSRiskIndicatorResponse;
import com.ibm.sifs.trade.framework.types.RiskModel;
import com.ibm.sifs.trade.framework.types.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

//Retrieves risk models and risk indicators from the RMS model service
public class RMSBridge {

static final transient Logger sifsLogger = LogManager.getLogger(RMSBridge.class);
/**
 * The all-model methods process only list entries whose fraudcontext equals this value; other
 * contexts are skipped silently.
 */
final static String SIFraudContext = "SI";

/**
 * Used only by main to build the host and login-URL property values.
 */
static String IP="203.0.113.10";


	/**
	 * Runs getRiskIndicatorsFor and getRiskModel against a property map and logs, at debug level,
	 * each indicator map, the metadata flags and every rule of the returned models.
	 */
	public static void main(String[] args) {
		HashMap<String,String> properties = new HashMap<String,String>();
		properties.put("fci_passsword","<FCI_USERNAME>");
		properties.put("fci_user","<FCI_PASSWORD>");
		properties.put("fci_security_auth_url", "https://"+IP+":4010/security-auth/api/v1.0/login/ldap?username=<FCI_USERNAME>&password=<FCI_PASSWORD>");
		properties.put("fci_host", IP);		
		properties.put("prop_rms_rest_port", "9443");
		getRiskIndicatorsFor("SPOO",properties);
		
		String s="rd17=rd18";
		
		ArrayList<RiskModel> allModels = getRiskModel("OFFMK",properties);
		// The null check is needed because getRiskModel returns null when the fetched model is not
		// a trade model.
		for(int i=0;allModels != null && i < allModels.size();i++){
			RiskModel model=allModels.get(i);
			
			HashMap<String,String> tradeRI=model.getTradeRiskIndicator();
			for(Map.Entry<String,String> k:tradeRI.entrySet()){
				sifsLogger.debug("trade indicators "+k.getKey() + " "+ k.getValue());
			}
			HashMap<Long,Boolean> manRI=model.getMandatoryRiskId();
			for(Map.Entry<Long,Boolean> k:manRI.entrySet()){
				sifsLogger.debug("mandatory indicators " +k.getKey() + " "+ k.getValue());
			}
			HashMap<String,String> commRI=model.getCommRiskIndicator();
			for(Map.Entry<String,String> k:commRI.entrySet()){
				sifsLogger.debug("comm indicators "+k.getKey() + " "+ k.getValue());
			}
			HashMap<String,String> partyRI=model.getPartyRiskIndicator();
			for(Map.Entry<String,String> k:partyRI.entrySet()){
				sifsLogger.debug("party indicators "+k.getKey() + " "+ k.getValue());
			}
			
			Metadata meta = model.getMetadata();			
			sifsLogger.debug("Detection Window "+meta.getDetectionWindow() + " "+meta.geteCommEvidenceRequired());
			sifsLogger.debug("Alert flag "+meta.isGenerateAlertPerEvidence());
			// The stored raw JSON string is parsed again because modelid and name are not copied
			// into RiskModel; they sit under the top-level "model" object.
			JSONObject json=new JSONObject(model.getRiskModelJSONStr());			
			json=json.getJSONObject("model");
			sifsLogger.debug("Model id and alert type "+json.get("modelid")+" "+json.get("name"));			  			
			HashMap<String,Rule> rules=meta.getRuleMap();
			rules.keySet();
			for(Map.Entry<String, Rule> key:rules.entrySet()){
				// getMetadata keys the rule map by the rule's first indicator, so the key and the
				// logged value are the same string here.
				sifsLogger.debug(key.getKey() +"->" + key.getValue().getIndicators()[0]);
			}
		}
	}
	
	//Returns the risk indicators of all published trade models as a single response
	public static RMSRiskIndicatorResponse getAllRiskIndicators(HashMap<String, String> RMSproperties) {
		// The same token is sent unchanged with the list request and with every per-model request.
		String token=RMSproperties.get("jwtToken");
		StringBuilder allRiskModelUrl = new StringBuilder();
		allRiskModelUrl.append(RMSproperties.get("rmsHostUrl"));
		allRiskModelUrl.append("/RMSModelServices/riskmodel/all");
		
		System.out.println("RM URL "+allRiskModelUrl);
		//Send GET call to RMS model service to get all models.
		String allModelsJSON = SIFSRestClient.invokeGET(token, allRiskModelUrl.toString(),null);
		sifsLogger.info("All models JSON " +allModelsJSON);
		// Keyed by the model's numeric modelid as a string; each value maps a "lookupcode:nodeId"
		// code to that indicator's config object.
		Map<String,Map<String,JSONObject>>allModels = new HashMap<String,Map<String,JSONObject>>();
		// Collects implementation class names across all SI trade models; duplicates collapse
		// because this is a set.
		HashSet<String> allRdClasses = new HashSet<String>();
		// Maps an implementation class name to the codes of the indicators of type "default" that
		// use it.
		HashMap<String,ArrayList<String>> defaultLookUpCodes = new HashMap<String,ArrayList<String>>();
				
		// A null list response makes the method return null rather than an empty response.
		if (allModelsJSON != null) {
			JSONArray models = new JSONObject(allModelsJSON).getJSONArray("models");			
			int size = models.length();
			//loop through each model 
			for (int i = 0; i < size; i++) {
				JSONObject model = (JSONObject) models.get(i);
				//process only SI fraudcontext models
				if (model.getString("fraudcontext").equals(SIFraudContext)) {
					String currentModelLookupCode=model.getString("lookupcode");
					// Models in any other status are skipped without a log entry.
					if (model.getString("rmstatus").equals("2")) { //process published model
						sifsLogger.debug("Found published model " +model.getString("lookupcode"));
						// The per-model request pins both lookup code and version taken from the
						// list entry, so the version listed is the one read.
						StringBuilder riskModelUrl = new StringBuilder();
						riskModelUrl.append(RMSproperties.get("rmsHostUrl"));
						riskModelUrl.append("/RMSModelServices/riskmodel?rmlookupcode="
										+ model.getString("lookupcode") + "&rmversion=" + model.getString("rmversion"));
						String currentModel = SIFSRestClient.invokeGET(token, riskModelUrl.toString(),null);
						sifsLogger.debug(currentModel);
						// A failed fetch skips only this model; the loop goes on with the rest.
						if (currentModel == null) {
							sifsLogger.error("Unable to retrieve model " + model.getString("lookupcode") + " , skipping this one");
							continue;
						}
						JSONObject modelJSON = new JSONObject(currentModel);
						// isTradeModel parses the string again; a model that fails the check adds
						// nothing to allModels, not even an empty entry.
						if (!(isTradeModel(currentModel))) {
							sifsLogger.debug(model.getString("lookupcode")+ " is not a trade model , skipping this one");
							sifsLogger.debug(model.getString("lookupcode")+ " is not a trade model , skipping this one");
							//Ignoring models other than trade models
						} else {
							sifsLogger.debug(modelJSON);
							HashMap<String, String> tradeRiskIndicator = new HashMap<String, String>();
							// Indicator nodes sit two levels down, under model.model.nodes, not on
							// the outer model object.
							JSONArray nodes = modelJSON.getJSONObject("model").getJSONObject("model").getJSONArray("nodes");							
							Map<String, JSONObject> nodeDetails = new HashMap<String, JSONObject>();
							for (int j = 0; j < nodes.length(); j++) {
								JSONObject ri = nodes.getJSONObject(j);
								// Only nodes in category "Trade" become entries; Comm, party and
								// other nodes are dropped.
								if (ri.getString("category").equals("Trade")) {
									// Example: lookup code "OFFMK" and node id "17" give
									// "OFFMK:17", which keeps ids unique across models.
									String uniqueRICode = currentModelLookupCode+":"+ ri.getString("id");
									sifsLogger.debug("Processing node "+ uniqueRICode);
									sifsLogger.debug(uniqueRICode);
									JSONArray riProperties = ri.getJSONArray("properties");									
									JSONObject config= new JSONObject();
									JSONArray pairs = new JSONArray();
									// implementationClass and priority are lifted into config
									// keys; every other property object goes into pairs unchanged,
									// as the indicator's parameters.
									for (int k = 0; k < riProperties.length(); k++) {
										String propName = ((JSONObject) riProperties.get(k)).getString("name");										
										if(propName.equals("implementationClass")){ // look for implementation class property
											config.put("implementationClass",((JSONObject) riProperties.get(k)).getString("value"));
											// The class is added to allRdClasses as soon as it is
											// seen, so it stays there even when the node is later
											// skipped for a missing priority.
											allRdClasses.add(((JSONObject) riProperties.get(k)).getString("value"));
										}else if(propName.equals("priority")){
											config.put("priority", ((JSONObject) riProperties.get(k)).getString("value"));
										}
										else{ // parameters of the risk indicator							
											pairs.put(((JSONObject) riProperties.get(k)));
										}
									}
									// A node lacking either implementationClass or priority is
									// logged and left out of nodeDetails.
									if(!config.has("implementationClass")){
										sifsLogger.error("implementationClass property not set for indicator "+uniqueRICode  + " skipping this one");
									}else if(!config.has("priority")){
										sifsLogger.error("priority property not set for indicator" +uniqueRICode +" skipping this one");
									}								
									else{
										// getString throws a JSONException if the node has no
										// "type" field.
										String type = ri.getString("type");
										config.put("type",type); // indicator type, e.g. default
										config.put("pairs",pairs); // risk indicator parameters
										String className = (String)config.get("implementationClass");
										// Add the lookup codes of all default indicators(based on the implementation class.)
										if(className!=null){
											// Example: two default nodes "OFFMK:3" and "OFFMK:5"
											// using class X give X -> [OFFMK:3, OFFMK:5]; nodes of
											// other types are never recorded here.
											if(defaultLookUpCodes.containsKey(className) && (type.equals("default"))){
												defaultLookUpCodes.get(className).add(uniqueRICode);
											}else if(type.equals("default") && !(defaultLookUpCodes.containsKey(className))){
												ArrayList<String> defaultCodes = new ArrayList<String>();
												defaultCodes.add(uniqueRICode);
												defaultLookUpCodes.put(className,defaultCodes );
											}
										}
										sifsLogger.debug(config);
										// A repeated node id would overwrite the earlier config
										// under the same code.
										nodeDetails.put(uniqueRICode, config);
									}
								}
							}
							// The cast requires modelid to be a JSON integer; a trade model whose
							// Trade nodes were all skipped still gets an empty map entry.
							allModels.put(((Integer)model.get("modelid")).toString(), nodeDetails);
						}
					}
				}
			}			
			return new RMSRiskIndicatorResponse(allModels,allRdClasses,defaultLookUpCodes);
		}
		return null;
	}
	
	/**
	 * Returns true only when model.model.properties holds an entry named SurveillanceContext with
	 * value "Trade" or "FXTrade". Missing or empty properties give false, and a property lacking a
	 * string name or value makes getString throw.
	 */
	private static boolean isTradeModel(String currentModel){	
		if(!(new JSONObject(currentModel).getJSONObject("model").getJSONObject("model").has("properties"))){
			return false;
		}else{			
			if(new JSONObject(currentModel).getJSONObject("model").
					getJSONObject("model").getJSONArray("properties").length()<1){
				return false;
			}else{			
				JSONArray modelProps = new JSONObject(currentModel).getJSONObject("model").
						getJSONObject("model").getJSONArray("properties");
				for(int k=0;k<modelProps.length();k++){
					String propName=((JSONObject)modelProps.get(k)).getString("name");
					String propValue=((JSONObject)modelProps.get(k)).getString("value");
					sifsLogger.debug("found property " +propName+ " "+propValue);
					if((propName.equals("SurveillanceContext")) && 
							((propValue.equals("Trade") ) ||( propValue.equals("FXTrade")) )){
						return true;
					}
				}					
			}
		}		
		return false;
	}
	
	//This function retrieves the model for the given lookup code.
	public static ArrayList<RiskModel> getRiskModel(String modelLookupCode, HashMap<String, String> RMSProperties) {
		// Fetches by lookup code alone, with no version, and returns a list holding that one
		// model, or null when it is not a trade model.
		String token=RMSProperties.get("jwtToken");
		//send api call to retrive model
		StringBuilder riskModelUrl = new StringBuilder();
		riskModelUrl.append(RMSProperties.get("rmsHostUrl"));
		riskModelUrl.append("/RMSModelServices/riskmodel/lookupcode?rmlookupcode="+modelLookupCode);
		String currentModel = SIFSRestClient.invokeGET(token, riskModelUrl.toString(), null);
		sifsLogger.info("Response from REST "+currentModel);
		JSONObject modelJSON = new JSONObject(currentModel);	
		if(!(isTradeModel(currentModel))) {
				sifsLogger.debug(modelLookupCode + " is not a trade model , skipping this one");
				return null;
		}
		// The list never holds more than one model; it exists so this method matches the return
		// type of getAllRiskModels.
		ArrayList<RiskModel> riskModels= new ArrayList<RiskModel>();
		sifsLogger.debug("Current Model "+ currentModel);
		if(!(isTradeModel(currentModel))){
			sifsLogger.debug("not trade model");			
			return null;
		}
		//Generate the RiskModel object using riskmodel json string
		riskModels.add(getRiskModel(currentModel));
		return riskModels;	
	}
				
	//This function retrieves all published SI trade models.
	public static ArrayList<RiskModel> getAllRiskModels(HashMap<String, String> RMSProperties) {
		// Applies the same SI and published filters as getAllRiskIndicators, but returns full
		// RiskModel objects instead of indicator configs.
		String token=RMSProperties.get("jwtToken");		
		StringBuilder allRiskModelUrl = new StringBuilder();
		allRiskModelUrl.append(RMSProperties.get("rmsHostUrl"));		
		allRiskModelUrl.append("/RMSModelServices/riskmodel/all");
		//send call to RMS
		String allModelsJSON = SIFSRestClient.invokeGET(token,allRiskModelUrl.toString(),null);
		sifsLogger.debug(allModelsJSON);
		sifsLogger.debug("All models JSON " +allModelsJSON);
		ArrayList<RiskModel> riskModels= new ArrayList<RiskModel>();		
		// Returns null when the list request fails; otherwise returns a list, which is empty if no
		// model passed every filter.
		if (allModelsJSON != null) {
			JSONArray models = new JSONObject(allModelsJSON).getJSONArray("models");
			int size = models.length();
			//go through each model 
			for (int i = 0; i < size; i++) {
				JSONObject model = (JSONObject) models.get(i);
				if (model.getString("fraudcontext").equals(SIFraudContext)) {
					String currentModelLookupCode=model.getString("lookupcode");
					if (model.getString("rmstatus").equals("2")) {
						sifsLogger.debug("Found published model " +	model.getString("lookupcode"));
						//send api request to retrieve the JSON document for the model.
						StringBuilder riskModelUrl = new StringBuilder();
						riskModelUrl.append(RMSProperties.get("rmsHostUrl"));
						riskModelUrl.append("/RMSModelServices/riskmodel?rmlookupcode="+ model.getString("lookupcode") + "&rmversion="+ model.getString("rmversion"));
						String currentModel = SIFSRestClient.invokeGET(token,riskModelUrl.toString(),null);						
						sifsLogger.debug("Current Model "+ currentModel);					
						sifsLogger.debug("Current Model "+ currentModel);
						// A failed fetch or a non-trade model is logged and skipped, so one bad
						// model does not stop the rest.
						if(currentModel == null) {
							sifsLogger.error("Unable to retrieve model " + model.getString("lookupcode") + " , skipping this one");
						} else if(!(isTradeModel(currentModel))) {
							sifsLogger.debug(model.getString("lookupcode")+ " is not a trade model , skipping this one");
							sifsLogger.debug(model.getString("lookupcode")+ " is not a trade model , skipping this one");
						} else{
							//Generate the RiskModel object using riskmodel json string
							riskModels.add(getRiskModel(currentModel));
						}
					}
				}
			}
			//return the models
			return riskModels;	
		}
		return null;
		}
	
	/**
	 * Builds a RiskModel from one model document: nodes are sorted by category into trade, comm
	 * and party maps, trade nodes also get a mandatory flag, and model-level properties become
	 * Metadata.
	 */
	private static RiskModel getRiskModel(String currentModel){
		//generate the object for risk model
		HashMap<String, Boolean> allIndicators = new HashMap<String, Boolean>();
		HashMap<String, String> tradeRiskIndicator = new HashMap<String, String>();
		HashMap<String, String> commRiskIndicator = new HashMap<String, String>();
		HashMap<String, String> partyRiskIndicator = new HashMap<String, String>();
		HashMap<Long, Boolean> mandatoryRiskId = new HashMap<Long, Boolean>();			
		//construct unique risk indicator key
		
		JSONObject modelJSON=new JSONObject(currentModel);
		// The lookup code comes from the outer "model" object, while the nodes come from the inner
		// model.model object.
		String modelLookupCode=modelJSON.getJSONObject("model").getString("lookupcode");
		JSONArray nodes = modelJSON.getJSONObject("model").getJSONObject("model").getJSONArray("nodes");			
		Map<String, JSONObject> nodeDetails = new HashMap<String, JSONObject>();
		//For each indicator identify the type of indicator and process accordingly.
		for (int j = 0; j < nodes.length(); j++) {
			JSONObject ri = nodes.getJSONObject(j);
			// Example: lookup code "OFFMK" with node id "17" gives "OFFMK:17".
			String uniqueRICode=modelLookupCode+":"+ ri.getString("id");
			sifsLogger.debug("Processing node "+ uniqueRICode);
			sifsLogger.debug(uniqueRICode);						
			//Risk indicators maintained at model level
			if(ri.getString("category").equals("Trade")){
				// Trade and Comm maps store each full code as both key and value.
				tradeRiskIndicator.put(uniqueRICode,uniqueRICode);
			}
			else if(ri.getString("category").equals("Comm")){
				commRiskIndicator.put(uniqueRICode,uniqueRICode);
			}else if(ri.getString("category").equals("Involved Party Risk")){				
				// Party indicators are keyed by the bare node id: "OFFMK:17" is stored as "17",
				// not as the full code.
				partyRiskIndicator.put(uniqueRICode.split(":")[1],uniqueRICode.split(":")[1]);
			}
			allIndicators.put(uniqueRICode, false);
			if(ri.getString("category").equals("Trade")){
				// Every trade node starts as not mandatory; the id must parse as a long, or
				// Long.parseLong throws NumberFormatException.
				mandatoryRiskId.put(Long.parseLong(ri.getString("id")), false);
				JSONArray riProperties = ri.getJSONArray("properties");
				if(riProperties!=null){
					for (int k = 0; k < riProperties.length(); k++) {
						String propName=((JSONObject)riProperties.get(k)).getString("name");		
						// Only a property named "mandatory" with the exact value "true" marks it;
						// the comparison is case-sensitive, unlike Boolean.parseBoolean.
						if(propName.equals("mandatory")&&((JSONObject)riProperties.get(k)).getString("value").equals("true")){
							allIndicators.put(uniqueRICode, true);
							if(ri.getString("category").equals("Trade")){
								mandatoryRiskId.put(Long.parseLong(ri.getString("id")), true);
							}
						}
					}
				}
			}
		}					
		// Metadata is parsed from the same raw string, so node maps and metadata always describe
		// the same document.
		Metadata meta = getMetadata(currentModel);
		RiskModel modelObj = new RiskModel();
		// The raw JSON is kept so callers can still read fields not copied into the object, such
		// as modelid.
		modelObj.setRiskModelJSONStr(currentModel);
		modelObj.setCommRiskIndicator(commRiskIndicator);
		modelObj.setMandatoryRiskId(mandatoryRiskId);
		modelObj.setPartyRiskIndicator(partyRiskIndicator);
		modelObj.setTradeRiskIndicator(tradeRiskIndicator);
		modelObj.setMetadata(meta);
		return modelObj;
	}
	
		private static Metadata getMetadata(String currentModel) {
			Metadata meta=new Metadata();
			// The lookup code is passed to parseRule so that rule indicators get the same
			// "lookupcode:id" form as the node codes.
			String modelLookupCode=new JSONObject(currentModel).getJSONObject("model").getString("lookupcode");			
			JSONObject model = new JSONObject(currentModel).getJSONObject("model").getJSONObject("model");
			// The alert flag defaults to false even when the model has no properties at all.
			meta.setGenerateAlertPerEvidence(false);
			// Without a properties array, the rules, rule map and eCommEvidenceRequired are not
			// set here.
			if(model.has("properties")){
				JSONArray properties=model.getJSONArray("properties");
				ArrayList<Rule> rules = new ArrayList<Rule>();
				HashMap <String,Rule> ruleMap= new HashMap <String,Rule>();
				meta.seteCommEvidenceRequired(false);
				for(int k=0;k < properties.length();k++){
					String propName=((JSONObject)properties.get(k)).getString("name");
					String propValue=((JSONObject)properties.get(k)).getString("value");				
					//process detection window property
					if(propName.equals("DetectionWindow")){
						// The detection window is stored as the raw string; it is not parsed or
						// validated here.
						meta.setDetectionWindow(propValue);					
					}
					if(propName.equals("eCommEvidenceRequired")){
						// Boolean.parseBoolean yields true only for "true" in any case; anything
						// else, including a missing value, gives false.
						meta.seteCommEvidenceRequired((Boolean.parseBoolean(propValue)));					
					}
					//process rule properties
					if(propName.startsWith("Rule")){
						Rule ruleObj = parseRule(propValue, modelLookupCode);
						if(ruleObj!=null){// Only valid rules will be taken.
							rules.add(ruleObj);
							// The list keeps every valid rule, but the map keeps only the last
							// rule for each first indicator.
							ruleMap.put(ruleObj.getIndicators()[0],ruleObj);
						}
					}
					if(propName.equals("commHistoryWindow")){
						// A non-integer value makes Integer.parseInt throw NumberFormatException,
						// which stops the whole metadata build.
						meta.setCommHistoryWindow(Integer.parseInt(propValue));
					}
					// Only a value of "true", ignoring case, turns the flag on; any other value
					// leaves it off.
					if(propName.equals("GenerateAlertForEachEvidence") && Boolean.parseBoolean(propValue)){
						meta.setGenerateAlertPerEvidence(true);						
					}
				}
				meta.setRules(rules);
				meta.setRuleMap(ruleMap);
			}		
			return meta;
		}

	//This will generate a map out of risk indicators and their associated parameters for a given model.
	public static RMSRiskIndicatorResponse getRiskIndicatorsFor(String modelLookupCode, HashMap<String, String> RMSProperties) 
	{
		// Does the same per-indicator extraction as getAllRiskIndicators, but for one model
		// fetched by lookup code, without the SI or published filters.
		String token=RMSProperties.get("jwtToken");		
		// This puts a key into the caller's own property map, so the change is visible after the
		// call returns.
		RMSProperties.put("prop_rms_uri","/RMSModelServices/riskmodel/"+modelLookupCode);
		Map<String,Map<String,JSONObject>> allModels = new HashMap<String,Map<String,JSONObject>>();
		HashSet<String> allRdClasses = new HashSet<String>();
		HashMap<String,ArrayList<String>> defaultLookUpCodes = new HashMap<String,ArrayList<String>>();
		//send api call to retrieve the model info as JSON		
		StringBuilder riskModelUrl = new StringBuilder();
		riskModelUrl.append(RMSProperties.get("rmsHostUrl"));
		riskModelUrl.append("/RMSModelServices/riskmodel/lookupcode?rmlookupcode="+modelLookupCode);
		String currentModel = SIFSRestClient.invokeGET(token, riskModelUrl.toString(),null);
		sifsLogger.debug(currentModel);		
		JSONObject modelJSON = new JSONObject(currentModel);			
		// A non-trade model gives null, not an empty response.
		if(!(isTradeModel(currentModel))){
			sifsLogger.debug(modelLookupCode + " is not a trade model , skipping this one");
			return null;
		}
		//Go through each indicator
		sifsLogger.debug(modelJSON);
		System.out.println("modelJson : " + modelJSON);
		HashMap<String, String> tradeRiskIndicator = new HashMap<String, String>();
		JSONArray nodes = modelJSON.getJSONObject("model").getJSONObject("model").getJSONArray("nodes");							
		Map<String, JSONObject> nodeDetails = new HashMap<String, JSONObject>();
		for (int j = 0; j < nodes.length(); j++) {
			JSONObject ri = nodes.getJSONObject(j);
			if (ri.getString("category").equals("Trade")){
				// The code prefix comes from the lookup code in the response, while the map entry
				// at the end is keyed by the requested lookup code.
				String currentModelLookupCode=modelJSON.getJSONObject("model").getString("lookupcode");
				String uniqueRICode=currentModelLookupCode+":"+ ri.getString("id");
				sifsLogger.debug("Processing node "+ uniqueRICode);
				sifsLogger.debug(uniqueRICode);
				//Get All risk indicator parameters
				JSONArray riProperties = ri.getJSONArray("properties");
				JSONObject config= new JSONObject();
				JSONArray pairs = new JSONArray();
				for(int k=0;k< riProperties.length();k++){
					String propName=((JSONObject)riProperties.get(k)).getString("name");
					if(propName.equals("implementationClass")){//get implementation class for the indicator
						config.put("implementationClass",((JSONObject)riProperties.get(k)).getString("value"));
						allRdClasses.add(((JSONObject)riProperties.get(k)).getString("value"));
					}else if(propName.equals("priority")){//get priority for the indicator
						config.put("priority",((JSONObject)riProperties.get(k)).getString("value"));
					}else{ // parameters of the risk indicator							
						pairs.put(((JSONObject)riProperties.get(k)));
					}
				}					
				// As in getAllRiskIndicators, a node missing implementationClass or priority is
				// skipped, but its class may already be in allRdClasses.
				if(!config.has("implementationClass")){
					sifsLogger.error("implementationClass property not set for indicator "+uniqueRICode  + " skipping this one");
				}else if(!config.has("priority")){
					sifsLogger.error("priority property not set for indicator" +uniqueRICode +" skipping this one");
				}								
				else{
					//Get risk indicator type
					String type = ri.getString("type");
					config.put("type",type); // indicator type, e.g. default
					config.put("pairs",pairs);
					String className = (String)config.get("implementationClass");
					// Add the lookup codes of all default indicators(based on the implementation class.)
					if(className!=null){
						if(defaultLookUpCodes.containsKey(className) && (type.equals("default"))){
							defaultLookUpCodes.get(className).add(uniqueRICode);
						}else if(type.equals("default") && !(defaultLookUpCodes.containsKey(className))){
							ArrayList<String> defaultCodes = new ArrayList<String>();
							defaultCodes.add(uniqueRICode);
							defaultLookUpCodes.put(className,defaultCodes );
						}
					}
					sifsLogger.debug(config);
					nodeDetails.put(uniqueRICode, config);
				}
			}
		}
		// Unlike getAllRiskIndicators, which keys by modelid, the outer map here is keyed by the
		// lookup code passed in.
		allModels.put(modelLookupCode, nodeDetails);	
		//return response
		return new RMSRiskIndicatorResponse(allModels,allRdClasses,defaultLookUpCodes);		
	}
	
		//parse the rule , and set right hand side, left hand side and operator.
	    private static Rule parseRule(String rule, String modelLookupCode){    	
	    	//e.g. rd9.transactionAmount=1 uses operator =, otherwise <> is tried
		    String operator="=";
	    	String optext="EQUAL_TO";
	    	sifsLogger.info("Rule "+rule);
	    	// String.split takes a regular expression, but "=" and "<>" have no special meaning in
	    	// one, so they match literally.
	    	String [] splits = rule.split(operator);
	    	// Example: "rd3.side<>BUY" has no "=", so the first split gives one element and "<>"
	    	// is tried. "rd9.x=" also ends up null, because split drops the trailing empty string.
	    	if(splits.length<2){
	    		sifsLogger.debug("changing operator "+rule);
	    		operator="<>";	    		
	    		optext ="NOT_EQUAL_TO";
	    		splits = rule.split(operator);    		
	    	}
	    	sifsLogger.info(splits.length+" " + splits[0]);
	    	Rule r = new Rule();
	    	// With "a=b=c", three parts come back and only the first two are used.
	    	if(splits.length>1){
	    		sifsLogger.debug(splits[0]);
	    		// The left side must contain a dot, as in "rd9.transactionAmount"; without one,
	    		// index 1 throws ArrayIndexOutOfBoundsException.
	    		r.setlHS(splits[0].split("\\.")[1]);
	    		r.setrHS(splits[1]);
	    		r.setOperator(optext);
	    		String indicator1=splits[0].split("\\.")[0];
	    		// substring(2) drops a two-character prefix: "rd9" with lookup code "OFFMK"
	    		// becomes "OFFMK:9", matching the node codes; the right side "1" is kept as the
	    		// second indicator.
	    		indicator1=modelLookupCode+":"+indicator1.substring(2);
	    		String indicator2=splits[1];    		
	    		r.setIndicators(new String[]{indicator1,indicator2});
	    	}else{
	    		sifsLogger.debug("Unknown operator used in the rule property ");
	    		return null;
	    	}
	    return r;
	}
}
