/*
 * onQueryResult has an empty body; overriding it receives result and id.
 */
package com.quararex.youni.sdk;

public class QueryListener{
	
	public void onQueryResult(String resultJson, long callbackId){
		
	}

}
