/*
 * onEvent has an empty body, so calling it has no effect unless overridden.
 */
package com.quararex.youni.sdk;

public class BaseCallback{
	
	public void onEvent(){
		
	}

}
