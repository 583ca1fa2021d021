/*
 * Maintains virtual organisations. Each one is a TAB_ORG_VIRTUAL row plus dated links to a parent
 * organisation in tab_org_structure_virtual. Every statement goes through DBTools on the
 * Connection the caller passes in, with ? placeholders bound in the order of the putFiled calls.
 * Begin times are stored as the day at 00:00:00, end times as the day at 23:59:59, and an open end
 * as an empty string. The "current" link is the one whose interval contains the current GMT time.
 * addOrg, updateOrg and delOrg use getBean, setRoi and updateRoi to build, replace or close those
 * links, and transfer uses delOrg after turning a virtual organisation into a formal one.
 */
package com.cyveno.forom.webservice.impl;

import com.cyveno.forom.webservice.CacheMgr;
import com.cyveno.forom.webservice.DBTools;
import com.cyveno.forom.webservice.FieldInfo;
import com.cyveno.forom.webservice.mode.OrgModeBean;
import com.cyveno.forom.webservice.mode.OrgStructureVirtualBean;
import com.cyveno.forom.webservice.mode.OrgVirtualBean;
import com.cyveno.pub.base.AppException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds no state, so a new instance per call or a shared one behaves the same.
 */
public class OrgVirtualDAO {

  public OrgVirtualDAO() {
  }
  
  public OrgVirtualBean getBean(int orgNo,
                     Connection conn) throws AppException {
    // The empty bean is only a template: DBTools fills a result object from it, and that result is
    // reassigned to bean below.
    OrgVirtualBean bean = new OrgVirtualBean();
    //部门信息
    String sql = "select * from tab_org_virtual where org_no=?";
    FieldInfo fi = new FieldInfo();
    fi.putFiled("org_no", FieldInfo.INT, orgNo);
    Object obj;
    // A null result means no row exists for orgNo, and the method fails before it looks up any
    // parent link.
    obj = DBTools.getSimpPreStmt(sql, fi, bean, conn);
    if (obj == null) {
      throw new AppException("虚拟组织不存在！");
    }
    bean = (OrgVirtualBean) obj;
    
    //上级部门信息
    sql = "select a.*,(select org_name from tab_org where org_no =a.pid) as pname from tab_org_structure_virtual a where a.org_no = ? and a.begin_time<= ? and (a.end_time >= ? or a.end_time is null)";
    
    // The second query's parameters go in a fresh FieldInfo so the org_no from the first query is
    // not bound again.
    fi = new FieldInfo();
    
    fi.putFiled("org_no", FieldInfo.INT, orgNo);
    // The same current-time string is bound to both the begin and end bounds, so only a link valid
    // at this instant matches, and an open end (null) counts as valid.
    String date =DateUtil.getDateyyyyMMddHHmmss(DateUtil.
                                           getCurrentGMTTimestamp());
    
    fi.putFiled("begin_time", FieldInfo.DATETIME,date);
    fi.putFiled("end_time", FieldInfo.DATETIME, date);
    obj = DBTools.getSimpPreStmt(sql, fi, new OrgStructureVirtualBean(), conn);
    // With no current link, rootNo and rootName keep whatever the first query loaded; otherwise
    // they take the parent number and the parent name that the subquery read from tab_org.
    if (obj != null) {
        OrgStructureVirtualBean osvb = (OrgStructureVirtualBean)obj;
        bean.setRootNo(osvb.getPid());
        bean.setRootName(osvb.getPname());
    }
    return bean;
  }


  /**
   * 添加虚拟组织，返回新的组织编号
   */

