/*
 * Exercises OrgService against a fresh H2 database for each test. Each test builds a small org
 * tree in its own domain through DbTestCase.org. It then checks lookups, how leaders and managers
 * are resolved, filtering of child orgs by dimension and category, member queries per container,
 * the refusals from addOrg, addEmpOrg and updateOrg, and the rows that the update and
 * member-removal calls change. Raw SQL through exec and one sets up and checks state that the
 * service does not expose.
 */
package com.cyveno.forom.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyveno.forom.webservice.mode.EmpOrgRelModeBean;
import com.cyveno.forom.webservice.mode.OrgModeBean;
import com.cyveno.pub.base.AppException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * Lookups, leaders, hierarchy, members, creating and updating orgs and member
 * relations, through OrgService.
 */
public class OrgServiceTest extends DbTestCase {
	int root, proj, mgr, staff, dept, head;

	/** R(20) { P(30, order 2) { PM(10, cat 3), PS(20, cat 5, dim 2) }, D(20, order 1), H(10) } */
	void tree(long d) throws Exception {
		root = org("R" + d, 0, d, 1, 20, 1, 1, -1);
		proj = org("P", root, d, 1, 30, 1, 2, -1);
		mgr = org("PM", proj, d, 1, 10, 3, 1, -1);
		staff = org("PS", proj, d, 2, 20, 5, 2, -1);
		dept = org("D", root, d, 1, 20, 1, 1, -1);
		head = org("H", root, d, 1, 10, 1, 3, -1);
	}

	/**
	 * Takes org_no when a row has it and emp_no otherwise, so one helper lists both org rows and
	 * member rows in the order they were returned.
	 */
	static List<String> nos(List<HashMap<String, String>> rows) {
		List<String> ret = new ArrayList<String>();
		for (HashMap<String, String> row : rows) {
			ret.add(row.get("org_no") != null ? row.get("org_no") : row.get("emp_no"));
		}
		return ret;
	}

	@Test
	public void lookup() throws Exception {
		tree(201);
		OrgModeBean bean = OrgService.getBean(staff, conn);
		assertEquals("PS", bean.getOrgName());
		assertEquals(proj, bean.getRoot());
		assertEquals(2, bean.getDimNo());
		// The two-argument getBean fills in the leader as the true flag does, while false leaves
		// it 0.
		assertEquals(mgr, bean.getLeader());
		assertEquals(0, OrgService.getBean(staff, conn, false).getLeader());
		assertEquals(mgr, OrgService.getBean(staff, conn, true).getLeader());
		assertEquals("PS", OrgService.getCahceBean(201, staff, conn).getOrgName());
		// getCahceBean answers null for an unknown org, whereas getBean throws AppException below.
		assertNull(OrgService.getCahceBean(201, 99999, conn));
		List<OrgModeBean> cat3 = OrgService.getOrgByCategory(3, 201, conn);
		assertEquals(1, cat3.size());
		assertEquals(mgr, cat3.get(0).getOrgNo());
		try {
			OrgService.getBean(99999, conn);
			fail();
		} catch (AppException expected) {
		}
	}

	@Test
	public void leadersAndManagers() throws Exception {
		tree(202);
		// H, a manager beside P, leads PS across the levels in PS's dimension.
		OrgModeBean led = new OrgModeBean();
		led.setOrgName("PX");
		led.setRoot(proj);
		led.setDomainNo(202);
		led.setDimNo(2);
		led.setTypeno(20);
		led.setLimit(-1);
		// Setting a leader when the org is created makes H lead PX, though H is not PX's sibling.
		led.setLeader(head);
		led.setOperator("tester");
		int px = Integer.parseInt(OrgService.addOrg(led, conn));
		// Asking for dimension 2 and asking without a dimension both give H.
		assertEquals(head, OrgService.getOrgLeader(px, 2, conn).getOrgNo());
		assertEquals(head, OrgService.getOrgLeader(px, conn).getOrgNo());
		// Without a relation the leader is the type-10 sibling.
		assertEquals(mgr, OrgService.getOrgLeader(staff, conn).getOrgNo());
		assertEquals(mgr, OrgService.getOrgMgr(proj, conn).getOrgNo());
		// D has no type-10 child, and the expected manager is H, the type-10 org beside D.
		assertEquals(head, OrgService.getOrgMgr(dept, conn).getOrgNo());

		OrgService.addEmpOrg(rel("e1", mgr, 202, 1), conn);
		OrgService.addEmpOrg(rel("e2", staff, 202, 1), conn);
		// For e1, a member of PM (the type-10 org of P), getEmpMgrOrg gives P. e2 in PS gets none,
		// but getEmpOrgMgrNo gives PM as e2's manager org.
		assertEquals(list("" + proj), nos(OrgService.getEmpMgrOrg("e1", "", "202", "", conn)));
		assertEquals(0, OrgService.getEmpMgrOrg("e2", "", "202", "", conn).size());
		assertEquals(list("" + mgr), nos(OrgService.getEmpOrgMgrNo("e2", "", "202", conn)));
		try {
			// A member with no relation in the domain makes getEmpOrgMgrNo throw AppException.
			OrgService.getEmpOrgMgrNo("nobody", "", "202", conn);
			fail();
		} catch (AppException expected) {
		}
	}

