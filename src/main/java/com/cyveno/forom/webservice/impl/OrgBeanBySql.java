/*
 * Reads the organization tree and employee memberships from the database. It builds SQL over
 * view_org_info and over a membership view whose name is view_orgemp_list_ followed by a container
 * number. Each method starts from a fixed query and appends optional filters only when the
 * matching argument is positive or non-empty. Bind values are collected in a FieldInfo in the same
 * order as the ? placeholders, then passed with the caller's Connection to DBTools. Methods that
 * take a tableName first look up its container number in tab_member_container, using container 1
 * when tableName is null or empty.
 */
package com.cyveno.forom.webservice.impl;

import com.cyveno.forom.webservice.BaseService;
import com.cyveno.forom.webservice.DBTools;
import com.cyveno.forom.webservice.FieldInfo;
import com.cyveno.pub.base.AppException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

public class OrgBeanBySql extends BaseService {
	
	public OrgBeanBySql() {
	}
	
	/**
	 * 获得下级组织list
	 * @param orgNo 父organization的id
	 * @param dimno 维度编号
	 * @param category 组织结构的类型（数字类型）
	 * @param connection
	 * @return
	 * @throws AppException
	 */
	@SuppressWarnings("all")
	public ArrayList<HashMap<String, String>> getSubOrg(int orgNo,int dimno,int category, Connection connection) throws AppException {
		// The dim_no and category filters are added only for values above zero, so 0 or a negative
		// number means no filter; rows come back highest order_no first.
		String sql = "select org_no,org_name from view_org_info where pid = ? ";
		FieldInfo info = new FieldInfo();
		info.putFiled("pid",FieldInfo.INT,orgNo+""); 
		if(dimno > 0){
			sql = sql + " and dim_no = ?";
			info.putFiled("dim_no",FieldInfo.INT,dimno+"");
		}
		if(category > 0){
			sql = sql + " and category = ?";
			info.putFiled("category",FieldInfo.INT,category+"");
		}
		sql = sql + " order by order_no desc ";
		return (ArrayList<HashMap<String, String>>) DBTools.getMorePreStmt(sql, info, connection);
	}
	
	
	/**
	 * Same as the int overload, but it also returns account and takes category as a
	 * comma-separated list; for example "3, ,5" skips the blank entry, binds category0=3 and
	 * category2=5, and appends "and category in ( ?,? )".
	 */
	@SuppressWarnings("all")
	public ArrayList<HashMap<String, String>> getSubOrg(int orgNo,int dimno,String category, Connection connection) throws AppException {
		String sql = "select org_no,org_name,account from view_org_info where pid = ? ";
		FieldInfo info = new FieldInfo();
		info.putFiled("pid",FieldInfo.INT,orgNo+"");
		if(dimno > 0){
			sql = sql + " and dim_no = ?";
			info.putFiled("dim_no",FieldInfo.INT,dimno+"");
		}
		if(category != null && category.length() > 0){
			String[] categories = category.split(",");
			StringBuilder marks = new StringBuilder();
			for(int i=0;i<categories.length;i++){
				String c = categories[i].trim();
				// A blank entry gets no placeholder, so parameter names follow the original index
				// i and can have gaps.
				if(c.length() == 0){
					continue;
				}
				if(marks.length() > 0){
					marks.append(",");
				}
				marks.append("?");
				info.putFiled("category"+i,FieldInfo.INT,c);
			}
			// This guard keeps input such as "," or " " from producing an empty "in ( )" clause;
			// in that case no category filter is added.
			if(marks.length() > 0){
				sql = sql + " and category in ( " + marks.toString() + " )";
			}
		}
		sql = sql + " order by order_no desc ";
		return (ArrayList<HashMap<String, String>>) DBTools.getMorePreStmt(sql, info, connection);
	}

	public HashMap<String, String> getRootOrg(int domainNo, Connection connection) throws AppException {
		// A pid of 0 marks a top-level organization, and a single row is read for the given
		// domain.
		String sql = "select org_no,org_name from view_org_info where pid = 0 and domain_no = ?"; 
		FieldInfo info = new FieldInfo();
		info.putFiled("domain_no",FieldInfo.INT,domainNo+"");
		return (HashMap<String, String>) DBTools.getSimpPreStmt(sql, info, connection);
	}

