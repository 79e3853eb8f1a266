/*
 * Tests whether a sample request string fully matches a method-and-path pattern and prints the
 * outcome.
 */
package com.ibm.sifs.services.common.util;

public class Test {

	public static void main(String args[]){
		String restAPI = "GET_/surveillanceui/v1/index/search/indent=on&wt=json&q=doctype:comm AND commtext=2c2628a530113801c0028873237c9520255ca1f7&fq=((commtype:(e-mail or chat)) OR commchannel:(voice))&rows=30&start=0&sort=commstarttime desc";
		// The trailing (.)* accepts any remainder, so a match needs only the literal prefix before
		// it.
		String restAPIKey = "GET_/surveillanceui/v1/index/search/(.)*";
		if(restAPI.matches(restAPIKey)) System.out.println("Success");
		else System.out.println("Failuer");
	}
}
