/*
 * Data holder for a virtual organisation; every member is a plain getter or setter, with numbers
 * as long and times as Timestamp.
 */
package com.cyveno.forom.webservice.mode;

import java.sql.Timestamp;

/**
 * A virtual organisation (tab_org_virtual); rootNo and rootName are its current parent.
 */
public class OrgVirtualBean {
	/**
	 * AuthsTest leaves this unset before OrgVirtualDAO.addOrg and takes the new number from the
	 * string that addOrg returns.
	 */
	private long orgNo;
	private String orgName;
	/**
	 * AuthsTest creates its virtual org with product 7 and passes "7" when it reads the history
	 * tree and the history permissions.
	 */
	private long productNo;
	private long domainNo;
	private Timestamp beginTime;
	private Timestamp endTime;
	private long relOrgNo;
	private String operator;
	private Timestamp operDate;
	/**
	 * Parent under which addOrg places the virtual org; in AuthsTest the virtual V appears as a
	 * child of P and is then granted through P.
	 */
	private long rootNo;
	private String rootName;
	public long getOrgNo() {
		return orgNo;
	}
	public void setOrgNo(long orgNo) {
		this.orgNo = orgNo;
	}
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public long getProductNo() {
		return productNo;
	}
	public void setProductNo(long productNo) {
		this.productNo = productNo;
	}
	public long getDomainNo() {
		return domainNo;
	}
	public void setDomainNo(long domainNo) {
		this.domainNo = domainNo;
	}
	public Timestamp getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(Timestamp beginTime) {
		this.beginTime = beginTime;
	}
	public Timestamp getEndTime() {
		return endTime;
	}
	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}
	public long getRelOrgNo() {
		return relOrgNo;
	}
	public void setRelOrgNo(long relOrgNo) {
		this.relOrgNo = relOrgNo;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public Timestamp getOperDate() {
		return operDate;
	}
	public void setOperDate(Timestamp operDate) {
		this.operDate = operDate;
	}
	public long getRootNo() {
		return rootNo;
	}
	public void setRootNo(long rootNo) {
		this.rootNo = rootNo;
	}
	public String getRootName() {
		return rootName;
	}
	public void setRootName(String rootName) {
		this.rootName = rootName;
	}
}
