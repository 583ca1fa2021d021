/*
 * Decides whether a tree node passes an authority check: the organisation number is read from one
 * of three node shapes and accepted when the auth string was "all" or the parsed map holds a
 * non-null value for it.
 */
package com.cyveno.forom.webservice.mode;

import com.cyveno.forom.webservice.impl.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class AuthTreeFilter implements TreeFilter {
	private boolean isAll=false;
	private Map authMap=new HashMap();
	public AuthTreeFilter(String auth){
		if("all".equals(auth)){
			isAll=true;
		}else if(auth.length()>0){
			authMap=StringUtil.getStringMap(auth, ",");
		}
	}
	public boolean filter(Object obj) {
		String orgNo="";
		if(obj!=null&&obj instanceof OrgHVModeBean){
			OrgHVModeBean bean=(OrgHVModeBean)obj;
			orgNo=bean.getOrg_no();
		}else if(obj!=null&&obj instanceof Map){
			Map bean =(Map)obj;
			orgNo=bean.get("org_no")+"";
		}else if(obj!=null&&obj instanceof OrgModeBean){
			OrgModeBean bean=(OrgModeBean)obj;
			orgNo=bean.getOrgNo()+"";
		}
		// Checked only after extraction, so with "all" any object passes, even null or of another
		// type.
		if(this.isAll){
			return true;
		}
		if(this.authMap.get(orgNo)==null){
			return false;
		}
		return true;
	}

}
