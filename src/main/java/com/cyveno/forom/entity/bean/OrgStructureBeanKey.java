package com.cyveno.forom.entity.bean;

import java.sql.Timestamp;

/**
 * Key of a tab_org_structure row: org, parent and the relation's begin time.
 */
public class OrgStructureBeanKey {
	private long orgNo;
	private long pid;
	private Timestamp beginTime;

	public long getOrgNo() {
		return orgNo;
	}
	public void setOrgNo(long orgNo) {
		this.orgNo = orgNo;
	}
	public long getPid() {
		return pid;
	}
	public void setPid(long pid) {
		this.pid = pid;
	}
	public Timestamp getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(Timestamp beginTime) {
		this.beginTime = beginTime;
	}
}
