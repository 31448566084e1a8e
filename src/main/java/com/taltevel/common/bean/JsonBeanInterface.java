/*
 * Beans convert to a JSONObject, and JsonCreator rebuilds a bean from one.
 */
package com.taltevel.common.bean;

import org.json.JSONObject;

public interface JsonBeanInterface {

	 public JSONObject toJson();
	 
	 public static interface JsonCreator<T>{
		 
		 public T fromJson(JSONObject jo);
		 
	 }
}
