/*
 * Sends a reload request for one domain's organizations to Global.ORG_RELOAD_URL over HTTP and
 * prints the reply; main runs it once for domain 100.
 */
package com.cyveno.forom.webservice.impl;

import com.cyveno.forom.webservice.BaseService;
import com.cyveno.forom.webservice.Global;
import com.cyveno.forom.webservice.HttpUtil;
import com.cyveno.pub.base.AppException;

/**
 * 若是需要清理缓存，使用新的http的方式，该服务器不在缓存服务器中<br>
 *
 */
public class OrgBeanByHttp extends BaseService{

	
	/**
	 * 通过http重新加载指定域的机构
	 * @param domainNo
	 * @throws AppException
	 */
	public synchronized void reloadOrg(int domainNo) throws AppException{
		// domainNo is appended directly to the URL string.
		System.out.println(HttpUtil.getJson(Global.ORG_RELOAD_URL+domainNo));
	}
	
	public static void main(String []arg) {
		
		try {
			OrgBeanByHttp os = new OrgBeanByHttp();
			os.reloadOrg(100);
		} catch (AppException e) {
			e.printStackTrace();
		}
	}
}
