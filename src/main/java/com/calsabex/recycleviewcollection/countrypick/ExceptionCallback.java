/*
 * Abstract callback that receives I/O failures and JSON failures through separate methods.
 */
package com.calsabex.recycleviewcollection.countrypick;

import java.io.IOException;

import org.json.JSONException;

public abstract class ExceptionCallback {

	public abstract void onIOException(IOException e);
	
	public abstract void onJSONException(JSONException e);
	
}
