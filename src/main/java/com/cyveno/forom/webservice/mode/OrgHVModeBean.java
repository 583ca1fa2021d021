/*
 * Holds one organisation tree node with every attribute as a String and no logic. AuthTreeFilter
 * reads org_no from it and AuthTreePathsFilter reads paths, so those two fields alone decide
 * whether a node of this type passes either filter.
 */
package com.cyveno.forom.webservice.mode;

public class OrgHVModeBean {
	/**
	 * AuthTreeFilter compares this text as-is against its map keys, so formatting must match
	 * exactly.
	 */
	private String org_no;
	private String org_name;
	private String pid;
	/**
	 * AuthTreePathsFilter splits this on commas and checks its shorter prefixes as parent
	 * organisations; null stays null.
	 */
	private String paths;
	private String otype;
	private String domain_no;
	private String order_no;
	private String dim_no;
	private String product_no;
	private String typeno;
	public String getDim_no() {
		return dim_no;
	}
	public void setDim_no(String dim_no) {
		this.dim_no = dim_no;
	}
	public String getDomain_no() {
		return domain_no;
	}
	public void setDomain_no(String domain_no) {
		this.domain_no = domain_no;
	}
	public String getOrder_no() {
		return order_no;
	}
	public void setOrder_no(String order_no) {
		this.order_no = order_no;
	}
	public String getOrg_name() {
		return org_name;
	}
	public void setOrg_name(String org_name) {
		this.org_name = org_name;
	}
	public String getOrg_no() {
		return org_no;
	}
	public void setOrg_no(String org_no) {
		this.org_no = org_no;
	}
	public String getOtype() {
		return otype;
	}
	public void setOtype(String otype) {
		this.otype = otype;
	}
	public String getPaths() {
		return paths;
	}
	public void setPaths(String paths) {
		this.paths = paths;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getProduct_no() {
		return product_no;
	}
	public void setProduct_no(String product_no) {
		this.product_no = product_no;
	}
	public String getTypeno() {
		return typeno;
	}
	public void setTypeno(String typeno) {
		this.typeno = typeno;
	}
	
	
}
