/*
 * Checks DataAuthsService and OrgAndVirHisTreeDAO on a small tree that mixes formal orgs, a
 * virtual org and a history row. tree builds the orgs for one domain, and grant writes rows
 * straight into tab_data_auths. Org lists are compared as sorted sets, so their order does not
 * matter.
 */
package com.cyveno.forom.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyveno.forom.webservice.impl.DateUtil;
import com.cyveno.forom.webservice.impl.OrgAndVirHisTreeDAO;
import com.cyveno.forom.webservice.impl.OrgVirtualDAO;
import com.cyveno.forom.webservice.mode.AuthTreePathsFilter;
import com.cyveno.forom.webservice.mode.OrgHVModeBean;
import com.cyveno.forom.webservice.mode.OrgVirtualBean;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Data permissions, and the history and virtual tree that they rest on.
 */
public class AuthsTest extends DbTestCase {
	/**
	 * Org numbers generated by tree; each test calls tree before anything else.
	 */
	int root, dept, q, proj, v, e;

	/** R(30) { D(30) { Q(30) }, P(30) { V (virtual, product 7) }, E(20) } */
	void tree(long d) throws Exception {
		// The arguments after the name are parent, domain, dim, typeno, category, order and limit,
		// in the order DbTestCase.org takes them.
		root = org("R", 0, d, 1, 30, 1, 1, -1);
		dept = org("D", root, d, 1, 30, 1, 1, -1);
		q = org("Q", dept, d, 1, 30, 1, 1, -1);
		proj = org("P", root, d, 1, 30, 1, 2, -1);
		e = org("E", root, d, 1, 20, 1, 3, -1);
		OrgVirtualBean bean = new OrgVirtualBean();
		bean.setOrgName("V");
		bean.setRootNo(proj);
		bean.setDomainNo(d);
		bean.setProductNo(7);
		bean.setOperator("tester");
		v = Integer.parseInt(new OrgVirtualDAO().addOrg(bean, conn));
	}

	void grant(String operator, int opertype, long domain, String auths, int tactics) throws Exception {
		// Values in order: the operator, opertype, a fixed 5 that matches the second argument the
		// tests pass to DataAuthsService, the domain, a fixed 3, the comma-joined org numbers and
		// tactics.
		exec("insert into tab_data_auths values ('" + operator + "', " + opertype + ", 5, " + domain
				+ ", 3, '" + auths + "', " + tactics + ")");
	}

	static String sorted(String list) {
		// TreeSet sorts the parts as strings and drops duplicates, so "12,9,12" becomes [12, 9];
		// set builds the same form from ints.
		return new TreeSet<String>(Arrays.asList(list.split(","))).toString();
	}

	static String set(int... nos) {
		TreeSet<String> ret = new TreeSet<String>();
		for (int no : nos) {
			ret.add("" + no);
		}
		return ret.toString();
	}

