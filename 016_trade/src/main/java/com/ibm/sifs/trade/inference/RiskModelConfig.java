/*
 * Loads a JSON document of risk models once, at construction, and turns its entries into RiskModel
 * objects when asked. The constructor reads the file into riskModelStr and sets isConfig only if
 * the read does not throw, so callers check configAvailable before parsing. getAllRiskModels and
 * getRiskModels parse the "risk_models" array again on every call. They hand each element to
 * extractRiskModel, which decodes the nested "metadata" string through extractMetadata and
 * extractRule, then sorts the "nodes" into indicator maps by category. The two getters differ only
 * in returning a mutable ArrayList or an unmodifiable List.
 */
package com.ibm.sifs.trade.inference;

import com.ibm.sifs.trade.framework.types.Metadata;
import com.ibm.sifs.trade.framework.types.RiskModel;
import com.ibm.sifs.trade.framework.types.Rule;
import com.ibm.sifs.trade.inference.utils.Functions;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RiskModelConfig implements Serializable {
	
	/**
	 * Stays false if reading the file throws; it becomes true after any read that returns, even an
	 * empty one, so true does not promise that any models exist.
	 */
	private Boolean isConfig = false;
	private String riskModelStr = "";
	    
    static final transient Logger sifsLogger = LogManager.getLogger(RiskModelConfig.class);
    
    /**
	 * Loads the risk model configuration from the local risk model file.
	 * 
	 * @throws IOException
	 */

    RiskModelConfig() throws IOException
    {
    	// Any exception from the read is logged and swallowed, leaving isConfig false; callers
    	// learn of the failure only through configAvailable.
    	try
    	{
    		this.riskModelStr = Functions.convertJSONFileToString("/home/sifsuser/data/RiskModels.json");
    		
            // An empty file only logs an error, and the flow goes on, so isConfig still becomes
            // true.
            if (this.riskModelStr.length() == 0)
            {
                sifsLogger.error("SIINF0003E-No risk models available");
            }
            this.isConfig = true;
        }catch (Exception ex)
        {
            sifsLogger.error("SIINF0002E-Failed to retrive risk models from RMS");
        }
    }
    
    public boolean configAvailable()
    {
        return this.isConfig;
    }
       
    public static void main( String[] args )
    {
        try {
			RiskModelConfig r1 = new RiskModelConfig();
			ArrayList<RiskModel> temp = r1.getAllRiskModels();
			sifsLogger.info("No of RiskModels :"+ temp.size());
		} catch (IOException e) {
			e.printStackTrace();
		}
    } 
    
    /**
     * Expects an "Indicators" array and a "Rule" object with the string keys LHS, RHS and
     * Operator; a missing key makes getJSONArray or getString throw JSONException, which
     * extractMetadata catches.
     */
    private Rule extractRule(JSONObject rmRuleJO) {
		
		Rule rle = new Rule();   	
    	
    	sifsLogger.info("Indicators: "+rmRuleJO.getJSONArray("Indicators"));
		JSONArray rmRuleParticipants = rmRuleJO.getJSONArray("Indicators");

		if(rmRuleJO!= null)
		{
			// Both slots are filled only when exactly two indicators are given; otherwise they
			// stay null and the rule is still built, so ["RD17","RD18"] yields {"RD17","RD18"} and
			// a three-element array yields {null,null}.
			String[] ind = new String[2];
			if(rmRuleParticipants != null)
			{
				if(rmRuleParticipants.length() == 2)
				{
					sifsLogger.info("Indicator 1: "+rmRuleParticipants.get(0));
					sifsLogger.info("Indicator 2: "+rmRuleParticipants.get(1));
					ind[0] = rmRuleParticipants.get(0).toString();
					ind[1] = rmRuleParticipants.get(1).toString();
				}
			}else if (rmRuleParticipants == null)
			{
				sifsLogger.warn("SIINF0102W-Missing risk indicators in rule");
			}
			JSONObject rmRule = rmRuleJO.getJSONObject("Rule");
			
			rle.setIndicators(ind);
			rle.setlHS(rmRule.getString("LHS"));
			rle.setrHS(rmRule.getString("RHS"));
			rle.setOperator(rmRule.getString("Operator"));
		}
		
		return rle;		
	}
    
 /**
  * The scalar settings use opt getters, so a missing key falls back to "", false or 0 instead of
  * throwing.
  */
 private Metadata extractMetadata(JSONObject mDataJSON) {
    	
		
		Metadata rMetadata = new Metadata();
		
		rMetadata.setModelName(mDataJSON.optString("model_name"));
		rMetadata.setApplyDecay(mDataJSON.optBoolean("applyDecay"));
		rMetadata.setDetectionWindow(mDataJSON.optString("DetectionWindow"));
		rMetadata.setCommHistoryWindow(mDataJSON.optInt("commHistoryWindow"));
    	rMetadata.seteCommEvidenceRequired(mDataJSON.optBoolean("eCommEvidenceRequired"));
    	    	
    	if (mDataJSON.has("Rules"))
    	{
    		JSONArray rmRules = mDataJSON.optJSONArray("Rules");
    		ArrayList<Rule> rules = new ArrayList<Rule>();
    		// Rules are read in order, and the first entry that fails stops the loop. If the
    		// second of three rules lacks "Rule", only the first one is kept.
    		for (int k=0; k<rmRules.length(); k++)
    		{
    			try {
    				sifsLogger.info("Rules: "+rmRules.getString(k));
	    			JSONObject rmRuleJO = rmRules.getJSONObject(k);
	    			
	    			Rule rl = extractRule(rmRuleJO);
	    			if (rl!=null)
	    				rules.add(rl);
    			} catch (Exception E)
    			{
    				sifsLogger.warn("SIINF0001W-Invalid rule in the configuration");
    				break;
    			}
    		}
    		// When no rule parsed, setRules is never called and the Metadata keeps its rules
    		// unset.
    		if (rules.size() > 0)
    			rMetadata.setRules (rules);
    		
    		return rMetadata;
    	}else {
    		sifsLogger.warn("SIINF0005W-Missing rule in the configuration");
    		return rMetadata;
    	}
    }
    
    
    /**
     * "metadata" must be a JSON string that is parsed a second time. Each node needs the string
     * keys "category" and "lookupcode", or getString throws out of this method.
     */
    public RiskModel extractRiskModel(JSONObject jRModel)
    {
    	String mData = jRModel.getString("metadata");
		sifsLogger.info(mData);
		RiskModel rModel = new RiskModel();
		
		JSONObject mDataJSON = new JSONObject(mData);
		
		Metadata rMetadata = extractMetadata(mDataJSON);
		rModel.setMetadata(rMetadata);
	    
	    JSONArray rEvidence = jRModel.getJSONArray("nodes");
	    
		// allInd and mandatoryRiskIDs collect only nodes flagged mandatory, and a missing flag
		// reads as false. The category maps map every code to itself, so a repeated code collapses
		// to one entry.
		HashMap<String,Boolean> allInd = new HashMap<String,Boolean>();  
		
		HashMap<String, String> partyInd = new HashMap<String,String>();  
		HashMap<String, String> commInd = new HashMap<String,String>();  
		HashMap<String, String> tradeInd = new HashMap<String,String>(); 
		
		HashMap<Long, Boolean> mandatoryRiskIDs = new HashMap<Long,Boolean>();
		
		for(int j=0; j < rEvidence.length(); j++)
	    {
    		JSONObject re = rEvidence.getJSONObject(j);
    		sifsLogger.info("Lookup code :" +re.getString("lookupcode"));
    		String category = re.getString("category");
    		String riskIndicator = re.getString("lookupcode");
    		Boolean isMandatory = re.optBoolean("mandatory");
    		// optLong gives 0 when "id" is absent, so several such mandatory nodes share the key
    		// 0.
    		Long riskId = re.optLong("id");
    		if(isMandatory)
    		{
    			allInd.put(riskIndicator, isMandatory);
    			mandatoryRiskIDs.put(riskId, isMandatory);
    		}
    		
    		// Matching ignores case, so "Trade" reaches the trade map. An unknown category is only
    		// logged, and that node still counts toward the mandatory maps.
    		switch (category.toLowerCase())
    		{
    			case "trade": 	tradeInd.put(riskIndicator, riskIndicator);
    							break;
    			case "comm": commInd.put(riskIndicator, riskIndicator);
							break;
    			case "involved party risk": partyInd.put(riskIndicator, riskIndicator);
							break;
				default: 
					sifsLogger.warn("SIINF0101W-Invalid category tag");
					break;
    		}
	    }
		
		// Each setter runs only for a non-empty map, so a model with no mandatory nodes leaves its
		// config and mandatory IDs unset.
		if(allInd != null && allInd.size() > 0)
		{
			rModel.setConfig(allInd);
			rModel.setMandatoryRiskId(mandatoryRiskIDs);
		}
			
		if(tradeInd != null && tradeInd.size() > 0)
			rModel.setTradeRiskIndicator(tradeInd);
		
		if(commInd != null && commInd.size() > 0)
			rModel.setCommRiskIndicator(commInd);
		
		if(partyInd != null && partyInd.size() > 0)
			rModel.setPartyRiskIndicator(partyInd);
		
		return rModel;
    }

    /**
     * The "risk_models" array is copied through its string form before the loop. Each model also
     * keeps its own element's JSON text through setRiskModelJSONStr.
     */
    public ArrayList<RiskModel> getAllRiskModels()
    {
    	final String rm = "risk_models";
        JSONObject jobj = new JSONObject(this.riskModelStr);
        
        JSONArray jRModels = new JSONArray( jobj.getJSONArray(rm).toString() );
        sifsLogger.info("Name: "+ jobj.getString(rm) );
        sifsLogger.info("Number of Risk Models :"+ jRModels.length());
        
        ArrayList<RiskModel> riskModels = new ArrayList<RiskModel>();
        
        for(int i=0; i < jRModels.length(); i++)
        {
        	
        	JSONObject jRModel = jRModels.getJSONObject(i);
        	RiskModel rModel = extractRiskModel(jRModel);
        	//inference model shound contain original json string 
        	rModel.setRiskModelJSONStr(jRModel.toString());
        	if(rModel != null)
        		riskModels.add(rModel);
        	
        	sifsLogger.info("Keyword: "+ rModel.getMetadata().getDetectionWindow());
        }        
        return riskModels;
    }
    
   /**
    * Parses the same way as getAllRiskModels, but the list is wrapped unmodifiable: callers cannot
    * add or remove models, though each RiskModel still has its setters.
    */
   public List<RiskModel> getRiskModels()
    {
    	final String rm = "risk_models";
        JSONObject jobj = new JSONObject(this.riskModelStr);
        
        JSONArray jRModels = new JSONArray( jobj.getJSONArray(rm).toString() );
        sifsLogger.info("Name: "+ jobj.getString(rm) );
        sifsLogger.info("Number of Risk Models :"+ jRModels.length());
        
        List<RiskModel> riskModels = new ArrayList<RiskModel>();
        
        for(int i=0; i < jRModels.length(); i++)
        {
        	
        	JSONObject jRModel = jRModels.getJSONObject(i);
        	RiskModel rModel = extractRiskModel(jRModel);
        	//inference model shound contain original json string 
        	rModel.setRiskModelJSONStr(jRModel.toString());
        	if(rModel != null)
        		riskModels.add(rModel);
        	
        	sifsLogger.info("Keyword: "+ rModel.getMetadata().getDetectionWindow());
        }        
        return Collections.unmodifiableList(riskModels);
    }

}