	@Test
	public void hierarchy() throws Exception {
		tree(203);
		assertEquals("" + root, OrgService.getRootOrg(203, conn).get("org_no"));
		// Child orgs come back ordered by orderNo from high to low: H (3), P (2), D (1).
		assertEquals(list("" + head, "" + proj, "" + dept), nos(OrgService.getSubOrg(root, conn)));
		assertEquals(list("" + staff, "" + mgr), nos(OrgService.getSubOrg(proj, conn)));
		// The second argument filters by dimension: PM is dim 1 and PS is dim 2.
		assertEquals(list("" + mgr), nos(OrgService.getSubOrg(proj, 1, conn)));
		// With dimension 0 no dimension filter applies, and the third argument selects category 3,
		// which only PM has.
		assertEquals(list("" + mgr), nos(OrgService.getSubOrg(proj, 0, 3, conn)));
		// With the list "3, ,5" both PM (3) and PS (5) are expected, so the blank entry does not
		// stop the match.
		assertEquals(list("" + staff, "" + mgr), nos(OrgService.getSubOrg(proj, 0, "3, ,5", conn)));
		// Dimension 2 together with category 3 or 5 leaves only PS.
		assertEquals(list("" + staff), nos(OrgService.getSubOrg(proj, 2, "3,5", conn)));
		assertEquals("" + proj, OrgService.getPOrg(mgr, conn).get("org_no"));
		assertNull(OrgService.getPOrg(root, conn));
	}

	@Test
	public void memberQueries() throws Exception {
		tree(204);
		exec("insert into tab_employee values ('e1', 'Emp One')");
		OrgService.addEmpOrg(rel("e1", staff, 204, 1), conn);
		OrgService.addEmpOrg(rel("e1", dept, 204, 1), conn);
		// A second container with its own member view.
		exec("insert into tab_member_container values (2, 'tab_customer')");
		// Container 2 is registered as tab_customer and gets its own list view; the calls below
		// find c1 only when they name tab_customer.
		exec("create view view_orgemp_list_2 as select member_no emp_no, member_no emp_name, r.org_no,"
				+ " o.org_name, r.domain_no, o.dim_no, r.auth_staff from tab_member_org_relation r"
				+ " join tab_org o on o.org_no = r.org_no where r.container_no = 2");
		OrgService.addEmpOrg(rel("c1", mgr, 204, 2), conn);

		assertEquals(2, OrgService.getOrgByEmpNo("e1", "", "204", conn).size());
		assertEquals(list("" + mgr), nos(OrgService.getOrgByEmpNo("c1", "tab_customer", "204", conn)));
		// An empty container name finds e1's container-1 relations but not c1's.
		assertEquals(0, OrgService.getOrgByEmpNo("c1", "", "204", conn).size());
		// The int argument filters by dimension: of e1's orgs, only PS is dim 2.
		assertEquals(list("" + staff), nos(OrgService.getOrgByEmpNo("e1", 2, "tab_employee", "204", conn)));
		assertEquals(0, OrgService.getOrgByEmpNo("c1", 2, "tab_customer", "204", conn).size());

		List<HashMap<String, String>> emps = OrgService.getEmpByOrgNo(staff, "", conn);
		assertEquals(1, emps.size());
		assertEquals("Emp One", emps.get(0).get("emp_name"));
		assertEquals(list("c1"), nos(OrgService.getEmpByOrgNo(mgr, 1, "tab_customer", conn)));
		assertEquals(0, OrgService.getEmpByOrgNo(mgr, 2, "tab_customer", conn).size());

		// The parent of each of e1's orgs is expected: P for PS and R for D.
		List<String> parents = nos(OrgService.getEmpOrgNo("e1", "", "204", "", conn));
		assertEquals(2, parents.size());
		assertTrue(parents.contains("" + proj) && parents.contains("" + root));
		// Dimension "2" keeps only the parent of PS, the dim-2 org.
		assertEquals(list("" + proj), nos(OrgService.getEmpOrgNo("e1", "", "204", "2", conn)));
	}