	/** conn, counting the statements that it prepares and that are not closed again. */
	Connection counting(final int[] open) {
		// Every prepareStatement call raises open[0], and every close on the returned wrapper
		// lowers it. All other calls go straight to conn, so a final 0 shows that each prepared
		// statement was closed.
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						final Object ret = method.invoke(conn, args);
						if (!method.getName().equals("prepareStatement")) {
							return ret;
						}
						open[0]++;
						return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { PreparedStatement.class },
								new InvocationHandler() {
									public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
										if (method.getName().equals("close")) {
											open[0]--;
										}
										return method.invoke(ret, args);
									}
								});
					}
				});
	}

	@Test
	public void dataPermissions() throws Exception {
		tree(311);
		grant("u1", 2, 311, "" + root, 0);
		// u2 holds P with tactics 1 and Q with tactics 0; u3 gets its grant only through org E,
		// which holds D with tactics 1.
		grant("u2", 2, 311, "" + proj, 1);
		grant("u2", 2, 311, "" + q, 0);
		OrgService.addEmpOrg(rel("u3", e, 311, 1), conn);
		grant("" + e, 1, 311, "" + dept, 1);

		assertEquals("all", DataAuthsService.getMemberAuths("u1", 5, "311", conn));
		assertEquals("all", DataAuthsService.getHisMemberAuths("u1", 5, "311", "7", conn));
		assertEquals(Arrays.asList("all", new ArrayList(), new ArrayList()),
				DataAuthsService.getAuthsPaths("u1", 5, "311", "7", conn));

		// tactics 1 brings in the subordinates, virtual ones included
		int[] open = { 0 };
		assertEquals(set(proj, v, q), sorted(DataAuthsService.getMemberAuths("u2", 5, "311", counting(open))));
		assertEquals(0, open[0]);
		assertEquals(set(proj, v, q), sorted(DataAuthsService.getHisMemberAuths("u2", 5, "311", "7", conn)));
		// The expected list puts the path of the tactics-1 grant (P) second and the path of the
		// tactics-0 grant (Q) third.
		assertEquals(Arrays.asList("limit", Arrays.asList("null," + proj), Arrays.asList("null," + dept + "," + q)),
				DataAuthsService.getAuthsPaths("u2", 5, "311", "7", conn));

		// u3 inherits the grants of the orgs on u3's own paths
		assertEquals(set(dept, q), sorted(DataAuthsService.getMemberAuths("u3", 5, "311", conn)));
		assertEquals(set(dept, q), sorted(DataAuthsService.getDeptAuths("" + e, 5, "311", conn)));

		assertEquals("-1", DataAuthsService.getMemberAuths("nobody", 5, "311", conn));
		assertEquals(Arrays.asList("-1"), DataAuthsService.getAuthsPaths("nobody", 5, "311", "7", conn));
		// u1's grants were stored with 5, so asking with 0 finds none and gives the same -1 as an
		// unknown member.
		assertEquals("-1", DataAuthsService.getMemberAuths("u1", 0, "311", conn));
	}

	@Test
	public void historyAndVirtualTree() throws Exception {
		tree(312);
		// a load that fails leaves nothing in the cache
		Connection closed = DriverManager.getConnection("jdbc:h2:mem:");
		closed.close();
		// The closed connection makes the load fail, and the test expects null rather than an
		// exception.
		assertNull(OrgAndVirHisTreeDAO.getOrgCTree(closed, "312", "7"));
		// Q was under the virtual V until the start of this year
		exec("insert into tab_org_structure values (timestamp '2000-01-01 00:00:00', " + q + ", " + v
				+ ", timestamp '" + DateUtil.getDateYYYY() + "-01-01 00:00:00', 'null," + proj + "," + v + "," + q + "')");
		OrgAndVirHisTreeDAO.OrgCTree tree = OrgAndVirHisTreeDAO.getOrgCTree(conn, "312", "7");
		// Q shows twice: under D from the current structure and under V from the history row
		// inserted above.
		assertEquals("R[D[Q],P[V[Q]]]", TreeTest.render(tree.getTree("0", null)));
		// Both of Q's paths come back, with the current one first.
		assertEquals(Arrays.asList("null," + dept + "," + q, "null," + proj + "," + v + "," + q), tree.getPaths("" + q));

		List<String> subs = new ArrayList<String>();
		for (OrgHVModeBean bean : tree.getAllDSubOrg("" + proj)) {
			subs.add(bean.getOrg_no());
		}
		// The expected list starts with P itself, followed by Q and V.
		assertEquals(Arrays.asList("" + proj, "" + q, "" + v), subs);

		List auths = Arrays.asList("limit", new ArrayList(Arrays.asList("null," + proj)),
				new ArrayList(Arrays.asList("null," + dept + "," + q)));
		// With the permission filter, only Q remains from D's branch, at the top level, while P
		// keeps its whole subtree because its grant has tactics 1.
		assertEquals("Q,P[V[Q]]", TreeTest.render(tree.getTree("0", new AuthTreePathsFilter(auths))));
	}
}
