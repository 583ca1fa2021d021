/*
 * Tests OrgMoveAction in two ways. setPaths rebuilds the paths column from the top of the tree.
 * moveMember reads employees and positions from a second H2 database and creates member relations
 * in the main one.
 */
package com.cyveno.forom.webservice;

import static org.junit.Assert.assertEquals;

import com.cyveno.forom.webservice.impl.OrgDAO;
import com.cyveno.forom.webservice.mode.OrgModeBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Test;

/**
 * The path rebuild, and moving members from the legacy database.
 */
public class OrgMoveActionTest extends DbTestCase {

	@Test
	public void setPathsRebuildsFromTheTop() throws Exception {
		int root = org("R", 0, 501, 1, 20, 1, 1, -1);
		int dept = org("D", root, 501, 1, 20, 1, 1, -1);
		int team = org("T", dept, 501, 1, 20, 1, 1, -1);
		// The rebuilt paths start with the root's own number and have no "null," prefix, unlike
		// the paths that addOrg writes.
		OrgMoveAction.setPaths(conn, "0", "");
		assertEquals("" + root, one("select paths from tab_org_structure where org_no = " + root));
		assertEquals(root + "," + dept, one("select paths from tab_org_structure where org_no = " + dept));
		assertEquals(root + "," + dept + "," + team, one("select paths from tab_org_structure where org_no = " + team));
	}

	/** A formal org with a fixed number, as move makes them. */
	void formal(int orgNo, int root, long typeno) throws Exception {
		OrgModeBean bean = new OrgModeBean();
		bean.setOrgNo(orgNo);
		bean.setOrgName("O" + orgNo);
		bean.setRoot(root);
		bean.setDomainNo(100);
		bean.setDimNo(1);
		bean.setTypeno(typeno);
		bean.setLimit(-1);
		bean.setOperator("system");
		bean.setBeginTime(Timestamp.valueOf("2000-01-01 00:00:00"));
		bean.setOperDate(bean.getBeginTime());
		// Goes to OrgDAO.addOrg rather than DbTestCase.org, which builds its bean without an
		// orgNo.
		new OrgDAO().addOrg(bean, conn, false);
	}

	@Test
	public void moveMember() throws Exception {
		formal(1, 0, 20);
		formal(1098, 1, 20);
		formal(2001, 1, 30);
		// Under 2001 sit a type-10 org with limit 1 and a type-20 org with no cap. The legacy rows
		// then expect position type '1' to land in the first and type '2' in the second.
		int leader = org("部门经理", 2001, 100, 1, 10, 3, 1, 1);
		int staff = org("部门员工", 2001, 100, 1, 20, 3, 2, -1);
		// worker already has a running relation that ends later
		exec("insert into tab_member_org_relation values (1, timestamp '2020-01-01 00:00:00', 'worker', " + staff
				+ ", 0, localtimestamp + 30, 100)");

		Connection exp = DriverManager.getConnection("jdbc:h2:mem:exp" + System.nanoTime() + URL_FLAGS, "sa", "");
		Statement st = exp.createStatement();
		st.execute("create table bsm_employee (emp_no integer, emp_acct varchar(50))");
		st.execute("create table bsm_position (org_no integer, emp_no integer, domain_no integer, type varchar(2), delete_flag char(1))");
		// clerk's position is on 1098, which has no child orgs, and the test expects the relation
		// on 1098 itself.
		st.execute("insert into bsm_employee values (501, 'lead'), (502, 'worker'), (503, 'clerk'), (101, 'skipped'), (504, 'lead2')");
		st.execute("insert into bsm_position values (2001, 501, 100, '1', 'F'), (2001, 502, 100, '2', 'F'),"
				+ " (1098, 503, 100, '2', 'F'), (2001, 101, 100, '2', 'F'), (2001, 504, 100, '1', 'F')");
		OrgMoveAction.moveMember(exp, conn);
		exp.close();

		assertEquals("" + leader, one("select org_no from tab_member_org_relation where member_no = 'lead'"));
		assertEquals("" + staff, one("select org_no from tab_member_org_relation where member_no = 'worker'"));
		assertEquals("1098", one("select org_no from tab_member_org_relation where member_no = 'clerk'"));
		// worker keeps a single relation: the existing one, which already runs past now, is not
		// duplicated.
		assertEquals("1", one("select count(*) from tab_member_org_relation where member_no = 'worker'"));
		// the leader org's limit of 1 is full
		assertEquals("0", one("select count(*) from tab_member_org_relation where member_no = 'lead2'"));
		// Only lead, worker and clerk hold relations; neither skipped nor lead2 gets one.
		assertEquals("3", one("select count(*) from tab_member_org_relation"));
	}
}
