/*
 * Collects bind parameters for a prepared statement as a flat list of alternating type code and
 * string value, and carries a row limit. Callers add entries in the same order as the statement's
 * placeholders.
 */
package com.cyveno.forom.webservice;

import java.util.ArrayList;
import java.util.List;

public class FieldInfo {
	/**
	 * Type codes are strings, and aliases share a code: TEXT equals LONGVARCHAR, and DATETIME
	 * equals TIMESTAMP.
	 */
	public static final String INT = "0";
	public static final String LONG = "1";
	public static final String VARCHAR = "2";
	public static final String LONGVARCHAR = "3";
	public static final String TEXT = "3";
	public static final String TIMESTAMP = "4";
	public static final String DATETIME = "4";
	public static final String DATE = "5";
	
	private List filedValue  = new ArrayList();
	private int retRows = 10000;
	
	public FieldInfo() {}
	
	public FieldInfo(int retRows) {
		// A zero or negative limit falls back to the default of 10000.
		this.retRows = retRows <= 0 ? 10000 : retRows;
	}
	
	/**
	 * @return the retRows
	 */
	public int getRetRows() {
		return retRows;
	}

	/**
	 * @param retRows the retRows to set
	 */
	public void setRetRows(int retRows) {
		this.retRows = retRows;
	}

	/**
	 * @return the filedValue
	 */
	public List getFiledValue() {
		return filedValue;
	}

	/**
	 * @param filedValue the filedValue to set
	 */
	public void setFiledValue(List filedValue) {
		this.filedValue = filedValue;
	}

	/**
	 * The field name is not stored; each call appends two elements, type then value, so only
	 * position ties a value to its placeholder.
	 */
	public void putFiled(String filed,String type,String value){
		filedValue.add(type);
		filedValue.add(value);
	}
	public void putFiled(String filed,String type,int value){
		filedValue.add(type);
		filedValue.add(String.valueOf(value));
	}
	public void putFiled(String filed,String type,Object value){
		filedValue.add(type);
		filedValue.add(String.valueOf(value));
	}

}
