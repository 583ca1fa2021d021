/*
 * Runs the DBTools helpers for binding, reading and batching against H2 tables that each test
 * creates. It also checks that a failing statement rolls back the open transaction and surfaces as
 * an AppException with a fixed message.
 */
package com.cyveno.forom.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.cyveno.forom.entity.bean.OrgStructureBeanKey;
import com.cyveno.pub.base.AppException;

import java.util.Map;

import org.junit.Test;

/**
 * The JDBC helpers that callers use, with FieldInfo.
 */
public class DBToolsTest extends DbTestCase {

	@Test
	public void typeCodesBindAndNullReadsAsEmpty() throws Exception {
		exec("create table t (a integer, b bigint, c varchar(20), d clob, e timestamp, f varchar(20))");
		FieldInfo info = new FieldInfo();
		// putFiled takes a column name, a FieldInfo type code and a value; the value may be a
		// number or text, as the LONG column given "8000000000" shows.
		info.putFiled("a", FieldInfo.INT, 7);
		info.putFiled("b", FieldInfo.LONG, "8000000000");
		info.putFiled("c", FieldInfo.VARCHAR, "text");
		info.putFiled("d", FieldInfo.TEXT, "long text");
		// The empty string for a TIMESTAMP column is expected back as "", the text the readers
		// give for SQL NULL.
		info.putFiled("e", FieldInfo.TIMESTAMP, "");
		info.putFiled("f", FieldInfo.DATE, "2020-01-02");
		assertEquals(1, DBTools.executeSql("insert into t values (?, ?, ?, ?, ?, ?)", info, conn));
		// Values come back as text keyed by lower-case column names, so the integer 7 reads as
		// "7".
		Map row = DBTools.getSimpPreStmt("select * from t", null, conn);
		assertEquals("7", row.get("a"));
		assertEquals("8000000000", row.get("b"));
		assertEquals("text", row.get("c"));
		assertEquals("", row.get("e"));
		assertEquals("2020-01-02", row.get("f"));
		assertEquals("long text", DBTools.getString("select cast(d as varchar(20)) from t", null, conn));
		assertEquals("", ((Map) DBTools.getMorePreStmt("select e from t", null, conn).get(0)).get("e"));
		assertNull(DBTools.getSimpPreStmt("select * from t where a = 0", null, conn));
	}

	@Test
	public void rowCapBeansAndBatches() throws Exception {
		exec("create table s (org_no integer, pid integer, begin_time timestamp)");
		FieldInfo[] rows = new FieldInfo[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = new FieldInfo();
			rows[i].putFiled("org_no", FieldInfo.INT, i + 1);
			rows[i].putFiled("begin_time", FieldInfo.DATETIME, "2020-01-0" + (i + 1) + " 00:00:00");
		}
		// Three inserts run, one per FieldInfo, yet the expected result is 1, not 3.
		assertEquals(1, DBTools.executeSql("insert into s values (?, 5, ?)", rows, conn));
		FieldInfo[] moves = new FieldInfo[2];
		moves[0] = new FieldInfo();
		moves[0].putFiled("org_no", FieldInfo.INT, 1);
		moves[1] = new FieldInfo();
		moves[1].putFiled("org_no", FieldInfo.INT, 2);
		// The first entry matches three rows and the second matches two; the expected result is 2.
		assertEquals(2, DBTools.executeSql("update s set pid = 6 where org_no >= ?", moves, conn));

		assertEquals(2, DBTools.getMorePreStmt("select * from s", new FieldInfo(2), conn).size());
		// A FieldInfo built with 2 caps the rows read at 2, and one built with 0 returns all 3.
		assertEquals(3, DBTools.getMorePreStmt("select * from s", new FieldInfo(0), conn).size());

		FieldInfo one = new FieldInfo();
		one.putFiled("org_no", FieldInfo.INT, 3);
		OrgStructureBeanKey bean = (OrgStructureBeanKey) DBTools.getSimpPreStmt(
				"select * from s where org_no = ?", one, new OrgStructureBeanKey(), conn);
		assertEquals(6, bean.getPid());
		// Timestamp.toString adds the ".0" fraction to the stored midnight of 2020-01-03.
		assertEquals("2020-01-03 00:00:00.0", "" + bean.getBeginTime());
		// An empty result gives an empty array from getMorePreStmt but null from getSimpPreStmt.
		assertEquals(0, DBTools.getMorePreStmt("select * from s where org_no = 9", null, new OrgStructureBeanKey(), conn).length);
		assertNull(DBTools.getSimpPreStmt("select * from s where org_no = 9", null, new OrgStructureBeanKey(), conn));
	}

	@Test
	public void aFailingStatementRollsBack() throws Exception {
		exec("create table r (a integer)");
		conn.setAutoCommit(false);
		DBTools.executeSql("insert into r values (1)", (FieldInfo) null, conn);
		try {
			DBTools.executeSql("insert into missing values (1)", (FieldInfo) null, conn);
			fail();
		} catch (AppException ex) {
			assertEquals("执行SQL错误。", ex.getMessage());
		}
		// Count 0 shows that the first insert, made on the same uncommitted connection, was undone
		// when the second statement failed.
		assertEquals(0, DBTools.getCount("select count(*) from r", null, conn));
		FieldInfo bad = new FieldInfo();
		// A value that cannot be bound as INT fails before execution, with its own message.
		bad.putFiled("a", FieldInfo.INT, "x");
		try {
			DBTools.executeSql("insert into r values (?)", bad, conn);
			fail();
		} catch (AppException ex) {
			assertEquals("设置值信息出错.", ex.getMessage());
		}
	}
}
