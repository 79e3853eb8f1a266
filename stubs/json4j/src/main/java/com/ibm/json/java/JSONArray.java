// Stand-in for the app server's JSON array type: an ArrayList whose elements are the values
// JSONObject.parse produces (JSONObject, JSONArray, String, Long, Double, Boolean, null).
package com.ibm.json.java;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    /** The JSON text of this array. */
    @Override
    public String toString() {
        return JSONObject.toOrg(this).toString();
    }
}
