/*
 * Creates formal parent orgs, then drives OrgVirtualDAO and EmpVirtualOrgDAO through adding,
 * refusing, listing, updating, deleting and transferring virtual orgs and their member relations.
 * The assertions read the structure and member relation tables directly to check the derived
 * times. A relation ends at 23:59:59 on the earlier of the virtual org's and the parent's end day,
 * and begins no earlier than today or the parent's begin. A member's end date follows the org's
 * end.
 */
package com.cyveno.forom.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.cyveno.forom.webservice.impl.DateUtil;
import com.cyveno.forom.webservice.impl.EmpVirtualOrgDAO;
import com.cyveno.forom.webservice.impl.OrgVirtualDAO;
import com.cyveno.forom.webservice.mode.EmpOrgRelModeBean;
import com.cyveno.forom.webservice.mode.OrgModeBean;
import com.cyveno.forom.webservice.mode.OrgVirtualBean;
import com.cyveno.pub.base.AppException;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Virtual orgs under formal parents made through OrgService.addOrg, and their
 * members.
 */
public class VirtualOrgTest extends DbTestCase {
	OrgVirtualDAO dao = new OrgVirtualDAO();
	EmpVirtualOrgDAO members = new EmpVirtualOrgDAO();
	int root, dept, other;

	/**
	 * Builds root R with two children, D and O, in domain d, so a virtual org can be moved from D
	 * to O.
	 */
	void parents(long d) throws Exception {
		root = org("R", 0, d, 1, 20, 1, 1, -1);
		dept = org("D", root, d, 1, 20, 1, 1, -1);
		other = org("O", root, d, 1, 20, 1, 2, -1);
	}

	/**
	 * The assertions use it as a timestamp n days from the current day, negative for the past.
	 */
	static Timestamp days(int n) {
		return DateUtil.getCurrentGMTTimestampExpiredDay(n);
	}

	OrgVirtualBean bean(String name, long parent, long domain, long product, Timestamp end) {
		OrgVirtualBean bean = new OrgVirtualBean();
		bean.setOrgName(name);
		bean.setRootNo(parent);
		bean.setDomainNo(domain);
		bean.setProductNo(product);
		bean.setEndTime(end);
		bean.setOperator("tester");
		return bean;
	}

	/**
	 * addOrg returns the new org number as a string.
	 */
	int add(OrgVirtualBean bean) throws Exception {
		return Integer.parseInt(dao.addOrg(bean, conn));
	}

	/**
	 * Returns null while the relation is open-ended.
	 */
	String relationEnd(int v) throws Exception {
		return one("select end_time from tab_org_structure_virtual where org_no = " + v);
	}

	/**
	 * The AppException message must match exactly.
	 */
	void refused(OrgVirtualBean bean, String message) throws Exception {
		try {
			add(bean);
			fail(message);
		} catch (AppException ex) {
			assertEquals(message, ex.getMessage());
		}
	}

