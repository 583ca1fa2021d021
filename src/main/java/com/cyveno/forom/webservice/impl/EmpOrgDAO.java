/*
 * Keeps the member-to-organisation relation table (tab_member_org_relation) in step through
 * parameterised SQL run on a Connection the caller supplies. addEmpOrg checks a new relation
 * against the organisation's date range, rejects duplicates, rejects non-leaf organisations and
 * checks headcount before it inserts. The removal methods share one order of steps: first they
 * delete relations dated at or after a cutoff, then they set an end date on whatever is still
 * open. Each database failure is rethrown as an AppException with a fixed message.
 */
package com.cyveno.forom.webservice.impl;

import com.cyveno.forom.webservice.DBTools;
import com.cyveno.forom.webservice.FieldInfo;
import com.cyveno.forom.webservice.OrgService;
import com.cyveno.forom.webservice.mode.EmpOrgRelModeBean;
import com.cyveno.forom.webservice.mode.OrgModeBean;
import com.cyveno.pub.base.AppException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds no state, so one instance can serve any number of calls; every query runs on the
 * Connection passed in, and commit and rollback stay with the caller.
 */
public class EmpOrgDAO {
	/**
	 * Runs check() first, so each later query can rely on positive org, domain and container
	 * numbers, a non-empty member number and an AUTH_STAFF of 0 or 1.
	 */
	public void addEmpOrg(EmpOrgRelModeBean bean, Connection conn) throws AppException {
		check(bean);
		if (bean.getEffDate() == null) {
			// A missing start date becomes midnight of the current GMT day, built by formatting
			// the date and appending " 00:00:00".
			bean.setEffDate(DateUtil.convertGMTTimestamp(DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestamp()) + " 00:00:00"));
		}
		OrgModeBean orgBean = OrgService.getBean((int)bean.getOrgNo(), conn);
		// The error here states that the start may not be later than the end, so compDate is read
		// as positive when its second argument falls after its first.
		if(bean.getIneffDate()!=null && bean.getEffDate() != null && DateUtil.compDate(bean.getIneffDate(), bean.getEffDate())>0){
			throw new AppException("人员归属组织生效开始日期不能晚于结束日期！");
		}
		if(bean.getEffDate() != null && DateUtil.compDate(orgBean.getBeginTime(), bean.getEffDate())<0){
			throw new AppException("人员归属组织生效开始日期不能早于组织有效开始日期！");
		}
		// An organisation with no end time puts no upper limit on the relation's end date.
		if(bean.getIneffDate() != null && orgBean.getEndTime() != null && DateUtil.compDate(orgBean.getEndTime(), bean.getIneffDate())>0){
			throw new AppException("人员归属组织生效结束日期不能晚于组织有效结束日期！");
		}
		// An open-ended relation takes the organisation's end time, so the member's link never
		// outlasts the organisation.
		if(bean.getIneffDate() == null && orgBean.getEndTime() != null){
			bean.setIneffDate(orgBean.getEndTime());
		}
		if (bean.getEffDate() == null && orgBean.getBeginTime() != null) {
			bean.setEffDate(orgBean.getBeginTime());
		}
		// A relation counts as active if it has no end date or ends at or after the current GMT
		// time, so an expired relation for the same keys does not block a new insert.
		String cheSql = "select count(*) from tab_member_org_relation where org_no =? and member_no = ? and " + " container_no=? and domain_no = ? and (ineff_date >= ? or ineff_date is null)";
		FieldInfo info = new FieldInfo();
		info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo() + "");
		info.putFiled("member_no", FieldInfo.VARCHAR, bean.getMemberNo() + "");
		info.putFiled("container_no", FieldInfo.INT, bean.getContainerNo() + "");
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo() + "");
		info.putFiled("ineff_date", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp()) + "");
		int count = DBTools.getCount(cheSql, info, conn);
		if (count > 0) {
			// the member already belongs to this organisation
			return;
		}
		// This counts child organisations whose pid is this organisation and that have not yet
		// ended; any such child means the target is not a leaf, and the insert is refused.
		cheSql = "select count(*) from tab_org_structure where pid =  ? and (end_time >= ? or end_time is null)";
		info = new FieldInfo();
		info.putFiled("pid", FieldInfo.INT, bean.getOrgNo() + "");
		info.putFiled("ineff_date", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp()) + "");
		count = DBTools.getCount(cheSql, info, conn);
		if(count > 0){
			throw new AppException("员工所属组织必须是无子组织的组织！");
		}
		
		// Headcount is enforced only for AUTH_STAFF 0, which matches the rows that
		// getOrgEmpCountByFormal counts; rows with AUTH_STAFF 1 skip the limit.
		if (bean.getAuthStaff() == 0) {
			checkOrgOutlimit((int)orgBean.getOrgNo(), (int)orgBean.getLimit(), conn);
		}
		
		String sql = " insert into TAB_MEMBER_ORG_RELATION (CONTAINER_NO, EFF_DATE, MEMBER_NO, ORG_NO, AUTH_STAFF," + "INEFF_DATE, DOMAIN_NO) values (?, ?, ?, ?, ?, ?, ?)";
		info = new FieldInfo();
		info.putFiled("container_no", FieldInfo.INT, bean.getContainerNo() + "");
		info.putFiled("EFF_DATE", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(bean.getEffDate()) + "");
		info.putFiled("member_no", FieldInfo.VARCHAR, bean.getMemberNo() + "");
		info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo() + "");
		info.putFiled("AUTH_STAFF", FieldInfo.INT, bean.getAuthStaff() + "");
		// With no end date an empty string is bound, so how the open end is stored is left to
		// DBTools.
		info.putFiled("ineff_date", FieldInfo.DATETIME, bean.getIneffDate() != null ? DBTools.getDateyyyyMMddHHmmss(bean.getIneffDate()) + "" : "");
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo() + "");
		try {
			DBTools.executeSql(sql, info, conn);
		} catch (Exception ex) {
			throw new AppException("添加人员到组织出错！");
		}
	}
	
	
	/**
	 * Closes every relation of one organisation at the moment now; a null now makes this a no-op.
	 */
	public void updateRel(int orgNo, Date now, Connection conn) throws AppException{
		if(now == null){
			return;
		}
		String sql = "delete from tab_member_org_relation where org_no=?  and eff_date >= ?";
		FieldInfo info = new FieldInfo();
		info.putFiled("org_no", FieldInfo.INT, orgNo+"");
		Calendar nowc = Calendar.getInstance();
		nowc.setTime(now);
		nowc.add(Calendar.DAY_OF_MONTH, -1);
		// If now falls on day D, the cutoff is D-1 23:59:59, so relations starting at that second
		// or any time later are deleted outright instead of being given an end date.
		info.putFiled("eff_date", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(nowc.getTime()) + " 23:59:59");

		try {
			DBTools.executeSql(sql, info, conn);
		} catch (Exception ex) {
			throw new AppException("删除人员与组织关系出错！");
		}
		// The delete above has to come first: this update also matches rows that start in the
		// future, and it would give them an end date earlier than their start.
		sql = "update tab_member_org_relation set ineff_date=?   where org_no = ? and (ineff_date is null or ineff_date >= ?)";
		info = new FieldInfo();
		try {
			info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(now));
			info.putFiled("pid", FieldInfo.INT, orgNo+"");
			info.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(now));
			DBTools.executeSql(sql, info, conn);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new AppException("修改虚拟组织与组织关系出错！");
		}
	}
	
	/**
	 * Ends one member's relation to one organisation; unlike check(), it does not validate
	 * AUTH_STAFF.
	 */
	public void delEmpOrgForEmpNo(EmpOrgRelModeBean bean, Connection conn) throws AppException {
		if(bean.getMemberNo() ==null||bean.getMemberNo().length()<=0){
			throw new AppException("人员编号不能为空！");
		}
		if(bean.getContainerNo() <= 0){
			throw new AppException("人员类型不能为空！");
		}
		if(bean.getOrgNo() <= 0){
			throw new AppException("人员归属组织不能为空！");
		}
		if(bean.getDomainNo() <= 0){
			throw new AppException("域编号不能为空！");
		}
		String sql = "delete from tab_member_org_relation where org_no=? and member_no =? and container_no = ? and " +
				"domain_no=? and eff_date >= ?";
		FieldInfo info = new FieldInfo();
		info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+"");
		info.putFiled("member_no", FieldInfo.VARCHAR, bean.getMemberNo()+"");
		info.putFiled("container_no", FieldInfo.INT, bean.getContainerNo()+"");
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+"");
		// Rows whose eff_date is at or after the last second of the day returned by
		// getCurrentGMTTimestampExpiredDay(-1) are removed, since ending them would leave an end
		// before their start.
		info.putFiled("eff_date", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1)) + " 23:59:59");
		
		try {
			DBTools.executeSql(sql, info, conn);
		} catch (Exception ex) {
			throw new AppException("删除人员与组织关系出错！");
		}
		info = new FieldInfo();
		sql = "update tab_member_org_relation set ineff_date = ? where org_no=? " +
		"and member_no =? and container_no = ? and domain_no=? and ( ineff_date >= ? or ineff_date is null)";
		
		// Relations still open are ended at that same last second, so the delete and the update
		// share one boundary.
		String et = DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1)) + " 23:59:59";
		info.putFiled("ineff_date", FieldInfo.DATETIME, et);
		info.putFiled("org_no", FieldInfo.INT, bean.getOrgNo()+"");
		info.putFiled("member_no", FieldInfo.VARCHAR, bean.getMemberNo()+"");
		info.putFiled("container_no", FieldInfo.INT, bean.getContainerNo()+"");
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+"");
		info.putFiled("ineff_date", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp()) + "");
		try {
			DBTools.executeSql(sql, info, conn);
		} catch (Exception ex) {
			throw new AppException("删除人员与组织关系出错！");
		}
	}	

	/**
	 * Works like delEmpOrgForEmpNo but across every organisation of the member, and takes an
	 * optional end date from the bean.
	 */
	public void delEmpForEmpNo(EmpOrgRelModeBean bean, Connection conn) throws AppException {
		if(bean.getMemberNo() ==null||bean.getMemberNo().length()<=0){
			throw new AppException("人员编号不能为空！");
		}
		if(bean.getContainerNo() <= 0){
			throw new AppException("人员类型不能为空！");
		}
		if(bean.getDomainNo() <= 0){
			throw new AppException("域编号不能为空！");
		}
		String sql = "delete from tab_member_org_relation where member_no =? and container_no = ? and " +
				"domain_no=? and eff_date >= ?";
		FieldInfo info = new FieldInfo();
		info.putFiled("member_no", FieldInfo.VARCHAR, bean.getMemberNo()+"");
		info.putFiled("container_no", FieldInfo.INT, bean.getContainerNo()+"");
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+"");
		// The delete cutoff always comes from the current time, even when the bean carries its own
		// end date.
		info.putFiled("eff_date", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1)) + " 23:59:59");
		
		try {
			DBTools.executeSql(sql, info, conn);
		} catch (Exception ex) {
			throw new AppException("删除人员与组织关系出错！");
		}
		info = new FieldInfo();
		sql = "update tab_member_org_relation set ineff_date = ? where  " +
		" member_no =? and container_no = ? and domain_no=? and (ineff_date >= ? or ineff_date is null)";
		String et = "";
		// A supplied end date on day D gives an end of D-1 23:59:59; for example, ending on the
		// 10th keeps the member through 23:59:59 on the 9th.
		if(bean.getIneffDate() != null){
			Calendar now = Calendar.getInstance();
			now.setTime(bean.getIneffDate());
			now.add(Calendar.DAY_OF_MONTH, -1);
			et = DateUtil.getDateYYYYMMDD(new Timestamp(now.getTime().getTime())) + " 23:59:59";
		}else{
			et = DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1)) + " 23:59:59";
		}
		
		info.putFiled("ineff_date", FieldInfo.DATETIME, et);
		info.putFiled("member_no", FieldInfo.VARCHAR, bean.getMemberNo()+"");
		info.putFiled("container_no", FieldInfo.INT, bean.getContainerNo()+"");
		info.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo()+"");
		info.putFiled("ineff_date", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp()) + "");
		try {
			DBTools.executeSql(sql, info, conn);
		} catch (Exception ex) {
			throw new AppException("删除人员与组织关系出错！");
		}
	}	
	
	/**
	 * Applies the same delete-then-end sequence to every member of the organisation, keyed only by
	 * org_no.
	 */
	public void delEmpOrgByEmpNo(int orgNo, Connection conn) throws AppException {
		String sql = "delete from tab_member_org_relation where org_no=?  and eff_date >= ?";
		FieldInfo info = new FieldInfo();
		info.putFiled("org_no", FieldInfo.INT, orgNo+"");
		info.putFiled("eff_date", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1)) + " 23:59:59");

		try {
			DBTools.executeSql(sql, info, conn);
		} catch (Exception ex) {
			throw new AppException("删除人员与组织关系出错！");
		}
		sql = "update tab_member_org_relation set ineff_date = ? where org_no=? and ( ineff_date >= ? or ineff_date is null)";
		info = new FieldInfo();
		String et = DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1)) + " 23:59:59";
		info.putFiled("ineff_date", FieldInfo.DATETIME, et);
		info.putFiled("org_no", FieldInfo.INT, orgNo+"");
		info.putFiled("ineff_date", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp()) + "");
		try {
			DBTools.executeSql(sql, info, conn);
		} catch (Exception ex) {
			throw new AppException("删除人员与组织关系出错！");
		}
	}
	

	/**
	 * Each rule throws an AppException with its own message on the first failure, so a bean with
	 * several faults reports only the first.
	 */
	public void check(EmpOrgRelModeBean bean) throws AppException {
		if(bean.getOrgNo() <= 0){
			throw new AppException("人员归属组织不能为空！");
		}
		if(bean.getDomainNo() <= 0){
			throw new AppException("域编号不能为空！");
		}
		if(bean.getMemberNo() ==null||bean.getMemberNo().length()<=0){
			throw new AppException("人员编号不能为空！");
		}
		if(bean.getContainerNo() <= 0){
			throw new AppException("人员类型不能为空！");
		}
		// AUTH_STAFF is limited to 0 or 1, which addEmpOrg relies on when it decides whether to
		// check headcount.
		if(bean.getAuthStaff() != 0 && bean.getAuthStaff() != 1){
			throw new AppException("编制类型错误！");
		}
	}
	

	/**
	 * Returns true when there is room and otherwise throws, so callers treat the exception, not
	 * the return value, as the answer.
	 */
	public boolean checkOrgOutlimit(int orgNo, int limit,  Connection conn) throws AppException {
		boolean ret = false;
		try {
			int count = getOrgEmpCountByFormal(orgNo, conn);
			// A limit of -1 means no cap; otherwise, with limit 5 and 5 active AUTH_STAFF 0 rows,
			// 5+1 > 5 throws.
			if(limit != -1 && count+1 > limit){
				throw new AppException("组织编制已满，请重新调整组织编制人数！");
			}
		} catch (AppException e) {
			e.printStackTrace();
			throw e;
		}catch (Exception e) {
			e.printStackTrace();
			throw new AppException("判断组织是否超编出错！");
		}
		ret = true;
		return ret;
	}

	/**
	 * 判断组织当前时间是否存在即生效员工数（无论有效、无效）
	 * 
	 * @param orgNo
	 *            组织编号
	 */
	public int getOrgEmpCountByFormal(int orgNo,  Connection conn)
			throws AppException {
		// Counts AUTH_STAFF 0 rows that end now or later or have no end date.
		String sql = "select count(*) from TAB_MEMBER_ORG_RELATION where  ORG_NO = ? and AUTH_STAFF = 0 and (INEFF_DATE >= ? or INEFF_DATE is null)";
		FieldInfo info = new FieldInfo();
		info.putFiled("ORG_NO", FieldInfo.INT, orgNo + "");
		// The current GMT timestamp is formatted by the same DBTools helper used elsewhere, so the
		// comparison uses the same text form as the other queries.
		info.putFiled("INEFF_DATE", FieldInfo.DATETIME, DBTools
				.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp())
				+ "");
		return DBTools.getCount(sql, info, conn);
	}
	

	/**
	 * 判断组织当前时间是否存在即生效员工数（无论有效、无效、正编、外编）
	 * 
	 * @param orgNo
	 *            组织编号
	 */
	public int getOrgEmpCount(int orgNo,  Connection conn)
			throws AppException {
		// Counts the same active rows as getOrgEmpCountByFormal but without the AUTH_STAFF filter,
		// so rows with AUTH_STAFF 0 and 1 are both included; nothing in this class calls it.
		String sql = "select count(*) from TAB_MEMBER_ORG_RELATION where  ORG_NO = ?  and (INEFF_DATE >= ? or INEFF_DATE is null)";
		FieldInfo info = new FieldInfo();
		info.putFiled("ORG_NO", FieldInfo.INT, orgNo + "");
		info.putFiled("INEFF_DATE", FieldInfo.DATETIME, DBTools
				.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp())
				+ "");
		return DBTools.getCount(sql, info, conn);
	}

}
