/*
 * Builds, caches and queries an organization tree per domain and product that merges the current
 * structure, structure rows whose end time falls in a two-year window, and virtual structures.
 * getOrgCTree returns a cached OrgCTree or builds one, and its constructor runs three queries that
 * fill orgMap (org number to bean), paOrgMap (pid_orgno to bean) and tree (parent number to a
 * comma-separated child list). Child lists are first collected as orgno_order pairs, then sorted
 * and reduced to org numbers. The read methods (getTree, getAllDSubOrg, getAllSubOrg, getBean,
 * getPaths) only read these three maps.
 */
package com.cyveno.forom.webservice.impl;

import com.cyveno.forom.webservice.CacheMgr;
import com.cyveno.forom.webservice.DBTools;
import com.cyveno.forom.webservice.FieldInfo;
import com.cyveno.forom.webservice.mode.OrgHVModeBean;
import com.cyveno.forom.webservice.mode.TreeFilter;
import com.cyveno.forom.webservice.mode.TreeHelper;
import com.cyveno.pub.base.AppException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 包含虚拟树和历史数的ct获取
 *
 */
public class OrgAndVirHisTreeDAO {

	/**
	 * Trees are cached per domain and product. An exception, a failed query in createTree
	 * among them, returns null and caches nothing.
	 */
	public static OrgCTree getOrgCTree(Connection conn,String domainNo,String productNo) {

		try {
			// Both numbers go into the key, so each domain and product pair is built and cached
			// separately.
			String key = "OrgAndVirHisTreeDAO_" + domainNo +"_"+productNo;
			Object obj = CacheMgr.get(key);
			if (obj != null) {
				return (OrgCTree) obj;
			}
			// OrgCTree is an inner, non-static class, so an outer instance is needed to construct
			// it.
			OrgAndVirHisTreeDAO dao = new OrgAndVirHisTreeDAO();
			OrgCTree objt = dao.createOrgCTree(conn, domainNo,productNo);
			CacheMgr.put(key, objt);
			return objt;
		} catch (Exception ex) {
			return null;
		}

	}

	private OrgCTree createOrgCTree(Connection conn,String domainNo,String productNo) {
		return new OrgCTree(conn,domainNo,productNo);
	}

	/**
	 * 存放ct关系，key为pid_orgno ，value为 orghvmodebean
	 */
	public class OrgCTree {

		/**
		 * Filled only by the first query in createTree; a later row with the same org number
		 * replaces the earlier one.
		 */
		private Map<String, OrgHVModeBean> orgMap = new HashMap<String, OrgHVModeBean>();// 树 key
		// = orgno,value = orghvmodebean

		private Map<String, String> tree = new HashMap<String, String>(); // <pid,orgno>

		/**
		 * 构成key为pid_orgno，value为orghvmode的bean
		 */
		private Map<String, OrgHVModeBean> paOrgMap = new HashMap<String, OrgHVModeBean>();