	@Test
	public void virtualOrgs() throws Exception {
		parents(401);
		int v = add(bean("V", dept, 401, 7, null));
		OrgVirtualBean got = dao.getBean(v, conn);
		assertEquals("V", got.getOrgName());
		assertEquals(dept, got.getRootNo());
		assertEquals("D", got.getRootName());
		// With no end on the virtual org or its parent, the relation end stays empty.
		assertNull(relationEnd(v));

		// Refused in turn: parent 0, product 0, an end three days in the past, and a second "V"
		// under the same parent and domain.
		refused(bean("W", 0, 401, 7, null), "归属组织不能为空！");
		refused(bean("W", dept, 401, 0, null), "产品编号不能为空！");
		refused(bean("W", dept, 401, 7, days(-3)), "组织有效开始时间必须小于结束时间");
		refused(bean("V", dept, 401, 7, null), "同一时间点虚拟组织名称不能重复！");

		assertEquals(1, dao.getVirtualOrgByDeptNo(dept, conn).size());
		assertEquals(1, dao.getCahceVOrgByDeptNo(dept, conn).size());
		List<Map> inDomain = dao.getVirtualOrgByDomainNo(401, conn);
		assertEquals("" + v, inDomain.get(0).get("org_no"));
		assertEquals("" + dept, inDomain.get(0).get("dept_no"));

		// rename, then move to another parent
		got.setOrgName("V2");
		dao.updateOrg(got, conn);
		got = dao.getBean(v, conn);
		assertEquals("V2", got.getOrgName());
		got.setRootNo(other);
		dao.updateOrg(got, conn);
		got = dao.getBean(v, conn);
		assertEquals(other, got.getRootNo());
		// After the move, D lists no virtual orgs.
		assertEquals(0, dao.getVirtualOrgByDeptNo(dept, conn).size());

		// an earlier end reaches the relation and the members
		members.addEmpOrg(rel("m1", v, 401, 1), conn);
		// Setting the end to five days ahead rewrites the relation end to that day's last second.
		// It also cuts the member's end date to the same day.
		Timestamp end = days(5);
		got.setEndTime(end);
		dao.updateOrg(got, conn);
		String day = DateUtil.getDateYYYYMMDD(end);
		assertEquals(day + " 23:59:59", relationEnd(v));
		assertEquals(day, one("select ineff_date from tab_member_org_relation where org_no = " + v).substring(0, 10));

		// Deleting removes it from the domain listing.
		dao.delOrg(dao.getBean(v, conn), conn);
		assertEquals(0, dao.getVirtualOrgByDomainNo(401, conn).size());
	}

	@Test
	public void relationEndsAtTheEarlierEnd() throws Exception {
		parents(402);
		OrgModeBean parent = OrgService.getBean(dept, conn);
		parent.setEndTime(days(20));
		OrgService.updateOrg(parent, conn);
		// A, with no end, inherits the parent's day-20 end, while B's own day-10 end is earlier
		// and wins.
		int open = add(bean("A", dept, 402, 7, null));
		assertEquals(DateUtil.getDateYYYYMMDD(days(20)) + " 23:59:59", relationEnd(open));
		int early = add(bean("B", dept, 402, 7, days(10)));
		assertEquals(DateUtil.getDateYYYYMMDD(days(10)) + " 23:59:59", relationEnd(early));
	}

	@Test
	public void relationBeginsNoEarlierThanNowOrTheParent() throws Exception {
		parents(405);
		exec("update tab_org set begin_time = timestamp '2015-01-01 00:00:00' where org_no = " + dept);
		// D began in the past and O begins in 30 days, and both virtual orgs ask to begin in 2010.
		exec("update tab_org set begin_time = timestamp '" + DateUtil.getDateYYYYMMDD(days(30)) + " 00:00:00' where org_no = " + other);
		OrgVirtualBean past = bean("A", dept, 405, 7, null);
		past.setBeginTime(Timestamp.valueOf("2010-01-01 00:00:00"));
		// Under D the 2010 request is raised to today at midnight; under O it is raised to O's
		// begin day.
		assertEquals(DateUtil.getDateYYYYMMDD(days(0)) + " 00:00:00", relationBegin(add(past)));
		OrgVirtualBean early = bean("B", other, 405, 7, null);
		early.setBeginTime(Timestamp.valueOf("2010-01-01 00:00:00"));
		assertEquals(DateUtil.getDateYYYYMMDD(days(30)) + " 00:00:00", relationBegin(add(early)));
	}

	String relationBegin(int v) throws Exception {
		return one("select begin_time from tab_org_structure_virtual where org_no = " + v);
	}

