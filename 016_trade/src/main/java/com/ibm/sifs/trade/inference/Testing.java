/*
 * Helpers around risk models: they quote indicator codes into comma-separated text, build a fixed
 * two-rule model and compare indicator scores against a model's indicator map. main runs only the
 * score comparison, with fixed sample values.
 */
package com.ibm.sifs.trade.inference;

import com.ibm.sifs.trade.framework.types.Metadata;
import com.ibm.sifs.trade.framework.types.RiskModel;
import com.ibm.sifs.trade.framework.types.Rule;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Testing {

	/**
	 * Joins the map's keys as single-quoted, comma-separated text in HashMap iteration order, so
	 * keys RD17 and RD18 give "'RD17','RD18'" in either order. An empty map returns null.
	 */
	public String getRiskIndicators(HashMap<String,String> indicators)
	{
		Map map = indicators;
	    Iterator entries = map.entrySet().iterator();
	    String result = null;	    
	    while (entries.hasNext()) {
	        Map.Entry entry = (Map.Entry) entries.next();
	        String key = (String)entry.getKey();
	        if(result != null && result.length() != 0)
        	{
        		result += ("," +"'"+key+"'");
        	}else
            {
        		result = "'"+key+"'";
            }
	    }	    
	    return result;
	}
	
	/**
	 * modelName is not used. Every call returns the same model: two rules on RD17 and RD18, "side
	 * != side" and "date_time - date_time", with RD17 through RD20 all marked mandatory.
	 */
	public RiskModel getModel(String modelName) {		
		
		String jPath = modelName;
		RiskModel r1 = new RiskModel(); 
		Metadata m1 = new Metadata();
    	m1.setModelName ("Spoofing");		
    	m1.setApplyDecay(true);
    	m1.setDetectionWindow ("10 minutes");
		
		ArrayList<Rule> rRules = new ArrayList<Rule>(); 
		
		Rule rl1 = new Rule();
		String[] ind1 = {"RD17","RD18"};
		rl1.setIndicators(ind1);    	
    	rl1.setlHS("side");
    	rl1.setOperator ("!=");
    	rl1.setrHS("side");
    	
    	Rule rl2 = new Rule();
    	rRules.add(rl1);
    	String [] ind2 = {"RD17","RD18"};
    	rl2.setIndicators(ind2);
    	rl2.setlHS("date_time");
    	rl2.setOperator ("-");
    	rl2.setrHS("date_time");
		
		rRules.add(rl2);
		
		m1.setRules (rRules);
		    	  
    	HashMap<String,Boolean> allInd = new HashMap<String,Boolean>();  
		allInd.put("RD17", true);  
		allInd.put("RD18", true); 
		allInd.put("RD19", true);
		allInd.put("RD20", true);
	
		r1.setConfig(allInd);
		r1.setMetadata(m1);
    
		return r1;
	}
	
	
	public static void main(String[] args) throws ParseException  {
	
		Testing t = new Testing();
		
		HashMap<String,Boolean> allInd = new HashMap<String,Boolean>();  
		
		allInd.put("RD19", true);  
		allInd.put("RD18", true);  
		allInd.put("RD17", true);
		allInd.put("RD20", true);
		
		HashMap<String,Double> hScore = new HashMap<String,Double>();
		hScore.put("RD17",0.7310585786300049);
		hScore.put("RD18",0.5378520726106641);
		hScore.put("RD19",0.85);
		hScore.put("RD20",0.85);
		
		Boolean result;
		result = t.sendToInferenceEngine(hScore,allInd);
		
		System.out.println(result);
    }

	public boolean evaluate(Rule iRule, String data) {
		
		String [] indicators = iRule.getIndicators();
		

		String sqlQuery1 = "select RISK_INDICATOR_ID, SIDE from DatasourceWindow where DatasourceWindow = '"+indicators[0]+"'";
		String sqlQuery2 = "select RISK_INDICATOR_ID, SIDE from DatasourceWindow where DatasourceWindow = '"+indicators[1]+"'"; 
		
		return false;
	}
	
	
	
	/**
	 * The key order follows the HashMap and is not sorted.
	 */
	public String[] getAllRiskIndicators(HashMap<String,String> indicators) {		
		String[] result = indicators.keySet().toArray(new String[0]);	    
	    return result;
	}
		
		
	/**
	 * Quotes the codes the same way as getRiskIndicators but keeps array order, so {"RD17","RD18"}
	 * gives "'RD17','RD18'". An empty array returns null.
	 */
	public String buildRiskIndicatorList(String [] riskIndicatorIDs)
	{
		String rIStr =  null;
		
		for (int k = 0; k < riskIndicatorIDs.length; k++)
		{
			String key = riskIndicatorIDs[k];
			
			if(rIStr != null)
	    	{
				rIStr += (","+"'"+key+"'");
	    	}else
	        {
	        	rIStr = "'"+key+"'";
	        }
		}
		
		
		return rIStr;
	}
	
	
	/**
	 * Looks up every model key in the score map. A key with no score makes get return null, and
	 * the equals call then throws NullPointerException, which is caught to give false. Otherwise
	 * the loop ends and result is set to true, so main's data, which covers all four keys, prints
	 * true.
	 */
	private boolean sendToInferenceEngine(HashMap<String, Double> riskIndicators, HashMap<String, Boolean> riskModel) {
		
		Boolean result = false;
		
		try
		{
			for (String k: riskModel.keySet())
			{
				System.out.println("Risk indicators in data"+riskIndicators.get(k));
				System.out.println("Risk indicators in model"+riskModel.get(k));
				if(!riskIndicators.get(k).equals(riskModel.get(k)))
				{
					result=false;						
				}
			}
			
			result = true;
			
		}catch (NullPointerException np)
		{
			// a model indicator missing from the data
			result = false;
		}
			
		return result;
	}

}
