/*
 * Stores, closes and counts links between members and virtual organizations in
 * tab_member_org_relation, using a caller-supplied JDBC connection and no transaction handling of
 * its own. Adding a link validates the bean, fills in missing dates, checks them against the
 * organization's validity window and skips the insert if a live link already exists. Removing
 * links follows one pattern everywhere: first delete rows that take effect today or later, then
 * end every still-open row at a computed 23:59:59 cut-off. Each SQL failure is rethrown as an
 * AppException with a fixed message, and the cause is dropped.
 */
package com.cyveno.forom.webservice.impl;

import com.cyveno.forom.webservice.DBTools;
import com.cyveno.forom.webservice.FieldInfo;
import com.cyveno.forom.webservice.mode.EmpOrgRelModeBean;
import com.cyveno.forom.webservice.mode.OrgVirtualBean;
import com.cyveno.pub.base.AppException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

public class EmpVirtualOrgDAO {
	/**
	 * 增加用户与虚拟组织的关系
	 * @param moe
	 * @param conn
	 * @throws AppException
	 */
	public void addEmpOrg(EmpOrgRelModeBean moe,Connection conn)throws AppException{
		// Passes a null organization bean, so the overload below loads it from the organization
		// number.
		addEmpOrg(moe,null,conn);
	}
	/**
	 * 增加用户与虚拟组织的关系
	 * @param moe
	 * @param orgVirtualBean
	 * @param conn
	 * @throws AppException
	 */
	public void addEmpOrg(EmpOrgRelModeBean moe,OrgVirtualBean orgVirtualBean,Connection conn)throws AppException{
		// Runs before any defaulting, so an invalid member, domain, container, organization or
		// staffing type fails before any database access.
		this.check(moe);
		if(moe.getEffDate()==null){
			// Defaults the start to midnight of the current GMT day, so the later fallback to the
			// organization's begin time is reached only when the start is still null at that
			// point.
			moe.setEffDate(DateUtil.convertGMTTimestamp(DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestamp())+" 00:00:00"));
		}
		
		OrgVirtualDAO orgVirtualDao = new OrgVirtualDAO();
		if(orgVirtualBean==null){
			// Only the bean's begin and end times are used below.
			orgVirtualBean = orgVirtualDao.getBean((int)moe.getOrgNo(),conn);
		}
		if(moe.getIneffDate()!=null&&moe.getEffDate()!=null){
			// Fails when compDate(start, end) is negative, which the message reports as the start
			// being later than the end.
			if(DateUtil.compDate(moe.getEffDate(),moe.getIneffDate())<0){
				throw new AppException("人员归属组织生效开始日期不能晚于结束日期！");
			}
		}
		
		//生效开始日期不能早于组织开始日期
		if(moe.getEffDate()!=null){	
			// Fails when compDate(organization begin, link start) is negative, which the message
			// reports as the link starting before the organization.
			if(DateUtil.compDate(orgVirtualBean.getBeginTime(),moe.getEffDate())<0){
				throw new AppException("人员归属组织生效开始日期不能早于组织有效开始日期！");
			}
		}
		
		//生效结束日期不能晚于组织结束日期
		if(moe.getIneffDate()!=null){
			if(orgVirtualBean.getEndTime()!=null){
				// Here the test is positive, compDate(organization end, link end) > 0. With no
				// organization end time, any link end is accepted.
				if(DateUtil.compDate(orgVirtualBean.getEndTime(),moe.getIneffDate())>0){
					throw new AppException("人员归属组织生效结束日期不能晚于组织有效结束日期！");
				}
			}
		}
		
		//生效结束日期没有设置默认设置为组织的结束日期
		if(moe.getIneffDate()==null&&orgVirtualBean.getEndTime()!=null){
			// An open-ended link inherits the organization's end, so it expires with the
			// organization.
			moe.setIneffDate(orgVirtualBean.getEndTime());
		}
		
