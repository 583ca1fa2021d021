/*
 * Static JDBC helpers prepare a statement on a connection the caller owns, bind its parameters
 * from a FieldInfo through setValue, run it, and turn the result into a bean, an array of beans, a
 * Map of the first row, a List of row Maps, a count or a single string. Each method closes what it
 * opened in finally, result set before statement, but never closes or commits the connection. On
 * SQLException the error is logged and rethrown as AppException; the list, value-set and update
 * methods also roll the connection back first. Bean filling goes through SetBean, keyed by
 * lower-cased column names.
 */
package com.cyveno.forom.webservice;

import com.cyveno.pub.base.AppException;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no state apart from the logger and the shared date formatter; all helpers are static.
 */
public class DBTools {
	public DBTools() {
	}
	private static Log log = LogFactory.getLog(DBTools.class);
	/**
	 * 获取记录。
	 * @param sql
	 * @param info
	 * @param bean
	 * @param connection
	 * @return
	 * @throws AppException
	 */
	public static Object getSimpPreStmt(StringBuffer sql, FieldInfo info, Object bean, Connection connection) throws AppException {
		// Delegates to the String overload; a null buffer throws NullPointerException before any
		// statement is prepared.
		return getSimpPreStmt(sql.toString(), info, bean, connection);
	}

