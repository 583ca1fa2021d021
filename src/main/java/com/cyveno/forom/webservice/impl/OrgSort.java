/*
 * Wraps an "orgNo_orderNo" string so that an array of these can be sorted by Arrays.sort in
 * ascending order number, keeping the org number as a string key.
 */
package com.cyveno.forom.webservice.impl;

/**
 * organize sort!
 */
public class OrgSort implements Comparable {
    private String key = "";
    private int sort = 0;
    /**
     * 传递过来的是orgNo 和 order_no orgNo_order_no
     * 以后要做排序
     * 需转成int数组
     * @param key
     */
    public OrgSort(String key) {
       // For example, "12_3" gives key "12" and sort 3.
       int[] s = StringUtil.getIntArray(key,"_");
       this.key = s[0]+"";
       this.sort = s[1];
    }

	public int compareTo(Object o) {
		return this.sort - ((OrgSort)o).getSort();		
	}
	
	public String getKey() {
		return key;
	}
	public int getSort() {
		return sort;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}

}