  public String addOrg(OrgVirtualBean bean,
                      Connection conn) throws
      AppException {
    // Stays empty until the sequence query below returns a row.
    String orgNo = "";
    // The root, domain and product numbers must be positive; zero or a negative value is rejected
    // before anything touches the database.
    if (bean.getRootNo() <= 0) {
      throw new AppException("归属组织不能为空！");
    }
    if (bean.getDomainNo() <= 0) {
      throw new AppException("域信息不能为空！");
    }
    if (bean.getProductNo() <= 0) {
      throw new AppException("产品编号不能为空！");
    }
    // A missing begin time becomes now, so the end check below always has two values to compare.
    if(bean.getBeginTime() == null){
        bean.setBeginTime(new java.sql.Timestamp(System.currentTimeMillis()));
    }
    if (bean.getOperator() == null || bean.getOperator().length() <= 0) {
      throw new AppException("操作员不能为空！");
    }
    //判断结束时间比开始时间早
    if (bean.getEndTime() != null) {
        // A positive compDate(end, begin) is rejected with the "begin must be earlier than end"
        // message, so a positive result here means the first date is the earlier one; the other
        // date checks in this class use the same convention.
        if (DateUtil.compDate(bean.getEndTime(), bean.getBeginTime()) > 0) {
            throw new AppException("组织有效开始时间必须小于结束时间");
        }
    }
    if(bean.getOperDate() == null){
        bean.setOperDate(new java.sql.Timestamp(System.currentTimeMillis()));
    }
    // A zero or negative related-organisation number is normalised to 0 before it is stored.
    if(bean.getRelOrgNo() <= 0){
        bean.setRelOrgNo(0);
    }
    //检查在同一个时间点，不能存在相同的虚拟部门名称
    String sql = "select count(*) from view_org_virtual_info where dept_no=? and org_name = ? and domain_no=? and product_no = ?";
    // The duplicate check matches on department, name, domain and product only, with no time
    // filter, so any existing row with the same four values blocks the insert.
    FieldInfo fi = new FieldInfo();
    fi.putFiled("dept_no", FieldInfo.INT, bean.getRootNo());
    fi.putFiled("org_name", FieldInfo.VARCHAR, bean.getOrgName());
    fi.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo());
    fi.putFiled("product_no", FieldInfo.INT, bean.getProductNo());
    int i = DBTools.getCount(sql,fi,conn);
    if(i > 0){
        throw new AppException("同一时间点虚拟组织名称不能重复！");
    }
  
    
    // Reads the next key from tab_org_seq; the same sequence key becomes both the row key and the
    // ORG_NO of the parent link.
    String seql = "select tab_org_seq.nextval as org_no from dual";
    fi = new FieldInfo();
    Map map = DBTools.getSimpPreStmt(seql,fi,conn) ;
    if (map != null) {
       // The value is turned into a string and then into an int; if the query returned no row,
       // orgNo stays "" and Integer.valueOf throws NumberFormatException.
       orgNo = map.get("org_no") + "";
    }
    
    bean.setOrgNo(Integer.valueOf(orgNo));
   
    // setRoi runs before the TAB_ORG_VIRTUAL insert and needs the orgNo set just above, because it
    // writes that number into the parent link.
    setRoi(bean,conn);
    
