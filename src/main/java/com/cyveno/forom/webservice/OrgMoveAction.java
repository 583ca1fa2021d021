/*
 * Copies organizations and staff positions from an export database into the import database's
 * organization tables, and rebuilds each node's path string. Moves runs move and then moveMember;
 * moveMember looks organizations up through the import connection, so it depends on the nodes that
 * move has already written there. main only rebuilds paths. Changes are committed node by node,
 * and most failures are printed and skipped, so a run can leave partial data.
 */
package com.cyveno.forom.webservice;

import com.cyveno.fopub.db.DBUtils;
import com.cyveno.forom.entity.bean.OrgStructureBeanKey;
import com.cyveno.forom.webservice.impl.DateUtil;
import com.cyveno.forom.webservice.impl.OrgBeanBySql;
import com.cyveno.forom.webservice.impl.OrgDAO;
import com.cyveno.forom.webservice.mode.EmpOrgRelModeBean;
import com.cyveno.forom.webservice.mode.OrgModeBean;
import com.cyveno.pub.base.AppException;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrgMoveAction {

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		Connection imp = null;
		
		SqlMapClient impSql = null;
		new OrgBeanBySql();
		
		try{
			impSql = DBUtils.getSqlMaps("imp.xml");
        	impSql.startTransaction();
        	imp = DBUtils.getConnection(impSql);
        	// Starting at pid "0" with an empty prefix gives each top-level node a path made of
        	// just its own org number.
        	setPaths(imp, "0", "");
        	imp.commit();
			impSql.commitTransaction();
			
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
        	DBUtils.closeSqlMap(impSql, "");
		}
	}
	
	/**
	 * 
	 * 更新全路径
	 * @param connection
	 * @param pid
	 * @param paths
	 */
	public static void setPaths(Connection connection, String pid, String paths) {
		// Only rows whose end_time is null or not earlier than now count as current children.
		String sql = "select * from tab_org_structure where pid = ? and ( end_time >= ?  or ( end_time is null)) ";
	    String upSql = "update tab_org_structure set paths = ? where BEGIN_TIME = ?  and ORG_NO =?  and PID = ?";
		FieldInfo info = new FieldInfo();
		// Entries must follow the placeholder order: pid first, then end_time.
		info.putFiled("pid", FieldInfo.INT, pid);
		info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp()));
		try{
			Object[] objs = DBTools.getMorePreStmt(sql, info, new OrgStructureBeanKey(),connection);
			if(objs != null && objs.length > 0) {
				for(int i = 0; i < objs.length; i++) {
					OrgStructureBeanKey bean = (OrgStructureBeanKey) objs[i];
					info = new FieldInfo();
					// The path is the parent prefix plus this node. For example, prefix "5," and
					// org 7 give "5,7", and that node's children then get the prefix "5,7,".
					String tp = paths + bean.getOrgNo();
					info.putFiled("paths", FieldInfo.VARCHAR, tp );
					// The update is keyed by begin time, org number and parent, added in the same
					// order as the placeholders.
					info.putFiled("BEGIN_TIME",FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(bean.getBeginTime()));
					info.putFiled("ORG_NO", FieldInfo.INT, bean.getOrgNo()+"");
					info.putFiled("PID",FieldInfo.INT, bean.getPid()+"");
					DBTools.executeSql(upSql, info, connection);
					//继续修改树结构
					setPaths(connection, bean.getOrgNo()+"", tp + ",");
					// Depth-first: each child's whole subtree is updated before this commit and
					// before the next sibling.
					connection.commit();
				}
			}
		}catch(Exception ex) {
			// An exception stops the remaining siblings at this level, but the caller's loop
			// carries on.
			ex.printStackTrace();
		} 
	}
	
	
	/**
	 * 迁移组织结构
	 * @param exp
	 * @param imp
	 * @throws AppException
	 */
	public static void move(Connection exp, Connection imp) throws AppException {
		OrgDAO org = new OrgDAO();
		
		// The domain and exclusion conditions belong to START WITH, so they filter only the
		// first-level rows, and an excluded first-level org is dropped together with its subtree.
		// CONNECT BY returns each parent before its descendants, so addOrg sees parents first.
		String sql = "select org_no, org_acct, org_name, parent_org_no, domain_no, org_dimension,delete_flag " +
				" from  bsm_organization" +
				" CONNECT BY PRIOR org_no = parent_org_no  " +
				" START WITH parent_org_no in ( select org_no from bsm_organization where org_dimension = 1 and parent_org_no = 0 ) and domain_no=100 and org_no not in(361,366,132,356,1066,1065,1139,122)";
		// 创建根
		String rootSql = "select org_no from bsm_organization where org_dimension = 1 and parent_org_no = 0 and domain_no=100";
		List rootList = DBTools.getMorePreStmt(rootSql, null, exp);
		// Root org numbers are kept as map keys only to test membership.
		HashMap<String, String> rootOrgs = new HashMap<String, String>();
		if(rootList != null && rootList.size() > 0 ) {
			for(int i = 0; i < rootList.size(); i++) {
				HashMap map = (HashMap) rootList.get(i);
				rootOrgs.put(map.get("org_no") + "", map.get("org_no") + "");
			}
		}
		List list = DBTools.getMorePreStmt(sql, null, exp);
		if(list != null && list.size() > 0 ) {
			for(int i = 0; i < list.size(); i++) {
				HashMap map = (HashMap) list.get(i);
				OrgModeBean bean = new OrgModeBean();
				bean.setOrgNo(Integer.valueOf(map.get("org_no") + "").intValue());
				bean.setAccount(map.get("org_acct") + "");
				bean.setOrgName(map.get("org_name") + "");
				// A child of a root becomes a top-level node (root 0); any other row keeps its old
				// parent number.
				if(rootOrgs.get(map.get("parent_org_no") + "") != null ) {
					bean.setRoot(0);
				} else {
					bean.setRoot(Integer.valueOf(map.get("parent_org_no") + "").intValue());
				}
				
				bean.setOrderNo(1000);
				bean.setLimit(-1);
				bean.setDomainNo(Integer.valueOf(map.get("domain_no") + "").intValue());
				bean.setDimNo(1);
				bean.setOperator("system");
				bean.setOperDate(DateUtil.getCurrentGMTTimestamp());
				// Deleted rows ("T") get a closed validity period ending 2008-12-31; all others
				// stay open-ended.
				if("T".equals(map.get("delete_flag") + "")) {
				    bean.setBeginTime(DateUtil.convertGMTTimestamp("2000-01-01 00:00:00"));
					bean.setEndTime(DateUtil.convertGMTTimestamp("2008-12-31 23:59:59"));
				} else {
					bean.setBeginTime(DateUtil.convertGMTTimestamp("2000-01-01 00:00:00"));
				}
				
				// Top-level nodes get an earlier start, which overrides the date set above.
				if(bean.getRoot() == 0) {
					bean.setBeginTime(DateUtil.convertGMTTimestamp("1993-01-01 00:00:00"));
				}
				// These four org numbers are typed 20 and, further down, get no manager or staff
				// nodes; all other orgs are typed 30.
				if(bean.getOrgNo() == 1098l ||  bean.getOrgNo() == 1542l || bean.getOrgNo() == 1541 || bean.getOrgNo() == 124l) {//公司级单位
					bean.setTypeno(20l);
				} else {
					bean.setTypeno(30l);
				}
				
				bean.setCategory(1l);
				org.addOrg(bean, imp, false);
				try {
					imp.commit();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				// 添加部门经理、部门员工
				if(bean.getOrgNo() == 1098l ||  bean.getOrgNo() == 1542l || bean.getOrgNo() == 1541 || bean.getOrgNo() == 124l) {//公司级单位
					
				} else {
					// Adds a "部门经理" child under the new org with the same validity period, limit
					// 10 and category 3.
					bean = new OrgModeBean();
					bean.setAccount("");
					bean.setOrgName("部门经理");
					bean.setRoot(Integer.valueOf(map.get("org_no") + "").intValue());
					bean.setDomainNo(Integer.valueOf(map.get("domain_no") + "").intValue());
					bean.setDimNo(1);
					bean.setOrderNo(1);
					bean.setLimit(10);
					bean.setOperator("system");
					bean.setOperDate(DateUtil.getCurrentGMTTimestamp());
					if("T".equals(map.get("delete_flag") + "")) {
					    bean.setBeginTime(DateUtil.convertGMTTimestamp("2000-01-01 00:00:00"));
						bean.setEndTime(DateUtil.convertGMTTimestamp("2008-12-31 23:59:59"));
					} else {
						bean.setBeginTime(DateUtil.convertGMTTimestamp("2000-01-01 00:00:00"));
					}
					
					bean.setTypeno(10l);
					bean.setCategory(3l);
					String orgs = org.addOrg(bean, imp, true);
					try {
						imp.commit();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// Org 102 gets a manager node but no staff node. The staff node is also
					// skipped when addOrg returned "0" for the manager node.
					if(bean.getRoot() != 102) {
					if(!"0".equals(orgs) ){
						bean = new OrgModeBean();
						bean.setAccount("");
						bean.setOrgName("部门员工");
						bean.setRoot(Integer.valueOf(map.get("org_no") + "").intValue());
						bean.setDomainNo(Integer.valueOf(map.get("domain_no") + "").intValue());
						bean.setDimNo(1);
						bean.setOperator("system");
						bean.setOrderNo(2);
						bean.setLimit(-1);
						bean.setOperDate(DateUtil.getCurrentGMTTimestamp());
						if("T".equals(map.get("delete_flag") + "")) {
						    bean.setBeginTime(DateUtil.convertGMTTimestamp("2000-01-01 00:00:00"));
							bean.setEndTime(DateUtil.convertGMTTimestamp("2008-12-31 23:59:59"));
						} else {
							bean.setBeginTime(DateUtil.convertGMTTimestamp("2000-01-01 00:00:00"));
						}
						bean.setTypeno(20l);
						bean.setCategory(3l);
						org.addOrg(bean, imp, true);
						try {
							imp.commit();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					// 无成员的部门员工节点的删除语句（未执行）
					String delSql = "delete from tab_org_structure where org_no in (select org_no from tab_org where org_no not in(select org_no  from tab_member_org_relation) and org_name='部门员工')";
					delSql = "delete from tab_org where org_no in (select org_no from tab_org where org_no not in(select org_no  from tab_member_org_relation) and org_name='部门员工')";
					}
				}
			}
		}
		
	}

	/**
	 * 
	 * 执行
	 */
	public static void Moves() {
		// Both sides open a transaction, but only the import side is committed; the export side is
		// only read and then closed.
		Connection exp = null;
		Connection imp = null;
		
		SqlMapClient expSql = null;
		SqlMapClient impSql = null;
		
		
		try{
        	expSql = DBUtils.getSqlMaps("exp.xml");
        	expSql.startTransaction();
			impSql = DBUtils.getSqlMaps("imp.xml");
        	impSql.startTransaction();
        	exp = DBUtils.getConnection(expSql);
        	imp = DBUtils.getConnection(impSql);
			
			move(exp, imp);
			moveMember(exp, imp);
			impSql.commitTransaction();
			
		}catch (Exception ex) {
			ex.printStackTrace();
		}finally{
        	DBUtils.closeSqlMap(expSql, "");
        	DBUtils.closeSqlMap(impSql, "");
		}
	}
	
	/**
	 * 
	 * 移动员工数据
	 */
	public static void moveMember(Connection exp, Connection imp) throws AppException {
		OrgDAO org = new OrgDAO();
		
		// Selects live positions in domain 100, minus the listed employees and orgs. The emp_no
		// column is the employee's account, and it becomes the member number.
		String sql = "select org_no,b.emp_acct as emp_no,a.domain_no,type from bsm_position a, bsm_employee b where " +
				" a.emp_no = b.emp_no" +
				" and b.emp_no not in (101,103,104,127,128,129,136,146,154,156,171,181,200,203,211,212,213,214," +
				"215,216,241,273,276,283,288,307,328,332,333,334,335,337,338,339,340,373,374,397,415,417,455,474," +
				"602,813,944,1079,1536,1903,2052,2118,2212,2217,2224,2225,2301,2352,2358,2511,2525,2531,2532,3210," +
				"3218,3242,3508,3743)" +
				" and a.delete_flag = 'F' and a.domain_no =100 and org_no not in(100,361,366,132,356)"+
				" and a.emp_no is not null";
		List list = DBTools.getMorePreStmt(sql, null, exp);
		if(list != null && list.size() > 0 ) {
			for(int i = 0; i < list.size(); i++) {
				HashMap map = (HashMap) list.get(i);
				String mOrgno = map.get("org_no")+"";
				// Company-level orgs take their members directly, since move gave them no
				// sub-nodes.
				if("1098".equals(mOrgno) || "1542".equals(mOrgno) || "1541".equals(mOrgno) || "124".equals(mOrgno)) {
					// 公司级单位保持原组织
				} else {
					// The lookup runs against the import connection. A type "1" member is placed
					// in the org it returns.
					int orgNo =(int) OrgService.getOrgLeader(Integer.valueOf(mOrgno).intValue(), imp).getOrgNo();
					if("1".equals(map.get("type") + "" ) ){
						mOrgno = orgNo + "";
					} else {
						// 查找下级 category 为 3 的组织
						String subSql = "select org_no,org_name from view_org_info where pid = ? and category = ? order by org_no desc ";
						 FieldInfo info = new FieldInfo();
						 info.putFiled("pid", FieldInfo.INT, mOrgno+"");
						 info.putFiled("category", FieldInfo.INT, "3");
						 Map maps = DBTools.getSimpPreStmt(subSql, info, imp);
						 if(maps != null) {
							 mOrgno = maps.get("org_no")+"";
						 }
					}
				}
				
				EmpOrgRelModeBean bean = new EmpOrgRelModeBean();
				bean.setAuthStaff(0);
				bean.setContainerNo(1);
				bean.setDomainNo(Integer.valueOf(map.get("domain_no") + "").intValue());
				bean.setMemberNo(map.get("emp_no") +"");
				bean.setOrgNo(Integer.valueOf(mOrgno).intValue());
				org.addOrgMember(bean, imp);
				try {
					// Each member is committed on its own, so a later failure leaves the earlier
					// members in place.
					imp.commit();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
}
