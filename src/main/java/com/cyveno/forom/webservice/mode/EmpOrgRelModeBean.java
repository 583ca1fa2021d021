/*
 * Plain mutable holder linking a member number to a numeric organisation number, with domain,
 * container and staff numbers and an effective and ineffective date. It has no logic, so every
 * value is stored and returned exactly as given.
 */
package com.cyveno.forom.webservice.mode;

import java.util.Date;

public class EmpOrgRelModeBean {
	private long authStaff;
	/**
	 * Both Date fields are held by reference, so changing a returned Date changes the bean too.
	 */
	private Date ineffDate;
	private long domainNo;
	private long containerNo;
	private Date effDate;
	private String memberNo;
	/**
	 * A long here, while OrgHVModeBean keeps org_no as a String.
	 */
	private long orgNo;
	public long getAuthStaff() {
		return authStaff;
	}
	public long getContainerNo() {
		return containerNo;
	}
	public long getDomainNo() {
		return domainNo;
	}
	public Date getEffDate() {
		return effDate;
	}
	public Date getIneffDate() {
		return ineffDate;
	}
	public String getMemberNo() {
		return memberNo;
	}
	public long getOrgNo() {
		return orgNo;
	}
	public void setAuthStaff(long authStaff) {
		this.authStaff = authStaff;
	}
	public void setContainerNo(long containerNo) {
		this.containerNo = containerNo;
	}
	public void setDomainNo(long domainNo) {
		this.domainNo = domainNo;
	}
	public void setEffDate(Date effDate) {
		this.effDate = effDate;
	}
	public void setIneffDate(Date ineffDate) {
		this.ineffDate = ineffDate;
	}
	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}
	public void setOrgNo(long orgNo) {
		this.orgNo = orgNo;
	}
}
