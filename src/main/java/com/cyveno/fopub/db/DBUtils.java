package com.cyveno.fopub.db;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Opens the iBatis settings (imp.xml, exp.xml) that the runners read their database from.
 */
public class DBUtils {

	/**
	 * Builds a SqlMapClient from a classpath resource.
	 */
	public static SqlMapClient getSqlMaps(String resource) throws Exception {
		Reader reader = Resources.getResourceAsReader(resource);
		try {
			return SqlMapClientBuilder.buildSqlMapClient(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * The connection of the transaction that the caller started with startTransaction.
	 */
	public static Connection getConnection(SqlMapClient sqlMap) throws SQLException {
		return sqlMap.getCurrentConnection();
	}

	/**
	 * Ends the caller's transaction; a null client is ignored and nothing is thrown.
	 */
	public static void closeSqlMap(SqlMapClient sqlMap, String name) {
		if (sqlMap == null) {
			return;
		}
		try {
			sqlMap.endTransaction();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