    sql =
    "INSERT INTO  TAB_ORG_VIRTUAL (ORG_NO,ORG_NAME,PRODUCT_NO,DOMAIN_NO,BEGIN_TIME,END_TIME,REL_ORG_NO,OPERATOR,OPER_DATE) VALUES (?,?,?,?,?,?,?,?,?)";
    // Only the day part of beginTime is kept, so a begin at any hour is stored as that day's
    // 00:00:00, and an end date as that day's 23:59:59.
    String bt = DateUtil.getDateYYYYMMDD(bean.getBeginTime()) + " 00:00:00";
    String et = "";
    if(bean.getEndTime() != null){
        et = DateUtil.getDateYYYYMMDD(bean.getEndTime()) + " 23:59:59";
    }
    fi = new FieldInfo();
    fi.putFiled("ORG_NO", FieldInfo.INT, orgNo + "");
    fi.putFiled("ORG_NAME", FieldInfo.VARCHAR, bean.getOrgName());
    fi.putFiled("PRODUCT_NO", FieldInfo.INT, bean.getProductNo());
    fi.putFiled("DOMAIN_NO", FieldInfo.INT, bean.getDomainNo());
    fi.putFiled("BEGIN_TIME", FieldInfo.DATETIME, bt);
    fi.putFiled("END_TIME", FieldInfo.DATETIME, bean.getEndTime()==null?"":et);
    fi.putFiled("REL_ORG_NO",FieldInfo.INT,bean.getRelOrgNo());
    fi.putFiled("OPERATOR",FieldInfo.VARCHAR,bean.getOperator());
    // The null branch can't be taken here, because operDate was already defaulted above; it is the
    // same expression as in the other writers.
    fi.putFiled("OPER_DATE", FieldInfo.DATETIME, bean.getOperDate() != null?DBTools.getDateyyyyMMddHHmmss(bean.getOperDate()):DBTools.getDateyyyyMMddHHmmss(new java.sql.Timestamp(System.currentTimeMillis())));
    try {
        // A failed insert is printed and rethrown as AppException; the link that setRoi already
        // inserted is left to the caller's transaction handling.
        DBTools.executeSql(sql, fi, conn);
    } catch (Exception ex) {
        ex.printStackTrace();
        throw new AppException("添加虚拟组织信息出错！");
    }
    return orgNo;
  }
  
  public void delOrg(OrgVirtualBean bean,
                     Connection conn) throws
      AppException {
      
    // Only the domain and operator are validated; orgNo and rootNo are used as given to find the
    // links.
    if (bean.getDomainNo() <= 0) {
      throw new AppException("域信息不能为空！");
    }
    if (bean.getOperator() == null || bean.getOperator().length() <= 0) {
      throw new AppException("操作员不能为空！");
    }
    
    // This first removes links to the current parent that begin after yesterday's 23:59:59,
    // meaning links starting today or later that never took effect.
    String cheSql =
        "delete from tab_org_structure_virtual   where org_no = ? and pid = ? and begin_time >= ? ";
    FieldInfo fi = new FieldInfo();
    fi.putFiled("org_no", FieldInfo.INT, bean.getOrgNo() + "");
    fi.putFiled("pid", FieldInfo.INT, bean.getRootNo() + "");
    // getCurrentGMTTimestampExpiredDay(-1) gives a time one day back, so the bound is the last
    // second of yesterday.
    fi.putFiled("begin_time", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1))+" 23:59:59");
    DBTools.executeSql(cheSql,fi,conn);
        
    cheSql =
        "update tab_org_structure_virtual set end_time=?   where org_no = ? and pid = ? and (end_time is null or end_time >= ?)";
    fi = new FieldInfo();
    // The new end is 10000 ms, that is ten seconds, before now, so the closed link no longer
    // matches the "valid now" lookups in getBean and updateRoi.
    fi.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis()-10000)));
    fi.putFiled("org_no", FieldInfo.INT, bean.getOrgNo() + "");
    fi.putFiled("pid", FieldInfo.INT, bean.getRootNo() + "");
    // The second end_time value fills the WHERE bound: it closes links that are open or still
    // valid today. Binding is by position, so the repeated name does no harm.
    fi.putFiled("end_time", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1))+" 23:59:59");
    DBTools.executeSql(cheSql,fi,conn);
    
    //判断《虚拟组织信息表》tab_org_virtual：TAB_ORG_VIRTUAL的生效时间是否晚于系统当前时间
    OrgVirtualBean oldBean = getBean((int)(bean.getOrgNo()), conn);
    // getBean throws if the row is gone. A compDate result of zero or less means the organisation
    // has not started yet, so its row is deleted outright; otherwise it is kept and ended at
    // yesterday's 23:59:59.
    if (DateUtil.compDate(oldBean.getBeginTime(),DateUtil.getCurrentGMTTimestamp()) <= 0) {
        cheSql = "delete from TAB_ORG_VIRTUAL   where org_no = ? ";
        fi = new FieldInfo();
        fi.putFiled("ORG_NO", FieldInfo.INT, bean.getOrgNo());
        try {
          DBTools.executeSql(cheSql, fi, conn);
        } catch (Exception ex) {
          throw new AppException("删除虚拟组织信息出错！");
        }
    } else {
        cheSql = "update TAB_ORG_VIRTUAL set END_TIME=?,OPERATOR=?,OPER_DATE=?  where ORG_NO = ? ";
        // The bt and et strings built here are not bound into the statement below; only the
        // yesterday end, the operator, the operation date and the key are.
        String bt = DateUtil.getDateYYYYMMDD(bean.getBeginTime()) + " 00:00:00";
        String et = "";
        if(bean.getEndTime() != null){
            et =DateUtil.getDateYYYYMMDD(bean.getEndTime()) + " 23:59:59";
        }
        fi = new FieldInfo();
        fi.putFiled("END_TIME", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1))+" 23:59:59");
        fi.putFiled("OPERATOR",  FieldInfo.VARCHAR, bean.getOperator());
        fi.putFiled("OPER_DATE", FieldInfo.DATETIME, bean.getOperDate() != null?DBTools.getDateyyyyMMddHHmmss(bean.getOperDate()):DBTools.getDateyyyyMMddHHmmss(new java.sql.Timestamp(System.currentTimeMillis())));
        fi.putFiled("ORG_NO", FieldInfo.INT, bean.getOrgNo());
        try {
            DBTools.executeSql(cheSql, fi, conn);
        } catch (Exception ex) {
           throw new AppException("删除虚拟组织信息出错！");
        }
    }
    
  }


  /**
   * 名称变更
   * 归属组织变更
   * 生效时间为空，前后对应起止时间为空，初始时间
   * 生效时间改变，前后对应起止时间跟着改变
   * 前结束时间后面补空，后开始时间起始落空。
   */
  
  public void updateOrg(OrgVirtualBean bean,
                      Connection conn) throws
      AppException {
    
    // The validation and defaults repeat addOrg's rules exactly, so the two methods accept the
    // same beans.
    if (bean.getRootNo() <= 0) {
      throw new AppException("归属组织不能为空！");
    }
    if (bean.getDomainNo() <= 0) {
      throw new AppException("域信息不能为空！");
    }
    if (bean.getProductNo() <= 0) {
      throw new AppException("产品编号不能为空！");
    }
    if(bean.getBeginTime() == null){
        bean.setBeginTime(new java.sql.Timestamp(System.currentTimeMillis()));
    }
    if (bean.getOperator() == null || bean.getOperator().length() <= 0) {
      throw new AppException("操作员不能为空！");
    }
    //判断结束时间比开始时间早
    if (bean.getEndTime() != null) {
        if (DateUtil.compDate(bean.getEndTime(), bean.getBeginTime()) > 0) {
            throw new AppException("组织有效开始时间必须小于结束时间");
        }
    }
    if(bean.getOperDate() == null){
        bean.setOperDate(new java.sql.Timestamp(System.currentTimeMillis()));
    }
    if(bean.getRelOrgNo() <= 0){
        bean.setRelOrgNo(0);
    }
    // The stored state is loaded before any change, because both the parent comparison and the
    // date comparisons below rely on it; a missing row throws here.
    OrgVirtualBean oldBean = getBean((int)bean.getOrgNo(), conn);
    //检查在同一个时间点，不能存在相同的虚拟部门名称
    String sql = "select count(*) from view_org_virtual_info where org_no <> ? and dept_no=? and org_name = ? and domain_no=? and product_no = ?";
    FieldInfo fi = new FieldInfo();
    fi.putFiled("org_no", FieldInfo.INT, bean.getOrgNo());
    fi.putFiled("dept_no", FieldInfo.INT, bean.getRootNo());
    fi.putFiled("org_name", FieldInfo.VARCHAR, bean.getOrgName());
    fi.putFiled("domain_no", FieldInfo.INT, bean.getDomainNo());
    fi.putFiled("product_no", FieldInfo.INT, bean.getProductNo());
    // This is the same duplicate check as in addOrg, but org_no <> ? keeps the organisation from
    // matching itself.
    int i = DBTools.getCount(sql,fi,conn);
    if(i > 0){
        throw new AppException("同一时间点虚拟组织名称不能重复！");
    }else {
      //检查是否改变了归属组织
      if(oldBean.getRootNo() != bean.getRootNo()) {
          //修改虚拟组织与组织关系tab_org_structure_virtual
          //虚拟组织部修改了关系，说明归属组织改变了，所以归属组织结束时间必须大于现在的系统时间
          if(bean.getEndTime() != null) {
              // With a new parent, an end time that is not in the future is rejected, so the new
              // link set up by setRoi cannot already be over.
              if(DateUtil.compDate(new java.util.Date(), bean.getEndTime()) <= 0) {
                  throw new AppException("组织结束时间必须大于当前系统时间！");
              }
          }
          // The link to the old parent is deleted if it starts after today and closed otherwise,
          // just as in delOrg, but keyed on oldBean's root.
          String cheSql =
              "delete from tab_org_structure_virtual   where org_no = ? and pid = ? and begin_time >= ? ";
          fi = new FieldInfo();
          fi.putFiled("org_no", FieldInfo.INT, bean.getOrgNo() + "");
          fi.putFiled("pid", FieldInfo.INT, oldBean.getRootNo() + "");
          fi.putFiled("begin_time", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1))+" 23:59:59");
          DBTools.executeSql(cheSql,fi,conn);
        
          cheSql =
              "update tab_org_structure_virtual set end_time=?   where org_no = ? and pid = ? and (end_time is null or end_time >= ?)";
          fi = new FieldInfo();
          // Ten seconds before now, as in delOrg, so the old link stops being current at once.
          fi.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Timestamp(System.currentTimeMillis()-10000)));
          fi.putFiled("org_no", FieldInfo.INT, bean.getOrgNo() + "");
          fi.putFiled("pid", FieldInfo.INT, oldBean.getRootNo() + "");
          fi.putFiled("end_time", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(DateUtil.getCurrentGMTTimestampExpiredDay(-1))+" 23:59:59");
          DBTools.executeSql(cheSql,fi,conn);
        
          //设置虚拟组织与组织关系
          setRoi(bean, conn);
          
      }else{
          // isM is set when the stored begin compares as earlier than the new begin, or when the
          // end time changes, is added or is removed. For example, an old end of null with a new
          // end set makes it true.
          boolean isM = false;
        //修改虚拟组织与组织关系tab_org_structure_virtual
        if(DateUtil.compDate(oldBean.getBeginTime(), bean.getBeginTime()) > 0 
          ) {
            isM = true;
            
        } 
        
        if( oldBean.getEndTime() != null && bean.getEndTime() != null) {
            if(DateUtil.compDate(oldBean.getEndTime(), bean.getEndTime()) != 0) {
                isM = true;
            }
        }else if( oldBean.getEndTime() != null && bean.getEndTime() == null) {
            isM = true;
        }else if(oldBean.getEndTime() == null && bean.getEndTime() != null) {
            isM = true;
        }
    
        // When neither date changed in those ways, the links and member relations are left alone
        // and only the TAB_ORG_VIRTUAL row is rewritten.
        if(isM) {
            // updateRoi rewrites the current link's end from the new dates and throws if no
            // current link exists.
            updateRoi(bean, conn);
            //更新虚拟组织与员工的关系
            if(bean.getEndTime() != null) {
                // This delete removes links to the unchanged parent that begin after the last
                // second of the new end day, since they would start after the organisation ends.
                String cheSql =
                "delete from tab_org_structure_virtual   where org_no = ? and pid = ? and begin_time >= ?";
                fi = new FieldInfo();
                fi.putFiled("org_no", FieldInfo.INT, bean.getOrgNo() + "");
                fi.putFiled("pid", FieldInfo.INT, oldBean.getRootNo() + "");
                fi.putFiled("end_time", FieldInfo.DATETIME, DateUtil.getDateYYYYMMDD(bean.getEndTime())+" 23:59:59");
                DBTools.executeSql(cheSql,fi,conn);
            }
            
            // EmpOrgDAO.updateRel receives the organisation number and the new end time, which may
            // be null.
            EmpOrgDAO eod = new EmpOrgDAO();
            eod.updateRel((int)bean.getOrgNo(),bean.getEndTime(), conn);
        }
        
      }
      
      // Each branch above falls through to this full rewrite of the main row, using the same
      // day-boundary formatting as addOrg.
      sql =
            "update TAB_ORG_VIRTUAL set ORG_NAME= ?,PRODUCT_NO=?,DOMAIN_NO=?,BEGIN_TIME=?,END_TIME=?,REL_ORG_NO=?,OPERATOR=?,OPER_DATE=?  where ORG_NO = ? ";
        String bt = DateUtil.getDateYYYYMMDD(bean.getBeginTime()) + " 00:00:00";
        String et = "";
        if(bean.getEndTime() != null){
            et =DateUtil.getDateYYYYMMDD(bean.getEndTime()) + " 23:59:59";
        }
        fi = new FieldInfo();
        fi.putFiled("ORG_NAME", FieldInfo.VARCHAR, bean.getOrgName());
        fi.putFiled("PRODUCT_NO", FieldInfo.INT, bean.getProductNo());
        fi.putFiled("DOMAIN_NO", FieldInfo.INT, bean.getDomainNo());
        fi.putFiled("BEGIN_TIME", FieldInfo.DATETIME,bt);
        // A null end is stored as an empty string, which keeps the organisation open.
        fi.putFiled("END_TIME", FieldInfo.DATETIME, bean.getEndTime()==null?"": et);
        fi.putFiled("REL_ORG_NO",FieldInfo.INT,bean.getRelOrgNo());
        fi.putFiled("OPERATOR",  FieldInfo.VARCHAR, bean.getOperator());
        fi.putFiled("OPER_DATE", FieldInfo.DATETIME, bean.getOperDate() != null?DBTools.getDateyyyyMMddHHmmss(bean.getOperDate()):DBTools.getDateyyyyMMddHHmmss(new java.sql.Timestamp(System.currentTimeMillis())));
        fi.putFiled("ORG_NO", FieldInfo.INT, bean.getOrgNo());
        
        try {
            DBTools.executeSql(sql, fi, conn);
        } catch (Exception ex) {
            throw new AppException("修改虚拟组织信息出错！");

        }
    }
       
  }

  //设置虚拟组织与组织的关系
  public void setRoi(OrgVirtualBean bean,Connection conn) throws
      AppException {
      // setRoi inserts one link row from bean.orgNo to bean.rootNo, with dates clamped to the
      // parent's validity.
      FieldInfo fi = new FieldInfo();
      OrgStructureVirtualBean osvb = new OrgStructureVirtualBean();
      String sql =
            "insert into TAB_ORG_STRUCTURE_VIRTUAL (BEGIN_TIME, ORG_NO, PID, END_TIME)values (?,?,?,?)";
      
      // A zero root is rejected in the else branch at the end; a negative root gets past this
      // check, but addOrg and updateOrg already reject it.
      if(bean.getRootNo() != 0){
          OrgDAO orgDao = new OrgDAO();
          OrgModeBean uperOrgBean = orgDao.getBean((int)(bean.getRootNo()),conn);
          
          // A missing begin becomes now. A begin that compares as earlier than now is also raised
          // to now, so a new link never starts in the past; a future begin is kept.
          if(bean.getBeginTime() == null){
              osvb.setBeginTime(DateUtil.getCurrentGMTTimestamp());
          }else{
            if(DateUtil.compDate(bean.getBeginTime(),
                                 DateUtil.getCurrentGMTTimestamp()
                                     ) > 0){
               osvb.setBeginTime(DateUtil.getCurrentGMTTimestamp());
            }else{
                osvb.setBeginTime(bean.getBeginTime());
            }
          }
          // If the relation would start before its parent, it starts at the parent's begin time
          // instead.
          if(DateUtil.compDate(osvb.getBeginTime(), uperOrgBean.getBeginTime()) > 0){
              osvb.setBeginTime(uperOrgBean.getBeginTime());
          }
          System.out.println("---------"+osvb.getBeginTime());
          // The relation ends at the earlier of the parent's end and the virtual organisation's
          // end, and stays open only when both are open.
          if(osvb.getEndTime() == null){
              // This branch is always taken for the fresh osvb. With two ends the earlier one
              // wins; with one end, that end is used; with neither, the link stays open.
              if(uperOrgBean.getEndTime() != null && bean.getEndTime() != null) {
                  if(DateUtil.compDate(uperOrgBean.getEndTime(), bean.getEndTime()) > 0) {
                      osvb.setEndTime(uperOrgBean.getEndTime());
                  }else {
                      osvb.setEndTime(bean.getEndTime());
                  }
              } else if(  (uperOrgBean.getEndTime() != null) && (bean.getEndTime() == null) ) {
                  osvb.setEndTime(uperOrgBean.getEndTime());
              } else if(uperOrgBean.getEndTime() == null && bean.getEndTime() != null) {
                  osvb.setEndTime(bean.getEndTime());
              }
          }
          // If the clamped end compares as before the begin, the parent's validity and the
          // organisation's dates don't overlap, and the insert is refused.
          if(osvb.getEndTime() != null) {
              if(DateUtil.compDate(osvb.getEndTime(), osvb.getBeginTime()) > 0) {
                throw new AppException("与归属组织关系结束时间必须晚于开始时间！");
              }
          }
          // The dates are written at day granularity, begin at 00:00:00 and end at 23:59:59, which
          // is the format updateRoi later matches on.
          String bt = DateUtil.getDateYYYYMMDD(osvb.getBeginTime()) + " 00:00:00";
          String et = "";
          // An open link passes an empty string as END_TIME, just as the main table does.
          if(osvb.getEndTime() != null && (DateUtil.getDateYYYYMMDD(osvb.getEndTime()).length() > 0)){
              et = DateUtil.getDateYYYYMMDD(osvb.getEndTime())+ " 23:59:59";
          }
          System.out.println(bt);
          fi = new FieldInfo();
          fi.putFiled("BEGIN_TIME", FieldInfo.DATETIME, bt);
          fi.putFiled("ORG_NO", FieldInfo.INT, bean.getOrgNo()+"");
          fi.putFiled("PID", FieldInfo.INT, bean.getRootNo()+"");
          fi.putFiled("END_TIME", FieldInfo.DATETIME, et);
          try {
            DBTools.executeSql(sql, fi, conn);
          } catch (Exception ex) {
            ex.printStackTrace();
            throw new AppException("设置组织上下级关系出错！");
          }
      } else {
          throw new AppException("归属组织不能为空！");
      }
      
  }
  //更新虚拟组织与归属组织的上下级关系
  public void updateRoi(int rootNo,Date now,Connection conn) throws
      AppException {
      // A null date means there is nothing to close, so the method returns without touching the
      // database.
      if(now == null) {
          return;
      }
    // This ends every link under the parent rootNo that is open or still valid at now, whatever
    // the virtual organisation; the end_time bind is filled twice, once for SET and once for the
    // bound.
    String sql =
      "update tab_org_structure_virtual set end_time=?   where pid = ? and (end_time is null or end_time >= ?)";
    FieldInfo fi = new FieldInfo();
    fi.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(now));
    try {
    fi.putFiled("pid", FieldInfo.INT, rootNo+"");
    fi.putFiled("end_time", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(now));
    DBTools.executeSql(sql, fi, conn);
    } catch (Exception ex) {
        ex.printStackTrace();
        throw new AppException("修改虚拟组织与组织关系出错！");
    }
  }

  //更新虚拟组织与归属组织的上下级关系
  public void updateRoi(OrgVirtualBean bean,Connection conn) throws
      AppException {
      // updateRoi changes the end of the current link between bean.orgNo and bean.rootNo, using
      // the same clamping rules as setRoi.
      FieldInfo fi = new FieldInfo();
      OrgStructureVirtualBean osvb = new OrgStructureVirtualBean();
      // This lookup uses the same "valid now" test as getBean, and when no current link exists the
      // method ends in the AppException at the bottom.
      String sSql = "select * from tab_org_structure_virtual where org_no = ? and pid = ? and begin_time<= ? and (end_time >= ? or end_time is null)";
      
      fi = new FieldInfo();
      
      fi.putFiled("org_no", FieldInfo.INT, bean.getOrgNo());
      fi.putFiled("pid", FieldInfo.INT, bean.getRootNo());
      String date =DateUtil.getDateyyyyMMddHHmmss(DateUtil.
                                             getCurrentGMTTimestamp());
      
      fi.putFiled("begin_time", FieldInfo.DATETIME,date);
      fi.putFiled("end_time", FieldInfo.DATETIME, date);
      Object obj = DBTools.getSimpPreStmt(sSql, fi, new OrgStructureVirtualBean(), conn);
      if (obj != null) {
          osvb = (OrgStructureVirtualBean)obj;
          // bt comes from the stored link's begin day, not from the bean, so the UPDATE below
          // targets that row.
          String bt = DateUtil.getDateYYYYMMDD(osvb.getBeginTime()) + " 00:00:00";
            
          // The row is found by its begin at 00:00:00 together with org and parent, so it only
          // matches links whose stored begin is exactly midnight, as setRoi writes them.
          String sql = "update TAB_ORG_STRUCTURE_VIRTUAL  set END_TIME = ?,BEGIN_TIME = ?  where  BEGIN_TIME = ? "
                  + "and  ORG_NO = ?  and PID = ? ";
          
          if(bean.getRootNo() != 0){
              OrgDAO orgDao = new OrgDAO();
              OrgModeBean uperOrgBean = orgDao.getBean((int)(bean.getRootNo()),conn);
              
              if(bean.getBeginTime() == null){
                  osvb.setBeginTime(DateUtil.getCurrentGMTTimestamp());
              }
              // Here the bean's begin is compared with the parent's begin, and if it is earlier
              // the parent's begin is copied into osvb.
              if(DateUtil.compDate(bean.getBeginTime(), uperOrgBean.getBeginTime()) > 0){
                  osvb.setBeginTime(uperOrgBean.getBeginTime());
              }
              // With an end on the bean, the earlier of the parent's end and the bean's end is
              // used, or the bean's end if the parent has none.
              if(bean.getEndTime() != null){
                  if((uperOrgBean.getEndTime() != null) && (bean.getEndTime()!= null)){
                      if(DateUtil.compDate(uperOrgBean.getEndTime(), bean.getEndTime())> 0){
                          
                          osvb.setEndTime(uperOrgBean.getEndTime());
                      }else {
                          osvb.setEndTime(bean.getEndTime());
                      }
                      
                  }else if((uperOrgBean.getEndTime() != null) && (bean.getEndTime() == null)){
                      osvb.setEndTime(uperOrgBean.getEndTime());
                  }else if((uperOrgBean.getEndTime() == null) && (bean.getEndTime() != null)){
                      
                      osvb.setEndTime(bean.getEndTime());
                  }
              }else{
                  // With no end on the bean, the link's end is set to null, so it is written as
                  // open even if the parent has an end.
                  osvb.setEndTime(bean.getEndTime());
              }
          }
          
          // An empty et clears END_TIME and reopens the link.
          String et = "";
          if(osvb.getEndTime() != null){
              et = DateUtil.getDateYYYYMMDD(osvb.getEndTime())+ " 23:59:59";
          }
          fi = new FieldInfo();
          fi.putFiled("END_TIME", FieldInfo.DATETIME, et);
          fi.putFiled("BEGIN_TIME", FieldInfo.DATETIME, bt);
          // Binding is by position, so the same bt fills both the new BEGIN_TIME and the WHERE
          // begin, and the begin value stays as it was.
          fi.putFiled("BEGIN_TIME", FieldInfo.DATETIME, bt);
          fi.putFiled("ORG_NO", FieldInfo.INT, bean.getOrgNo()+"");
          fi.putFiled("PID", FieldInfo.INT, bean.getRootNo()+"");
         try {
             DBTools.executeSql(sql, fi, conn);
         } catch (Exception ex) {
             throw new AppException("设置组织上下级关系出错！");
         }
      }else{
          // The "set relation failed" message is also used when no current link was found.
          throw new AppException("设置组织上下级关系出错！");
      }
      
       
      
  }
  //查看属于本部门创建的虚拟组织
  public java.util.List<Map> getVirtualOrgByDeptNo(int orgNo,Connection conn) throws
      AppException {
    // Lists every view row whose dept_no is the given organisation, as column maps.
    String sql = "select * from view_org_virtual_info where dept_no = ?";
    FieldInfo fi = new FieldInfo();
    fi.putFiled("dept_no",FieldInfo.INT,orgNo);
    return DBTools.getMorePreStmt(sql,fi,conn);
  }
  //查看属于本域的虚拟组织
  public java.util.List<Map> getVirtualOrgByDomainNo(int domainNo,Connection conn) throws
      AppException {
    // Lists every view row in the given domain, with no filter on dates or transfer state.
    String sql = "select * from view_org_virtual_info where domain_no = ?";
    FieldInfo fi = new FieldInfo();
    fi.putFiled("domain_no",FieldInfo.INT,domainNo);
    return DBTools.getMorePreStmt(sql,fi,conn);
  }
    //通过缓存查看属于本部门创建的虚拟组织
    public java.util.List<Map> getCahceVOrgByDeptNo(int orgNo,
                                              Connection conn) throws AppException {
      // The cache key carries the department number, for example 42 becomes "VORG_DEPT_42".
      String key = "VORG_DEPT_" + orgNo;
      Object obj = CacheMgr.get(key);
      // A cached list is returned as stored, and none of the write methods in this class refresh
      // or remove the entry.
      if(obj != null) {
          return (List<Map>)obj;
      } else {
          // The list is cached on the first miss; if the query returns null, nothing is cached and
          // the next call queries again.
          List<Map> ret = getVirtualOrgByDeptNo(orgNo,conn);
          CacheMgr.put(key,ret);
          return ret;
      }
      
    }
    
    /**
     * 此件功能主要是虚拟组织转为正式组织
     */

    public void transfer(OrgModeBean bean,Connection conn) throws
        AppException {
        //首先取出虚拟组织的信息
        OrgVirtualBean ovb = this.getBean((int) (bean.getOrgNo()), conn);
        // Before this, the virtual organisation was loaded by bean's number, so getBean throws if
        // no such row exists.
        OrgDAO orgDao = new OrgDAO();
        
        //取原来虚拟部门的时间
        bean.setBeginTime(ovb.getBeginTime());
        bean.setEndTime(null);
        bean.setUperBeginTime(ovb.getBeginTime());
        bean.setUperEndTime(null);
        // The formal organisation keeps the virtual begin time and has no end; type 30 and limit
        // -1 are passed to OrgDAO.addOrg as given.
        bean.setTypeno(30);
        bean.setLimit(-1);
        orgDao.addOrg(bean, null,conn, 0,false);
        // After the formal organisation is added, a child named "项目经理" (project manager) is
        // created under it, with its root set to the virtual organisation's number.
        OrgModeBean subbean = new OrgModeBean();
        subbean.setOrgName("项目经理");
        subbean.setCategory(23);
        subbean.setDimNo(2);
        subbean.setDomainNo(ovb.getDomainNo());
        //转为正式部门后的有效时间为无限有效
        subbean.setBeginTime(ovb.getBeginTime());
        subbean.setTypeno(10);
        subbean.setLimit(-1);
        subbean.setRoot(ovb.getOrgNo()); //归属组织
        subbean.setOperator(ovb.getOperator());
        subbean.setOperDate(ovb.getOperDate());
        subbean.setUperBeginTime(ovb.getBeginTime());
        // The new child's number comes back as a string and is used below as the target of the
        // member move.
        String orgNos = orgDao.addOrg(subbean, bean,conn, 0);
      
     //员工与虚拟组织的关系转到项目经理组织
     String sql = "update tab_member_org_relation set org_no=? ,ineff_date = null where (ineff_date is null or ineff_date >= ? ) and org_no = ?";
     // Member relations of the virtual organisation that are open or still valid now are moved to
     // the new child, and their end date is cleared.
     FieldInfo fi = new FieldInfo();
     fi.putFiled("org_no", FieldInfo.INT, orgNos);
     fi.putFiled("ineff_date", FieldInfo.DATETIME, DBTools.getDateyyyyMMddHHmmss(new Date()));
     fi.putFiled("org_no", FieldInfo.INT, ovb.getOrgNo());
     
     try {
         DBTools.executeSql(sql, fi, conn);
     } catch (Exception ex) {
         throw new AppException("设置项目经理出错！");

     }
        //删除旧的组织关系
        delOrg(ovb, conn);
        //更新虚拟组织表
        sql = "update tab_org_virtual set is_trans='T' where org_no = ?";
        // The is_trans flag is set on the row only when delOrg closed it; when delOrg deleted it
        // because it had not started, this update matches no row.
        fi = new FieldInfo();
        fi.putFiled("org_no", FieldInfo.INT, ovb.getOrgNo());
        try {
            DBTools.executeSql(sql, fi, conn);
        } catch (Exception ex) {
            throw new AppException("修改标记出错！");
        }

    }
}
