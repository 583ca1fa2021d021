/*
 * Data holder for a virtual structure row: the org, parent and begin-time key inherited from
 * OrgStructureBeanKey, plus the parent's name and an end time.
 */
package com.cyveno.forom.webservice.mode;

import com.cyveno.forom.entity.bean.OrgStructureBeanKey;
import java.sql.Timestamp;

/**
 * A tab_org_structure_virtual row, with pname the parent's name.
 */
public class OrgStructureVirtualBean extends OrgStructureBeanKey {
	private String pname;
	private Timestamp endTime;
	public String getPname() {
		return pname;
	}
	public void setPname(String pname) {
		this.pname = pname;
	}
	public Timestamp getEndTime() {
		return endTime;
	}
	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}
}
