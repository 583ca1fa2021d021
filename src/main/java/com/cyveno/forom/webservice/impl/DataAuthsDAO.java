/*
 * Works out which organizations an operator may access for one model in one domain, reading only
 * rows of tab_data_auths with audits = 3. Each public method checks its input, looks up the
 * domain's root org through OrgService, builds a query by type, and passes it to a private worker.
 * Type 1 reads the operator's own opertype 1 rows. Type 2 reads the operator's opertype 2 rows
 * plus opertype 1 rows whose operator is an org on the operator's org paths, found by paths().
 * Each row's auths is a comma-separated org list, and tactics 1 extends each listed org to its
 * subordinates. Every query binds its parameters through setValue, by position.
 */
package com.cyveno.forom.webservice.impl;

import com.cyveno.forom.webservice.DBTools;
import com.cyveno.forom.webservice.FieldInfo;
import com.cyveno.forom.webservice.OrgService;
import com.cyveno.forom.webservice.mode.OrgHVModeBean;
import com.cyveno.pub.base.AppException;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 权限访问DAO
 * </p>
 */
public class DataAuthsDAO {
	/**
	 * 取得用户的权限
	 */
	public String getAuths(String oper, int type, int modelno, String domainNo, Connection conn) throws AppException {
		// "-1" is the no-access answer. It is returned for a non-positive model number, an empty
		// domain or operator, or a missing root org, as well as when no rows match.
		String retValue = "-1";
		if (modelno <= 0) {
			return retValue;
		}
		if (domainNo == null || domainNo.length() <= 0) {
			return retValue;
		}
		if (oper == null || oper.length() <= 0) {
			return retValue;
		}
		String sql = "";
		// 获取根机构
		Map rootMap = OrgService.getRootOrg(Integer.valueOf(domainNo), conn);
		String rootOrg = (String) rootMap.get("org_no");
		if (rootOrg == null || rootOrg.length() <= 0) {
			return retValue;
		}
		FieldInfo info = new FieldInfo();
		// setValue binds parameters in the order they were added, so each putFiled must follow the
		// order of the ? placeholders in the SQL.
		if (type == 1) {
			sql = "select * from tab_data_auths where operator = ? and opertype = 1 and modelno = ? and domain_no = ? and audits =3";
			info.putFiled("operator", FieldInfo.VARCHAR, oper);
			info.putFiled("modelno", FieldInfo.INT, modelno);
			info.putFiled("domain_no", FieldInfo.INT, domainNo);
		} else if (type == 2) {
			// There are five placeholders here, so modelno and domain_no are added a second time
			// for the second select. The IN list comes from paths() already quoted, so it is never
			// empty: with no orgs it is '-1'.
			sql = "select * from tab_data_auths where operator = ? and opertype = 2 and modelno = ? and domain_no = ?  and audits =3" + " union "
					+ "select * from tab_data_auths where opertype = 1 and modelno = ? and domain_no = ? and operator in (" + this.paths(oper, domainNo, conn)
					+ ") and audits =3";
			info.putFiled("operator", FieldInfo.VARCHAR, oper);
			info.putFiled("modelno", FieldInfo.INT, modelno);
			info.putFiled("domain_no", FieldInfo.INT, domainNo);
			info.putFiled("modelno", FieldInfo.INT, modelno);
			info.putFiled("domain_no", FieldInfo.INT, domainNo);
		}
		// The private overload returns "all" when the root org is covered, a comma-joined list of
		// org numbers, or "-1".
		retValue = this.getAuths(sql, rootOrg, info, conn);

		return retValue;
	}