	@Test
	public void createOrg() throws Exception {
		int r = org("R100", 0, 100, 1, 20, 1, 1, -1);
		int p = org("P", r, 100, 1, 30, 1, 1, -1);
		// A child of the root stores "null," followed by its own number, without the root's
		// number.
		assertEquals("null," + p, one("select paths from tab_org_structure where org_no = " + p));
		OrgModeBean bean = new OrgModeBean();
		bean.setOrgName("Q");
		bean.setRoot(r);
		bean.setDomainNo(100);
		bean.setDimNo(1);
		bean.setTypeno(30);
		bean.setOperator("tester");
		String q = OrgService.addOrgByProject(bean, conn);
		// addOrgByProject sets the new org's account to its own number.
		assertEquals(q, OrgService.getBean(Integer.parseInt(q), conn).getAccount());
		assertEquals(2, OrgService.getSubOrg(r, conn).size());

		refused("", r, 100, "组织名称不能为空！");
		refused("R2", 0, 100, "同一时间点只能存在唯一根组织！");
		// Each refusal is an AppException, and its exact message is compared: an empty name, a
		// second root in the same domain, and a name already used under the same parent.
		refused("P", r, 100, "同一结点不能存在同名子组织！");
		// each domain has its own root
		org("S101", 0, 101, 1, 20, 1, 1, -1);
		refused("S2", 0, 101, "同一时间点只能存在唯一根组织！");
	}

	void refused(String name, int root, long domain, String message) throws Exception {
		try {
			org(name, root, domain, 1, 20, 1, 1, -1);
			fail(message);
		} catch (AppException ex) {
			assertEquals(message, ex.getMessage());
		}
	}

	@Test
	public void updateOrg() throws Exception {
		tree(205);
		// PS1 has a limit of 1 and gets one member, so lowering its limit to 0 must fail.
		int sub = org("PS1", staff, 205, 2, 20, 5, 1, 1);
		OrgService.addEmpOrg(rel("e1", sub, 205, 1), conn);

		// rename
		OrgModeBean bean = OrgService.getBean(sub, conn);
		bean.setOrgName("PS1b");
		OrgService.updateOrg(bean, conn);
		assertEquals("PS1b", OrgService.getBean(sub, conn).getOrgName());

		// headcount below the current members
		bean = OrgService.getBean(sub, conn);
		bean.setLimit(0);
		try {
			OrgService.updateOrg(bean, conn);
			fail();
		} catch (AppException ex) {
			assertEquals("不能缩减组织编制，当前组织员工为：1人！", ex.getMessage());
		}

		// leader change: H, beside D, now leads PS
		bean = OrgService.getBean(staff, conn);
		assertEquals(mgr, bean.getLeader());
		bean.setLeader(head);
		OrgService.updateOrg(bean, conn);
		assertEquals(head, OrgService.getOrgLeader(staff, conn).getOrgNo());

		// move P under D: the paths of P's descendants follow
		bean = OrgService.getBean(proj, conn);
		bean.setRoot(dept);
		OrgService.updateOrg(bean, conn);
		assertEquals("" + dept, OrgService.getPOrg(proj, conn).get("org_no"));
		// Moving P rewrites the stored paths of P and of PS1, two levels below it.
		assertEquals("null," + dept + "," + proj + "," + staff + "," + sub,
				one("select paths from tab_org_structure where org_no = " + sub));
		assertEquals("null," + dept + "," + proj,
				one("select paths from tab_org_structure where org_no = " + proj));

	}

	@Test
	public void leaderChangeClosesTheStoredRelation() throws Exception {
		int r = org("R", 0, 208, 1, 20, 1, 1, -1);
		int d = org("D", r, 208, 1, 20, 1, 1, -1);
		int a = org("A", d, 208, 1, 20, 1, 1, -1);
		int k = org("K", r, 208, 1, 10, 1, 2, -1);
		int l = org("L", r, 208, 1, 10, 1, 3, -1);
		int b = org("B", d, 208, 1, 20, 1, 2, -1);
		// K leads both A and B through stored relations, and no end time is given.
		exec("insert into tab_org_relation (begin_time, highorgno, loworgno, type_no, dim_no) values "
				+ "(timestamp '2020-01-01 00:00:00', " + k + ", " + a + ", 1, 1), "
				+ "(timestamp '2020-01-01 00:00:00', " + k + ", " + b + ", 1, 1)");
		// With the true flag, the leader comes from the stored relation, K.
		OrgModeBean bean = OrgService.getBean(a, conn, true);
		assertEquals(k, bean.getLeader());
		bean.setLeader(l);
		OrgService.updateOrg(bean, conn);
		assertEquals(l, OrgService.getOrgLeader(a, conn).getOrgNo());
		// Exactly one K relation gets an end time, the one for A; the new relation from L has
		// none.
		assertEquals("1", one("select count(*) from tab_org_relation where highorgno = " + k + " and end_time is not null"));
		assertNull(one("select end_time from tab_org_relation where highorgno = " + l));
		// K still leads B
		assertEquals(k, OrgService.getOrgLeader(b, conn).getOrgNo());
	}

