/*
 * Fetches every lexicon from a REST endpoint whose URL is looked up under the GET_LEXICON_ALL key,
 * calling it with the JWT taken from the incoming request. It turns each returned model into a
 * Lexicon object and groups the objects by category.
 */
package com.ibm.sifs.voice.services.util;

import com.ibm.sifs.services.client.SIFSRestClient;
import com.ibm.sifs.services.common.integration.IntegrationURIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.voice.services.pojo.Lexicon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMSService {



	private static final String CLASS_NAME = RMSService.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	public static Map<String,List<Lexicon>> getAllLexicons(HttpServletRequest request){
		LOG.entering(CLASS_NAME, "getAllLexicons");
		Map<String,List<Lexicon>> lexiconMap = new HashMap<String,List<Lexicon>>();
		String url = IntegrationURIManager.getValue("GET_LEXICON_ALL");
		// A missing URL or a null response leaves the map empty, so callers get an empty map in
		// those cases rather than a failure.
		if(url != null){
			String response = SIFSRestClient.invokeGET(SIUtil.getJWTToken(request), url.trim(), null);
			if(response != null){
				List<Lexicon> lexiconList = null;
				JSONObject jsonObject = new JSONObject(response);
				JSONArray lexiconJSONArray = jsonObject.getJSONArray("models");
				for(int i = 0; i < lexiconJSONArray.length(); i++) {
					JSONObject lexiconJSON = (JSONObject) lexiconJSONArray.get(i);
					Lexicon lexicon = new Lexicon();
					// The id arrives as a JSON integer and is widened to Long for the Lexicon.
					lexicon.setId(Long.valueOf(((Integer)lexiconJSON.get("entitytypeid")).intValue()));
					lexicon.setName(lexiconJSON.getString("entitytypename"));
					lexicon.setDescription(lexiconJSON.getString("entitytypedesc"));
					lexicon.setColorCode(lexiconJSON.getString("entitycolorcode"));
					lexicon.setCategory(lexiconJSON.getString("entitytypecategory"));
					// Entries that share a category are appended to one list; for example, two
					// models with category X yield a single key X mapping to a list of both, in
					// response order.
					if(lexiconMap.containsKey(lexicon.getCategory())){
						lexiconList = lexiconMap.get(lexicon.getCategory());
					}else{
						lexiconList = new ArrayList<Lexicon>();
					}
					lexiconList.add(lexicon);
					lexiconMap.put(lexicon.getCategory(), lexiconList); 
					
				}
			}

		}
		return lexiconMap;
	}
}
