/*
 * Hand-run checks of the org service code against the database behind the "imp.xml" sql map. main
 * opens that sql map, starts a transaction, prints the TreeDAO tree built from fixed arguments,
 * commits, and closes the sql map in finally. The static helpers each take a connection from the
 * caller and call OrgService or DBTools with fixed sample values. They print exceptions instead of
 * throwing them.
 */
package com.cyveno.forom.webservice;

import com.cyveno.fopub.db.DBUtils;
import com.cyveno.forom.entity.bean.OrgStructureBeanKey;
import com.cyveno.forom.webservice.impl.DateUtil;
import com.cyveno.forom.webservice.impl.TreeDAO;
import com.cyveno.forom.webservice.mode.EmpOrgRelModeBean;
import com.cyveno.forom.webservice.mode.OrgModeBean;
import com.cyveno.pub.base.AppException;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.Connection;

public class TestImpl { 
	public static void main(String[] args) {
		Connection imp = null;
		SqlMapClient impSql = null;
		try {
			impSql = DBUtils.getSqlMaps("imp.xml");
			impSql.startTransaction();
			imp = DBUtils.getConnection(impSql);
			TreeDAO tree = new TreeDAO();
			System.out.print(tree.getAllTreeABCheck(100,1,true,imp));
			imp.commit();
			impSql.commitTransaction();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtils.closeSqlMap(impSql, "");
		}
	}
	
	/**
	 * The second org is created under the first, so it is not tried when the first add fails.
	 */
	public static void addOrg(Connection connection){
		OrgModeBean bean = new OrgModeBean();
		bean.setOrgName("测试项目1");
		bean.setCategory(20);
		bean.setDimNo(2);
		bean.setDomainNo(100);
		bean.setTypeno(30);
		bean.setRoot(1805);
		bean.setOperator("张三");
		bean.setOrderNo(1000);
		String orgNo = "";
		try {
			orgNo = OrgService.addOrg(bean, connection);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		bean = new OrgModeBean();
		bean.setOrgName("项目经理");
		bean.setCategory(23);
		bean.setDimNo(2);
		bean.setDomainNo(100);
		bean.setTypeno(10);
		// Integer.valueOf sits outside any try, so a non-numeric org number from the first add
		// ends the method with a NumberFormatException.
		bean.setRoot(Integer.valueOf(orgNo));
		bean.setLeader(2313);
		bean.setOperator("张三");
		bean.setOrderNo(1000);
		orgNo = "";
		try {
			orgNo = OrgService.addOrg(bean, connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void updateOrg(Connection connection){
		OrgModeBean bean = new OrgModeBean();
		try {
			// If loading the org fails, nothing is changed and the method returns.
			bean = OrgService.getBean(2327, connection);
		} catch (AppException e) {
			e.printStackTrace();
			return;
		}
		bean.setOrgName("副总经理2");
		bean.setRoot(1833);
		try {
			OrgService.updateOrg(bean, connection);
		} catch (AppException e) {
			e.printStackTrace();
		}
	}
	public static void setPaths(Connection connection,String pid,String paths){
		// Selects the current children of pid: rows whose end_time is now or later, or is null.
		String sql = "select * from tab_org_structure where pid = ? and ( end_time >= ?  or ( end_time is null)) ";
		//update 
		String upSql = "update tab_org_structure set paths = ? where BEGIN_TIME = ?  and ORG_NO =?  and PID = " +
				"?";
		FieldInfo info = new FieldInfo();
		info.putFiled("pid", FieldInfo.INT, pid);
		info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp()));
		try {
			Object[] objs = DBTools.getMorePreStmt(sql, info, new OrgStructureBeanKey(), connection);
			if(objs!=null && objs.length>0){
				for(int i=0;i<objs.length;i++){
					OrgStructureBeanKey bean = (OrgStructureBeanKey)objs[i];
					info = new FieldInfo();
					// Each child's path is the parent prefix plus its own org number. With paths
					// "1," and child 7, it stores "1,7" and recurses with pid 7 and prefix "1,7,".
					String tp = paths+bean.getOrgNo();
					info.putFiled("paths", FieldInfo.VARCHAR,tp );
					info.putFiled("BEGIN_TIME", FieldInfo.DATETIME,DBTools.getDateyyyyMMddHHmmss(bean.getBeginTime()));
					info.putFiled("ORG_NO", FieldInfo.INT,bean.getOrgNo()+"");
					info.putFiled("PID", FieldInfo.INT, bean.getPid()+"");
					DBTools.executeSql(upSql, info, connection);
					setPaths(connection,bean.getOrgNo()+"",tp+",");
					// The commit follows the recursive call, so each child's subtree is walked
					// before it is committed. A failure inside a subtree is printed there, and
					// this loop goes on to the next child.
					connection.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void addEmpOrg(Connection connection){
		EmpOrgRelModeBean bean = new EmpOrgRelModeBean();
		bean.setDomainNo(100);
		bean.setContainerNo(1);
		bean.setOrgNo(2327);
		bean.setAuthStaff(0);
		bean.setMemberNo("testuser");
		try {
			OrgService.addEmpOrg(bean, connection);
		} catch (AppException e) {
			e.printStackTrace();
		}
	}
}