	@Test
	public void endDateCascades() throws Exception {
		tree(206);
		int sub = org("PS1", staff, 206, 2, 20, 5, 1, -1);
		OrgService.addEmpOrg(rel("e1", sub, 206, 1), conn);
		// Moves the member's start ten days back, before the end date set below.
		exec("update tab_member_org_relation set eff_date = eff_date - 10");
		// The end is one day from now, so day holds tomorrow's date as the first ten characters of
		// Timestamp.toString.
		Timestamp end = new Timestamp(System.currentTimeMillis() + 86400000L);
		OrgModeBean bean = OrgService.getBean(proj, conn);
		bean.setEndTime(end);
		OrgService.updateOrg(bean, conn);
		String day = end.toString().substring(0, 10);
		// The descendant PS1 takes the same day as its end in tab_org and in tab_org_structure,
		// and as its member's ineff_date.
		assertTrue(one("select end_time from tab_org where org_no = " + sub).startsWith(day));
		assertTrue(one("select end_time from tab_org_structure where org_no = " + sub).startsWith(day));
		assertTrue(one("select ineff_date from tab_member_org_relation where org_no = " + sub).startsWith(day));
		// P itself ends at the last second of that day, 23:59:59, whatever time of day end
		// carried.
		assertTrue(one("select end_time from tab_org where org_no = " + proj).startsWith(day + " 23:59:59"));
	}

	@Test
	public void memberRelations() throws Exception {
		tree(207);
		int full = org("PS1", staff, 207, 2, 20, 5, 1, 1);
		OrgService.addEmpOrg(rel("e1", full, 207, 1), conn);
		// Adding the same member to the same org twice leaves one relation.
		OrgService.addEmpOrg(rel("e1", full, 207, 1), conn);
		assertEquals(1, OrgService.getEmpByOrgNo(full, "", conn).size());
		// a member who started earlier and leaves later still counts against the limit
		exec("update tab_member_org_relation set eff_date = trunc(localtimestamp), ineff_date = localtimestamp + 30");
		// With the row now running from the start of today to thirty days ahead, a second member
		// for the limit-1 org is refused.
		refusedMember(rel("e2", full, 207, 1), "组织编制已满，请重新调整组织编制人数！");
		refusedMember(rel("e2", proj, 207, 1), "员工所属组织必须是无子组织的组织！");

		OrgService.addEmpOrg(rel("e2", mgr, 207, 1), conn);
		OrgService.addEmpOrg(rel("e2", dept, 207, 1), conn);
		OrgService.addEmpOrg(rel("e3", dept, 207, 1), conn);
		// Back-dates every relation except e1's, so e1's row starts today and the others started
		// ten days ago.
		exec("update tab_member_org_relation set eff_date = eff_date - 10 where member_no <> 'e1'");

		OrgService.delEmpOrgForEmpNo(rel("e1", full, 207, 1), conn);
		assertEquals(0, OrgService.getEmpByOrgNo(full, "", conn).size());
		// e1's same-day relation is expected to be gone from the table, not ended.
		assertEquals("0", one("select count(*) from tab_member_org_relation where member_no = 'e1'"));

		OrgService.delEmpRelByEmpNo(rel("e2", 0, 207, 1), conn);
		assertEquals(0, OrgService.getOrgByEmpNo("e2", "", "207", conn).size());
		// e2's two back-dated relations stay in the table with an ineff_date in the past.
		assertEquals("2", one("select count(*) from tab_member_org_relation where member_no = 'e2'"
				+ " and ineff_date < localtimestamp"));

		// delEmpOrgByEmpNo takes an org number here and leaves D with no listed members.
		OrgService.delEmpOrgByEmpNo(dept, conn);
		assertEquals(0, OrgService.getEmpByOrgNo(dept, "", conn).size());
	}

	void refusedMember(EmpOrgRelModeBean bean, String message) throws Exception {
		try {
			OrgService.addEmpOrg(bean, conn);
			fail(message);
		} catch (AppException ex) {
			assertEquals(message, ex.getMessage());
		}
	}

	static List<String> list(String... values) {
		List<String> ret = new ArrayList<String>();
		for (String v : values) {
			ret.add(v);
		}
		return ret;
	}
}