		//生效开始日期没有设置默认设置为组织的开始日期
		if(moe.getEffDate()==null&&orgVirtualBean.getBeginTime()!=null){
			moe.setEffDate(orgVirtualBean.getBeginTime());
		}

		
		//检查用户与组织关系是否合理，即该组织下是否存在该用户的生效关系
		
		//	校验组织下是否存在该用户
		String cheSql = "select count(*) from tab_member_org_relation where org_no =? and member_no = ? and  container_no=? and domain_no = ? and (ineff_date >= ? or ineff_date is null)";
		FieldInfo cheInfo = new FieldInfo();
		// Values are added in the order of the placeholders in cheSql.
		cheInfo.putFiled("org_no", FieldInfo.INT, moe.getOrgNo()+"");
		cheInfo.putFiled("member_no", FieldInfo.VARCHAR, moe.getMemberNo()+"");
		cheInfo.putFiled("container_no", FieldInfo.INT, moe.getContainerNo()+"");
		cheInfo.putFiled("domain_no", FieldInfo.INT, moe.getDomainNo()+"");
		cheInfo.putFiled("ineff_date", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp())+"");
		int c = DBTools.getCount(cheSql,cheInfo,conn);
		
		// Returns without an error, so adding the same live link twice leaves one row and the
		// caller can't tell the two cases apart.
		if(c>0){
			//已经存在该人员与组织的生效关系
			return;
		}

		String sql = " insert into TAB_MEMBER_ORG_RELATION (CONTAINER_NO, EFF_DATE, MEMBER_NO, ORG_NO, AUTH_STAFF,INEFF_DATE, DOMAIN_NO) " 
		+ " values (?, ?, ?, ?, ?, ?, ?)";
		FieldInfo info = new FieldInfo();
		info.putFiled("container_no", FieldInfo.INT, moe.getContainerNo()+"");
		info.putFiled("EFF_DATE", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(moe.getEffDate())+"");
		info.putFiled("member_no", FieldInfo.VARCHAR, moe.getMemberNo()+"");
		info.putFiled("org_no", FieldInfo.INT, moe.getOrgNo()+"");
		info.putFiled("AUTH_STAFF", FieldInfo.INT, moe.getAuthStaff()+"");
		// With no end date, an empty string is passed in place of a timestamp.
		info.putFiled("ineff_date", FieldInfo.DATETIME, moe.getIneffDate()!=null?DBTools.getDateyyyyMMddHHmmss(moe.getIneffDate())+"":"");
		info.putFiled("domain_no", FieldInfo.INT, moe.getDomainNo()+"");
		try{
			DBTools.executeSql(sql, info, conn);
		}catch(Exception ex){
			throw new AppException("添加人员到组织出错！");
		}		
	}
	/**
	 * 删除用户与虚拟组织关系：删除今日及以后生效的关系，
	 * 其余仍有效的关系结束日期设为昨日 23:59:59。
	 * @param moe
	 * @param conn
	 * @throws AppException
	 */
	public void delEmpOrgForEmpNo(EmpOrgRelModeBean moe,Connection conn)throws AppException{
		if(moe.getMemberNo()==null||moe.getMemberNo().length()<=0){
			throw  new AppException("人员编号不能为空！");
		}
		if(moe.getContainerNo()<=0){
			throw new AppException("人员类型不能为空！");
		}
		if(moe.getOrgNo()<=0){
			throw new AppException("人员归属组织不能为空！");
		}
		if(moe.getDomainNo()<=0){
			throw new AppException("域编号不能为空！");
		}
		//在生效日期当日,删除该组织人员关系，主要为了修改此日期关系，在下面处理
		String sql = "delete from tab_member_org_relation where org_no=? and member_no =? and container_no = ? and domain_no=? and eff_date >= ?";
		FieldInfo info = new FieldInfo();
		info.putFiled("org_no", FieldInfo.INT, moe.getOrgNo()+"");
		info.putFiled("member_no", FieldInfo.VARCHAR, moe.getMemberNo()+"");
		info.putFiled("container_no", FieldInfo.INT, moe.getContainerNo()+"");
		info.putFiled("domain_no", FieldInfo.INT, moe.getDomainNo()+"");
		info.putFiled("eff_date", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1))+" 23:59:59");
		try{
			// The delete must run first. Otherwise the update would give a link starting today or
			// later an end date before its start.
			DBTools.executeSql(sql, info, conn);
		}catch(Exception ex){
			throw new AppException("删除人员与组织关系出错！");
		}
	
		info = new FieldInfo();
		// The first placeholder is the new end; the last one is the current time, so only links
		// that are still live get closed.
		sql = "update tab_member_org_relation set ineff_date = ? where org_no=? and member_no =? and container_no = ? and domain_no=? and ( ineff_date >= ? or ineff_date is null)";
		String et = DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1))+" 23:59:59";
		info.putFiled("ineff_date", FieldInfo.DATETIME, et);
		info.putFiled("org_no", FieldInfo.INT, moe.getOrgNo()+"");
		info.putFiled("member_no", FieldInfo.VARCHAR, moe.getMemberNo()+"");
		info.putFiled("container_no", FieldInfo.INT, moe.getContainerNo()+"");
		info.putFiled("domain_no", FieldInfo.INT, moe.getDomainNo()+"");
		// This second "ineff_date" entry binds the comparison placeholder, not the new value.
		info.putFiled("ineff_date", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp())+"");
		try{
			DBTools.executeSql(sql, info, conn);
		}catch(Exception ex){
			throw new AppException("删除人员与组织关系出错！");
		}
		
	}
	/**
	 * 删除人员在所有组织中的关系：删除今日及以后生效的关系，
	 * 其余仍有效的关系结束于人员结束日期前一日（未设置时为昨日）。
	 * @param moe
	 * @param conn
	 * @throws AppException
	 */
	public void delEmpForEmpNo(EmpOrgRelModeBean moe,Connection conn)throws AppException{
		if(moe.getMemberNo()==null||moe.getMemberNo().length()<=0){
			throw  new AppException("人员编号不能为空！");
		}
		if(moe.getContainerNo()<=0){
			throw new AppException("人员类型不能为空！");
		}
		if(moe.getDomainNo()<=0){
			throw new AppException("域编号不能为空！");
		}
		//在生效日期当日,删除该组织人员关系，主要为了修改此日期关系，在下面处理
		String sql = "delete from tab_member_org_relation where member_no =? and container_no = ? and domain_no=? and eff_date >= ?";
		FieldInfo info = new FieldInfo();
		info.putFiled("member_no", FieldInfo.VARCHAR, moe.getMemberNo()+"");
		info.putFiled("container_no", FieldInfo.INT, moe.getContainerNo()+"");
		info.putFiled("domain_no", FieldInfo.INT, moe.getDomainNo()+"");
		info.putFiled("eff_date", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1))+" 23:59:59");
		try{
			DBTools.executeSql(sql, info, conn);
		}catch(Exception ex){
			throw new AppException("删除人员与组织关系出错！");
		}
	
		info = new FieldInfo();
		sql = "update tab_member_org_relation set ineff_date = ? where  member_no =? and container_no = ? and domain_no=? and (ineff_date >= ? or ineff_date is null)";
		String et = "";
		if(moe.getIneffDate()!=null){
			// Calendar.getInstance uses the JVM default time zone, not GMT.
			Calendar ca = Calendar.getInstance();
			ca.setTime(moe.getIneffDate());
			ca.add(Calendar.DATE,-1);
			// One day is subtracted, so the links end the evening before the member's end date.
			// Example: an ineffDate on day D gives D-1 23:59:59.
			et = DateUtil.getDateYYYYMMDD(new Timestamp(ca.getTime().getTime()))+" 23:59:59";
		}else{
			et = DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1))+" 23:59:59";
		}
		
		info.putFiled("ineff_date", FieldInfo.DATETIME, et);
		info.putFiled("member_no", FieldInfo.VARCHAR, moe.getMemberNo()+"");
		info.putFiled("container_no", FieldInfo.INT, moe.getContainerNo()+"");
		info.putFiled("domain_no", FieldInfo.INT, moe.getDomainNo()+"");
		info.putFiled("ineff_date", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp())+"");
		try{
			DBTools.executeSql(sql, info, conn);
		}catch(Exception ex){
			throw new AppException("删除人员与组织关系出错！");
		}
		
	}
	
	/**按组织删除所有人员关系
	 * @param org_no
	 * @param conn
	 * @throws AppException
	 */
	public void delEmpOrgByEmpNo(int org_no,Connection conn)throws AppException{

		//在生效日期当日,删除该组织人员关系，主要为了修改此日期关系，在下面处理
		String sql = "delete from tab_member_org_relation where org_no=?  and eff_date >= ?";
		FieldInfo info = new FieldInfo();
		info.putFiled("org_no", FieldInfo.INT, org_no+"");
		info.putFiled("eff_date", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1))+" 23:59:59");
		try{
			DBTools.executeSql(sql, info, conn);
		}catch(Exception ex){
			throw new AppException("删除人员与组织关系出错！");
		}
	
		sql = "update tab_member_org_relation set ineff_date = ? where org_no=? and ( ineff_date >= ? or ineff_date is null)";
		info = new FieldInfo();
		String et = DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1))+" 23:59:59";
		info.putFiled("ineff_date", FieldInfo.DATETIME, et);
		info.putFiled("org_no", FieldInfo.INT, org_no+"");
		info.putFiled("ineff_date", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp())+"");
		try{
			DBTools.executeSql(sql, info, conn);
		}catch(Exception ex){
			throw new AppException("删除人员与组织关系出错！");
		}
		
	}
	
	
	/**
	 * Each required number must be positive, the member number must be non-empty, and authStaff
	 * may only be 0 or 1. The first failure found is thrown.
	 */
	public void check(EmpOrgRelModeBean moe)throws AppException{
		if(moe.getOrgNo()<=0){
			throw new AppException("人员归属组织不能为空！");
		}
		if(moe.getDomainNo()<=0){
			throw new AppException("域编号不能为空！");
		}
		if(moe.getMemberNo()==null||moe.getMemberNo().length()<=0){
			throw  new AppException("人员编号不能为空！");
		}
		if(moe.getContainerNo()<=0){
			throw new AppException("人员类型不能为空！");
		}
		if(moe.getAuthStaff()!=0&&moe.getAuthStaff()!=1){
			throw new AppException("编制类型错误！");
		}

	}
	
    
    
    /** 获取组织人数
     * @param org_no
     * @param conn
     * @return
     * @throws AppException
     */
    public int getOrgEmpCount(int org_no,Connection conn)throws AppException{
        String sql = "select count(*) from TAB_MEMBER_ORG_RELATION where  ORG_NO = ?  and (INEFF_DATE >= ? or INEFF_DATE is null)";
        FieldInfo info = new FieldInfo();
        info.putFiled("ORG_NO",FieldInfo.INT,org_no+"");
        // This binds the current time to the INEFF_DATE comparison, despite the EFF_DATE key.
        info.putFiled("EFF_DATE",FieldInfo.DATETIME,DBTools.getDateyyyyMMddHHmmss(DateUtil.getCurrentGMTTimestamp())+"");
        return DBTools.getCount(sql,info,conn);
    }

    
    /**
     * Reads emp_no and emp_name for one organization from view_vorgemp_list_1. The element type of
     * the returned raw List depends on DBTools.getMorePreStmt.
     */
    public List getVOrgEmp(int org_no,Connection conn)throws AppException{
    	String sql = "select emp_no,emp_name from view_vorgemp_list_1 where  org_no = ?";
    	FieldInfo info = new FieldInfo();
        info.putFiled("ORG_NO",FieldInfo.INT,org_no+"");
    	return DBTools.getMorePreStmt(sql, info, conn);
    }
	
}
