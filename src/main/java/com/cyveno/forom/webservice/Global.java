/*
 * Holds the organization service URLs, built once from a value in t_sys_variables when init is
 * called with an open connection; until then each URL is an empty string.
 */
package com.cyveno.forom.webservice;

import java.sql.Connection;

public class Global {
	
    /* 
     * 根据数据参数获取url地址 
     */ 
	private static String ORG_URL = "";
	static boolean isLoad = false;
	
	public static void init(Connection conn) {
		// isLoad is set only after every URL is built, so a failed query leaves it false and the
		// next init call tries again.
		if(!isLoad) {
			try {
				String sql = "select value from t_sys_variables where signs = 'org_service_url' and groups = 'forom'";
				ORG_URL = DBTools.getSimpPreStmt(sql, null, conn).get("value")+"";
				// Each URL ends with an open orgno= or domainNo= parameter, and the caller appends
				// the value.
				ORG_INFO_URL = ORG_URL + "/forom/getway/orgstruct.do?type=40&orgno=";
				ORG_MGR_URL = ORG_URL + "/forom/getway/orgstruct.do?type=42&orgno=";
				ORG_LEADER_URL = ORG_URL + "/forom/getway/orgstruct.do?type=41&orgno=";
				ORG_LEADER_DIM_URL = ORG_URL + "/forom/getway/orgstruct.do?type=43&orgno=";
				ORG_RELOAD_URL = ORG_URL + "/forom/orgAdmin/reload.asp?domainNo=";
				isLoad = true;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	
	public static String ORG_INFO_URL = "";
	public static String ORG_MGR_URL = "";
	public static String ORG_LEADER_URL = "";
	public static String ORG_LEADER_DIM_URL = "";
	public static String ORG_RELOAD_URL = "";
}
