/*
 * Unchecked exception for JSON parsing failures, made from a message or wrapping a JSONException.
 */
package com.taltevel.common.bean;

import org.json.JSONException;

public class JSONParseException extends RuntimeException{

	private static final long serialVersionUID = 7139477624946318313L;
	
	public JSONParseException(String detailMessage){
		super(detailMessage);
	}
	
	public JSONParseException(JSONException e){
		super(e);
	}
	
}
