package com.cyveno.forom.webservice.mode;

import com.cyveno.forom.entity.bean.OrgStructureBeanKey;

/**
 * A tab_org_structure row with its comma-joined path.
 */
public class OrgStruModeBean extends OrgStructureBeanKey {
	private String paths;
	public String getPaths() {
		return paths;
	}
	public void setPaths(String paths) {
		this.paths = paths;
	}
}
