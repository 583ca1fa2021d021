/*
 * Sums monthly project report rows from tab_expac_project_mreport into one ResultMap of totals.
 * getProjectReport filters by one numeric key value, and getProjectReportIn filters by a
 * comma-separated list of values. Both first add up each row's item values and month counts over
 * the requested months. They then rerun the same filtered query once per calendar quarter and once
 * for the whole year of the start month. A caller-supplied monthsMap, when not null, collects
 * per-month item sums across calls; the caller owns the connection, which is not closed here.
 */
package com.cyveno.forom.webservice;

import com.cyveno.fopub.db.DBUtils;
import com.cyveno.fopub.pager.ResultMap;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

//整理项目带单明细、按季·分月统计中间表数据
public class ProjectReport {
	/**
	 * Accepted values of the where argument, also pasted verbatim as the filter column name into
	 * the built SQL.
	 */
	public static final String Project_PID = "project_pid";
	public static final String Org_no = "org_no";
	public static final String Project_No = "project_no";
	/**
	 * @param where 参数   Project_no|Org_no|Project_Pid
	 * @param value Poject_No或者Org_No或者Project_PID
	 * @param bmonths 开始月 200911
	 * @param emonths 结束月
	 * @param payway 付费类型 为-1表示全部
	 * @param project_type 项目类型  null或者length<=0表示全部
	 */
	public ResultMap getProjectReport(String where,int value,int bmonths,
			int emonths,int payway,String project_type ,Connection connection , ResultMap monthsMap) throws DataAccessException {
		// Holds per-item totals, per-month counts such as "03_mcount", quarter counts such as
		// "1_qr" and the year count "yearc"; this map is the return value.
		ResultMap ret = new ResultMap();
		String sql = "select months,items,mcounts,keys from tab_expac_project_mreport where ";
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try{
			// bmonths and emonths are yyyyMM integers: equal values give one month placeholder, a
			// later end month gives two, and an earlier end month is rejected.
			if(bmonths == emonths){
				sql += " months = ?";
			}else if(bmonths < emonths){
				sql += " months >= ? and months <= ?";
			}else{
				throw (new Exception("参数不正确！"));
			}
			// A payway of -1 adds no pay type condition, so no placeholder is bound for it.
			if(payway != -1){
				sql += " and pay_type = ?";
			}
			if((project_type!=null) && (project_type.length()>0)){
				// project_type is pasted into the IN list as text, so it must hold only digits,
				// commas and whitespace.
				if(!this.isNumberList(project_type)){
					throw (new Exception("参数不正确！"));
				}
				sql += " and project_type in ("+project_type+")";
			}
			// flag records whether a key column condition with one placeholder was added; an
			// unrecognised where adds none and value is then ignored.
			boolean flag = false;
			if(Project_PID.equals(where)){
				flag = true;
				sql += " and "+Project_PID+" = ?";
			}else if(Org_no.equals(where)){
				flag = true;
				sql += " and "+Org_no+" = ?";
			}else if(Project_No.equals(where)){
				flag = true;
				sql += " and "+Project_No+" = ?";
			}
			pstm = connection.prepareStatement(sql);
			System.out.println(sql);
			// j follows the order in which conditions were appended: months, then pay type, then
			// key value. For a month range with payway 2, months take 1 and 2, pay type takes 3
			// and value takes 4.
			int j = 1;
			if(bmonths == emonths){
				pstm.setInt(j,bmonths);
			}else if(bmonths < emonths){
				pstm.setInt(j,bmonths);
				j = j+1;
				pstm.setInt(j,emonths);
			}if(payway != -1){
				j = j+1;
				pstm.setInt(j, payway);
			}
			if(flag){
				j = j+1;
				pstm.setInt(j, value);
			}
			rs = pstm.executeQuery();
			while(rs.next()){
				ResultMap  item = new ResultMap(rs.getString("items"));
				String key = rs.getString("months");
				// Only the last two characters of months are kept, so "200903" gives "03", and the
				// same month in different years shares one key.
				key = key.substring(key.length()-2,key.length());
				ResultMap moitem = new ResultMap();
				// When monthsMap is given, the month's map is fetched or created and stored there,
				// so its sums keep growing across calls that share it; otherwise moitem is a
				// throwaway map.
				if(monthsMap != null) {
					if(monthsMap.get(key) != null){
						moitem = (ResultMap)monthsMap.get(key);
					}else{
						moitem = new ResultMap();
					}
					monthsMap.put(key, moitem);
				}
				Iterator it = item.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry entry = (Map.Entry)it.next();
					String keys = entry.getKey()+"";
					// The first value for an item key is stored as it came; later values are added
					// to the stored one, both in the returned totals and in the month map.
					if(ret.get(keys) != null){
						ret.put(keys, ret.getBigNumber(keys).add(item.getBigNumber(keys)));
					}else{
						ret.put(keys, entry.getValue());
					}
					if(moitem.get(keys) != null){
						moitem.put(keys, moitem.getBigNumber(keys).add(item.getBigNumber(keys)));
					}else{
						moitem.put(keys, entry.getValue());
					}
				}
				// Month counts go under keys such as "03_mcount": first as the raw mcounts string,
				// afterwards as a BigDecimal sum.
				key = key+"_mcount";
				if(ret.get(key) != null){
					ret.put(key, ret.getBigNumber(key).add(this.getBigNumber(rs.getString("mcounts"))));
				}else{
					ret.put(key, rs.getString("mcounts"));
				}
				moitem.put(key, moitem.get(key) != null ? moitem.getBigNumber(key).add(this.getBigNumber(rs.getString("mcounts"))) : rs.getString("mcounts"));
			}
			//按季度累加mcounts
			String qr = "";
			// These substrings need a six-digit yyyyMM value; a shorter one throws and reaches the
			// caller through the catch below. For 200901 to 200907, st is 1, ed is 7 and mp is
			// 200900, so quarters 1 to 3 are queried.
			int st = Integer.valueOf((bmonths+"").substring(4,6));
			int ed = Integer.valueOf((emonths+"").substring(4,6));
			int mp = Integer.valueOf((bmonths+"").substring(0,4))*100;
			// Each quarter reruns the first statement with only the month placeholders rebound;
			// pay type and key bindings set earlier stay in effect. Ranges cover whole quarters of
			// the start month's year, so for 200902 to 200905, quarter 1 counts 200901 to 200903.
			for(int i=this.getQr(st);i<=this.getQr(ed);i++){
				if(i == 1){
					// A single-month statement has one month placeholder, so the quarter counts
					// the requested month.
					if(bmonths == emonths){
						pstm.setInt(1, bmonths);
					}else if(bmonths < emonths){
						pstm.setInt(1, mp+1);//1,2,3
						pstm.setInt(2,mp+3);
					}
					qr = "1_qr";
				}else if(i == 2){
					if(bmonths == emonths){
						pstm.setInt(1, bmonths);
					}else if(bmonths < emonths){
						pstm.setInt(1,mp+4);//4,5,6
						pstm.setInt(2,mp+6);
					}
					qr = "2_qr";
				}else if(i==3){
					if(bmonths == emonths){
						pstm.setInt(1, bmonths);
					}else if(bmonths < emonths){
						pstm.setInt(1,mp+7);//7,8,9
						pstm.setInt(2,mp+9);
					}
					qr = "3_qr";
				}else if(i==4){
					if(bmonths == emonths){
						pstm.setInt(1, bmonths);
					}else if(bmonths < emonths){
						pstm.setInt(1,mp+10);//10,11,12
						pstm.setInt(2,mp+12);
					}
					qr = "4_qr";
				}
				rs = pstm.executeQuery();
				while(rs.next()){
					if(ret.get(qr)!=null){
						ret.put(qr,ret.getBigNumber(qr).add(this.getBigNumber(rs.getString("mcounts"))));
					}else{
						ret.put(qr, rs.getString("mcounts"));
					}
				}
			}
			// Turns a single-month condition into a range, so the year query always has two month
			// placeholders; a range condition does not match the pattern and is left unchanged.
			sql = sql.replaceAll("months = \\?"," months >= ? and months <= ?");
			// The first statement is closed before its variable is reused for the year query.
			if(pstm!=null){
				pstm.close();
				pstm = null;
			}
			pstm = connection.prepareStatement(sql);
			System.out.println(sql);
			// The year spans months 01 to 12 of the start month's year, for example 200901 to
			// 200912, whatever range was requested.
			pstm.setInt(1, (mp+1));//01,02,03,04,05---12
			pstm.setInt(2, (mp+12));
			// Two month placeholders always come first here, so pay type and key value are
			// numbered after them.
			j = 2;
			if(payway != -1){
				j = j + 1;
				pstm.setInt(j, payway);
			}
			if(flag){
				j++;
				pstm.setInt(j, value);
			}
			rs = pstm.executeQuery();
			while(rs.next()){
				if(ret.get("yearc")!=null){
					ret.put("yearc",ret.getBigNumber("yearc").add(this.getBigNumber(rs.getString("mcounts"))));
				}else{
					ret.put("yearc",rs.getString("mcounts"));
				}
			}
		}catch (DataAccessException ex){
			throw ex;
		}catch (Exception e) {
			// Other exceptions, including the bad-argument ones thrown above, reach the caller as
			// a DataRetrievalFailureException with their message.
			e.printStackTrace();
			throw new DataRetrievalFailureException(e.getMessage(), e);
		}finally{
			// Failures on close are ignored, so they cannot replace the result or an exception
			// already thrown.
			try{
				if(rs!=null){
					rs.close();
					rs = null;
				}
				if(pstm!=null){
					pstm.close();
					pstm = null;
				}
			}catch (SQLException e) {
			}
		}
		return ret;
	}
	/**
	 * @param where 参数   Project_no|Org_no|Project_Pid
	 * @param value 为:分割字符串 订单例如:1,2,3,4
	 * @param bmonths 开始月 200911
	 * @param emonths 结束月
	 * @param payway 付费类型 为-1表示全部
	 * @param project_type 项目类型  null或者length<=0表示全部
	 */
	public ResultMap getProjectReportIn(String where,String value,int bmonths,int emonths,int payway,
			String project_type,Connection connection ,ResultMap monthsMap) throws DataAccessException {
		// Same aggregation as getProjectReport, except that the key filter is a list pasted into
		// an IN clause rather than a bound value, so no placeholder follows pay type.
		ResultMap ret = new ResultMap();
		String sql = "select months,items,mcounts,keys from tab_expac_project_mreport where ";
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try{
			if(bmonths == emonths){
				sql += " months = ?";
			}else if(bmonths < emonths){
				sql += " months >= ? and months <= ?";
			}else{
				throw (new Exception("参数不正确！"));
			}
			if(payway != -1){
				sql += " and pay_type = ?";
			}
			if((project_type!=null) && (project_type.length()>0)){
				if(!this.isNumberList(project_type)){
					throw (new Exception("参数不正确！"));
				}
				sql += " and project_type in ("+project_type+")";
			}
			// value is checked only when where names a key column; it must be digits, commas and
			// whitespace, as in "1,2,3,4".
			if((Project_PID.equals(where) || Org_no.equals(where) || Project_No.equals(where))
					&& !this.isNumberList(value)){
				throw (new Exception("参数不正确！"));
			}
			if(Project_PID.equals(where)){
				sql += " and "+Project_PID+" in ("+value+")";
			}else if(Org_no.equals(where)){
				sql += " and "+Org_no+" in ("+value+")";
			}else if(Project_No.equals(where)){
				sql += " and "+Project_No+" in ("+value+")";
			}
			pstm = connection.prepareStatement(sql);
			System.out.println(sql);
			int j = 1;
			if(bmonths == emonths){
				pstm.setInt(j,bmonths);
			}else if(bmonths < emonths){
				pstm.setInt(j,bmonths);
				j = j+1;
				pstm.setInt(j,emonths);
			}if(payway != -1){
				j = j+1;
				pstm.setInt(j, payway);
			}
			rs = pstm.executeQuery();
			while(rs.next()){
				ResultMap  item = new ResultMap(rs.getString("items"));
				String key = rs.getString("months");
				key = key.substring(key.length()-2,key.length());
				ResultMap moitem = new ResultMap();
				if(monthsMap != null) {
					if(monthsMap.get(key) != null){
						moitem = (ResultMap)monthsMap.get(key);
					}else{
						moitem = new ResultMap();
					}
					monthsMap.put(key, moitem);
				}
				Iterator it = item.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry entry = (Map.Entry)it.next();
					String keys = entry.getKey()+"";
					if(ret.get(keys) != null){
						ret.put(keys, ret.getBigNumber(keys).add(item.getBigNumber(keys)));
					}else{
						ret.put(keys, entry.getValue());
					}
					if(moitem.get(keys) != null){
						moitem.put(keys, moitem.getBigNumber(keys).add(item.getBigNumber(keys)));
					}else{
						moitem.put(keys, entry.getValue());
					}
				}
				key = key+"_mcount";
				if(ret.get(key) != null){
					ret.put(key, ret.getBigNumber(key).add(this.getBigNumber(rs.getString("mcounts"))));
				}else{
					ret.put(key, rs.getString("mcounts"));
				}
				moitem.put(key, moitem.get(key) != null ? moitem.getBigNumber(key).add(this.getBigNumber(rs.getString("mcounts"))) : rs.getString("mcounts"));
			}
			//按季度累加mcounts
			String qr = "";
			int st = Integer.valueOf((bmonths+"").substring(4,6));
			int ed = Integer.valueOf((emonths+"").substring(4,6));
			int mp = Integer.valueOf((bmonths+"").substring(0,4))*100;
			for(int i=this.getQr(st);i<=this.getQr(ed);i++){
				if(i == 1){
					if(bmonths == emonths){
						pstm.setInt(1, bmonths);
					}else if(bmonths < emonths){
						pstm.setInt(1, mp+1);//1,2,3
						pstm.setInt(2,mp+3);
					}
					qr = "1_qr";
				}else if(i == 2){
					if(bmonths == emonths){
						pstm.setInt(1, bmonths);
					}else if(bmonths < emonths){
						pstm.setInt(1,mp+4);//4,5,6
						pstm.setInt(2,mp+6);
					}
					qr = "2_qr";
				}else if(i==3){
					if(bmonths == emonths){
						pstm.setInt(1, bmonths);
					}else if(bmonths < emonths){
						pstm.setInt(1,mp+7);//7,8,9
						pstm.setInt(2,mp+9);
					}
					qr = "3_qr";
				}else if(i==4){
					if(bmonths == emonths){
						pstm.setInt(1, bmonths);
					}else if(bmonths < emonths){
						pstm.setInt(1,mp+10);//10,11,12
						pstm.setInt(2,mp+12);
					}
					qr = "4_qr";
				}
				rs = pstm.executeQuery();
				while(rs.next()){
					if(ret.get(qr)!=null){
						ret.put(qr,ret.getBigNumber(qr).add(this.getBigNumber(rs.getString("mcounts"))));
					}else{
						ret.put(qr, rs.getString("mcounts"));
					}
				}
			}
			sql = sql.replaceAll("months = \\?"," months >= ? and months <= ?");
			if(pstm!=null){
				pstm.close();
				pstm = null;
			}
			pstm = connection.prepareStatement(sql);
			System.out.println(sql);
			pstm.setInt(1, (mp+1));//01,02,03,04,05---12
			pstm.setInt(2, (mp+12));
			// Only the months and the pay type are bound here; the key list is already part of the
			// SQL text.
			j = 2;
			if(payway != -1){
				j = j + 1;
				pstm.setInt(j, payway);
			}
			rs = pstm.executeQuery();
			while(rs.next()){
				if(ret.get("yearc")!=null){
					ret.put("yearc",ret.getBigNumber("yearc").add(this.getBigNumber(rs.getString("mcounts"))));
				}else{
					ret.put("yearc",rs.getString("mcounts"));
				}
			}
		}catch (DataAccessException ex){
			throw ex;
		}catch (Exception e) {
			e.printStackTrace();
			throw new DataRetrievalFailureException(e.getMessage(), e);
		}finally{
			try{
				if(rs!=null){
					rs.close();
					rs = null;
				}
				if(pstm!=null){
					pstm.close();
					pstm = null;
				}
			}catch (SQLException e) {
			}
		}
		return ret;
	}
	private BigDecimal getBigNumber(String values){
		// Throws on null or non-numeric text, which the callers' catch passes on.
		return new BigDecimal(values);
	}
	
	//拼入SQL的列表只允许由数字、逗号和空白组成
	private boolean isNumberList(String values){
		// A null string passes, and so does an empty one, because the pattern allows zero
		// characters.
		return values == null || values.matches("[0-9,\\s]*");
	}
	
	/**
	 * Maps a month from 1 to 12 to its quarter, so 8 gives 3; any value above 12 falls back to 1.
	 */
	private int getQr(int s){
		if(s<=3) return 1;
		if(s<=6) return 2;
		if(s<=9) return 3;
		if(s<=12) return 4;
		return 1;
	}
	/**
	 * Manual run that totals two project numbers over 200901 to 200907 with project types 20 and
	 * 21. Both calls share one monthsMap, so the printed month maps hold the sums of both
	 * projects.
	 */
	public static void main(String[] args) {
		Connection imp = null;
		SqlMapClient impSql = null;
		try {
			impSql = DBUtils.getSqlMaps("imp.xml");
			impSql.startTransaction();
			imp = DBUtils.getConnection(impSql);
			ProjectReport pr = new ProjectReport();
			ResultMap monthsMap = new ResultMap();
			System.out.println(pr.getProjectReport(ProjectReport.Project_No, 5564, 200901, 200907, -1, "20,21", imp,monthsMap));
			System.out.println(pr.getProjectReport(ProjectReport.Project_No, 5558, 200901, 200907, -1, "20,21", imp,monthsMap));
			System.out.println(monthsMap);
			impSql.commitTransaction();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtils.closeSqlMap(impSql, "");
		}
	}
	
}
