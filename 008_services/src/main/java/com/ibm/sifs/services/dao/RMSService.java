package com.ibm.sifs.services.dao;

import com.ibm.sifs.services.client.SIFSRestClient;
import com.ibm.sifs.services.common.integration.IntegrationURIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.services.pojo.Lexicon;
import com.ibm.sifs.services.pojo.RiskIndicatorMaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Integration Adaptor Class to interact with RMS i.e. RI Engine. This class invokes the REST API to connect to
 * RI Engine and collects the data and converts into the POJO. 
 */
public class RMSService {
	private static final String CLASS_NAME = AlertDBService.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	/**
	 * This method gets all non-derived Alert RIs from RI Engine
	 * 
	 * @param request
	 * @return the list of all RI Masters 
	 */
	public static List<RiskIndicatorMaster> getAllRIMaster(HttpServletRequest request) {
		LOG.entering(CLASS_NAME, "getAllRIMaster");
		
		// Always returned non-null; an empty list means either no response or no entries.
		List<RiskIndicatorMaster> riskIndicatorMasterObjList = new ArrayList<>();
		String response = SIFSRestClient.invokeGET(SIUtil.getJWTToken(request), IntegrationURIManager.getValue("GET_RI_ALL_NON_DERIVED").trim(), null);
		if(response != null) {
			JSONObject jsonObject = new JSONObject(response);
			// The response nests objects by use-case category, then arrays by RI category. Each
			// array element holds id, name and lookupcode.
			JSONArray usecaseCategoryArray = jsonObject.names();
			if(usecaseCategoryArray != null) {
				for (int i =0; i < usecaseCategoryArray.length(); i++) {
					JSONObject usecaseCategoryObject = jsonObject.getJSONObject(usecaseCategoryArray.getString(i));
					if(usecaseCategoryObject != null) {
						JSONArray riCategoryNameArray = usecaseCategoryObject.names();
						for(int j =0; riCategoryNameArray != null && j < riCategoryNameArray.length(); j++) {
							JSONArray riCategoryArray = usecaseCategoryObject.getJSONArray(riCategoryNameArray.getString(j));
							for(int k =0; k < riCategoryArray.length(); k++) {
								JSONObject riObject = riCategoryArray.getJSONObject(k);
								// org.json parses whole numbers that fit in an int as Integer, so
								// this cast requires ids within int range. The same holds in
								// getRINames and getAllLexicons.
								long riId = Long.valueOf((Integer) riObject.get("id"));
								String riName = (String) riObject.get("name");
								String riLookupCode = (String) riObject.get("lookupcode");
								
								RiskIndicatorMaster riMastr = new RiskIndicatorMaster();
								riMastr.setRiskIndicatorId(riId);
								riMastr.setRiskIndicatorName(riName);
								riMastr.setRiskIndicatorLookupCode(riLookupCode);
								riskIndicatorMasterObjList.add(riMastr);
							}
						}
					}
				}
			}
		}
		
		return riskIndicatorMasterObjList;
	}

	/**
	 * This method retrieves the RI names for the given RI Ids
	 * @param request
	 * @param riskIndicatorIdSet
	 * @return map of RI id to RI name
	 */
	public static Map<Long, String> getRINames(HttpServletRequest request, Set<Long> riskIndicatorIdSet) {
		Map<Long, String> riNamesMap = new HashMap<>();
		
		// A null or empty id set returns an empty map without calling the RI engine.
		if(riskIndicatorIdSet != null && !riskIndicatorIdSet.isEmpty()) {
			JSONArray riIDJSONArray = new JSONArray();
			for (Long riID : riskIndicatorIdSet) {
				riIDJSONArray.put(riID);
			}
			
			JSONObject riIDJSONObject= new JSONObject();
			// The ids travel as one JSON query parameter, e.g. ids 3 and 5 give
			// jsonContent={"riskindicatorids":[3,5]}.
			riIDJSONObject.put("riskindicatorids", riIDJSONArray);
			
			Map<String, String> queryParamMap = new HashMap<>();
			queryParamMap.put("jsonContent", riIDJSONObject.toString());
			String response;
			response = SIFSRestClient.invokeGET(SIUtil.getJWTToken(request), IntegrationURIManager.getValue("GET_RI_MULTIPLE").trim(), queryParamMap);
			if(response != null) {
				JSONObject jsonObject = new JSONObject(response);
				JSONArray riDetailsJSONArray = jsonObject.getJSONArray("ridetails");
				for (int i =0; i < riDetailsJSONArray.length(); i++) {
					JSONObject riDetails = (JSONObject) riDetailsJSONArray.get(i);
					long riId = Long.valueOf((Integer) riDetails.get("id"));
					String riName = (String) riDetails.get("name");
					
					// Ids missing from "ridetails" are simply absent from the result map.
					riNamesMap.put(riId, riName);
				}
			}
		}
		
		return riNamesMap;
	}