	@Test
	public void transfer() throws Exception {
		parents(403);
		int v = add(bean("V", dept, 403, 7, null));
		members.addEmpOrg(rel("m1", v, 403, 1), conn);
		// The formal bean reuses the virtual org's number v, so the transferred org is read back
		// under v.
		OrgModeBean formal = new OrgModeBean();
		formal.setOrgNo(v);
		formal.setOrgName("V");
		formal.setRoot(dept);
		formal.setDomainNo(403);
		formal.setDimNo(1);
		formal.setOperator("tester");
		dao.transfer(formal, conn);

		OrgModeBean made = OrgService.getBean(v, conn);
		// The transfer makes v a type-30 org under D with one type-10 child that takes over member
		// m1. It marks the virtual row with is_trans T and drops v from the domain's virtual
		// listing.
		assertEquals(30, made.getTypeno());
		assertEquals(dept, made.getRoot());
		List<java.util.HashMap<String, String>> subs = OrgService.getSubOrg(v, conn);
		assertEquals(1, subs.size());
		assertEquals("项目经理", subs.get(0).get("org_name"));
		int pm = Integer.parseInt(subs.get(0).get("org_no"));
		assertEquals(10, OrgService.getBean(pm, conn).getTypeno());
		assertEquals("m1", one("select member_no from tab_member_org_relation where org_no = " + pm));
		assertEquals("T", one("select is_trans from tab_org_virtual where org_no = " + v));
		assertEquals(0, dao.getVirtualOrgByDomainNo(403, conn).size());
	}

	@Test
	public void virtualOrgMembers() throws Exception {
		parents(404);
		// V ends in 10 days, and W is open-ended.
		int v = add(bean("V", dept, 404, 7, days(10)));
		int w = add(bean("W", dept, 404, 7, null));
		exec("insert into tab_employee values ('m1', 'Member One')");

		EmpOrgRelModeBean early = rel("m1", v, 404, 1);
		// Refused: a start two days back, before V begins; an end at day 20, after V's day-10 end;
		// and a start after the end.
		early.setEffDate(days(-2));
		refusedMember(early, "人员归属组织生效开始日期不能早于组织有效开始日期！");
		EmpOrgRelModeBean late = rel("m1", v, 404, 1);
		late.setIneffDate(days(20));
		refusedMember(late, "人员归属组织生效结束日期不能晚于组织有效结束日期！");
		EmpOrgRelModeBean reversed = rel("m1", v, 404, 1);
		reversed.setEffDate(days(3));
		reversed.setIneffDate(days(2));
		refusedMember(reversed, "人员归属组织生效开始日期不能晚于结束日期！");

		members.addEmpOrg(rel("m1", v, 404, 1), conn);
		// Adding m1 to V twice still counts one member, so V holds m1 and m2.
		members.addEmpOrg(rel("m1", v, 404, 1), conn);
		members.addEmpOrg(rel("m2", v, 404, 1), conn);
		members.addEmpOrg(rel("m1", w, 404, 1), conn);
		members.addEmpOrg(rel("m3", w, 404, 1), conn);
		assertEquals(2, members.getOrgEmpCount(v, conn));
		// m2 got no end date of its own, so it takes V's.
		assertEquals(DateUtil.getDateYYYYMMDD(days(10)),
				one("select ineff_date from tab_member_org_relation where member_no = 'm2'").substring(0, 10));
		List<Map> vEmps = members.getVOrgEmp(v, conn);
		assertEquals(2, vEmps.size());

		members.delEmpOrgForEmpNo(rel("m2", v, 404, 1), conn);
		assertEquals(1, members.getOrgEmpCount(v, conn));
		// With org number 0, m1 leaves every org: V drops to 0 and W keeps only m3.
		members.delEmpForEmpNo(rel("m1", 0, 404, 1), conn);
		assertEquals(0, members.getOrgEmpCount(v, conn));
		assertEquals(1, members.getOrgEmpCount(w, conn));
		// Removes all members of W.
		members.delEmpOrgByEmpNo(w, conn);
		assertEquals(0, members.getVOrgEmp(w, conn).size());
	}

	void refusedMember(EmpOrgRelModeBean bean, String message) throws Exception {
		try {
			members.addEmpOrg(bean, conn);
			fail(message);
		} catch (AppException ex) {
			assertEquals(message, ex.getMessage());
		}
	}
}
