/*
 * Reads and maintains organisations across four tables: tab_org holds one row per org,
 * tab_org_structure holds dated parent links with a comma-separated paths column, tab_org_relation
 * holds dated leader links per dimension, and tab_member_org_relation holds member assignments.
 * Reads go through getBean, which loads the tab_org row, then fills the parent link through getRL
 * and, if asked, the leader through getOrgLeader, both evaluated at one instant. Writes check
 * their rules with count queries first and then issue inserts and updates on the caller's
 * Connection. Nothing here commits or rolls back, so the caller owns the transaction. Superseded
 * links are mostly closed by setting end_time, which keeps their history. Stored begin times are
 * widened to 00:00:00 of their day and end times to 23:59:59.
 */
package com.cyveno.forom.webservice.impl;

import com.cyveno.forom.webservice.DBTools;
import com.cyveno.forom.webservice.FieldInfo;
import com.cyveno.forom.webservice.mode.EmpOrgRelModeBean;
import com.cyveno.forom.webservice.mode.LeaderBean;
import com.cyveno.forom.webservice.mode.OrgModeBean;
import com.cyveno.forom.webservice.mode.OrgStruModeBean;
import com.cyveno.pub.base.AppException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能以及作用：组织管理 增删改查
 *
 */
public class OrgDAO {

	/**
	 * 取得组织信息
	 * 
	 * @param orgNo 组织编号
	 * @return OrgModeBean 对应组织编号的组织信息
	 */
	@SuppressWarnings("unchecked")
	public OrgModeBean getBean(int orgNo, Connection con) throws AppException {
		// Delegates with getLeader true and no date, so the parent link and the leader are both
		// resolved as of the current time.
		return getBean(orgNo, con, true);
	}

	/**
	 * 取得组织信息
	 * 
	 * @param orgNo 组织编号
	 * @return OrgModeBean 对应组织编号的组织信息
	 */
	@SuppressWarnings("unchecked")
	public OrgModeBean getBean(int orgNo, Connection con, boolean getLeader) throws AppException {
		// getSimpPreStmt is given an empty OrgModeBean as the row type. A null result means no
		// tab_org row has this number, and that is reported as an AppException rather than
		// returned.
		OrgModeBean bean = new OrgModeBean();
		String sql = "select * from tab_org where org_no = ? ";
		FieldInfo info = new FieldInfo();
		info.putFiled("org_no", FieldInfo.INT, orgNo+"");
		Object obj = DBTools.getSimpPreStmt(sql, info, bean, con);
		if (obj == null)
			throw new AppException("组织不存在！");

		// getRL must run before getOrgLeader, because the leader fallback queries in getOrgLeader
		// read bean.getRoot(), which getRL sets.
		bean = (OrgModeBean) obj;
		// 取得组织上下级结构关系
		bean = getRL(bean, con,null);
		
		// With getLeader false the leader queries are skipped entirely, and the bean's leader
		// fields stay as the tab_org load left them.
		if (getLeader)
			// 取得组织领导信息
			bean = getOrgLeader(bean, con,null);

		return bean;
	}
	
	/**
	 * 取得组织信息
	 * 
	 * @param orgNo 组织编号
	 * @return OrgModeBean 对应组织编号的组织信息
	 */
	@SuppressWarnings("unchecked")
	public OrgModeBean getBean(int orgNo, Connection con, boolean getLeader,Timestamp date) throws AppException {
		// Only the parent link and the leader are evaluated at date, with null meaning now. The
		// tab_org row itself is read by number alone, whatever its begin and end times.
		OrgModeBean bean = new OrgModeBean();
		String sql = "select * from tab_org where org_no = ? ";
		FieldInfo info = new FieldInfo();
		info.putFiled("org_no", FieldInfo.INT, orgNo+"");
		Object obj = DBTools.getSimpPreStmt(sql, info, bean, con);
		if (obj == null)
			throw new AppException("组织不存在！");

		bean = (OrgModeBean) obj;
		// 取得组织上下级结构关系
		bean = getRL(bean, con,date);
		
		if (getLeader)
			// 取得组织领导信息
			bean = getOrgLeader(bean, con,date);

		return bean;
	}

	/**
	 * 根据组织的分类查询组织
	 * 
	 * @param category 组织的分类
	 * @throws AppException
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<OrgModeBean> getOrgByCategory(int category, int domain_no,
			Connection con) throws AppException {
		// Both filters are bound as ints. An empty result throws instead of returning an empty
		// list, so a returned list always holds at least one org.
		OrgModeBean bean = new OrgModeBean();
		String sql = " select * from tab_org where domain_no = ? and  category = ? ";
		FieldInfo info = new FieldInfo();
		info.putFiled("domain_no", FieldInfo.INT, domain_no);
		info.putFiled("category", FieldInfo.INT, category);

		ArrayList<OrgModeBean> list = new ArrayList<OrgModeBean>();
		Object[] obj = DBTools.getMorePreStmt(sql, info, bean, con);
		if (obj == null || obj.length <= 0)
			throw new AppException("组织不存在！");

		// Copies the beans into a list in the order the query returned them. Structure and leader
		// fields are not filled, unlike getBean.
		for (int i = 0; i < obj.length; i++) {
			bean = (OrgModeBean) obj[i];
			list.add(bean);
		}
		return list;
	}

	/**
	 * 取得组织的上下级及时间关系,如果查不到关系默认是根关系
	 * 
	 * @param bean OrgModeBean 组织基本信息
	 * @param con Connection 数据操作连接
	 * @return OrgModeBean 组织基本信息组装组织关系信息之后的组织信息
	 */
	@SuppressWarnings({ "unchecked", "static-access" })
	private OrgModeBean getRL(OrgModeBean bean, Connection con,Timestamp date)
			throws AppException {
		// Copies the parent link active at date into root, uperBeginTime and uperEndTime. When no
		// link is active, the domain's active top-level org (pid 0) is used as root instead, with
		// the org's own begin and end standing in for the link's times. If neither query matches,
		// bean comes back unchanged.
		String sql = "";
		FieldInfo info = new FieldInfo();
		// 取得当前组织的父关系和日期范围
		sql = "select * from tab_org_structure where org_no = ? and (( begin_time <= ? and end_time >= ? ) or (begin_time <= ? and end_time is null)) ";
		info = new FieldInfo();
		// A null date means now, so the two-argument getBean and callers passing null always see
		// the currently active link.
		if(date == null){
			date =  new Timestamp(System.currentTimeMillis());
		}
		String dates = DBTools.getDateyyyyMMddHHmmss(date);
		// One value is added per placeholder, in order: org_no, then the same instant for
		// begin_time <= ?, end_time >= ? and the open-ended begin_time <= ?. A row matches when
		// the instant lies within [begin_time, end_time], or is at or after begin_time with no
		// end_time.
		info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+ "");
		info.putFiled("begin_time", FieldInfo.DATETIME, dates);
		info.putFiled("end_time", FieldInfo.DATETIME, dates);
		info.putFiled("begin_time", FieldInfo.DATETIME, dates);
		Map map = DBTools.getSimpPreStmt(sql, info, con);

