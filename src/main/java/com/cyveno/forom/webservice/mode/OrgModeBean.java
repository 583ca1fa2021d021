/*
 * Plain data holder in which every getter and setter only copies its field; the one piece of
 * logic, getLeaderByDim, searches the leaders array by dimension.
 */
package com.cyveno.forom.webservice.mode;

import java.sql.Timestamp;

/**
 * An organisation: a tab_org or view_org_info row, its current parent relation (root,
 * uperBeginTime, uperEndTime) and its leaders. Numbers are long, and each setter has one form
 * only, because SetBean keeps the last overload it sees.
 */
public class OrgModeBean {
	private long orgNo;
	private String orgName;
	private String shortName;
	private String account;
	private long dimNo;
	private long domainNo;
	/**
	 * Headcount limit; the tests pass -1 for orgs that take any number of members and 1 for an org
	 * that refuses a second member.
	 */
	private long limit;
	/**
	 * Parent org number; DbTestCase passes 0 here to create a domain's root org.
	 */
	private long root;
	private long typeno;
	private long category;
	private long orderNo;
	private Timestamp beginTime;
	private Timestamp endTime;
	private String operator;
	private Timestamp operDate;
	/**
	 * Path text; in tab_org_structure the tests find values such as "null,12" for a child of the
	 * root, with numbers joined by commas from the top down.
	 */
	private String paths;
	private Timestamp uperBeginTime;
	private Timestamp uperEndTime;
	/**
	 * Number of the org that leads this one; OrgServiceTest expects getBean to fill it, and
	 * expects updateOrg to end the old leader relation and open one to the new value.
	 */
	private long leader;
	/**
	 * Per-dimension leaders read by getLeaderByDim; the field may be null.
	 */
	private LeaderBean[] leaders;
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
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public long getDimNo() {
		return dimNo;
	}
	public void setDimNo(long dimNo) {
		this.dimNo = dimNo;
	}
	public long getDomainNo() {
		return domainNo;
	}
	public void setDomainNo(long domainNo) {
		this.domainNo = domainNo;
	}
	public long getLimit() {
		return limit;
	}
	public void setLimit(long limit) {
		this.limit = limit;
	}
	public long getRoot() {
		return root;
	}
	public void setRoot(long root) {
		this.root = root;
	}
	public long getTypeno() {
		return typeno;
	}
	public void setTypeno(long typeno) {
		this.typeno = typeno;
	}
	public long getCategory() {
		return category;
	}
	public void setCategory(long category) {
		this.category = category;
	}
	public long getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(long orderNo) {
		this.orderNo = orderNo;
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
	public String getPaths() {
		return paths;
	}
	public void setPaths(String paths) {
		this.paths = paths;
	}
	public Timestamp getUperBeginTime() {
		return uperBeginTime;
	}
	public void setUperBeginTime(Timestamp uperBeginTime) {
		this.uperBeginTime = uperBeginTime;
	}
	public Timestamp getUperEndTime() {
		return uperEndTime;
	}
	public void setUperEndTime(Timestamp uperEndTime) {
		this.uperEndTime = uperEndTime;
	}
	public long getLeader() {
		return leader;
	}
	public void setLeader(long leader) {
		this.leader = leader;
	}
	public LeaderBean[] getLeaders() {
		return leaders;
	}
	public void setLeaders(LeaderBean[] leaders) {
		this.leaders = leaders;
	}
	/**
	 * The leader of the given dimension, or 0 when there is none.
	 */
	public int getLeaderByDim(int dimNo) {
		// A null array counts as empty and gives 0; otherwise the first entry whose dimension
		// equals dimNo wins, so a later entry for the same dimension is never returned.
		for (int i = 0; leaders != null && i < leaders.length; i++) {
			if (leaders[i].getDimNo() == dimNo) {
				return leaders[i].getLeaderNo();
			}
		}
		return 0;
	}
}