	/**
	 * 取得权限路径：第一项为 "all"、"limit" 或 "-1"，其后为含下级的路径列表和仅本级的路径列表
	 */
	public List getAuthsPaths(String oper, int type, int modelno, String domainNo, String productNo, Connection conn) throws AppException {
		// The result list takes one of three shapes. ["all", emptyAll, emptyGlist] when a row
		// names the root org, ["-1"] when nothing matched, or ["limit", all, glist] otherwise. all
		// holds paths that include subordinates and glist holds paths that cover only that org.
		// Invalid input returns an empty list.
		List retList = new ArrayList();
		if (modelno <= 0) {
			return retList;
		}
		if (domainNo == null || domainNo.length() <= 0) {
			return retList;
		}
		if (oper == null || oper.length() <= 0) {
			return retList;
		}
		String sql = "";
		// 获取根机构
		Map rootMap = OrgService.getRootOrg(Integer.valueOf(domainNo), conn);
		String rootOrg = (String) rootMap.get("org_no");
		if (rootOrg == null || rootOrg.length() <= 0) {
			return retList;
		}
		FieldInfo info = new FieldInfo();
		if (type == 1) {
			sql = "select * from tab_data_auths where operator = ? and opertype = 1 and modelno = ? and domain_no = ? and audits =3";
			info.putFiled("operator", FieldInfo.VARCHAR, oper);
			info.putFiled("modelno", FieldInfo.INT, modelno);
			info.putFiled("domain_no", FieldInfo.INT, domainNo);
		} else if (type == 2) {
			sql = "select * from tab_data_auths where operator = ? and opertype = 2 and modelno = ? and domain_no = ?  and audits =3" + " union "
					+ "select * from tab_data_auths where opertype = 1 and modelno = ? and domain_no = ? and operator in (" + this.paths(oper, domainNo, conn)
					+ ")  and audits =3";
			info.putFiled("operator", FieldInfo.VARCHAR, oper);
			info.putFiled("modelno", FieldInfo.INT, modelno);
			info.putFiled("domain_no", FieldInfo.INT, domainNo);
			info.putFiled("modelno", FieldInfo.INT, modelno);
			info.putFiled("domain_no", FieldInfo.INT, domainNo);
		}

		// The tree is loaded before the query runs and turns each org number into its path strings
		// in the loop further down.
		OrgAndVirHisTreeDAO.OrgCTree orgCtree = OrgAndVirHisTreeDAO.getOrgCTree(conn, domainNo, productNo);

		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = conn.prepareStatement(sql);
			statement = DataAuthsDAO.setValue(statement, info);
			resultSet = statement.executeQuery();
			List all = new ArrayList();
			List glist = new ArrayList();
			Map<String, String> tempAuths = new HashMap<String, String>();
			while (resultSet.next()) {
				String auths = resultSet.getString("auths");
				int tactics = resultSet.getInt("tactics");
				Map authMap = StringUtil.getStringMap(auths, ",");
				// A single row that names the root org ends the method at once. The return inside
				// try still runs the finally block, which closes the result set and statement.
				if (authMap.get(rootOrg) != null) {// 如果有根机构则返回所有权限
					retList.add("all");
					retList.add(all);
					retList.add(glist);
					return retList;
				} else {
					if (1 == tactics) {// 获取下面的所有机构
						// Orgs from tactics 1 rows are added through the three-argument
						// getStringMap. Later code reads a value of "1" as "this org and
						// everything below it".
						tempAuths.putAll(StringUtil.getStringMap(auths, "1", ","));
					} else {
						String[] args = StringUtil.getStringArray(auths, ",");
						// A plain org is marked "0" only if it is absent, so a "1" already set by
						// another row is never downgraded. The result does not depend on row
						// order.
						if (args != null && args.length > 0) {
							for (int i = 0; i < args.length; i++) {
								if (tempAuths.get(args[i] + "") == null)
									tempAuths.put(args[i], "0");
							}
						}

					}
				}
			}
			// An empty tempAuths gives a single-element list, with no path lists after it.
			if (tempAuths.isEmpty()) {
				retList.add("-1");
				return retList;
			}
			retList.add("limit");
			System.out.println(tempAuths);

			// The map is keyed by full path string. "1" always overwrites and "0" is written only
			// when the key is absent, so a path reached from both kinds of grant keeps "1".
			Map<String, String> tmpMap = new HashMap<String, String>();
			Iterator it = tempAuths.entrySet().iterator();
			while (it.hasNext()) { // 处理显示树形
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				List list = orgCtree.getPaths(key);
				if (list != null && list.size() > 0) {
					for (int j = 0; j < list.size(); j++) {
						if ("1".equals(value))// 如果值为1 替换原值
							tmpMap.put(list.get(j) + "", "1");
						else if (tmpMap.get(list.get(j) + "") == null)// 如果没有找到就放入
							tmpMap.put(list.get(j) + "", "0");
					}
				}
			}
			// This loop drops any path whose ancestor path is already marked "1", because that
			// ancestor already covers it. Example: tmpMap {"A,B"->"1", "A,B,C"->"0"}. For "A,B,C"
			// the prefix "A,B" is "1", so it is skipped. "A,B" has only the prefix "A", which is
			// absent, so all = ["A,B"] and glist = [].
			Iterator it1 = tmpMap.entrySet().iterator();
			while (it1.hasNext()) { // 处理显示树形
				Map.Entry entry = (Map.Entry) it1.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				boolean find = false;
				String[] args = StringUtil.getStringArray(key, ",");
				if (args != null && args.length > 0) {
					String tmpKey = "";
					// This builds the successive prefixes "A", "A,B", "A,B,C" by rejoining the
					// split parts with commas.
					for (int j = 0; j < args.length; j++) {
						if (j == 0)
							tmpKey = args[j];
						else
							tmpKey = tmpKey + "," + args[j];
						// The path itself is skipped; otherwise every "1" path would count as its
						// own ancestor and be dropped.
						if (!key.equals(tmpKey)) {
							if (tmpMap.get(tmpKey) != null) {
								if ("1".equals(tmpMap.get(tmpKey))) {
									find = true;
									break;
								}
							}
						}
					}
				}
				if (!find) {
					if ("1".equals(value))
						all.add(key);
					else
						glist.add(key);
				}
			}
			retList.add(all);
			retList.add(glist);
		} catch (Exception ex) {
			// Any failure, including one inside the tree lookups, rolls back the shared connection
			// before being rethrown as AppException. The caller's pending work on conn is rolled
			// back too.
			ex.printStackTrace();
			DBTools.rollback(conn);
			throw new AppException("获取权限出错.");
		} finally {
			DBTools.closeResultSet(resultSet);
			DBTools.closeStatement(statement);
		}
		return retList;
	}

	/**
	 * 获取所设的树型权限
	 */
	public String getHisAuths(String oper, int type, int modelno, String domainNo, String productNo, Connection conn) throws AppException {
		String retValue = "-1";
		if (modelno <= 0) {
			return retValue;
		}
		if (domainNo == null || domainNo.length() <= 0) {
			return retValue;
		}
		if (oper == null || oper.length() <= 0) {
			return retValue;
		}
		String sql = "";
		// 获取根机构
		Map rootMap = OrgService.getRootOrg(Integer.valueOf(domainNo), conn);
		String rootOrg = (String) rootMap.get("org_no");
		if (rootOrg == null || rootOrg.length() <= 0) {
			return retValue;
		}
		FieldInfo info = new FieldInfo();
		if (type == 1) {
			sql = "select * from tab_data_auths where operator = ? and opertype = 1 and modelno = ? and domain_no = ? and audits =3";
			info.putFiled("operator", FieldInfo.VARCHAR, oper);
			info.putFiled("modelno", FieldInfo.INT, modelno);
			info.putFiled("domain_no", FieldInfo.INT, domainNo);
		} else if (type == 2) {
			sql = "select * from tab_data_auths where operator = ? and opertype = 2 and modelno = ? and domain_no = ?  and audits =3" + " union "
					+ "select * from tab_data_auths where opertype = 1 and modelno = ? and domain_no = ? and operator in (" + this.paths(oper, domainNo, conn)
					+ ")  and audits =3";
			info.putFiled("operator", FieldInfo.VARCHAR, oper);
			info.putFiled("modelno", FieldInfo.INT, modelno);
			info.putFiled("domain_no", FieldInfo.INT, domainNo);
			info.putFiled("modelno", FieldInfo.INT, modelno);
			info.putFiled("domain_no", FieldInfo.INT, domainNo);
		}

		OrgAndVirHisTreeDAO.OrgCTree orgCtree = OrgAndVirHisTreeDAO.getOrgCTree(conn, domainNo, productNo);

		retValue = this.getHisAuths(sql, rootOrg, info, orgCtree, conn);

		return retValue;
	}

	/**
	 * 取得用户所在的机构树
	 */
	private String paths(String empNo, String domainNo, Connection conn) throws AppException {
		// The default '-1' keeps the caller's IN (...) clause valid when the employee has no org.
		String retValue = "'-1'";
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			FieldInfo info = new FieldInfo();
			// empNo and domainNo are bound by position as strings. The "operator" label used here
			// plays no part in binding.
			String sql = "select paths from view_org_info where org_no in (select org_no from view_orgemp_list_1 where emp_no =? and domain_no = ? and auth_staff=0 )";
			info.putFiled("operator", FieldInfo.VARCHAR, empNo);
			info.putFiled("domain_no", FieldInfo.VARCHAR, domainNo);
			statement = conn.prepareStatement(sql);
			statement = DataAuthsDAO.setValue(statement, info);
			resultSet = statement.executeQuery();
			// Each org paths string is split and its parts are added as map keys. Orgs shared by
			// several paths appear only once in the IN list.
			Map temp = new HashMap();
			while (resultSet.next()) {
				String paths = resultSet.getString(1);
				Map pathMap = StringUtil.getStringMap(paths, ",");
				temp.putAll(pathMap);
			}
			if (temp.isEmpty()) {
				return retValue;
			}
			// Keys are joined as 'a','b',… in HashMap order, which is unspecified.
			retValue = "";
			int i = 0;
			Iterator it = temp.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				// 单引号转义后再拼入SQL
				String key = (String) entry.getKey();
				// A key such as O'B becomes 'O''B', which the SQL reads back as the literal O'B.
				if (key != null)
					key = key.replace("'", "''");
				if (i == 0)
					retValue = "'" + key + "'";
				else
					retValue = retValue + ",'" + key + "'";
				i++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			DBTools.rollback(conn);
			throw new AppException("获取权限出错.");
		} finally {
			DBTools.closeResultSet(resultSet);
			DBTools.closeStatement(statement);
		}
		return retValue;
	}

	/**
	 * Works like the connection-based getAuths but expands tactics 1 orgs from the in-memory tree
	 * instead of querying. It adds the org number of every bean getAllDSubOrg returns for each
	 * listed org.
	 */
	private String getHisAuths(String sql, String rootOrg, FieldInfo info, OrgAndVirHisTreeDAO.OrgCTree orgCtree, Connection conn) throws AppException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String retValue = "-1";
		try {
			statement = conn.prepareStatement(sql);
			statement = DataAuthsDAO.setValue(statement, info);
			resultSet = statement.executeQuery();
			Map<String, String> tempAuths = new HashMap<String, String>();
			while (resultSet.next()) {
				String auths = resultSet.getString("auths");
				int tactics = resultSet.getInt("tactics");
				Map authMap = StringUtil.getStringMap(auths, ",");
				if (authMap.get(rootOrg) != null) {// 如果有根机构则返回所有
					return "all";
				} else {
					if (tactics == 1) {// 获取下面的所有机构
						String[] args = StringUtil.getStringArray(auths, ",");
						if (args != null && args.length > 0) {
							for (int i = 0; i < args.length; i++) {
								ArrayList<OrgHVModeBean> lists = orgCtree.getAllDSubOrg(args[i]);
								if (lists != null && lists.size() > 0) {
									for (OrgHVModeBean ohb : lists) {
										tempAuths.put(ohb.getOrg_no(), ohb.getOrg_no());
									}
								}
							}
						}
					} else {
						tempAuths.putAll(StringUtil.getStringMap(auths, ","));
					}
				}
			}
			// The root check is repeated here because the expansion of tactics 1 can reach the
			// root org even when no row lists it directly.
			if (!tempAuths.isEmpty()) {
				if (tempAuths.get(rootOrg) != null)
					return "all";
				retValue = "";
				Iterator it = tempAuths.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					retValue = retValue + entry.getKey() + ",";
				}
				// This strips the trailing comma. Example: keys 12 and 30 give "12,30," and then
				// "12,30". With no rows, retValue stays "-1".
				if (retValue.lastIndexOf(",") == retValue.length() - 1)
					retValue = retValue.substring(0, retValue.length() - 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			DBTools.rollback(conn);
			throw new AppException("获取权限出错.");
		} finally {
			DBTools.closeResultSet(resultSet);
			DBTools.closeStatement(statement);
		}
		return retValue;
	}

	/**
	 * Returns "all", a comma-joined list of org numbers, or "-1". Tactics 1 orgs are expanded by
	 * querying view_vorg_info once for each listed org.
	 */
	private String getAuths(String sql, String rootOrg, FieldInfo info, Connection conn) throws AppException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String retValue = "-1";
		PreparedStatement dgStatement = null;
		try {
			statement = conn.prepareStatement(sql);
			statement = DataAuthsDAO.setValue(statement, info);
			resultSet = statement.executeQuery();

			ResultSet dgResultSet = null;
			// The statement is prepared once and rebound for each org. It is closed in finally
			// together with the main statement.
			String dgSql = "select org_no from view_vorg_info where paths like ? ";
			dgStatement = conn.prepareStatement(dgSql);

			Map<String, String> tempAuths = new HashMap<String, String>();
			while (resultSet.next()) {
				String auths = resultSet.getString("auths");
				int tactics = resultSet.getInt("tactics");
				Map authMap = StringUtil.getStringMap(auths, ",");
				if (authMap.get(rootOrg) != null) {// 如果有根机构则返回所有
					return "all";
				} else {
					if (tactics == 1) {// 获取下面的所有机构
						String[] args = StringUtil.getStringArray(auths, ",");
						if (args != null && args.length > 0) {
							for (int i = 0; i < args.length; i++) {
								// The commas on both sides match the org only as a whole path
								// element. For org 12 the pattern is "%,12,%", which matches
								// ",1,12,40," but not ",1,120,".
								String v = "%," + args[i] + ",%";
								info = new FieldInfo();
								info.putFiled("paths", FieldInfo.VARCHAR, v);
								// The listed org is added itself, apart from any descendants the
								// LIKE query returns.
								tempAuths.put(args[i], args[i]);
								dgStatement = DataAuthsDAO.setValue(dgStatement, info);
								ResultSet dgResultSet1 = dgStatement.executeQuery();
								while (dgResultSet1.next()) {
									String torgNo = dgResultSet1.getString("org_no");
									tempAuths.put(torgNo, torgNo);
								}
							}
						}
					} else {
						tempAuths.putAll(StringUtil.getStringMap(auths, ","));
					}
				}
			}
			// An empty map leaves "-1". Otherwise the root may have arrived through expansion, so
			// the check is made again before the list is joined.
			if (!tempAuths.isEmpty()) {
				if (tempAuths.get(rootOrg) != null)
					return "all";
				retValue = "";
				Iterator it = tempAuths.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					retValue = retValue + entry.getKey() + ",";
				}
				// Only one trailing comma can exist here, so a single substring call is enough.
				if (retValue.lastIndexOf(",") == retValue.length() - 1)
					retValue = retValue.substring(0, retValue.length() - 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			DBTools.rollback(conn);
			throw new AppException("获取权限出错.");
		} finally {
			DBTools.closeResultSet(resultSet);
			DBTools.closeStatement(statement);
			DBTools.closeStatement(dgStatement);
		}
		return retValue;
	}

	/**
	 * 设置参数值
	 */
	private static PreparedStatement setValue(PreparedStatement statement, FieldInfo info) throws AppException {
		int type, z;
		String strType, value;
		// i is the 1-based JDBC parameter index. j walks the field list in steps of two: a type
		// code, then its value.
		int i = 0;
		try {
			if (info == null) {
				return statement;
			}
			z = info.getFiledValue().size();
			// Example: list ["0","5","2","x"] gives setInt(1, 5) and then setString(2, "x"). A
			// null info returns the statement with nothing bound.
			for (int j = 0; j < z; j = j + 2) {
				i++;
				strType = (String) info.getFiledValue().get(j);
				value = (String) info.getFiledValue().get(j + 1);
				type = Integer.parseInt(strType);
				// Codes 0 to 4 choose int, long, string, character stream or timestamp. Any other
				// code binds as a string. A non-numeric value for codes 0 or 1 ends up as
				// AppException.
				switch (type) {
				case 0: {
					statement.setInt(i, Integer.parseInt(value));
					break;
				}
				case 1: {
					statement.setLong(i, Long.parseLong(value));
					break;
				}
				case 2: {
					statement.setString(i, value);
					break;
				}
				case 3: {
					statement.setCharacterStream(i, new StringReader(value),
							value.length());
					break;
				}
				// An empty or null value binds SQL NULL. Otherwise Timestamp.valueOf needs the
				// form yyyy-mm-dd hh:mm:ss[.f...].
				case 4: {
					if (value == null || value.length() <= 0) {
						statement.setTimestamp(i, null);
					} else {
						statement.setTimestamp(i, Timestamp.valueOf(value));

					}
					break;
				}
				default: {
					statement.setString(i, value);
					break;
				}
				}
			}
		} catch (SQLException sql) {
			sql.printStackTrace();
			throw new AppException("设置值信息出错.");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new AppException("设置值信息出错.");
		}
		return statement;
	}
}