		/**
		 * 根据机构标识获取是在其下的路径
		 * 
		 * @param orgNo
		 * @return
		 */
		public List getPaths(String orgNo){
			// The current-structure path, if any, comes first; the rest follow HashMap iteration
			// order, so they have no defined order.
			List ret = new ArrayList();
			OrgHVModeBean bean = null;
			bean = orgMap.get(orgNo);
			if(bean!=null){
				ret.add(bean.getPaths());
			}
			Iterator it = paOrgMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String)entry.getKey();
				// Only keys that split into exactly two parts with orgNo second match, so a pid or
				// org number containing _ never matches.
				String []keys = StringUtil.getStringArray(key, "_");
				if(keys!=null && keys.length == 2 && keys[1].equals(orgNo)){
					bean = (OrgHVModeBean)entry.getValue();
					ret.add(bean.getPaths());
				}
			}
			return ret;
		}
		
		/**
		 * 根据虚拟维度的pid和orgno获取该结构关系的orgbean对象<br>
		 * 如果pid有和orgno查询的<br>
		 * 如果不匹配则用默认的
		 * @param pid
		 * @param orgNo
		 * @return
		 */
		public OrgHVModeBean getBean(String pid, String orgNo) {
			OrgHVModeBean bean = null;
			// Lookup order is pid_orgNo in paOrgMap, then orgMap. With a non-empty pid and no hit
			// in either map the result is null, because the scan below runs only for an empty or
			// null pid.
			if (pid != null && pid.length() > 0) {
				bean = paOrgMap.get(pid + "_" + orgNo);
			}
			if (bean == null) {
				bean = orgMap.get(orgNo);
			}
			//根据虚拟维度去找另外结构关系的
			if(bean == null && (pid == null || pid.length() <= 0) ){
				   // Several parents may list the same org; which entry is returned then depends
				   // on HashMap iteration order.
				   Iterator it = paOrgMap.entrySet().iterator();
				   while(it.hasNext()){
					   Map.Entry entry = (Map.Entry) it.next();
					   String key = (String)entry.getKey();
					   String []keys = StringUtil.getStringArray(key, "_");
					   if(keys!=null && keys.length == 2 && keys[1].equals(orgNo)){
						   bean = (OrgHVModeBean)entry.getValue();
						   break;
					   }
				   }
			}
			return bean;
		}

		/**
		 * Returns the live map, not a copy, so changes made by callers alter the cached tree that
		 * every later caller gets.
		 */
		public Map<String, OrgHVModeBean> getOrgMap() {
			return orgMap;
		}

		public Map<String, String> getTree() {
			return tree;
		}

		/**
		 * 获取组织数，用于树形控件，返回的数据都有序.失败返回一个空列表
		 * 
		 * @param pid
		 * @param filter
		 *            ，过滤，可为空
		 * @return
		 */
		public ArrayList getTree(String pid, TreeFilter filter) {
			return getTree(pid, filter,null);
		}
		
		public ArrayList getTree(String pid, TreeFilter filter, TreeHelper helper) {
			ArrayList<Map> list = new ArrayList<Map>();
			OrgHVModeBean parent = null;
			Map<String,Object> beans = null;
			try {
				// A non-root pid is looked up in orgMap only. An unknown pid leaves parent null,
				// and the exception at its first use is caught, giving an empty list.
				if ("0".equals(pid)) { // 查root
					parent = getAllSubOrg(pid,"").get(0);
				} else {
					parent = orgMap.get(pid);
				}
				beans = new HashMap<String,Object>();
				beans.put("id", parent.getOrg_no());
				beans.put("text", parent.getOrg_name());
				beans.put("paths", parent.getPaths());
				beans.put("bean", parent);
				beans.put("checked", false);
				// The root always gets a children list, possibly empty, and never the leaf flag
				// that getDtree sets.
				beans.put("children", getDtree(parent.getOrg_no(),parent.getPaths(), filter,helper));
				if(helper!=null){
					// helper sees the node before the filter runs, so it also runs for nodes the
					// filter then drops.
					helper.accreditation(beans);	
				}
				if (filter != null) {
					// A rejected root is replaced by its already built children, so the result may
					// hold several top-level nodes.
					if(filter.filter(parent)){
						list.add(beans);
					}else{
						if(beans.get("children")!=null){
							list.addAll((ArrayList)beans.get("children"));
						}
					}
				} else {
					list.add(beans);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return list;
		}

		
		/**
		 * 递归构造pid下的子树节点
		 * 
		 * @param pid
		 * @param filter
		 *            过滤，可为空
		 * @return
		 */
		private ArrayList getDtree(String pid,String paths, TreeFilter filter,TreeHelper helper) {
			Map<String,Object> beans = null;
			ArrayList<Map> subList = new ArrayList<Map>();
			ArrayList<OrgHVModeBean> list = null;
			try {
				// Only children whose paths start with this node's paths are kept, so an org
				// listed under several parents appears only where its path matches.
				list = getAllSubOrg(pid,paths);
				if (list != null && list.size() > 0) {
					for(OrgHVModeBean bb : list){
						//临时对象
						beans = new HashMap<String,Object>();
						beans.put("id", bb.getOrg_no());
						beans.put("text", bb.getOrg_name());
						beans.put("paths", bb.getPaths());
						beans.put("bean", bb);
						beans.put("checked", false);
						String subs = tree.get(bb.getOrg_no());
						// Leaf status depends only on tree having an entry, checked before the
						// paths test, so a node can get an empty children list instead of the leaf
						// flag.
						if (subs != null && subs.length() > 0) {
							beans.put("children", getDtree(bb.getOrg_no(),bb.getPaths(),filter,helper));
						} else {
							beans.put("leaf", "true");
						}
						if(helper!=null){
							helper.accreditation(beans);	
						}
						if (filter != null) {
							if(filter.filter(bb)){
								subList.add(beans);
							}else{
								// Rejected nodes are flattened: their filtered children move up
								// one level in their place.
								if(beans.get("children")!=null){
									subList.addAll((ArrayList)beans.get("children"));
								}
							}
						} else {
							subList.add(beans);
						}
						
					}
					return subList;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return subList;
		}

		/**
		 * 根据pid查询所有的子组织
		 * 
		 * @param pid
		 * @return
		 * @throws AppException
		 */
		public ArrayList<OrgHVModeBean> getAllDSubOrg(String pid) throws AppException {
			ArrayList<OrgHVModeBean> arrayList = new ArrayList<OrgHVModeBean>();
			OrgHVModeBean parent = null;
			// Unlike getTree, a non-root pid goes through getBean, so history and virtual entries
			// can be found. If nothing is found, the list holds a single null element.
			if ("0".equals(pid)) { // 查root
				parent = getAllSubOrg(pid,"").get(0);
			} else {
				parent = getBean("", pid);
			}
			arrayList.add(parent);
			if (parent != null) {
				getAllDSubOrg(parent.getOrg_no(), arrayList);
			}
			return arrayList;
		}

		/**
		 * Collects all descendants without the paths test; each child's descendants are added
		 * before the child itself.
		 */
		private ArrayList<OrgHVModeBean> getAllDSubOrg(String pid, ArrayList<OrgHVModeBean> list) throws AppException {
			ArrayList<OrgHVModeBean> templist = getAllSubOrg(pid,"");
			if (templist == null || templist.size() <= 0) {
				return list;
			}
			String subs = null;
			OrgHVModeBean bean = null;
			for (int i = 0; i < templist.size(); i++) {
				bean = templist.get(i);
				subs = tree.get(bean.getOrg_no());
				// The length test always holds for a non-null string, so recursion follows any
				// tree entry.
				if (subs != null && subs.length() >= 0) {
					getAllDSubOrg(bean.getOrg_no(), list);
				}
				list.add(bean);
			}
			return list;
		}
		
		public ArrayList<OrgHVModeBean> getAllSubOrg(String pid,String paths) throws AppException {
			String strs = tree.get(pid);
			ArrayList<OrgHVModeBean> array = new ArrayList<OrgHVModeBean>();
			// An unknown parent or empty child list gives an empty list, never null.
			if (strs != null && strs.length() > 0) {
				strs = strs.trim();
				StringTokenizer t = new StringTokenizer(strs, ",");
				int index = 0;
				while (t.hasMoreTokens()) {
					String token = t.nextToken().trim();
					// Paths check example: parent paths "1,10" keeps a child with "1,10,105",
					// because it starts with "1,10,".
					if(paths!=null && paths.length() >0){
						// Each child is looked up for this parent, so a pid_org entry from history
						// or virtual data wins over the current bean.
						OrgHVModeBean bean = getBean(pid, token);
						if(bean.getPaths()!=null && bean.getPaths().startsWith(paths+",")){
							array.add(bean);
							index++;
						}
					}else{
						array.add(getBean(pid, token));
						index++;
					}
				}
				return array;
			} else {
				return array;
			}
		}
		
		/**
		 * All three queries run during construction; a failure is rethrown from createTree as a
		 * RuntimeException.
		 */
		public OrgCTree(Connection conn,String domainNo,String productNo) {
			createTree(conn,domainNo,productNo);
		}

		/**
		 * 根据域和产品构造树，包含历史结构和虚拟结构
		 * 
		 * @param conn
		 * @param domainNo
		 * @param productNo
		 */
		@SuppressWarnings({ "unchecked" })
		private void createTree(Connection conn,String domainNo,String productNo) {
			String sql = "select * from view_vorg_info where domain_no = ?  and  product_no in ( 0, ?) and typeno = 30";
			FieldInfo info = new FieldInfo();
			// Parameters are added in the same order as the placeholders: domain, then product.
			info.putFiled("org_no", FieldInfo.INT, domainNo+"");
			info.putFiled("product_no", FieldInfo.INT, productNo+"");
			OrgHVModeBean bean = null;
			OrgHVModeBean parent = null; // 记录根
			Object[] objs = null;
			try {

				objs = DBTools.getMorePreStmt(sql, info, new OrgHVModeBean(),
						conn);
				if (objs != null && objs.length > 0) {
					for (Object obj : objs) {
						bean = (OrgHVModeBean) obj;
						if ("0".equals(bean.getPid()) && parent == null) {
							parent = bean;
						}
						orgMap.put(bean.getOrg_no(), bean);
						// The child is appended as orgno_order; sorting and stripping happen only
						// after all three queries.
						ct(tree, bean.getPid(), bean.getOrg_no(), bean
								.getOrder_no());
					}
				}
				int year = Integer.valueOf(DateUtil.getDateYYYY());
				// 查询范围：去年年初到今年年末
				String start = (year -1 )+"-"+"01-01 00:00:00";
				String end = year +"-"+"12-31 23:59:59";
				
				// Both bounds on end_time are inclusive.
				sql = "select a.org_no,org_name,pid,paths,'1' as otype,domain_no,order_no,dim_no,'0' as product_no,typeno from tab_org a,tab_org_structure  b "+ 
				 " where a.org_no = b.org_no "+
				 "  and b.end_time >= ?  and b.end_time <= ?"+ 
				 " and a.typeno = 30  and a.domain_no = ?";
				info = new FieldInfo();
				info.putFiled("begin_time", FieldInfo.DATETIME, start);
				info.putFiled("end_time", FieldInfo.DATETIME, end);
				info.putFiled("domain_no", FieldInfo.INT, ""+domainNo);
				objs = null;
				objs = DBTools.getMorePreStmt(sql, info, new OrgHVModeBean(),conn);
				if (objs != null && objs.length > 0) {
					for (Object obj : objs) {
						bean = (OrgHVModeBean) obj;
						// History rows are stored for every pid, but those under pid "0" are kept
						// out of tree, so they never become extra roots.
						paOrgMap.put(bean.getPid() + "_" + bean.getOrg_no(), bean);
						if (!"0".equals(bean.getPid())) {
							ct(tree, bean.getPid(), bean.getOrg_no(), bean.getOrder_no());
						}
					}
				}
				// paths is selected as the org number alone and is completed below with the
				// parent's paths.
				sql = "select a.org_no,org_name,pid,a.org_no as paths,'2' as otype,domain_no,'1000' as order_no,'1' as dim_no,product_no,'30' as typeno from tab_org_virtual a, tab_org_structure_virtual b "+
				" where a.org_no = b.org_no "+
				"  and b.end_time >= ?  and b.end_time <= ? and a.product_no = ?  and a.domain_no = ?";
				info = new FieldInfo();
				info.putFiled("begin_time", FieldInfo.DATETIME, start);
				info.putFiled("end_time", FieldInfo.DATETIME, end);
				info.putFiled("product_no", FieldInfo.INT, ""+productNo);
				info.putFiled("domain_no", FieldInfo.INT, ""+domainNo);
				objs = null;
				objs = DBTools.getMorePreStmt(sql, info, new OrgHVModeBean(),conn);
				if (objs != null && objs.length > 0) {
					for (Object obj : objs) {
						bean = (OrgHVModeBean) obj;
						try{
							if (!"0".equals(bean.getPid())) {
								// Example: parent paths "1,10" and org 500 give "1,10,500". A
								// parent missing from orgMap throws here and the row is skipped by
								// the empty catch.
								String paths = orgMap.get(bean.getPid()).getPaths();
								bean.setPaths(paths+","+bean.getPaths());
								paOrgMap.put(bean.getPid() + "_" + bean.getOrg_no(), bean);
								ct(tree, bean.getPid(), bean.getOrg_no(), bean.getOrder_no());
							}
						}catch(Exception e){}
					}
				}
				sortMap(tree);
				// tree里面的value排完序再把后面的ord值删除,表示ok了
				Iterator it = tree.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					String value = (String) entry.getValue();
					String key = (String) entry.getKey();
					// Putting a value for an existing key is not a structural change, so this
					// iteration does not throw ConcurrentModificationException.
					value = StringUtil.getSString(value, ",");
					tree.put(key, value);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		}

		private Map ct(Map<String, String> map, String key, String value,
				String order) {
			// Example: ct(tree, "5", "12", "3") then ct(tree, "5", "14", "1") leaves "12_3,14_1"
			// under key "5".
			value = value + "_" + order;
			if (map.get(key) != null) {
				String temp = map.get(key);
				temp = temp + "," + value;
				map.put(key, temp);
			} else {
				map.put(key, value);
			}
			return map;
		}

		private Map<String, String> sortMap(Map<String, String> smap) {
			Iterator it = smap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String value = (String) entry.getValue();
				value = sort(value);
				// setValue replaces the value through the entry, changing the map while iterating
				// over it.
				entry.setValue(value);
			}
			return smap;
		}

		private String sort(String str) {
			String retStr = str;
			try {
				String[] strs = StringUtil.getStringArray(str, ",");
				// A single entry is cut at its first _, e.g. "12_3" becomes "12". Without _,
				// substring throws and the catch returns the input unchanged.
				if (strs.length <= 1) {
					str = str.substring(0, str.indexOf("_"));
					return str;
				}
				OrgSort[] os = new OrgSort[strs.length];
				for (int i = 0; i < strs.length; i++) {
					os[i] = new OrgSort(strs[i]);
				}
				// The order comes from OrgSort's comparison; each element's key is then joined
				// with commas.
				Arrays.sort(os);
				retStr = "";
				for (int i = 0; i < os.length; i++) {
					if (i + 1 < os.length) {
						retStr += os[i].getKey() + ",";
					} else {
						retStr += os[i].getKey();
					}
				}
				return retStr;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return retStr;

		}
	}

}