		if (map != null) {
			// The length test maps an empty column value to root 0 and to null times. A pid value
			// such as "7" parses to root 7.
			bean.setRoot((new StringBuilder().append( map.get("pid")).length() > 0) ? Integer
					.valueOf(new StringBuilder().append( map.get("pid")).toString())
					.intValue()
					: 0);
			bean.setUperBeginTime((new StringBuilder().append( map.get("begin_time")).length() > 0) ? Timestamp
					.valueOf(new StringBuilder().append( map.get("begin_time")).toString())
					: null);
			bean.setUperEndTime((new StringBuilder().append( map.get("end_time")).length() > 0) ? Timestamp
					.valueOf(new StringBuilder().append( map.get("end_time")).toString()) : null);
		} else {
			// 在无父组织的情况下取得业务层级的根机构
			sql = "select a.org_no from tab_org a  ,tab_org_structure b "
					+ "where a.org_no = b.org_no and (( b.begin_time <= ? and b.end_time >= ? ) or (b.begin_time <= ? and b.end_time is null)) "
					+ "and a.domain_no = ?  and b.pid = 0  ";

			// The same instant is bound three times for the date range, then domain_no. The
			// condition b.pid = 0 selects the top-level link, so root becomes the number of the
			// domain's active top-level org.
			info = new FieldInfo();
			info.putFiled("begin_time", FieldInfo.DATETIME, dates);
			info.putFiled("end_time", FieldInfo.DATETIME, dates);
			info.putFiled("begin_time", FieldInfo.DATETIME, dates);
			info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");

			map = DBTools.getSimpPreStmt(sql, info, con);
			if (map != null) {
				bean.setRoot((new StringBuilder().append( map.get("org_no")).length() > 0) ? Integer
						.valueOf(new StringBuilder().append( map.get("org_no")).toString())
						.intValue()
						: 0);
				// Under the fallback root there is no real link row, so the org's own life span is
				// copied as the link span.
				bean.setUperBeginTime(bean.getBeginTime());
				bean.setUperEndTime(bean.getEndTime());
			}
		}
		return bean;
	}

	/**
	 * 取得组织领导信息
	 * 
	 * @param bean OrgModeBean 组织基本信息
	 * @param con Connection 数据操作连接
	 * @return OrgModeBean 组织基本信息
	 */
	@SuppressWarnings({ "unchecked", "static-access" })
	private OrgModeBean getOrgLeader(OrgModeBean bean, Connection con,Timestamp date)
			throws AppException {

		// Fills leader data as of date, with null meaning now. Active tab_org_relation rows in
		// which this org is loworgno become LeaderBeans, and the single leader is chosen by
		// getLeaderByDim for the org's dim_no. Without such rows, a type 10 org is searched for in
		// tab_org_structure, in two steps that depend on the org's type.
		String sql = "";
		FieldInfo info = new FieldInfo();
		if(date == null){
			date =  new Timestamp(System.currentTimeMillis());
		}
		String dates = DBTools.getDateyyyyMMddHHmmss(date);
		// 取得领导人
		sql = "select highorgno,loworgno,dim_no from tab_org_relation where loworgno = ? and (( begin_time <= ? and end_time >= ? ) or (begin_time <= ? and end_time is null))";
		info = new FieldInfo();
		info.putFiled("loworgno", FieldInfo.INT, bean.getOrgNo()+ "");
		info.putFiled("begin_time", FieldInfo.DATETIME, dates);
		info.putFiled("end_time", FieldInfo.DATETIME, dates);
		info.putFiled("begin_time", FieldInfo.DATETIME, dates);

		// Each result row is a column map. highorgno and dim_no are concatenated to strings and
		// converted with StringUtil.getInt.
		ArrayList<HashMap> list = (ArrayList)DBTools.getMorePreStmt(sql, info, con);
		Map map = new HashMap();
		if(list != null && list.size() >0){
			// There is one LeaderBean per active relation, so an org led in several dimensions
			// keeps all its leaders, while setLeader stores only the one for its own dim_no.
			LeaderBean[] leaderBeans = new LeaderBean[list.size()];
			for(int i=0;i<list.size();i++){
				HashMap leaderRow = list.get(i);
				LeaderBean leaderBean = new LeaderBean();
				leaderBean.setDimNo(StringUtil.getInt(leaderRow.get("dim_no")+""));
				leaderBean.setLeaderNo(StringUtil.getInt(leaderRow.get("highorgno")+""));
				leaderBeans[i] = leaderBean;
			}
			bean.setLeaders(leaderBeans);
			bean.setLeader(bean.getLeaderByDim((int)bean.getDimNo()));
		}else{
			// 当前组织没有领导关系时，取负责人组织作为领导
			if (bean.getTypeno() == 30) {
				// For a type 30 org, the first choice is a type 10 org whose active parent is this
				// org itself. The value added under org_no fills b.pid; the name is only a label
				// here.
				sql = "select a.org_no from tab_org a  ,tab_org_structure b "
						+ "where a.org_no = b.org_no and (( b.begin_time <= ? and b.end_time >= ? ) or (b.begin_time <= ? and b.end_time is null)) "
						+ " and a.typeno=10 and b.pid = ?  ";

				info = new FieldInfo();
				info.putFiled("begin_time", FieldInfo.DATETIME, dates);
				info.putFiled("end_time", FieldInfo.DATETIME, dates);
				info.putFiled("begin_time", FieldInfo.DATETIME, dates);
				info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+ "");

				map = DBTools.getSimpPreStmt(sql, info, con);
				// This local leader is only written to bean when a row is found. When no row is
				// found, the bean keeps whatever leader value it already had.
				int leader = 0;
				if (map != null) {
					leader = StringUtil.getInt( map.get("org_no")+"");
					bean.setLeader(leader);

				} else {

					// Second choice: the subquery takes the active pid of the org numbered
					// getRoot(), which is the grandparent, and the outer query finds a type 10 org
					// directly under it. For org 40 under parent 20 under 10, this finds a type 10
					// child of 10. Seven values are added: three instants for the outer range,
					// three for the subquery range, then the parent number.
					sql = "select a.org_no from tab_org a  ,"
							+ "  tab_org_structure b  "
							+ " where a.org_no = b.org_no"
							+ " and  (( b.begin_time <= ? and b.end_time >= ? ) or (b.begin_time <= ? and b.end_time is null))  "
							+ " and a.typeno=10 and b.pid =  "
							+ " (select pid from tab_org_structure where  (( begin_time <= ? and end_time >= ? ) or (begin_time <= ? and end_time is null)) and org_no = ? )  ";

					info = new FieldInfo();
					info.putFiled("begin_time", FieldInfo.DATETIME, dates);
					info.putFiled("end_time", FieldInfo.DATETIME, dates);
					info.putFiled("begin_time", FieldInfo.DATETIME, dates);
					info.putFiled("begin_time", FieldInfo.DATETIME, dates);
					info.putFiled("end_time", FieldInfo.DATETIME, dates);
					info.putFiled("begin_time", FieldInfo.DATETIME, dates);
					info.putFiled("pid", FieldInfo.INT, bean.getRoot()+ "");

					map = DBTools.getSimpPreStmt(sql, info, con);
					if (map != null) {

						leader = StringUtil.getInt( map.get("org_no")+"");
						bean.setLeader(leader);
					}
				}
			} else {

				// For types other than 30, the first choice is a type 10 org that shares this
				// org's parent.
				sql = "select a.org_no from tab_org a  ,tab_org_structure b "
						+ "where a.org_no = b.org_no and (( b.begin_time <= ? and b.end_time >= ? ) or (b.begin_time <= ? and b.end_time is null)) "
						+ " and a.typeno=10 and b.pid = ?  ";

				info = new FieldInfo();
				info.putFiled("begin_time", FieldInfo.DATETIME, dates);
				info.putFiled("end_time", FieldInfo.DATETIME, dates);
				info.putFiled("begin_time", FieldInfo.DATETIME, dates);
				// When there is no parent (root 0 or less), the search looks under this org's own
				// number instead, which finds a type 10 child.
				if (bean.getRoot() > 0){
					info.putFiled("pid", FieldInfo.INT, bean.getRoot()+ "");
				}
				else{
					info.putFiled("pid", FieldInfo.INT, bean.getOrgNo()+ "");
				}

				map = DBTools.getSimpPreStmt(sql, info, con);
				int leader = 0;
				if (map != null) {
					
					leader = StringUtil.getInt( map.get("org_no")+"");
					bean.setLeader(leader);
				} else {

					// This fallback is the same as in the type 30 branch: a type 10 child of the
					// grandparent, found through the subquery on the parent's own link.
					sql = "select a.org_no from tab_org a  ,"
							+ "  tab_org_structure b  "
							+ " where a.org_no = b.org_no"
							+ " and  (( b.begin_time <= ? and b.end_time >= ? ) or (b.begin_time <= ? and b.end_time is null))  "
							+ " and a.typeno=10 and b.pid =  "
							+ " (select pid from tab_org_structure where  (( begin_time <= ? and end_time >= ? ) or (begin_time <= ? and end_time is null)) and org_no = ? )  ";

					info = new FieldInfo();
					info.putFiled("begin_time", FieldInfo.DATETIME, dates);
					info.putFiled("end_time", FieldInfo.DATETIME, dates);
					info.putFiled("begin_time", FieldInfo.DATETIME, dates);
					info.putFiled("begin_time", FieldInfo.DATETIME, dates);
					info.putFiled("end_time", FieldInfo.DATETIME, dates);
					info.putFiled("begin_time", FieldInfo.DATETIME, dates);
					info.putFiled("pid", FieldInfo.INT, bean.getRoot()+ "");

					map = DBTools.getSimpPreStmt(sql, info, con);
					if (map != null) {

						leader = StringUtil.getInt( map.get("org_no")+"");
						bean.setLeader(leader);
					}
				}
			}
		}

		return bean;
	}
	
	/**
	 * 获取组织的领导信息
	 * 
	 * @param orgNo 组织编号
	 * @return OrgModeBean 组织信息
	 * @throws AppException
	 */
	public OrgModeBean getOrgLeader(int orgNo, Connection con)
			throws AppException {
		// Loads the org, then loads and returns its leader org, resolved as of now. getBean throws
		// when the leader number matches no tab_org row.
		OrgModeBean bean = getBean(orgNo, con);
		// 用组织领导信息构造组织信息
		return getBean((int)bean.getLeader(), con);
	}
	
	/**
	 * 根据组织编号＼dim_no取得组织领导关系
	 * @param orgNo int	组织编号
	 * @param dimNo int	领导关系纬度编号
	 * @param con Connection	数据操作
	 * @return OrgModeBean	组织信息
	 * @throws AppException
	 */
	public OrgModeBean getOrgLeader(int orgNo,int dimNo, Connection con)
			throws AppException {
		// This variant picks the leader for a given dimension through getLeaderByDim instead of
		// the org's own dim_no. The result is loaded in the same way.
		OrgModeBean bean = getBean(orgNo, con);
		// 用组织领导信息构造组织信息
		return getBean(bean.getLeaderByDim(dimNo), con);
	}
	
	/**
	 * 根据职能部门或项目取得其业务负责人
	 * @param orgNo
	 * @param con
	 * @throws AppException
	 */
    public OrgModeBean getOrgMgr(int orgNo, Connection con) throws AppException {
    	// Returns the type 10 org found directly under the org itself when the org is type 30,
    	// otherwise directly under its parent. Returns null when no such org is active now.
    	OrgModeBean bean = getBean(orgNo, con);
    	int pid = 0;
    	if ( bean.getTypeno() == 30 ) {
    		// For example, type 30 org 40 under parent 20 searches under 40; a type 20 org 41
    		// under 20 searches under 20.
    		pid = (int)bean.getOrgNo();
    	}else{
    		pid = (int)bean.getRoot();
    	}
    	
    	String sql = "select a.org_no from tab_org a  ,tab_org_structure b "
			+ "where a.org_no = b.org_no and (( b.begin_time <= ? and b.end_time >= ? ) or (b.begin_time <= ? and b.end_time is null)) "
			+ " and a.typeno=10 and b.pid = ?  ";

	    FieldInfo info = new FieldInfo();
	    // The current instant fills the usual three date placeholders, so only links active right
	    // now qualify.
	    info.putFiled("begin_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
	    info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
	    info.putFiled("begin_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
	    info.putFiled("pid", FieldInfo.INT, pid);
	    Map map = DBTools.getSimpPreStmt(sql, info, con);
	    if(map != null){
	    	int no = StringUtil.getInt( map.get("org_no")+"");
	    	// The found org is reloaded through getBean, so its parent link and leader are filled
	    	// as of now.
	    	return getBean(no, con);
	    }
	    return null;
    }

    /**
     * 根据职能部门或项目取得其业务负责人
     * @param orgNo
     * @param con
     * @throws AppException
     */
    public OrgModeBean getOrgMgr(int orgNo, Date now, Connection con) throws AppException {
    	// This variant matches the structure links at now rather than at the current time. Both
    	// the org itself and the result are still loaded by getBean as of the current time.
    	OrgModeBean bean = getBean(orgNo, con);
    	int pid = 0;
    	if ( bean.getTypeno() == 30 ) {
    		pid = (int)bean.getOrgNo();
    	}else{
    		pid = (int)bean.getRoot();
    	}

    	String sql = "select a.org_no from tab_org a  ,tab_org_structure b "
			+ "where a.org_no = b.org_no and (( b.begin_time <= ? and b.end_time >= ? ) or (b.begin_time <= ? and b.end_time is null)) "
			+ " and a.typeno=10 and b.pid = ?  ";

	    FieldInfo info = new FieldInfo();
	    info.putFiled("begin_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(now));
	    info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(now));
	    info.putFiled("begin_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(now));
	    info.putFiled("pid", FieldInfo.INT, pid);
	    Map map = DBTools.getSimpPreStmt(sql, info, con);
	    if(map != null){
	    	int no = StringUtil.getInt( map.get("org_no")+"");
	    	return getBean(no, con);
	    }
	    return null;
    }

	/**
	 * 更新组织信息
	 * 
	 * @param bean OrgModeBean 组织信息
	 * @param con Connection 执行事务
	 * @return void
	 * @exception AppException
	 */
	@SuppressWarnings("deprecation")
	public void updateOrg(OrgModeBean bean, Connection con)
			throws AppException {
		// Validation matches addOrg: every non-top org needs a positive dim_no, typeno must be 10,
		// 20 or 30, and the operator is required. A null begin time is rejected here, whereas the
		// five-argument addOrg fills in the current time.
		if (bean.getOrgNo() <= 0)
			throw new AppException("组织编号不能为空！");
		if(bean.getOrgName() == null || bean.getOrgName().length() <= 0)
			throw new AppException("组织名称不能为空！");
		if (bean.getRoot() != 0 && bean.getDimNo() <= 0)
			throw new AppException("错误的维度编号！");
		if (bean.getTypeno() != 10 && bean.getTypeno() != 20
				&& bean.getTypeno() != 30)
			throw new AppException("错误的组织类别！");
		if (bean.getBeginTime() == null)
			throw new AppException("组织生效开始时间不能为空！");
		if (bean.getOperator() == null || bean.getOperator().length() <= 0)
			throw new AppException("操作员不能为空！");

		// oldbean, loaded next as of now, is the stored state that every check below compares
		// against. The org must exist, or getBean throws.
		FieldInfo info = new FieldInfo();
		String cheSql = "";

		// 取得原始组织信息
		OrgModeBean oldbean = getBean((int) bean.getOrgNo(), con);
		
		// 支持组织编制的增减
		if(oldbean.getLimit() != bean.getLimit() && bean.getLimit() != -1){
			// A new limit of -1 skips this check. Otherwise the active members with auth_staff 0
			// are counted: 5 such members with a new limit of 3 throws, and a new limit of 5 or
			// more passes.
			info = new FieldInfo();
			cheSql = "select count(*) from tab_member_org_relation where org_no = ? and domain_no = ? and auth_staff=0 and (ineff_date >= ? or ineff_date is null)";
			info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+ "");
			info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
			info.putFiled("ineff_date", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
			long count =DBTools.getCount(cheSql, info, con);
			if(count > bean.getLimit())
				throw new AppException("不能缩减组织编制，当前组织员工为："+count+"人！");
		}
		
		// 重新设置组织结构关系
		if (bean.getRoot() == 0) {//根结点

			// 同一个域下只能存在一个根组织
			cheSql = "select count(*) from tab_org where domain_no =? and org_no <> ? and root = 0 and  (end_time > ? or end_time is null)";

			// For a top-level org, any other org in the domain with root 0 whose end_time is after
			// the new begin time, or is empty, blocks the update.
			info = new FieldInfo();
			info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
			info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+ "");
			info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(bean.getBeginTime()));

			if (DBTools.getCount(cheSql, info, con) > 0)
				throw new AppException("同一时间点只能有一个根组织！");

		} else if (bean.getRoot() != oldbean.getRoot()) {
			
			// The current structure row is read before anything changes, because setRoi later uses
			// its paths to find and rewrite the paths of all descendants.
			OrgStruModeBean oldSbean = getRoi((int) bean.getOrgNo(), "",con);
			
			// 负责人组织下仍有生效的下级组织时，不允许调整
			if(oldbean.getTypeno() == 10){
							
				// Counts orgs two levels below the old parent, that is, children of orgs whose
				// active parent is oldbean's root. Any such org blocks the move of a type 10 org.
				// This check is only reached when root changes.
				cheSql = "select count(*) from tab_org a, (select org_no,begin_time from tab_org_structure where "
						+ "pid in (select org_no from tab_org_structure where pid= ? and (end_time >= ? or end_time is null)	 ) "
						+ "and (end_time >= ? or end_time is null)	 ) "
						+ "b where a.org_no = b.org_no";

				info = new FieldInfo();
				info.putFiled("pid", FieldInfo.INT, oldbean.getRoot()+ "");
				info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
				info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));

				if (DBTools.getCount(cheSql, info, con) > 0)
					throw new AppException("当前组织不能取消负责人组织属性，或者转移到其它组织中；如需强制取消需要将另一组织设为负责人组织属性！");
	
			} 
			
			//当前组织改为负责人组织时，取消原父组织下其它负责人组织
			if(oldbean.getTypeno() != 10 && bean.getTypeno() == 10 ){
				// When this org turns into type 10 while moving, every open type 10 org whose root
				// is the old parent is set to type 20.
				cheSql = "update tab_org set typeno=20 " +
						"  where root = ? and typeno =10  and (end_time is null or end_time >= ?)";
				info = new FieldInfo();
				info.putFiled("root", FieldInfo.INT, oldbean.getRoot()+ "");
				info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
				DBTools.executeSql(cheSql, info, con);
			}
						
			// 删除今天起新建的原父组织关系
			cheSql = "delete from tab_org_structure  " 
					+ "  where org_no = ? and pid = ? and begin_time >= ? ";
			
			// Links to the old parent that begin at or after the end of the previous day are
			// deleted outright. Closing them at now minus ten seconds below would give them an
			// end_time before their begin_time.
			info = new FieldInfo();
			info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+ "");
			info.putFiled("pid", FieldInfo.INT, oldbean.getRoot()+ "");
			info.putFiled("begin_time", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1))+" 23:59:59");
			
			DBTools.executeSql(cheSql, info, con);
			
			// 修改当前组织原来父组织关系的结束时间
			// 只修改结束时间,保留历史记录
			cheSql = "update tab_org_structure set end_time=? " 
					+ "  where org_no = ? and pid = ? and (end_time is null or end_time >= ?)";
			
			info = new FieldInfo();
			// The old link is closed ten seconds in the past, so that lookups made afterwards at
			// the current time, such as getRL's, no longer treat it as active.
			info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis()-10000)));
			info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+ "");
			info.putFiled("pid", FieldInfo.INT, oldbean.getRoot()+ "");
			info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
			
			DBTools.executeSql(cheSql, info, con);

			// 建立新的上下级关系并修改所有子组织的上下级关系路径
			setRoi(bean, oldSbean,con);
						
			// 修改原领导的结束日期
			// 只修改结束时间,保留历史记录
			cheSql = "update tab_org_relation " 
					+ "set end_time = ? where (highorgno = ? or loworgno = ? ) and type_no = 1 and (end_time is null or end_time >= ?)";
			
			// Every type 1 relation in which this org leads or is led is closed ten seconds back.
			// The duplicate check in setLeader counts relations still open now, so without this
			// the check would reject the new leader.
			info = new FieldInfo();
			info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis()-10000)));
			info.putFiled("highorgno", FieldInfo.INT, bean.getOrgNo()+ "");
			info.putFiled("loworgno", FieldInfo.INT, bean.getOrgNo()+ "");
			info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
			
			DBTools.executeSql(cheSql, info, con);
				
			// 建立领导人关系
			setLeader(bean,con);
		}

		// 修改组织领导关系
		if (bean.getLeader() != oldbean.getLeader() ) {
			// 修改原领导的结束日期
			// 只修改结束时间,保留历史记录
			cheSql = "update tab_org_relation " 
					+ "set end_time = ? where highorgno = ?  and loworgno = ? and type_no = 1 and (end_time is null or end_time >= ?)";
			
			// setLeader below reads bean's leader, dim_no, end time and operator, so these fields
			// must already hold the new values when updateOrg is called.
			info = new FieldInfo();
			// The type 1 relation from the old leader to this org is closed, again ten seconds
			// before now.
			info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis()-10000)));
			info.putFiled("highorgno", FieldInfo.INT, oldbean.getLeader()+ "");
			info.putFiled("loworgno", FieldInfo.INT, bean.getOrgNo()+ "");
			info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
			
			DBTools.executeSql(cheSql, info, con);
				
			// 建立领导人关系
			setLeader(bean,con);
		}
		
		// 如果结束日期变小了，更新所有下级组织结束日期
		boolean isMo = false;
		// isMo is set when the end date moves earlier or is set for the first time. As used in
		// this code, compDate(a, b) > 0 means a is earlier than b. Old end day 20, new end day 10:
		// the result is positive and the subtree gets closed at day 10. Moving the end later or
		// clearing it leaves the children alone.
		if(oldbean.getEndTime() != null && bean.getEndTime() != null
				&& DateUtil.compDate(bean.getEndTime(), oldbean.getEndTime()) > 0)
			isMo = true;
		else if(oldbean.getEndTime() == null && bean.getEndTime() != null)
			isMo = true;
		
		// Descendants are capped first. Then every relation in which this org leads or is led and
		// which is still open now gets the new end, and member links are handled by
		// EmpOrgDAO.updateRel.
		if(isMo){
			// 更新当前组织的所有子组织的结束日期
			updateSubOrg((int) bean.getOrgNo(),bean.getEndTime(),con);
		
			// 修改领导关系的结束日期
			// 只修改结束时间,保留历史记录
			cheSql = "update tab_org_relation " 
					+ "set end_time = ? where (highorgno = ? or loworgno = ? ) and  (end_time is null or end_time >= ?)";
			
			info = new FieldInfo();
			info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(bean.getEndTime()));
			info.putFiled("highorgno", FieldInfo.INT, bean.getOrgNo()+ "");
			info.putFiled("loworgno", FieldInfo.INT, bean.getOrgNo()+ "");
			info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
			
			DBTools.executeSql(cheSql, info, con);
			
			//更新员工和组织关系的结束日期
			EmpOrgDAO eod = new EmpOrgDAO();
			eod.updateRel((int) bean.getOrgNo(),bean.getEndTime(),con);
		}
			
		// 修改组织信息
		String sql = "update tab_org set org_name = ?,short_name = ?,"
					+"account = ?,limit = ?,root = ?,"
					+"typeno = ?,category = ?,order_no = ?,"
					+"begin_time = ?,end_time = ?,"
					+"operator = ?,oper_date = ? "
					+" where org_no = ?";
		
		// dim_no and domain_no are not in the SET list, so an update keeps the stored values of
		// both.
		info = new FieldInfo();
		
		// Dates are widened to whole days: begin at 00:00:00 and end at 23:59:59. A missing end is
		// bound as an empty DATETIME string.
		String bt = DateUtil.getDateYYYYMMDD(bean.getBeginTime()) + " 00:00:00";
		String et = "";
		if(bean.getEndTime() != null)
			et = DateUtil.getDateYYYYMMDD(bean.getEndTime()) + " 23:59:59";
		
		info.putFiled("ORG_NAME", FieldInfo.VARCHAR, bean.getOrgName());
		info.putFiled("SHORT_NAME", FieldInfo.VARCHAR, (bean.getShortName() == null ? "" : bean.getShortName()));
		info.putFiled("ACCOUNT", FieldInfo.VARCHAR, (bean.getAccount() == null ? "" : bean.getAccount()));
		info.putFiled("LIMIT", FieldInfo.INT, bean.getLimit()+ "");
		info.putFiled("ROOT", FieldInfo.INT, bean.getRoot()+ "");
		info.putFiled("TYPENO", FieldInfo.INT, bean.getTypeno()+ "");
		info.putFiled("CATEGORY", FieldInfo.INT, bean.getCategory()+ "");
		info.putFiled("ORDER_NO", FieldInfo.INT, bean.getOrderNo()+ "");
		info.putFiled("BEGIN_TIME", FieldInfo.DATETIME, bt);
		info.putFiled("END_TIME", FieldInfo.DATETIME, (bean.getEndTime() == null ? "" : et));
		info.putFiled("OPERATOR", FieldInfo.VARCHAR, bean.getOperator());
		// OPER_DATE is taken from the bean as given; unlike addOrg, no current-time default is
		// applied here.
		info.putFiled("OPER_DATE", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(bean.getOperDate()));
		info.putFiled("ORG_NO", FieldInfo.INT, bean.getOrgNo()+ "");
		
		// A failure of the final update surfaces only as a generic AppException. The structure and
		// relation writes made earlier remain on con, for the caller's transaction to keep or
		// undo.
		try{
			DBTools.executeSql(sql, info, con);
		}catch(Exception ex){
			throw new AppException("修改组织信息出错！");
		}
		
	}
	
	/**
	 * 更新所有下级组织的结束日期
	 * 更新tab_org_structure，TAB_MEMBER_ORG_RELATION， TAB_ORG，只更新结束日期；
	 * @param pid
	 * @param now
	 * @param con
	 * @throws AppException
	 */
	@SuppressWarnings("unchecked")
	public void updateSubOrg(int pid,Date now, Connection con) throws AppException {
		
		// Recursively caps the end dates of every org below pid at now, depth first. Children that
		// end later or never get their structure links, member links and tab_org end set to now.
		// Children that already end earlier are left as they are, but their own subtree is still
		// checked against their own end.
		FieldInfo info = new FieldInfo();
		
		// end_time comes from tab_org, because the subquery only yields org_no and begin_time,
		// while begin_time is that of the structure link. Only children whose link to pid is still
		// open at now are returned.
		String cheSql = "select a.org_no,end_time,b.begin_time from tab_org a, " +
		"(select org_no,begin_time from tab_org_structure where pid = ? and " +
		"(end_time >= ? or end_time is null)) b where a.org_no = b.org_no";
		info.putFiled("pid", FieldInfo.INT, pid+ "");
		info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(now));
		
		List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) DBTools.getMorePreStmt(cheSql, info, con);
		
		if(list != null && list.size() > 0){
			for(int i=0;i<list.size();i++){
				HashMap<String, Object> row = list.get(i);
				int id = Integer.valueOf(row.get("org_no")+""); 
				
				Date newNow = null;
				boolean expire = false;
				// With now at day 10: a child ending day 20 is capped to day 10 and expired; a
				// child ending day 5 keeps day 5 and is not expired; a child with no end is set to
				// day 10 and expired.
				if(!"".equals(row.get("end_time")) && DateUtil.compDate(now, DateUtil.getDateTime(row.get("end_time")+""))>0){
					newNow = now;
					expire = true;
				}else if(!"".equals(row.get("end_time"))){
					newNow = DateUtil.getDateTime(row.get("end_time")+"");
				}else{
					newNow = now;
					expire = true;
				}
				
				// 递归调用查询
				updateSubOrg(id,newNow,con);
				
				// The recursive call runs before the child's own rows change, so the deepest orgs
				// are closed first.
				if(expire){
					// 更新组织剩余的上下级关系
					cheSql = "update tab_org_structure set end_time=? " 
						+ "  where org_no = ? and pid = ? and (end_time is null or end_time >= ?)";
				
					// Closes every link from this child to pid that is still open at newNow,
					// setting its end to newNow.
					info = new FieldInfo();
					info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(newNow));
					info.putFiled("org_no", FieldInfo.INT, id+ "");
					info.putFiled("pid", FieldInfo.INT, pid+ "");
					info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(newNow));
				
					DBTools.executeSql(cheSql, info, con);
			
					// 按开始时间更新上下级关系的结束日期
					cheSql = "update tab_org_structure " 
						+ "set end_time = ? where org_no=? and pid = ? and begin_time=?";

					// Also sets the end of the exact link row that was read, identified by its
					// begin_time, to newNow.
					info = new FieldInfo();
					info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(newNow));
					info.putFiled("org_no", FieldInfo.INT, id+ "");
					info.putFiled("pid", FieldInfo.INT, pid+ "");
					info.putFiled("begin_time", FieldInfo.DATETIME, row.get("begin_time")+"");

					DBTools.executeSql(cheSql, info, con);
			
					// 更新员工和组织关系的结束日期		    
					// 只修改失效时间
					cheSql = "update tab_member_org_relation set ineff_date=? " 
						+ "  where org_no = ? and (ineff_date is null or ineff_date >= ?)";
				
					// The value added under end_time fills the ineff_date being set; values are
					// matched to the placeholders by order here. Member links still valid at
					// newNow end at newNow.
					info = new FieldInfo();
					info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(newNow));
					info.putFiled("org_no", FieldInfo.INT, id+ "");
					info.putFiled("ineff_date", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(newNow));
				
					DBTools.executeSql(cheSql, info, con);
					
					// 更新组织结束日期		    
					// 只修改失效时间
					cheSql = "update tab_org set end_time = ? where org_no=? ";	
					
					// Finally the child's own tab_org end_time is set, so later lookups treat the
					// org as ending at newNow.
					info = new FieldInfo();
					info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(newNow));
					info.putFiled("org_no", FieldInfo.INT, id+ "");
				
					DBTools.executeSql(cheSql, info, con);
				}
			}
		}
	}

	/**
	 * 添加组织信息,导入项目时使用,账号取组织编号
	 * @param bean OrgModeBean 组织信息
	 * @param con Connection 执行事务
	 * @return String 组织编号
	 * @exception AppException
	 */
	public String addOrgByProject(OrgModeBean bean, Connection con)
		throws AppException {
		// ist 1 makes the account equal to the newly generated org number. The parent is read from
		// the database.
		return addOrg(bean, con, 1);
	}
	
	/**
	 * 添加组织信息
	 * @param bean OrgModeBean 组织信息
	 * @param con Connection 执行事务
	 * @return String 组织编号
	 * @exception AppException
	 */
	public String addOrg(OrgModeBean bean, Connection con)
		throws AppException {
		// ist 0 keeps the account given in bean. A new org number is generated and the parent is
		// read from the database.
		return addOrg(bean, con, 0);
	}
	
	/**
	 * 添加组织信息
	 * @param bean OrgModeBean 组织信息
	 * @param con Connection 执行事务
	 * @param ist 为1时账号取组织编号
	 * @return String 组织编号
	 * @exception AppException
	 */
	public String addOrg(OrgModeBean bean, Connection con, int ist)
		throws AppException {
		// A null parent bean makes addOrg call setRoi, which loads the parent by bean.getRoot().
		// isCreateOrgNo true draws a new number from the sequence.
		return addOrg(bean, null,con,ist,true);		
	}
	
	/**
	 * 添加组织信息
	 * @param bean OrgModeBean 组织信息
	 * @param uperbean OrgModeBean 上级组织信息
	 * @param con 事务连接
	 * @param ist 为1时账号取组织编号
	 * @return String 组织编号
	 * @exception AppException
	 */
	public String addOrg(OrgModeBean bean,OrgModeBean uperbean, Connection con, int ist)
		throws AppException {
		// With a parent bean given, addOrg uses setRoi2, which takes the parent's times and paths
		// from that bean instead of querying.
		return addOrg(bean, uperbean,con,ist,true);		
	}

	/**
	 * 添加组织信息
	 * @param bean OrgModeBean 组织信息
	 * @param uperBean OrgModeBean 上级组织信息
	 * @param con 事务连接
	 * @param ist 为1时账号取组织编号
	 * @param isCreateOrgNo true：生成新的组织编号，false:保持不变
	 * @return String 组织编号
	 * @exception AppException
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public String addOrg(OrgModeBean bean,OrgModeBean uperBean, Connection con, int ist,boolean isCreateOrgNo)
			throws AppException {
		// Validates the bean, picks the org number, writes the parent link and the leader
		// relation, and only then inserts the tab_org row. Returns the number as a string.
		String orgNo = "";
		if (bean.getOrgName() == null || bean.getOrgName().length() <= 0)
			throw new AppException("组织名称不能为空！");
		if (bean.getRoot() != 0 && bean.getDimNo() <= 0)
			throw new AppException("错误的维度编号！");
		if (bean.getTypeno() != 10 && bean.getTypeno() != 20
				&& bean.getTypeno() != 30)
			throw new AppException("错误的组织类别！");
		// Unlike updateOrg and the boolean addOrg, a missing begin time or operation date defaults
		// to now instead of failing.
		if (bean.getBeginTime() == null){
			bean.setBeginTime( new Timestamp(System.currentTimeMillis()));
		}
		if (bean.getOperator() == null || bean.getOperator().length() <= 0)
			throw new AppException("操作员不能为空！");
		if (bean.getOperDate() == null){
			bean.setOperDate(new Timestamp(System.currentTimeMillis()));
		}
		
		// Counts top-level links (pid 0) of orgs in the domain that end at or after the new begin
		// time, or began by then and are still open. The check is only applied when the new org is
		// itself top-level.
		FieldInfo info = new FieldInfo();
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
		info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(bean.getBeginTime()));
		info.putFiled("begin_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(bean.getBeginTime()));
		String cheSql = "select count(*)"
			  + "  from tab_org_structure a "
			  + "where (a.pid in (select org_no from tab_org where domain_no =?) or a.org_no "
			  + " in (select org_no from tab_org where domain_no =?)) "
			  + "and pid = 0 and (( end_time >= ? ) or (begin_time <= ? and end_time is null))";
		if ((bean.getRoot() == 0) && (DBTools.getCount(cheSql, info, con) > 0))
			throw new AppException("同一时间点只能存在唯一根组织！");

		// 同一结点下不能存在同名子组织
		info = new FieldInfo();
		// The same-name check only applies when there is a parent. Top-level orgs are already
		// limited to one per instant by the check above.
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
		info.putFiled("root", FieldInfo.INT, bean.getRoot()+ "");
		info.putFiled("org_name", FieldInfo.VARCHAR, bean.getOrgName()+ "");
		cheSql = "select count(*) from tab_org where domain_no =? and root = ? and  org_name=?";
		if ((bean.getRoot() > 0) && (DBTools.getCount(cheSql, info, con) > 0))
			throw new AppException("同一结点不能存在同名子组织！");
		
		info = new FieldInfo();
		String sql = "insert into TAB_ORG "
					+ "(ORG_NO, ORG_NAME, SHORT_NAME, "	
					+ "ACCOUNT, DIM_NO, DOMAIN_NO, "
					+ "LIMIT, ROOT, TYPENO, "	
					+ "CATEGORY, ORDER_NO, BEGIN_TIME, "
					+ "END_TIME, OPERATOR, OPER_DATE) "
					+ "values "
					+ "(?,?,?,?,?,?,?,?,?,?,"
					+ "?,?,?,?,?)";

		//生成新的组织编号
		if(isCreateOrgNo){
			//生成组织编号
			String seql = "select tab_org_seq.nextval as org_no from dual";
			
			// info is still the empty FieldInfo created above, since the sequence query has no
			// placeholders.
			Map map = DBTools.getSimpPreStmt(seql, info, con);
			if(map != null){
				orgNo = map.get("org_no")+"";
			}
			
			// bean must carry the final number before setRoi and setLeader run, because they write
			// it into paths, structure and relation rows.
			bean.setOrgNo(Integer.valueOf(orgNo));
		}else{
			//组织编号不变
			orgNo = bean.getOrgNo()+"";
		}

		// With ist 1 any account passed in is replaced by the number, as a string.
		if(ist ==1){
			//导入项目时，账号就等于组织编号
			bean.setAccount(orgNo);
		}

		// The stored begin is widened to the start of its day and the end to the end of its day,
		// as in updateOrg.
		String bt = DateUtil.getDateYYYYMMDD(bean.getBeginTime()) + " 00:00:00";
		String et = "";
		if(bean.getEndTime() != null)
			et = DateUtil.getDateYYYYMMDD(bean.getEndTime()) + " 23:59:59";

		info = new FieldInfo();
		info.putFiled("ORG_NO", FieldInfo.INT, orgNo+ "");
		info.putFiled("ORG_NAME", FieldInfo.VARCHAR, bean.getOrgName());
		info.putFiled("SHORT_NAME", FieldInfo.VARCHAR, (bean.getShortName() == null ? "" : bean.getShortName()));

		info.putFiled("ACCOUNT", FieldInfo.VARCHAR, (bean.getAccount() == null ? "" : bean.getAccount()));
		info.putFiled("DIM_NO", FieldInfo.INT, bean.getDimNo()+ "");
		info.putFiled("DOMAIN_NO", FieldInfo.INT, bean.getDomainNo()+ "");
		info.putFiled("LIMIT", FieldInfo.INT, bean.getLimit()+ "");
		info.putFiled("ROOT", FieldInfo.INT, bean.getRoot()+ "");
		info.putFiled("TYPENO", FieldInfo.INT, bean.getTypeno()+ "");
		info.putFiled("CATEGORY", FieldInfo.INT, bean.getCategory()+ "");
		info.putFiled("ORDER_NO", FieldInfo.INT, bean.getOrderNo()+ "");
		info.putFiled("BEGIN_TIME", FieldInfo.DATETIME, bt);
		info.putFiled("END_TIME", FieldInfo.DATETIME, (bean.getEndTime() == null ? "" : et));
		info.putFiled("OPERATOR", FieldInfo.VARCHAR, bean.getOperator());
		info.putFiled("OPER_DATE", FieldInfo.DATETIME, (bean.getOperDate() != null ? DBTools.getDateyyyyMMddHHmmss(bean.getOperDate()) : DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis()))));
		
		//设置当前组织的上下级关系路径tab_org_structure.paths
		if(uperBean == null){
			//未给出上级组织时，从数据库取父组织信息
			setRoi(bean,null,con);
		}else{
			//直接使用给出的上级组织信息
			setRoi2(bean,uperBean,con);
		}
		
		// 设置当前组织的领导关系
		setLeader(bean,con);
		
		// The tab_org row is inserted after setRoi and setLeader. Those only load the parent and
		// leader orgs, not this one, but their rows remain on con if this insert fails.
		try {
			DBTools.executeSql(sql, info, con);
		} catch (Exception ex) {
			throw new AppException("添加组织信息出错！");
		}

		return orgNo;
	}

	/**
	 * 取得指定组织的上下级关系结构
	 * 
	 * @param orgNo 组织编号
	 * @param con Connection 本数据连接操作
	 */
	@SuppressWarnings("unchecked")
	public OrgStruModeBean getRoi(int orgNo,String date, Connection con)
			throws AppException {
		// Returns the tab_org_structure row of orgNo that is active at date, a string in
		// DateUtil's yyyyMMddHHmmss format; null or empty means the current timestamp. A row
		// matches when begin_time <= date and end_time is empty or >= date. If no row matches, it
		// throws instead of returning null.
		OrgStruModeBean bean = new OrgStruModeBean();
		String sql = "select * from tab_org_structure "
			+" where org_no=? and begin_time <= ? and (end_time >= ? or end_time is null)";
		FieldInfo info = new FieldInfo();
		info.putFiled("org_no", FieldInfo.INT, orgNo+"");
		if(date == null || date.length() <=0){
			date = DateUtil.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp());
		}
		info.putFiled("begin_time", FieldInfo.DATETIME, date);
		info.putFiled("end_time", FieldInfo.DATETIME, date);

		Object obj = DBTools.getSimpPreStmt(sql, info, bean, con);
		if (obj == null)
			throw new AppException("获取组织结构信息错误！");
		return (OrgStruModeBean) obj;
	}

	/**
	 * 设置组织上下级关系结构
	 * 
	 * @param bean OrgModeBean 组织信息
	 * @param oldSbean OrgStruModeBean 原上下级关系结构
	 * @param con Connection 本数据连接操作
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public void setRoi(OrgModeBean bean, OrgStruModeBean oldSbean, Connection con) throws AppException {
		// Checks that name, account and short name are unique among the parent's other children in
		// the domain, works out the link's date range, and inserts a tab_org_structure row with
		// paths. When oldSbean has paths, the paths of all open descendants are also rewritten.
		OrgModeBean uperOrgBean = null;
		
		// 同一父结构下不能存在同名组织
		FieldInfo info = new FieldInfo();
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
		info.putFiled("root", FieldInfo.INT, bean.getRoot()+ "");
		info.putFiled("org_name", FieldInfo.VARCHAR, bean.getOrgName()+ "");
		info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+ "");
		String cheSql = "select count(*) from tab_org where domain_no =? and root = ? and  org_name=? and org_no <> ? ";
		
		// org_no <> ? excludes the org itself, so saving an org again under its current parent
		// does not collide with its own name.
		if (DBTools.getCount(cheSql, info, con) > 0)
			throw new AppException("同一结点不能存在同名组织！");
		
		// 同一父结构下不能存在同名账号
		if(bean.getAccount() != null && bean.getAccount().length()>0){
			info = new FieldInfo();
			info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
			info.putFiled("root", FieldInfo.INT, bean.getRoot()+ "");
			info.putFiled("account", FieldInfo.VARCHAR, bean.getAccount()+ "");
			info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+ "");
			cheSql = "select count(*) from tab_org where domain_no =? and root = ? and  account=? and org_no <> ? ";
			
			if (DBTools.getCount(cheSql, info, con) > 0)
				throw new AppException("同一结点不能存在同名帐号！");
		}
		
		// 同一父结构下不能存在同名简称
		if(bean.getShortName() != null && bean.getShortName().length()>0){
			info = new FieldInfo();
			info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
			info.putFiled("root", FieldInfo.INT, bean.getRoot()+ "");
	
			info.putFiled("short_name", FieldInfo.VARCHAR, bean.getShortName()+ "");
			info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+ "");
			cheSql = "select count(*) from tab_org where domain_no =? and root = ? and  short_name=? and org_no <> ? ";
			
			if (DBTools.getCount(cheSql, info, con) > 0)
				throw new AppException("同一结点不能存在同名简称！");
		}
		
		// 取得当前组织的父组织的日期范围
		String insertSql = "insert into TAB_ORG_STRUCTURE "
					+ "(BEGIN_TIME, ORG_NO, PID, END_TIME,PATHS)"
					+ "values "
					+ "(?,?,?,?,?)";

		// The parent is loaded through getBean, so a root number that matches no org throws here
		// before anything is inserted.
		if (bean.getRoot() != 0) {
			uperOrgBean = getBean((int) bean.getRoot(), con);

			// 上级关系开始日期默认取当前时间，再按父组织和本组织的开始日期调整
			if (bean.getUperBeginTime() == null) {
				bean.setUperBeginTime(DateUtil.getCurrentGMTTimestamp());
			}
			// The start ends up as the latest of the given start (or now), the parent's begin and
			// the org's own begin. With no start given, now at day 15, the parent beginning day 20
			// and the org day 25: the start goes 15, then 20, then 25.
			if(DateUtil.compDate(bean.getUperBeginTime(), uperOrgBean.getBeginTime()) > 0){
				bean.setUperBeginTime(uperOrgBean.getBeginTime());
			}
			if(DateUtil.compDate(bean.getUperBeginTime(), bean.getBeginTime()) > 0){
				bean.setUperBeginTime(bean.getBeginTime());
			}
			
			// A given uperEndTime is kept. Otherwise the end is the earlier of the parent's and
			// the org's end when both exist, whichever exists when only one does, and it stays
			// null when neither does.
			if (bean.getUperEndTime() == null) {				
				if(uperOrgBean.getEndTime() != null && bean.getEndTime() != null){
					if(DateUtil.compDate(uperOrgBean.getEndTime(), bean.getEndTime()) > 0){
						bean.setUperEndTime(uperOrgBean.getEndTime());
					}else{
						bean.setUperEndTime(bean.getEndTime());
					}
				} else if(uperOrgBean.getEndTime() != null && bean.getEndTime() == null){
					bean.setUperEndTime(uperOrgBean.getEndTime());
				} else if(uperOrgBean.getEndTime() == null && bean.getEndTime() != null){
					bean.setUperEndTime(bean.getEndTime());
				}
			}
		} else {
			// A top-level link takes any times already on the bean, else the org's own begin and
			// end.
			bean.setUperBeginTime(bean.getUperBeginTime() != null ? bean.getUperBeginTime() : bean.getBeginTime());
			bean.setUperEndTime(bean.getUperEndTime() != null ? bean.getUperEndTime() : bean.getEndTime());
		}

		// The link is stored in whole days: the start at 00:00:00 and the end at 23:59:59.
		String bt = DateUtil.getDateYYYYMMDD(bean.getUperBeginTime())+ " 00:00:00";
		String et = "";
		if(bean.getUperEndTime() != null)
			et = DateUtil.getDateYYYYMMDD(bean.getUperEndTime())+ " 23:59:59";
		
		String paths = "";
				
		// The parent's own link is read at this link's start day. A root org stores empty paths,
		// so its child 12 gets ",12" and grandchild 34 gets ",12,34". getRoi throws if the parent
		// has no link active that day.
		if(bean.getRoot() > 0){
			OrgStruModeBean osmb = getRoi((int)bean.getRoot(),bt,con);
			paths = osmb.getPaths() + "," + bean.getOrgNo();
		}			
			
		bean.setPaths(paths);			
		
		info = new FieldInfo();
		info.putFiled("BEGIN_TIME", FieldInfo.DATETIME,bt);
		info.putFiled("ORG_NO", FieldInfo.INT,  bean.getOrgNo()+ "");
		info.putFiled("PID", FieldInfo.INT,  bean.getRoot()+ "");
		info.putFiled("END_TIME", FieldInfo.DATETIME,(bean.getUperEndTime() == null ? "" : et));
		info.putFiled("PATHS", FieldInfo.VARCHAR, paths);
		
		try {
			DBTools.executeSql(insertSql, info, con);
		} catch (Exception ex) {
			throw new AppException("设置组织上下级关系出错！");
		}
		
		// 调整当前组织的所有下级关系路径
		if(oldSbean != null && oldSbean.getPaths() != null && oldSbean.getPaths().length() > 0){
			
			// 取出所有当前组织的当前生效的下级子组织
			String sql = "select * from tab_org_structure " +
					"where paths like ?" +
							" and (end_time >=  ? or end_time is null)";
			// Descendants are rows whose paths start with the old paths followed by a comma and
			// that are still open now, at any depth. The comma keeps ",12" from also matching
			// ",123".
			String date = DateUtil.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp());
			info = new FieldInfo();
			info.putFiled("paths", FieldInfo.VARCHAR, oldSbean.getPaths()+",%");
			info.putFiled("end_time", FieldInfo.DATETIME, date);
			Object[] objs = DBTools.getMorePreStmt(sql, info , new OrgStruModeBean(), con);
			
			if(objs != null && objs.length > 0){
				for(int i=0;i<objs.length;i++){
					// The old prefix with its comma is swapped for the new one: moving org 34 from
					// ",12,34" to ",56,34" turns ",12,34,78" into ",56,34,78". The pattern holds
					// only digits and commas, which replaceAll treats literally.
					OrgStruModeBean beans = (OrgStruModeBean)objs[i];
					//原来的路径被替换后等于当前组织的路径
					beans.setPaths(beans.getPaths().replaceAll(oldSbean.getPaths()+",",paths+","));
					
					// 修改子组织路径
					sql = "update tab_org_structure set paths=? "+
						"where org_no=? and pid = ? and begin_time = ? ";
					
					// org_no, pid and begin_time together pick out the exact row that was read, so
					// other links of the same descendant are untouched.
					info = new FieldInfo();
					info.putFiled("PATHS", FieldInfo.VARCHAR, beans.getPaths());
					info.putFiled("ORG_NO", FieldInfo.INT,  beans.getOrgNo()+ "");
					info.putFiled("PID", FieldInfo.INT,  beans.getPid()+ "");
					info.putFiled("BEGIN_TIME", FieldInfo.DATETIME, DateUtil.getDateyyyyMMddHHmmss(beans.getBeginTime()));
					try {
						DBTools.executeSql(sql, info, con);
					} catch (Exception ex) {
						throw new AppException("修改子组织路径出错！");
					}
				}
			}
			
		}
		
	}
	
	/**
	 * 设置组织上下级关系结构(使用给出的上级组织信息)
	 * 
	 * @param bean OrgModeBean 组织信息
	 * @param uperOrgBean OrgModeBean 上级组织信息
	 * @param con Connection 本数据连接操作
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public void setRoi2(OrgModeBean bean, OrgModeBean uperOrgBean, Connection con) throws AppException {
		
		// 同一父结构下不能存在同名组织
		FieldInfo info = new FieldInfo();
		// Applies the same uniqueness checks and date rules as setRoi, but the parent's times and
		// paths come from uperOrgBean instead of the database. No descendant paths are rewritten
		// and bean.setPaths is not called. uperOrgBean must not be null whenever root is not 0.
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
		info.putFiled("root", FieldInfo.INT, bean.getRoot()+ "");
		info.putFiled("org_name", FieldInfo.VARCHAR, bean.getOrgName()+ "");
		info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+ "");
		String cheSql = "select count(*) from tab_org where domain_no =? and root = ? and  org_name=? and org_no <> ? ";
		
		if (DBTools.getCount(cheSql, info, con) > 0)
			throw new AppException("同一结点不能存在同名组织！");
		
		// 同一父结构下不能存在同名账号
		if(bean.getAccount() != null && bean.getAccount().length()>0){
			info = new FieldInfo();
			info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
			info.putFiled("root", FieldInfo.INT, bean.getRoot()+ "");
			info.putFiled("account", FieldInfo.VARCHAR, bean.getAccount()+ "");
			info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+ "");
			cheSql = "select count(*) from tab_org where domain_no =? and root = ? and  account=? and org_no <> ? ";
			
			if (DBTools.getCount(cheSql, info, con) > 0)
				throw new AppException("同一结点不能存在同名帐号！");
		}
		
		// 同一父结构下不能存在同名简称
		if(bean.getShortName() != null && bean.getShortName().length()>0){
			info = new FieldInfo();
			info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
			info.putFiled("root", FieldInfo.INT, bean.getRoot()+ "");
	
			info.putFiled("short_name", FieldInfo.VARCHAR, bean.getShortName()+ "");
			info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+ "");
			cheSql = "select count(*) from tab_org where domain_no =? and root = ? and  short_name=? and org_no <> ? ";
			
			if (DBTools.getCount(cheSql, info, con) > 0)
				throw new AppException("同一结点不能存在同名简称！");
		}
		
		// 取得当前组织的父组织的日期范围
		String insertSql = "insert into TAB_ORG_STRUCTURE "
					+ "(BEGIN_TIME, ORG_NO, PID, END_TIME,PATHS)"
					+ "values "
					+ "(?,?,?,?,?)";

		if (bean.getRoot() != 0) {

			// 上级关系开始日期默认取当前时间，再按父组织和本组织的开始日期调整
			if (bean.getUperBeginTime() == null) {
				bean.setUperBeginTime(DateUtil.getCurrentGMTTimestamp());
			}
			if(DateUtil.compDate(bean.getUperBeginTime(), uperOrgBean.getBeginTime()) > 0){
				bean.setUperBeginTime(uperOrgBean.getBeginTime());
			}
			if(DateUtil.compDate(bean.getUperBeginTime(), bean.getBeginTime()) > 0){
				bean.setUperBeginTime(bean.getBeginTime());
			}
			
			if (bean.getUperEndTime() == null) {				
				if(uperOrgBean.getEndTime() != null && bean.getEndTime() != null){
					if(DateUtil.compDate(uperOrgBean.getEndTime(), bean.getEndTime()) > 0){
						bean.setUperEndTime(uperOrgBean.getEndTime());
					}else{
						bean.setUperEndTime(bean.getEndTime());
					}
				} else if(uperOrgBean.getEndTime() != null && bean.getEndTime() == null){
					bean.setUperEndTime(uperOrgBean.getEndTime());
				} else if(uperOrgBean.getEndTime() == null && bean.getEndTime() != null){
					bean.setUperEndTime(bean.getEndTime());
				}
			}
		} else {
			bean.setUperBeginTime(bean.getUperBeginTime() != null ? bean.getUperBeginTime() : bean.getBeginTime());
			bean.setUperEndTime(bean.getUperEndTime() != null ? bean.getUperEndTime() : bean.getEndTime());
		}

		String bt = DateUtil.getDateYYYYMMDD(bean.getUperBeginTime())+ " 00:00:00";
		String et = "";
		if(bean.getUperEndTime() != null)
			et = DateUtil.getDateYYYYMMDD(bean.getUperEndTime())+ " 23:59:59";
		
		String paths = "";
				
		if(bean.getRoot() > 0){
			// The parent's paths are used exactly as the caller set them on uperOrgBean, so an
			// unset value is carried straight into the new row.
			paths = uperOrgBean.getPaths() + "," + bean.getOrgNo();
		}	
		
		info = new FieldInfo();
		info.putFiled("BEGIN_TIME", FieldInfo.DATETIME,bt);
		info.putFiled("ORG_NO", FieldInfo.INT,  bean.getOrgNo()+ "");
		info.putFiled("PID", FieldInfo.INT,  bean.getRoot()+ "");
		info.putFiled("END_TIME", FieldInfo.DATETIME,(bean.getUperEndTime() == null ? "" : et));
		info.putFiled("PATHS", FieldInfo.VARCHAR, paths);
		
		try {
			DBTools.executeSql(insertSql, info, con);
		} catch (Exception ex) {
			throw new AppException("设置组织上下级关系出错！");
		}			
	}
	
	/**
	 * 组织规定领导关系
	 * 
	 * @param bean OrgModeBean 组织信息
	 * @param con Connection 本数据连接操作
	 */
	public void setLeader(OrgModeBean bean, Connection con)throws AppException {
		// 写下级组织的领导
		String insertSql = "insert into TAB_ORG_RELATION "
				+ "(BEGIN_TIME, HIGHORGNO, LOWORGNO, "
				+ "TYPE_NO, DIM_NO, END_TIME,"
				+ "OPERATOR, OPER_DATE)"
				+ "values "
				+ "(?,?,?,?,?,?,?,?)";
		
		// Writes a type 1 relation from bean's leader to bean after several checks. Nothing is
		// done when the leader is 0 or less or the org is type 30.
		FieldInfo insertInfo = new FieldInfo();
		// 将领导组织关系信息写入关系表
		if (bean.getLeader() > 0 && bean.getTypeno() != 30) {

			OrgModeBean leader = getBean((int) bean.getLeader(), con);

			// A new leader relation always starts at 00:00:00 of the current day, regardless of
			// the org's own begin time.
			String btime = DateUtil.getDateYYYYMMDD(DateUtil
					.getCurrentGMTTimestamp())
					+ " 00:00:00";
			insertInfo.putFiled("BEGIN_TIME", FieldInfo.DATETIME, btime);
			insertInfo.putFiled("HIGHORGNO", FieldInfo.INT, bean.getLeader()+ "");
			insertInfo.putFiled("LOWORGNO", FieldInfo.INT, bean.getOrgNo()+ "");
			insertInfo.putFiled("TYPE_NO", FieldInfo.INT, "1");
			insertInfo.putFiled("DIM_NO", FieldInfo.INT, bean.getDimNo()+ "");
			// The end is the earlier of the leader's and the org's ends, either one when only one
			// exists, and empty when neither does. Leader ending day 10 and org ending day 20
			// gives day 10, 23:59:59.
			if (leader.getEndTime() == null && bean.getEndTime() == null) {
				insertInfo.putFiled("END_TIME", FieldInfo.DATETIME, "");
			}else if(leader.getEndTime() != null && bean.getEndTime() != null){
				if(DateUtil.compDate(leader.getEndTime(), bean.getEndTime()) > 0){
					insertInfo.putFiled("END_TIME", FieldInfo.DATETIME, (leader.getEndTime() == null ? "" : DateUtil.getDateYYYYMMDD(leader.getEndTime()) + " 23:59:59"));
				}else{
					insertInfo.putFiled("END_TIME", FieldInfo.DATETIME, (bean.getEndTime() == null ? "" : DateUtil.getDateYYYYMMDD(bean.getEndTime()) + " 23:59:59"));
				}
			} else if(leader.getEndTime() != null && bean.getEndTime() == null){
				insertInfo.putFiled("END_TIME", FieldInfo.DATETIME, (leader.getEndTime() == null ? "" : DateUtil.getDateYYYYMMDD(leader.getEndTime()) + " 23:59:59"));
			}else if(leader.getEndTime() == null && bean.getEndTime() != null){
				insertInfo.putFiled("END_TIME", FieldInfo.DATETIME, (bean.getEndTime() == null ? "" : DateUtil.getDateYYYYMMDD(bean.getEndTime()) + " 23:59:59"));
			}
			
			insertInfo.putFiled("OPERATOR", FieldInfo.VARCHAR, bean.getOperator());
			insertInfo.putFiled("OPER_DATE", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(bean.getOperDate()));

			// 领导组织须与被领导组织或其父组织为兄弟关系
			OrgModeBean uperOrgBean = getBean((int) bean.getRoot(), con);
			// Leader 50 and org 40 with the same parent 20 pass this check. A leader whose parent
			// is 10 passes only if parent 20's own parent is 10, which makes the leader a sibling
			// of the org's parent.
			if(leader.getRoot() != bean.getRoot()){
				if(uperOrgBean.getRoot() != leader.getRoot()){
					throw new AppException("领导组织与被领导组织不是兄弟关系或者领导组织与被领导组织的父组织不是兄弟关系！");
				}
			}else{
				// Between siblings, a type 20 leader is refused when getOrgMgr finds no type 10
				// org: under the parent itself if the parent is type 30, otherwise under the
				// parent's parent.
				if(leader.getRoot() == bean.getRoot() && leader.getTypeno() ==20 && getOrgMgr((int) bean.getRoot(),bean.getBeginTime(), con) ==null){
					throw new AppException("地位相等的两组织间不能设置领导关系！");
				}
			}
			
			// 兄弟组织关系时组织负责人组织将不允许下属领导
			if (leader.getRoot() == bean.getRoot() && bean.getTypeno() == 10){
				// A type 10 org cannot have a sibling as its leader, whatever type that sibling
				// is.
				throw new AppException("当是兄弟关系时组织负责人组织不能被下属领导！");
			}

			// 领导组织不能有子组织
			String seql = "select count(*) from tab_org_structure "
					+ "where  pid = ? and ( begin_time >= ? or  end_time >= ? or  end_time is null)";
			
			// The leader may have no child link that is open now or starts later.
			FieldInfo infos = new FieldInfo();
			infos.putFiled("pid", FieldInfo.INT, bean.getLeader()+ "");
			infos.putFiled("begin_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
			infos.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
			
			// The rule's own AppException is rethrown unchanged so its message survives; any other
			// failure is wrapped in a generic one.
			try{
				if (DBTools.getCount(seql, infos, con) > 0)
					throw new AppException("领导组织必须为无子组织的组织！");
			}catch(AppException ex){
				throw ex;
			}catch(Exception ex){
				throw new AppException("判断领导组织是否有子组织出错！");
			}
			
			// 一个组织的一条领导关系在一个时间段内值只能存在一条，即不能存在重复纪录。
			seql = "select count(*) from tab_org_relation  "
				+ "where  loworgno=? and dim_no = ? and ( begin_time >= ? or  end_time >= ? or  end_time is null)";
			
			infos = new FieldInfo();
			// One leader per org and dimension. Any relation for the same dim_no that starts today
			// or later, or has not ended by now, blocks a new one.
			infos.putFiled("loworgno", FieldInfo.INT, bean.getOrgNo()+ "");
			infos.putFiled("dim_no", FieldInfo.INT, bean.getDimNo()+ "");
			infos.putFiled("begin_time", FieldInfo.DATETIME, btime);
			infos.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis())));
			
			try{
				if (DBTools.getCount(seql, infos, con) > 0)
					throw new AppException("该组织已设置领导，不能重复设置！");
			}catch(AppException ex){
				throw ex;
			}catch(Exception ex){
				ex.printStackTrace();
				throw new AppException("判断是否同时存在其它领导出错！");
			}

			// 领导为兄弟关系的负责人组织时，不写入领导关系
			boolean isWrite = true;
			// A type 10 sibling leader passes every check but is not stored. For non-type-30 orgs
			// with no relation, getOrgLeader already finds a type 10 sibling through
			// tab_org_structure.
			if(leader.getRoot() == bean.getRoot() && leader.getTypeno() == 10){
				isWrite = false;
			}

			if(isWrite){
				try {
					DBTools.executeSql(insertSql, insertInfo, con);
				} catch (Exception ex) {
					throw new AppException("设置领导关系出错！");
				}
			}
		}
	}

	/**
	 * 添加组织信息及其上下级关系结构
	 * 
	 * @param bean OrgModeBean 组织信息
	 * @param con Connection 本数据连接操作
	 * @param isCreateOrgNo true：生成新的组织编号，false:使用传入的组织编号
	 * @return String 组织编号
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public String addOrg(OrgModeBean bean, Connection con, boolean isCreateOrgNo) throws AppException {
		
		// Inserts the tab_org row first, then a tab_org_structure row without paths, and writes no
		// leader relation. Unlike the five-argument addOrg, a begin time is required, and a
		// generated number is returned but not stored in bean.
		String orgNo = "";
		
		if (bean.getOrgName() == null || bean.getOrgName().length() <= 0)
			throw new AppException("组织称称不能为空！");
		if (bean.getRoot() != 0 && bean.getDimNo() <= 0)
			throw new AppException("错误的维度编号！");
		if (bean.getTypeno() != 10 && bean.getTypeno() != 20
				&& bean.getTypeno() != 30)
			throw new AppException("错误的组织类别！");
		if (bean.getBeginTime() == null)
			throw new AppException("组织生效开始时间不能为空！");
		if (bean.getOperator() == null || bean.getOperator().length() <= 0)
			throw new AppException("操作员不能为空！");
		
		FieldInfo info = new FieldInfo();
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
		info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(bean.getBeginTime()));
		info.putFiled("begin_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(bean.getBeginTime()));
		String cheSql = "select count(*)"
			  + "  from tab_org_structure a "
			  + "where (a.pid in (select org_no from tab_org where domain_no =?) or a.org_no "
			  + " in (select org_no from tab_org where domain_no =?)) "
			  + "and pid = 0 and (( end_time >= ? ) or (begin_time <= ? and end_time is null))";
		// This is the same one-root-per-instant check as in the five-argument addOrg.
		if ((bean.getRoot() == 0) && (DBTools.getCount(cheSql, info, con) > 0))
			throw new AppException("同一时间点只能存在唯一根组织！");

		// 查询同一结点下的同名组织数，结果不作判断
		info = new FieldInfo();
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+ "");
		info.putFiled("root", FieldInfo.INT, bean.getRoot()+ "");
		info.putFiled("org_name", FieldInfo.VARCHAR, bean.getOrgName()+ "");
		cheSql = "select count(*) from tab_org where domain_no =? and root = ? and  org_name=?";
		// The count is run but its result is discarded, so unlike the other addOrg, same-name
		// siblings are accepted here.
		if (bean.getRoot() > 0) {
			DBTools.getCount(cheSql, info, con);
		}

		info = new FieldInfo();
		String sql = "insert into TAB_ORG "
					+ "(ORG_NO, ORG_NAME, SHORT_NAME, "	
					+ "ACCOUNT, DIM_NO, DOMAIN_NO, "
					+ "LIMIT, ROOT, TYPENO, "	
					+ "CATEGORY, ORDER_NO, BEGIN_TIME, "
					+ "END_TIME, OPERATOR, OPER_DATE) "
					+ "values "
					+ "(?,?,?,?,?,?,?,?,?,?,"
					+ "?,?,?,?,?)";

		String seql = "select tab_org_seq.nextval as org_no from dual";
		
		if(isCreateOrgNo){
			
			Map map = DBTools.getSimpPreStmt(seql, info, con);
			if(map != null){
				orgNo = map.get("org_no")+"";
			}
		}else{
			
			// When the caller supplies the number, it must be positive.
			if(bean.getOrgNo() <= 0)
				throw new AppException("组织编号错误！");
				
			orgNo = bean.getOrgNo()+"";
		}

		String bt = DateUtil.getDateYYYYMMDD(bean.getBeginTime()) + " 00:00:00";
		String et = "";
		if(bean.getEndTime() != null)
			et = DateUtil.getDateYYYYMMDD(bean.getEndTime()) + " 23:59:59";
		
		info = new FieldInfo();
		info.putFiled("ORG_NO", FieldInfo.INT, orgNo);
		info.putFiled("ORG_NAME", FieldInfo.VARCHAR, bean.getOrgName());
		info.putFiled("SHORT_NAME", FieldInfo.VARCHAR, (bean.getShortName() == null ? "" : bean.getShortName()));

		info.putFiled("ACCOUNT", FieldInfo.VARCHAR, (bean.getAccount() == null ? "" : bean.getAccount()));
		info.putFiled("DIM_NO", FieldInfo.INT, bean.getDimNo()+ "");
		info.putFiled("DOMAIN_NO", FieldInfo.INT, bean.getDomainNo()+ "");
		info.putFiled("LIMIT", FieldInfo.INT, bean.getLimit()+ "");
		info.putFiled("ROOT", FieldInfo.INT, bean.getRoot()+ "");
		info.putFiled("TYPENO", FieldInfo.INT, bean.getTypeno()+ "");
		info.putFiled("CATEGORY", FieldInfo.INT, bean.getCategory()+ "");
		info.putFiled("ORDER_NO", FieldInfo.INT, bean.getOrderNo()+ "");
		info.putFiled("BEGIN_TIME", FieldInfo.DATETIME, bt);
		info.putFiled("END_TIME", FieldInfo.DATETIME, (bean.getEndTime() == null ? "" : et));
		info.putFiled("OPERATOR", FieldInfo.VARCHAR, bean.getOperator());
		info.putFiled("OPER_DATE", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(bean.getOperDate()));

		try {
			DBTools.executeSql(sql, info, con);
		} catch (Exception ex) {
			throw new AppException("添加组织信息出错！");
		}

		info = new FieldInfo();
		// 取得当前组织的父组织的日期范围
		String struSql = "insert into TAB_ORG_STRUCTURE "
					+ "(BEGIN_TIME, ORG_NO, PID, END_TIME)"
					+ "values "
					+ "(?,?,?,?)";

		if (bean.getRoot() != 0) {
			//关系日期的取值规则
			OrgModeBean uperOrgBean = getBean((int) bean.getRoot(), con);

			// 上级关系开始日期未给出时，按父组织和本组织的开始日期取值
			if (bean.getUperBeginTime() == null) {
				// When no start is given, the link starts at the later of the parent's and the
				// org's begin; there is no default to now. Parent day 5 and org day 8 give day 8.
				if(DateUtil.compDate(uperOrgBean.getBeginTime(), bean.getBeginTime()) > 0){
					bean.setUperBeginTime(bean.getBeginTime());
				}else{
					bean.setUperBeginTime(uperOrgBean.getBeginTime());	
				}
				
			}
			if (bean.getUperEndTime() == null) {				
				if(uperOrgBean.getEndTime() != null && bean.getEndTime() != null){
					if(DateUtil.compDate(uperOrgBean.getEndTime(), bean.getEndTime()) > 0){
						bean.setUperEndTime(uperOrgBean.getEndTime());
					}else{
						bean.setUperEndTime(bean.getEndTime());
					}
				} else if(uperOrgBean.getEndTime() != null && bean.getEndTime() == null){
					bean.setUperEndTime(uperOrgBean.getEndTime());
				} else if(uperOrgBean.getEndTime() == null && bean.getEndTime() != null){
					bean.setUperEndTime(bean.getEndTime());
				}
			}
		} else {
			bean.setUperBeginTime(bean.getUperBeginTime() != null ? bean.getUperBeginTime() : bean.getBeginTime());
			bean.setUperEndTime(bean.getUperEndTime() != null ? bean.getUperEndTime() : bean.getEndTime());
		}

		bt = DateUtil.getDateYYYYMMDD(bean.getUperBeginTime()) + " 00:00:00";
		et = "";
		if(bean.getUperEndTime() != null)
			et = DateUtil.getDateYYYYMMDD(bean.getUperEndTime()) + " 23:59:59";
		
		// This insert writes no PATHS column, unlike setRoi, so descendant lookups by paths cannot
		// find the new org.
		info.putFiled("BEGIN_TIME", FieldInfo.DATETIME, bt);
		info.putFiled("ORG_NO", FieldInfo.INT, orgNo + "");
		info.putFiled("PID", FieldInfo.INT, bean.getRoot() + "");
		info.putFiled("END_TIME", FieldInfo.DATETIME, (bean.getUperEndTime() == null ? ""
				: et));

		try {
			DBTools.executeSql(struSql, info, con);
		} catch (Exception ex) {
			throw new AppException("设置组织上下级关系出错！");
		}

		String insertSql = "insert into TAB_ORG_RELATION "
				+ "(BEGIN_TIME, HIGHORGNO, LOWORGNO, "
				+ "TYPE_NO, DIM_NO, END_TIME,"
				+ "OPERATOR, OPER_DATE)"
				+ "values " + "(?,?,?,?,?,?,?,?)";

		info = new FieldInfo();
		
		return orgNo;
	}

	/**
	 * 添加人员到组织
	 * 
	 * @param bean EmpOrgRelModeBean 人员和组织的关系modeBean信息
	 * @param con Connection 本数据连接操作
	 */
	public void addOrgMember(EmpOrgRelModeBean bean, Connection con)
		throws AppException {
		// Requires an org, a domain, a member, a container and an auth_staff value of 0 or 1.
		if (bean.getOrgNo() <= 0)
			throw new AppException("人员归属组织不能为空！");
		if (bean.getDomainNo() <= 0)
			throw new AppException("域编号不能为空！");
		if (bean.getMemberNo() == null || bean.getMemberNo().length() <= 0)
			throw new AppException("人员编号不能为空！");
		if (bean.getContainerNo() <= 0)
			throw new AppException("人员类型不能为空！");
		if (bean.getAuthStaff() != 0 && bean.getAuthStaff() != 1)
			throw new AppException("编制类型错误！");

		//取得人员归属组织的属性
		OrgModeBean orgBean = getBean((int)bean.getOrgNo(),con);
		// orgBean, loaded as of now, supplies the date bounds and the headcount limit. getBean
		// throws if the org does not exist.
		FieldInfo info = new FieldInfo();

		// 判断日期合法性
		if (bean.getIneffDate() != null && bean.getEffDate() != null)
			if (DateUtil.compDate(bean.getEffDate(), bean.getIneffDate()) < 0)
				throw new AppException("人员归属组织生效开始日期不能晚于结束日期！");

		// 人员归属组织生效开始日期不能早于组织有效开始日期
		if (bean.getEffDate() != null) {
			// With compDate(a, b) < 0 meaning a is later than b: a member starting day 3 in an org
			// beginning day 5 gives compDate(day 5, day 3) < 0, and the call is rejected.
			if (DateUtil.compDate(orgBean.getBeginTime(), bean.getEffDate()) < 0)
				throw new AppException("人员归属组织生效开始日期不能早于组织有效开始日期！");
		}

		// 人员归属组织生效结束日期不能晚于组织有效结束日期
		if (bean.getIneffDate() != null) {
			// The member's end must not pass the org's end; this is only checked when the org has
			// an end.
			if (orgBean.getEndTime() != null)
				if (DateUtil.compDate(orgBean.getEndTime(), bean.getIneffDate()) > 0)
					throw new AppException("人员归属组织生效结束日期不能晚于组织有效结束日期！");
		}

		// 如果员工结束日期为空，取组织的结束日期
		if (bean.getIneffDate() == null) {
			// Missing member dates are filled from the org's span, so the insert below always has
			// a start when the org has one.
			if (orgBean.getEndTime() != null)
				bean.setIneffDate(orgBean.getEndTime());
		}

		// 如果员工开始日期为空，取组织的开始日期
		if (bean.getEffDate() == null) {
			if (orgBean.getBeginTime() != null)
				bean.setEffDate(orgBean.getBeginTime());
		}

		// 员工在同一组织同一容器下已有生效关系时不再添加
		String cheSql = "select count(*) from TAB_MEMBER_ORG_RELATION "
					+ "where MEMBER_NO = ? and ORG_NO = ? "
					+ "and CONTAINER_NO = ? and (INEFF_DATE >= ? or INEFF_DATE is null)";
		// An existing link of the same member, org and container whose ineff_date is on or after
		// the new start, or empty, ends the call without an error or an insert.
		info = new FieldInfo();
		info.putFiled("MEMBER_NO", FieldInfo.VARCHAR, bean.getMemberNo()+ "");
		info.putFiled("ORG_NO", FieldInfo.INT, bean.getOrgNo()+ "");
		info.putFiled("CONTAINER_NO", FieldInfo.INT, bean.getContainerNo()+ "");
		info.putFiled("INEFF_DATE", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(bean.getEffDate())+ "");

		if (DBTools.getCount(cheSql, info, con) > 0)
			return;

		// 人员编制检查
		cheSql = "select count(*) from TAB_MEMBER_ORG_RELATION "
					+ "where ORG_NO = ? "
					+ "and AUTH_STAFF = ? and (INEFF_DATE >= ? or INEFF_DATE is null)";
		info = new FieldInfo();
		// Counts the org's links with the same auth_staff value that are still open now, for
		// comparison with the limit below.
		info.putFiled("ORG_NO", FieldInfo.INT, bean.getOrgNo()+ "");
		info.putFiled("AUTH_STAFF", FieldInfo.INT, bean.getAuthStaff()+ "");
		info.putFiled("INEFF_DATE", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp())+ "");
		// The headcount check applies only to orgs with limit > 0 and to auth_staff 0. When the
		// org already holds its limit the member is silently not added.
		if (orgBean.getLimit() > 0 && bean.getAuthStaff() == 0)
			if (DBTools.getCount(cheSql, info, con) >= orgBean.getLimit())
				return;

		// 进行添加员工关系
		String sql = "insert into TAB_MEMBER_ORG_RELATION "
					+ "(CONTAINER_NO, EFF_DATE, MEMBER_NO, "
					+ "ORG_NO, AUTH_STAFF,INEFF_DATE, "
					+ "DOMAIN_NO)"
					+ "values(?,?,?,?,?,?,?)";
		// The member link is stored in whole days: start at 00:00:00 and end at 23:59:59, or empty
		// when there is no end.
		String bt = DateUtil.getDateYYYYMMDD(bean.getEffDate()) + " 00:00:00";
		String et = "";
		if(bean.getIneffDate() != null)
			et = DateUtil.getDateYYYYMMDD(bean.getIneffDate()) + " 23:59:59";
		
		info = new FieldInfo();
		info.putFiled("CONTAINER_NO", FieldInfo.INT, bean.getContainerNo()+ "");
		info.putFiled("EFF_DATE", FieldInfo.DATETIME, bt);
		info.putFiled("MEMBER_NO", FieldInfo.VARCHAR, bean.getMemberNo()+ "");
		info.putFiled("ORG_NO", FieldInfo.INT, bean.getOrgNo()+ "");
		info.putFiled("AUTH_STAFF", FieldInfo.INT, bean.getAuthStaff()+ "");
		info.putFiled("INEFF_DATE", FieldInfo.DATETIME, ((bean.getIneffDate() != null) ? et : ""));
		info.putFiled("DOMAIN_NO", FieldInfo.INT, bean.getDomainNo()+ "");
		
		// An insert failure is reported as a generic AppException. The checks above have written
		// nothing, so only this insert is affected.
		try {
			DBTools.executeSql(sql, info, con);
		} catch (Exception ex) {
			throw new AppException("添加人员到组织出错！");
		}
	}

}