	public ArrayList<HashMap<String, String>> getOrgByEmpNo(String empNo, String domainNo,String tableName, Connection connection) throws AppException {
		// Delegates with no dimension filter.
		return getOrgByEmpNo(empNo, -1, domainNo, tableName, connection);
	}
	
	/**
	 * Lists the organizations an employee belongs to in the domain, counting only membership rows
	 * with auth_staff = 0; a dimNo above zero adds a dim_no filter, and -1 disables it.
	 */
	public ArrayList<HashMap<String, String>> getOrgByEmpNo(String empNo, int dimNo, String domainNo,String tableName, Connection connection) throws AppException {
		String view = "view_orgemp_list_";
		String sql = "select container_no from tab_member_container where table_name = ?";
		FieldInfo info = new FieldInfo();
		// Picks the membership view to query: the container number stored for tableName, or
		// container 1 when none is given; the view name is concatenated into the SQL rather than
		// bound.
		if(tableName != null && tableName.length() > 0){
			info.putFiled("table_name",FieldInfo.VARCHAR,tableName);
			view = view + DBTools.getSimpPreStmt(sql, info, connection).get("container_no");
		}else{
			view = view + "1";
		}
		
		sql = "select org_no,org_name from " + view + " where emp_no = ? and domain_no = ? and auth_staff = 0";
		// A new FieldInfo is needed here because the first one still holds the table_name
		// parameter.
		info = new FieldInfo();
		info.putFiled("emp_no",FieldInfo.VARCHAR,empNo);
		info.putFiled("domain_no",FieldInfo.VARCHAR,domainNo);
		if(dimNo > 0){
			sql = sql + " and dim_no = ?";
			info.putFiled("dim_no",FieldInfo.VARCHAR,dimNo);
		}
		return (ArrayList<HashMap<String, String>>) DBTools.getMorePreStmt(sql, info, connection);
	}

	/**
	 * Returns the parents of every organization the employee belongs to (auth_staff = 0) in the
	 * domain, using nested subqueries: member organizations, then their pid, then the parent rows.
	 */
	public ArrayList<HashMap<String, String>> getUperOrgByEmpNo(String empNo,String tableName, String domainNo,String dimNo, Connection connection) throws AppException {
		String view = "view_orgemp_list_";
		String sql = "select container_no from tab_member_container where table_name = ?";
		FieldInfo info = new FieldInfo();
		if(tableName != null && tableName.length() > 0){
			info.putFiled("table_name",FieldInfo.VARCHAR,tableName);
			view = view + DBTools.getSimpPreStmt(sql, info, connection).get("container_no");
		}else{
			view = view + "1";
		}
		
		info = new FieldInfo();
		info.putFiled("emp_no",FieldInfo.VARCHAR,empNo);
		info.putFiled("domain_no",FieldInfo.VARCHAR,domainNo);
		// The dim_no filter applies to the employee's own organizations inside the middle
		// subquery, not to the parents returned, and its value is bound third, after emp_no and
		// domain_no.
		if(dimNo != null && dimNo.length() > 0){
			sql = "select org_no,org_name from view_org_info "
				+ "where org_no in (select pid from view_org_info where org_no in ( select org_no from "
				+ view + " where emp_no = ? and domain_no = ?  and auth_staff = 0) and dim_no = ?)";
			info.putFiled("dimNo",FieldInfo.VARCHAR,dimNo);
		}else{
			sql = "select org_no,org_name from view_org_info "
				+ "where org_no in (select pid from view_org_info where org_no in ( select org_no from "
				+ view + " where emp_no = ? and domain_no = ?  and auth_staff = 0) )";
		}
		return (ArrayList<HashMap<String, String>>) DBTools.getMorePreStmt(sql, info, connection);
	}

