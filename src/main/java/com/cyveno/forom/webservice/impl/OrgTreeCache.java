/*
 * Caches each domain's organizations in CacheMgr under two keys: domain+"orgMap", mapping org
 * number to bean, and domain+"domainHashMap", mapping a parent key to a comma-separated child list
 * sorted by order number. A cache miss in getBean or getAllSubOrg calls ensureNewData, which
 * reloads both entries from view_org_info for that domain. getAllSubOrg turns the stored child
 * list into beans through getBean, so both entries must come from the same load.
 */
package com.cyveno.forom.webservice.impl;

import com.cyveno.forom.webservice.CacheMgr;
import com.cyveno.forom.webservice.DBTools;
import com.cyveno.forom.webservice.FieldInfo;
import com.cyveno.forom.webservice.mode.OrgModeBean;
import com.cyveno.pub.base.AppException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class OrgTreeCache{
	
	@SuppressWarnings("all")
	private static void ensureNewData(int domain_no, Connection connection) throws AppException{
		Map<String, OrgModeBean> orgMap = new HashMap<String, OrgModeBean>();
		HashMap<String, String> domainHashMap = new HashMap<String, String>();
		// Old entries are removed before the query, so if the load throws, both keys stay absent
		// and the next call loads again.
		CacheMgr.remove(domain_no+"orgMap");
		CacheMgr.remove(domain_no+"domainHashMap");
		String sql = "select * from view_org_info where domain_no = ?  ";
		FieldInfo info = new FieldInfo();
		info.putFiled("domain_no",FieldInfo.INT,domain_no);
		long time = System.currentTimeMillis();
		Object[] obj = DBTools.getMorePreStmt(sql, info, new OrgModeBean(), connection);
		if(obj != null && obj.length > 0){
			for(int i=0;i<obj.length;i++){
				OrgModeBean bean = (OrgModeBean)obj[i];
				orgMap.put(bean.getOrgNo()+"", bean);
				// Children are grouped by the bean's root value; for example, org 5 (root 0, order
				// 2) and org 7 (root 0, order 1) build "0" -> "5_2,7_1".
				ct(domainHashMap, bean.getDomainNo()+"", bean.getRoot()+"", bean.getOrgNo()+"", bean.getOrderNo()+"");
			}
		}
		// Sorting turns "5_2,7_1" into "7,5": the order suffixes are dropped and the children are
		// listed by ascending order_no.
		domainHashMap = sortMap(domainHashMap);
		System.out.println("===dates===="+(System.currentTimeMillis()-time));
				
		CacheMgr.put(domain_no+"orgMap", orgMap);//放入
		CacheMgr.put(domain_no+"domainHashMap", domainHashMap);//放入
	}
	
	public static OrgModeBean getBean(int domainNo, int orgNo,Connection connection) throws AppException{
		Map<String, OrgModeBean> orgMap = new HashMap<String, OrgModeBean>();

		
		Object obj = CacheMgr.get(domainNo+"orgMap");
		if(obj != null){
			orgMap = (HashMap<String, OrgModeBean>)obj;
		}else{
			// On a miss the domain is reloaded and the cache is read again; if the entry is still
			// absent, the empty map makes the result null, the same as for an unknown orgNo.
			ensureNewData(domainNo,connection);
			obj = CacheMgr.get(domainNo+"orgMap");
			if(obj != null){
				orgMap = (HashMap<String, OrgModeBean>)obj;
			}
		}
		return orgMap.get(String.valueOf(orgNo));
	}

	public static OrgModeBean getRootOrg(int domainNo, Connection connection)
			throws AppException {
		// Top-level organizations are stored under key "0", so the first one after sorting, the
		// lowest order_no, is returned; an empty domain raises AppException.
		ArrayList<OrgModeBean> list = getAllSubOrg(domainNo,0,connection);
		if(list != null && list.size() > 0){
			return list.get(0);
		}
		throw new AppException("该域无组织");
	}
	
	@SuppressWarnings("all")
	public static ArrayList<OrgModeBean> getAllSubOrg(int domainNo,int orgNo,Connection connection) throws AppException{
		HashMap<String, String> domainHashMap = new HashMap<String, String>();
		Object obj = CacheMgr.get(domainNo+"domainHashMap");
		if(obj != null){
			domainHashMap = (HashMap<String, String>)obj;
		}else{
			ensureNewData(domainNo,connection);
			obj = CacheMgr.get(domainNo+"domainHashMap");
			if(obj != null){
				domainHashMap = (HashMap<String, String>)obj;
			}
		}		
		// An orgNo with no children has no key, so sta receives null and returns an empty list.
		return sta(domainNo,domainHashMap.get(String.valueOf(orgNo)),connection);
	}
				
	/**
	 * 将 value_order 追加到 key 对应的逗号分隔列表中
	 */
	private static Map ct(HashMap<String, String> map,String pKey,String key,String value, String order){
		//domainNo, root, orgNo,order_no
		value= value + "_"+order;
		if(map.get(key) != null){
			String temp = map.get(key);
			temp = temp + "," + value;
			map.put(key,temp);
		}else{
			map.put(key,value);
		}		
		return map;		
	}	
		
	/**
	 * 按照order进行排序，每个key后面的value是其下级组织列表
	 */
	private static HashMap<String, String> sortMap(HashMap<String, String> smap){
		Iterator itr = smap.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry entry = (Map.Entry)itr.next();
			String value = (String)entry.getValue();
			value = sort(value);		
			entry.setValue(value);
		}
		return smap;
	}
	
	/**
	 * 按order_no重新排序。
	 * 传递过来的是逗号分隔的 orgNo_order_no
	 */
	private static String sort(String str){
		String retStr = str;
		try {
			String[] strs = StringUtil.getStringArray(str,",");
			// A single entry skips OrgSort and only has its "_order" suffix cut off; any exception
			// is printed and the input string is returned unchanged.
			if(strs.length <= 1){
				str = str.substring(0,str.indexOf("_"));	
				return str;
			}		

			OrgSort[] os = new OrgSort[strs.length];
			
			for(int i=0;i < strs.length ; i++){
				os[i] = new OrgSort(strs[i]);
			}
		
	    	java.util.Arrays.sort(os); 
			retStr = "";
			for(int i=0;i < os.length ; i++){
				if(i+1 < os.length){
	    			retStr = retStr+os[i].getKey()+",";
	    		}else{
	    			retStr = retStr+os[i].getKey();
	    		}		
			}	
			return retStr;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retStr;		
	}
		
		
		/**
		 * 内部用于，在某个组织下面获取所有直接下级组织
		 * 并且是按照order升序排列
		 * 字符串str 排好序的组织用逗号分隔
		 * @return
		 */
		@SuppressWarnings("all")
		private static ArrayList<OrgModeBean> sta(int domain_no,String strs,Connection connection) throws AppException {
   
    		ArrayList<OrgModeBean> array = new ArrayList<OrgModeBean>();
    		if(strs ==  null){
    			strs = "";
    		}
			strs = strs.trim();
		   	// Each token is an org number, and a number not found in orgMap adds null to the list.
		   	StringTokenizer t =  new StringTokenizer(strs, ","); 
			while(t.hasMoreTokens()){
		        String token = t.nextToken().trim(); 
		        array.add(getBean(domain_no,Integer.valueOf(token).intValue(),connection));
		    }
		    return array;	 
		}
	
}