	/**
	 * The bean passed in is filled in place from the first row and returned; with no rows the
	 * result is null, not the bean, and rows after the first are ignored.
	 */
	public static Object getSimpPreStmt(String sql, FieldInfo info, Object bean, Connection connection) throws AppException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection.prepareStatement(sql);
			// A null info runs the SQL without binding, which suits statements with no
			// placeholders.
			if (info != null) {
				statement = setValue(statement, info);
			}
			resultSet = statement.executeQuery();
			bean = getBean(bean, resultSet);
			return bean;
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			throw new AppException("获取记录出错.");
		} finally {
			// Both close helpers accept null, so an exception thrown before either object was
			// created still reaches the rethrow.
			closeResultSet(resultSet);
			closeStatement(statement);
		}
	}

	/**
	 * Builds a fresh object of the bean's class for every row, so the argument serves only as a
	 * type template and its class needs an accessible no-argument constructor.
	 */
	public static Object[] getMorePreStmt(String sql, FieldInfo info, Object bean, Connection connection) throws AppException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection.prepareStatement(sql);
			if (info != null) {
				statement = setValue(statement, info);
			}
			resultSet = statement.executeQuery();
			Object[] elements = getBeans(bean, resultSet);
			return elements;
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			throw new AppException("获取记录出错.");
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
		}
	}

	/**
	 * Returns the first row as a Map of lower-cased column names to strings, or null when there is
	 * no row; a null info binds nothing.
	 */
	public static Map getSimpPreStmt(String sql, FieldInfo info, Connection connection) throws AppException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Map retValue = new HashMap();
		try {
			statement = connection.prepareStatement(sql);
			statement = setValue(statement, info);
			resultSet = statement.executeQuery();
			retValue = getMap(resultSet);
			// getMap returns an empty map for zero rows, and that case falls through to the null
			// return.
			if (retValue != null && retValue.size() > 0) {
				return retValue;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			throw new AppException("获取记录出错.");
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
		}
		return null;
	}

	/**
	 * <br>说明：getCount
	 * <br>示例：select 语句试例如下：
	 * <br>    String sql = "SELECT COUNT(*) FROM CUSTOMERINFO WHERE CUSTOMER_CODE = ?";
	 * <br>    FieldInfo info = new FieldInfo();
	 * <br>    try {
	 * <br>        info.putFiled("", FieldInfo.VARCHAR, salemanInfo.getRoleId());
	 * <br>        count = DBTools.getCount(sql, info, connection);
	 * <br>    } catch (SQLException ex) {
	 * <br>        connection.rollback();
	 * <br>    }
	 * @param sql
	 * @param info
	 * @param connection
	 * @return
	 * @throws AppException
	 */
	public static int getCount(String sql, FieldInfo info, Connection connection) throws AppException {
		// Reads column 1 of the first row as an int; an empty result gives 0, and SQL NULL also
		// gives 0 from getInt, so the two cases cannot be told apart.
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		int retValue = 0;
		try {
			statement = connection.prepareStatement(sql);
			statement = setValue(statement, info);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				return resultSet.getInt(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			throw new AppException("获取记录出错.");
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
		}
		return 0;
	}

	/**
	 * <br>说明：getString
	 * <br>示例：select 语句试例如下：
	 * <br>    String sql = "SELECT IFNULL(MAX(MEM_ID),0)+1 MEM_ID FROM T_MEM_INFO WHERE MEM_PRENO=?";
	 * <br>    FieldInfo info = new FieldInfo();
	 * <br>        info.putFiled("", FieldInfo.VARCHAR, "memNo");
	 * <br>        return DBTools.getString(sql, info, dbconn);
	 * @param sql
	 * @param info
	 * @param connection
	 * @return
	 * @throws AppException
	 */
	public static String getString(String sql, FieldInfo info, Connection connection) throws AppException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection.prepareStatement(sql);
			statement = setValue(statement, info);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// SQL NULL in column 1 returns null here, while no row at all returns the empty
				// string below.
				return resultSet.getString(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			throw new AppException("获取记录出错.");
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
		}
		return "";
	}

	public static List getMorePreStmt(StringBuffer sql, FieldInfo info, Connection connection) throws AppException {
		return getMorePreStmt(sql.toString(), info, connection);
	}

	/**
	 * Each row becomes a Map of lower-cased column name to string, with the row count capped by
	 * info.getRetRows().
	 */
	public static List getMorePreStmt(String sql, FieldInfo info, Connection connection) throws AppException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		List retValue = new ArrayList();
		try {
			statement = connection.prepareStatement(sql);

			statement = setValue(statement, info);
			resultSet = statement.executeQuery();
			if (info != null) {
				retValue = getListContainMap(resultSet, info.getRetRows());
			} else {
				// With no info, -1 is passed, which never equals the list size, so every row is
				// read.
				retValue = getListContainMap(resultSet, -1);
			}
			return retValue;
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			// Rolls back the caller's connection before rethrowing, undoing its uncommitted work;
			// the connection itself stays open.
			rollback(connection);
			throw new AppException("获取多条记录出错.");
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
		}
	}

	/**
	 * <br>说明：getMapPreStmt
	 * <br>示例：select 语句试例如下：
	 * <br>    String sql = "SELECT IFNULL(MAX(MEM_ID),0)+1 MEM_ID FROM T_MEM_INFO WHERE MEM_PRENO=?";
	 * <br>    FieldInfo info = new FieldInfo();
	 * <br>        info.putFiled("", FieldInfo.VARCHAR, "memNo");
	 * <br>        return DBTools.getMapPreStmt(sql, info, dbconn);
	 * @param sql
	 * @param info
	 * @param connection
	 * @return
	 * @throws AppException
	 */
	public static Map getMapPreStmt(String sql, FieldInfo info, Connection connection) throws AppException {
		// Collects distinct values of column 1, stored as both key and value, so the Map acts as a
		// set: values a, b, a give two entries. Other columns are ignored.
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Map retValue = new HashMap();
		try {
			statement = connection.prepareStatement(sql);
			statement = setValue(statement, info);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				retValue.put(resultSet.getString(1), resultSet.getString(1));
			}
			return retValue;
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			rollback(connection);
			throw new AppException("获取多条记录出错.");
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
		}
	}

	/**
	 * 执行sql
	 * @param sql
	 * @param info
	 * @param connection
	 * @return
	 * @throws AppException
	 */
	public static int executeSql(StringBuffer sql, FieldInfo info, Connection connection) throws AppException {
		return executeSql(sql.toString(), info, connection);
	}

	/**
	 * Runs one update-style statement and returns its update count.
	 */
	public static int executeSql(String sql, FieldInfo info, Connection connection) throws AppException {
		PreparedStatement statement = null;
		int retValue = 0;
		try {
			statement = connection.prepareStatement(sql);
			if (info != null) {
				statement = setValue(statement, info);
			}
			retValue = statement.executeUpdate();
			return retValue;
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			// JDBC rejects rollback in auto-commit mode; that error is only printed by rollback,
			// and the AppException below is still thrown.
			rollback(connection);
			throw new AppException("执行SQL错误。");
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * 批量执行sql
	 * @param sql
	 * @param info
	 * @param connection
	 * @return
	 * @throws AppException
	 */
	public static int executeSql(StringBuffer sql, FieldInfo[] info, Connection connection) throws AppException {
		return executeSql(sql.toString(), info, connection);
	}

	/**
	 * Reuses one prepared statement, rebinding and executing it once per FieldInfo; only the last
	 * update count is returned, e.g. three entries updating 1, 2 and 0 rows return 0.
	 */
	public static int executeSql(String sql, FieldInfo[] info, Connection connection) throws AppException {
		PreparedStatement statement = null;
		int j;
		int retValue = 0;
		try {
			statement = connection.prepareStatement(sql);
			// A null or empty array prepares the statement but executes nothing and returns 0.
			if (info != null && info.length > 0) {
				j = info.length;
				for (int i = 0; i < j; i++) {
					// JDBC keeps earlier parameter values until they are overwritten, so each
					// FieldInfo should bind every placeholder or it inherits values from the
					// previous entry.
					statement = setValue(statement, info[i]);
					retValue = statement.executeUpdate();
				}
			}
			return retValue;
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			rollback(connection);
			throw new AppException("批量执行SQL错误。");
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * 按 FieldInfo 中依次存放的类型、值设置 PreparedStatement 参数
	 * @param statement
	 * @param info
	 * @return
	 * @throws AppException
	 */
	private static PreparedStatement setValue(PreparedStatement statement, FieldInfo info) throws AppException {
		// Parameter indexes start at 1 and rise by one for each type/value pair read.
		int i = 0;
		String value = "";
		try {
			if (info == null) {
				return statement;
			}
			String strType;
			int z = info.getFiledValue().size();
			// Walks the list two items at a time, a type code then its value: the list 2, abc, 0,
			// 5 binds setString(1, abc) then setInt(2, 5).
			for (int j = 0; j < z; j = j + 2) {
				i++;
				strType = (String) info.getFiledValue().get(j);
				value = (String) info.getFiledValue().get(j + 1);
				// Both items are cast to String and the type parsed as an int, so a non-string
				// entry, a non-numeric type or an odd-length list throws and becomes AppException
				// in the generic catch.
				int type = Integer.parseInt(strType);
				switch (type) {
					case 0: //整型
						statement.setInt(i, Integer.parseInt(value));
						break;
					case 1: //LONG
						statement.setLong(i, Long.parseLong(value));
						break;
					case 2: //字符型
						statement.setString(i, value);
						break;
					case 3: // str为Reader读入前端字节数
						// The length argument is the character count of value, matching what the
						// StringReader supplies.
						statement.setCharacterStream(i, new StringReader(value), value.length());
						break;
					case 4:
						if (value != null && value.length() > 0) {
							// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.fffffffff] form; a
							// null or empty value binds SQL NULL instead.
							statement.setTimestamp(i, Timestamp.valueOf(value));
						} else {
							statement.setTimestamp(i, null);
						}
						break;
					default:
						statement.setString(i, value);
				}
			}
		} catch (SQLException sql) {
			sql.printStackTrace();
			log.info("value=====" + value);
			log.error("ERROR", sql);
			throw new AppException("设置值信息出错.");
		} catch (Exception ex) {
			ex.printStackTrace();
			log.info("value=====" + value);
			throw new AppException("设置值信息出错.");
		}
		return statement;
	}

	/**
	 * 取结果集第一行，列名小写为键，值转为字符串
	 * @param resultSet
	 * @return Map
	 */
	private static Map getMap(ResultSet resultSet) throws AppException {
		// A column name appearing twice keeps the later column's value, since both map to one key.
		Map retValue = new HashMap();
		try {
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int nowColumn = rsmd.getColumnCount();
			Object obj;
			if (resultSet.next()) {
				for (int i = 0; i < nowColumn; i++) {
					obj = resultSet.getObject(i + 1);
					if (obj == null) {
						// SQL NULL becomes the empty string, so callers never see null values in
						// the map.
						retValue.put(rsmd.getColumnName(i + 1).toLowerCase(), "");
					} else {
						retValue.put(rsmd.getColumnName(i + 1).toLowerCase(), "" + obj);
					}
				}
			} else {
				return retValue;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			throw new AppException("获取列信息出错。");
		}
		return retValue;
	}

	/**
	 * 将结果集第一行按列名填入 bean，无记录时返回 null
	 * @param bean
	 * @param resultSet
	 * @return Object
	 */
	private static Object getBean(Object bean, ResultSet resultSet) throws AppException {
		// Column types decide the ResultSet getter; types not listed, such as DECIMAL or BIGINT,
		// leave the bean untouched.
		try {
			SetBean setBean = new com.cyveno.forom.webservice.SetBean(bean);
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int nowColumn = rsmd.getColumnCount();
			String field;
			int type;
			if (resultSet.next()) {
				for (int i = 0; i < nowColumn; i++) {
					field = rsmd.getColumnName(i + 1).toLowerCase();
					type = rsmd.getColumnType(i + 1);
					// Each column is set in its own try, so one setter failure is printed and the
					// remaining columns are still applied.
					try {
						switch (type) {
							case Types.INTEGER:
								// INTEGER and SMALLINT NULLs arrive as 0 from getInt and are set
								// as 0.
								setBean.setValue(field, resultSet.getInt(i + 1));
								break; //类型4
							case Types.NUMERIC:
								setBean.setValue(field, resultSet.getLong(i + 1));
								break; //类型2
							case Types.VARCHAR:
								setBean.setValue(field, resultSet.getString(i + 1));
								break; //类型12
							case Types.DATE:
								// A NULL DATE is skipped, leaving the field as it was, whereas a
								// NULL TIMESTAMP below is passed on as null.
								if (resultSet.getTimestamp(i + 1) != null) {
									setBean.setValue(field, resultSet.getTimestamp(i + 1));
								}
								break; //类型91
							case Types.TIMESTAMP:
								setBean.setValue(field, resultSet.getTimestamp(i + 1));
								break; //类型93
							case Types.CHAR:
								setBean.setValue(field, resultSet.getString(i + 1));
								break; //类型1
							case Types.SMALLINT:
								setBean.setValue(field, resultSet.getInt(i + 1));
								break; //类型5
							case Types.LONGVARCHAR:
								setBean.setValue(field, resultSet.getString(i + 1));
								break; //类型-1
							default:
								break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				// No row gives null rather than the unfilled bean.
				return null;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			throw new AppException("获取列信息出错。");
		}
		return bean;
	}

	/**
	 * 每行新建一个与 bean 同类的实例并填入列值
	 * @param bean
	 * @param resultSet
	 * @return Object[]
	 */
	private static Object[] getBeans(Object bean, ResultSet resultSet) throws AppException {
		ArrayList beans = new ArrayList();
		SetBean setBean;
		String field;
		int type;
		try {
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int nowColumn = rsmd.getColumnCount();
			int j = 0;
			while (resultSet.next()) {
				try {
					bean = bean.getClass().newInstance();
				} catch (InstantiationException e2) {
					e2.printStackTrace();
				} catch (IllegalAccessException e2) {
					e2.printStackTrace();
				}
				setBean = new com.cyveno.forom.webservice.SetBean(bean);
				for (int i = 0; i < nowColumn; i++) {
					field = rsmd.getColumnName(i + 1).toLowerCase();
					type = rsmd.getColumnType(i + 1);
					try {
						switch (type) {
							case Types.INTEGER:
								setBean.setValue(field, resultSet.getInt(i + 1));
								break; //类型4
							case Types.NUMERIC:
								setBean.setValue(field, resultSet.getLong(i + 1));
								break; //类型2
							case Types.VARCHAR:
								// Unlike getBean, null strings and timestamps are skipped here, so
								// the new object keeps its own default for them.
								if (resultSet.getString(i + 1) != null) {
									setBean.setValue(field, resultSet.getString(i + 1));
								}
								break; //类型12
							case Types.DATE:
								if (resultSet.getTimestamp(i + 1) != null) {
									// DATE values are formatted to yyyy-MM-dd HH:mm:ss and parsed
									// back, which drops any fractional seconds.
									setBean.setValue(field, Timestamp.valueOf(getDateyyyyMMddHHmmss(resultSet.getTimestamp(i + 1))));
								}
								break; //类型91
							case Types.TIMESTAMP:
								if (resultSet.getTimestamp(i + 1) != null) {
									setBean.setValue(field, resultSet.getTimestamp(i + 1));
								}
								break; //类型93
							case Types.CHAR:
								if (resultSet.getString(i + 1) != null) {
									setBean.setValue(field, resultSet.getString(i + 1));
								}
								break; //类型1
							case Types.SMALLINT:
								setBean.setValue(field, resultSet.getInt(i + 1));
								break; //类型5
							case Types.LONGVARCHAR:
								if (resultSet.getString(i + 1) != null) {
									setBean.setValue(field, resultSet.getString(i + 1));
								}
								break; //类型-1
							default:
								break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				beans.add(bean);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			throw new AppException("获取列信息出错。");
		}
		// Zero rows yield an empty array, never null.
		return beans.toArray();
	}

	/**
	 * Maps a java.sql.Types code to a FieldInfo type and passes the value to putFiled with an
	 * empty name; NUMERIC and SMALLINT share INT, CHAR shares VARCHAR, and any other code adds
	 * nothing. The same info is returned for chaining.
	 */
	public static FieldInfo setFieldInfo(FieldInfo info, int type, Object value) {
		try {
			switch (type) {
				case Types.INTEGER:
					info.putFiled("", FieldInfo.INT, value);
					break; //类型4
				case Types.NUMERIC:
					info.putFiled("", FieldInfo.INT, value);
					break; //类型2
				case Types.VARCHAR:
					info.putFiled("", FieldInfo.VARCHAR, value);
					break; //类型12
				case Types.DATE:
					info.putFiled("", FieldInfo.DATE, value);
					break; //类型91
				case Types.TIMESTAMP:
					info.putFiled("", FieldInfo.TIMESTAMP, value);
					break; //类型93
				case Types.CHAR:
					info.putFiled("", FieldInfo.VARCHAR, value);
					break; //类型1
				case Types.SMALLINT:
					info.putFiled("", FieldInfo.INT, value);
					break; //类型5
				case Types.LONGVARCHAR:
					info.putFiled("", FieldInfo.LONGVARCHAR, value);
					break; //类型-1
				default:
					break;
			}
		} catch (Exception ex) {
			// Errors from putFiled are printed and swallowed, so the returned info may lack the
			// value.
			ex.printStackTrace();
		}
		return info;
	}

	/**
	 * 结果集每行转成 Map，retrows 为最多返回的行数
	 * @param resultSet
	 * @param retrows
	 * @return List
	 */
	private static List getListContainMap(ResultSet resultSet, int retrows) throws AppException {
		List retValue = new ArrayList();
		try {
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int nowColumn = rsmd.getColumnCount();
			Object obj;
			while (resultSet.next()) {
				Map rsMap = new HashMap();
				for (int i = 0; i < nowColumn; i++) {
					obj = resultSet.getObject(i + 1);
					if (obj == null) {
						rsMap.put(rsmd.getColumnName(i + 1).toLowerCase(), "");
					} else {
						rsMap.put(rsmd.getColumnName(i + 1).toLowerCase(), String.valueOf(obj));
					}
				}
				retValue.add(rsMap);
				// The cap is checked after each add, so retrows = 2 returns after the second row,
				// while -1 or 0 never match and the whole result set is read.
				if ((retValue.size() == retrows)) {
					return retValue;
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			log.error("ERROR", ex);
			throw new AppException("获取列信息出错。");
		}
		return retValue;
	}

	/**
	 * Returns a reusable statement to JDBC defaults: max rows 0 means no limit and fetch size 0
	 * lets the driver choose.
	 */
	public static void resetStatement(Statement statement) {
		if (statement != null) {
			try {
				statement.setMaxRows(0);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				// A failure here is ignored silently, unlike the setMaxRows failure above.
				statement.setFetchSize(0);
			} catch (SQLException e) {
			}
		}

	}

	/**
	 * Tolerates null and swallows close errors, so a finally block never replaces the exception
	 * already being thrown.
	 */
	public static void closeStatement(Statement statement) {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public static void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing for a null connection; a failed rollback is printed, not thrown, so the
	 * caller's own AppException still propagates.
	 */
	public static void rollback(Connection connection) {
		if (connection == null) {
			return;
		}
		try {
			connection.rollback();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe, which is why both format
	 * methods below are synchronized on the class.
	 */
	private static DateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public synchronized static String getDateyyyyMMddHHmmss(Timestamp date) {
		return yyyyMMddHHmmss.format(date);
	}

	public synchronized static String getDateyyyyMMddHHmmss(Date date) {
		return yyyyMMddHHmmss.format(date);
	}

	public static void main(String[] arg) {
	}
}