	/**
	 * Runs the same parent lookup as getUperOrgByEmpNo, then in Java keeps only the parents whose
	 * leader value is a key of the employee's own organization map.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public ArrayList<HashMap<String, String>> getEmpMgrOrg(String empNo, String tableName, String domainNo,String dimNo, Connection connection) throws AppException{
		String view = "view_orgemp_list_";
		String sql = "select container_no from tab_member_container where table_name = ?";
		FieldInfo info = new FieldInfo();
		if(tableName != null && tableName.length() > 0){
			info.putFiled("table_name",FieldInfo.VARCHAR,tableName);
			view = view + DBTools.getSimpPreStmt(sql, info, connection).get("container_no");
		}else{
			view = view + "1";
		}
		
		HashMap<String, String> meOrg = new HashMap<String, String>();
		sql = "select org_no,org_name from " + view + " where emp_no = ? and domain_no=? and auth_staff = 0";
		info = new FieldInfo();
		info.putFiled("emp_no",FieldInfo.VARCHAR,empNo);
		info.putFiled("domain_no",FieldInfo.VARCHAR,domainNo);
		// meOrg holds the getMapPreStmt result for the employee's own organizations and is used
		// below only as a lookup by leader value.
		meOrg = (HashMap<String, String>)DBTools.getMapPreStmt(sql, info, connection);
		
		info = new FieldInfo();
		info.putFiled("emp_no",FieldInfo.VARCHAR,empNo);
		info.putFiled("domain_no",FieldInfo.VARCHAR,domainNo);
		if(dimNo != null && dimNo.length() > 0){
			sql = "select org_no,org_name from view_org_info "
				+ "where org_no in (select pid from view_org_info where org_no in ( select org_no from "
				+ view + " where emp_no = ? and domain_no=? and auth_staff = 0) and dim_no = ?)";
			info.putFiled("dimNo",FieldInfo.VARCHAR,dimNo);
		}else{
			sql = "select org_no,org_name from view_org_info "
				+ "where org_no in (select pid from view_org_info where org_no in ( select org_no from "
				+ view + " where emp_no = ? and domain_no=? and auth_staff = 0) )";
		}
		ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) DBTools.getMorePreStmt(sql, info, connection);
		OrgDAO od = new OrgDAO();
		ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
		// For each parent org_no, the leader comes from OrgDAO.getBean and is turned into a string
		// before the lookup, so each parent row costs one OrgDAO call; a null or empty list gives
		// an empty result.
		if(list != null && list.size() > 0){
			for(int i=0;i<list.size();i++){
				HashMap<String, String> m = list.get(i);
				int orgNo = Integer.parseInt(m.get("org_no"));
				String lead = od.getBean(orgNo, connection).getLeader()+"";
				if(meOrg.get(lead) != null){
					ret.add(m);
				}
			}
			return ret;
		}else{
			return ret;
		}
		
	}
	
	/**
	 * Lists employees of one organization across all dimensions; -1 disables the dim_no filter.
	 */
	public ArrayList<HashMap<String, String>> getEmpByOrgNo(int orgNo,String tableName,Connection connection) throws AppException{
		return getEmpByOrgNo(orgNo,-1,tableName,connection);
	}

	/**
	 * Lists emp_no and emp_name for members with auth_staff = 0 in the chosen membership view,
	 * limited to one dimension when dimNo is above zero.
	 */
	@SuppressWarnings("all")
	public ArrayList<HashMap<String, String>> getEmpByOrgNo(int orgNo,int dimNo,String tableName,Connection connection) throws AppException {
		String view = "view_orgemp_list_";
		String sql = "select container_no from tab_member_container where table_name = ?";
		FieldInfo info = new FieldInfo();
		if(tableName != null && tableName.length() > 0){
			info.putFiled("table_name",FieldInfo.VARCHAR,tableName);
			view = view + DBTools.getSimpPreStmt(sql, info, connection).get("container_no");
		}else{
			view = view + "1";
		}
		
		sql = "select emp_no,emp_name from " + view + " where org_no = ? and auth_staff = 0";
		info = new FieldInfo();
		info.putFiled("org_no",FieldInfo.VARCHAR,orgNo);
		if(dimNo > 0){
			sql = sql + " and dim_no= ?";
			info.putFiled("dim_no",FieldInfo.VARCHAR,dimNo);
		}
		return (ArrayList<HashMap<String, String> >)DBTools.getMorePreStmt(sql, info, connection);
	}

	/**
	 * Finds the parent of orgNo through a subquery on pid and returns that parent's single row.
	 */
	public HashMap<String, String> getPOrg(int orgNo,Connection connection) throws AppException {
		String sql = "select org_no,org_name from view_org_info where org_no = (select pid from view_org_info where org_no = ?) ";
		FieldInfo info = new FieldInfo();
		info.putFiled("pid",FieldInfo.INT,orgNo+"");
		return (HashMap<String, String>) DBTools.getSimpPreStmt(sql, info, connection);
	}

}