	/**
	 * Method to get Alert Risk Model for the given rmid
	 * 
	 * @param request
	 * @param rmId
	 * @return JSONObject with the nodes and edges of the model
	 */
	public static JSONObject getAlertRiskModelJSON(HttpServletRequest request, long rmId) {
		LOG.entering(CLASS_NAME, "getAlertRiskModelJSON");
		JSONObject rmJOSN = new JSONObject();
		// The configured URL holds a "{rmid}" placeholder that becomes %d, so rmId 42 turns
		// ".../{rmid}" into ".../42". The template must contain no other '%', since String.format
		// would read it as a specifier.
		String url = String.format(IntegrationURIManager.getValue("GET_RM_BY_ID").replaceAll("\\{rmid\\}", "%d"), rmId);
		
		if(url != null) {
			String response;
			response = SIFSRestClient.invokeGET(SIUtil.getJWTToken(request), url.trim(), null);
			if(response != null) {
				JSONObject jsonObject = new JSONObject(response);
				// Nodes and edges sit two levels down, under model.model; a missing key throws
				// JSONException.
				JSONObject topLevelModelObject = jsonObject.getJSONObject("model");
				JSONObject modelObject = topLevelModelObject.getJSONObject("model");
				JSONArray nodesArray = modelObject.getJSONArray("nodes");
				JSONArray edgesArray = modelObject.getJSONArray("edges");
				
				rmJOSN.put("nodes", nodesArray);
				rmJOSN.put("edges", edgesArray);
			}
				
		}
		// An empty object is returned when no response was received.
		return rmJOSN;
	}

	/**
	 * This method gets all Lexicons from RI Engine.
	 * 
	 * @param request
	 * @return the Map containing the category as key and list of all Lexicons for given category as value
	 */
	public static Map<String, List<Lexicon>> getAllLexicons(HttpServletRequest request) {
		LOG.entering(CLASS_NAME, "getAllLexicons");
		Map<String, List<Lexicon>> lexiconMap = new HashMap<>();
		String url = IntegrationURIManager.getValue("GET_LEXICON_ALL");
		// Missing configuration or no response returns an empty map, never null.
		if(url != null) {
			String response = SIFSRestClient.invokeGET(SIUtil.getJWTToken(request), url.trim(), null);	
			if(response != null) {
				List<Lexicon> lexiconList = null;
				JSONObject jsonObject = new JSONObject(response);
				JSONArray lexiconJSONArray = jsonObject.getJSONArray("models");
				for (int i = 0; i < lexiconJSONArray.length(); i++) {
					JSONObject lexiconJSON = (JSONObject) lexiconJSONArray.get(i);
					Lexicon lexicon = new Lexicon();
					// Every listed key is required; a missing one throws JSONException and aborts
					// the whole load.
					lexicon.setId(Long.valueOf((Integer)lexiconJSON.get("entitytypeid")));
					lexicon.setName(lexiconJSON.getString("entitytypename"));
					lexicon.setDescription(lexiconJSON.getString("entitytypedesc"));
					lexicon.setColorCode(lexiconJSON.getString("entitycolorcode"));
					lexicon.setCategory(lexiconJSON.getString("entitytypecategory"));
					
					// Lexicons are grouped by category. The put is what registers a newly created
					// list; putting an existing list again changes nothing.
					if(lexiconMap.containsKey(lexicon.getCategory())) {
						lexiconList = lexiconMap.get(lexicon.getCategory());
					} else {
						lexiconList = new ArrayList<>();
					}
					lexiconList.add(lexicon);
					lexiconMap.put(lexicon.getCategory(), lexiconList);
				}
			}
		}
		return lexiconMap;
	}
}
