/*
 * Builds a seven-org tree per domain and checks the OrgService and OrgTreeService tree builders
 * against it. The checks cover which nodes each builder keeps by dimension, type or category,
 * which flags (leaf, checked, usable, bean, pid) it sets, and how auth filters replace rejected
 * nodes by their children. render turns a node list into a compact string, so a whole tree shape
 * fits one assertion.
 */
package com.cyveno.forom.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyveno.forom.webservice.mode.AuthTreeFilter;
import com.cyveno.forom.webservice.mode.AuthTreePathsFilter;
import com.cyveno.forom.webservice.mode.OrgModeBean;
import com.cyveno.forom.webservice.mode.TreeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Org trees from OrgTreeCache, plain and filtered.
 */
public class TreeTest extends DbTestCase {
	int root, dept, q, proj, staff, mgr, e;

	/** R(20) { D(20, 1) { Q(30, cat 7) }, P(30, dim 2, 2) { PS(20, cat 5, 1), PM(10, cat 3, 2) }, E(20, dim 2, 3) } */
	void tree(long d) throws Exception {
		// Siblings are ordered by the seventh argument, not by creation. P is made before D yet
		// renders after it, since D has 1, P 2 and E 3; PS (1) likewise precedes PM (2).
		root = org("R", 0, d, 1, 20, 1, 1, -1);
		proj = org("P", root, d, 2, 30, 1, 2, -1);
		dept = org("D", root, d, 1, 20, 1, 1, -1);
		e = org("E", root, d, 2, 20, 1, 3, -1);
		q = org("Q", dept, d, 1, 30, 7, 1, -1);
		mgr = org("PM", proj, d, 1, 10, 3, 2, -1);
		staff = org("PS", proj, d, 1, 20, 5, 1, -1);
	}

	/** Node texts with their children in brackets. */
	static String render(List nodes) {
		StringBuilder sb = new StringBuilder();
		for (Object o : nodes) {
			Map node = (Map) o;
			sb.append(sb.length() > 0 ? "," : "").append(node.get("text"));
			// A node without a children key renders bare, while an empty children list renders as
			// "[]", so "D" and "D[]" are distinct outcomes.
			if (node.get("children") != null) {
				sb.append("[").append(render((List) node.get("children"))).append("]");
			}
		}
		return sb.toString();
	}

	static Map first(List nodes) {
		return (Map) nodes.get(0);
	}

	static Map child(Map node, int i) {
		return (Map) ((List) node.get("children")).get(i);
	}

	@Test
	public void orgTrees() throws Exception {
		tree(301);
		// the depth lookup caches a tree without beans, which a tree with beans must not reuse
		assertEquals(7, OrgService.getAllOrgTreeDeep(301, 0, 0, conn).size());
		assertEquals(root, ((OrgModeBean) first(OrgService.getAllTree(301, 0, false, null, conn)).get("bean")).getOrgNo());
		List all = OrgService.getAllTree(301, true, null, conn);
		assertEquals("R[D[Q],P[PS,PM],E]", render(all));
		Map d = child(first(all), 0);
		// Branches carry no leaf key, and leaves carry the string "true", not a Boolean.
		assertNull(d.get("leaf"));
		assertEquals(Boolean.FALSE, d.get("checked"));
		assertEquals("true", child(d, 0).get("leaf"));
		assertEquals(q, ((OrgModeBean) child(d, 0).get("bean")).getOrgNo());

		// The extra false drops the bean and checked entries.
		List plain = OrgService.getAllTree(301, false, null, conn, false);
		assertEquals("R[D[Q],P[PS,PM],E]", render(plain));
		assertNull(child(first(plain), 0).get("bean"));
		assertNull(child(first(plain), 0).get("checked"));

		// a dimension keeps type-30 containers of other dimensions while they have children, and
		// drops type-30 leaves
		assertEquals("R[D[],P[PS,PM]]", render(OrgService.getAllTree(301, 1, false, null, conn)));
		assertEquals("R[E]", render(OrgService.getAllTree(301, 2, false, null, conn, false)));
		assertEquals("D[Q]", render(OrgService.getTreeByOrgNo(301, dept, false, null, conn)));
		assertEquals("P[PS,PM]", render(OrgService.getDimTreeByOrgNo(301, proj, 1, false, null, conn)));

		// only type-30 leaves stay in the project tree; P keeps no children and becomes a leaf
		List ctree = OrgService.getAllCTree(301, 0, 0, false, null, conn, false, true);
		assertEquals("R[D[Q],P]", render(ctree));
		assertEquals("true", child(first(ctree), 1).get("leaf"));
		assertNull(child(first(OrgService.getAllCTree(301, 0, 0, false, null, conn, false, false)), 1).get("leaf"));
		// pid is a Long holding the parent's org number.
		assertEquals((long) root, child(first(ctree), 0).get("pid"));

		// leaves must match the ",a,b" category list; branches stay
		assertEquals("R[D[],P[PS]]", render(OrgService.getAllTreeByC(301, 0, 0, false, null, conn, false, ",5")));
		// Here Q is lost to the dimension filter, so D keeps no children list and renders bare. PM
		// matches category 3 and is marked usable while its parent is not, and the final false
		// suppresses the leaf flag that the shorter call sets.
		List byC = OrgService.getAllTreeByC(301, 0, 1, false, null, conn, false, ",3,7", false);
		assertEquals("R[D,P[PM]]", render(byC));
		Map p = child(first(byC), 1);
		assertNull(p.get("usable"));
		assertEquals("true", child(p, 0).get("usable"));
		assertNull(child(p, 0).get("leaf"));
		byC = OrgService.getAllTreeByC(301, 0, 1, false, null, conn, false, ",3,7");
		assertEquals("true", child(child(first(byC), 1), 0).get("leaf"));

		// The checked form gives the dimension-1 shape with checked set to false on leaves, and
		// its boolean decides whether leaves get the leaf flag.
		List ab = OrgService.getAllTreeABCheck(301, 1, true, conn);
		assertEquals("R[D[],P[PS,PM]]", render(ab));
		assertEquals(Boolean.FALSE, child(child(first(ab), 1), 0).get("checked"));
		assertEquals("true", child(child(first(ab), 1), 0).get("leaf"));
		assertNull(child(child(first(OrgService.getAllTreeABCheck(301, 1, false, conn)), 1), 0).get("leaf"));

		Map deep = OrgService.getAllOrgTreeDeep(301, 0, 0, conn);
		assertEquals(7, deep.size());
		// Depth is keyed by the org number as a string and counts from 0 at the root, so Q under D
		// and PM under P both sit at 2.
		assertEquals(0, deep.get("" + root));
		assertEquals(1, deep.get("" + proj));
		assertEquals(2, deep.get("" + mgr));
		assertEquals(2, deep.get("" + q));
	}

	@Test
	public void filteredTrees() throws Exception {
		tree(302);
		exec("insert into tab_data_auths values ('boss', 2, 5, 302, 3, '" + root + "', 0)");
		final List<Object> seen = new ArrayList<Object>();
		// Records every node the helper is asked to accredit.
		TreeHelper helper = new TreeHelper() {
			public void accreditation(Map node) {
				seen.add(node.get("id"));
			}
		};
		assertEquals("R[D[Q],P[PS,PM],E]", render(OrgService.getAllTree(302, 0, false, null, conn)));
		// a rejected node is replaced by its children
		AuthTreeFilter filter = new AuthTreeFilter(root + "," + staff + "," + q);
		// D, P and E are rejected: D gives way to Q and P to PS, while PM and E have no admitted
		// descendant and vanish. The helper still sees all 7 nodes, rejected ones included.
		assertEquals("R[Q,PS]", render(OrgTreeService.getAllTree(302, 0, filter, helper, conn)));
		assertEquals(7, seen.size());
		// the filtered tree is neither read from nor left in the shared cache
		assertEquals("R[D[Q],P[PS,PM],E]", render(OrgService.getAllTree(302, 0, false, null, conn)));

		// With the root rejected, its admitted children D and P become the top level. PS and PM
		// are not type-30 leaves, so the project tree drops them under P.
		assertEquals("D[Q],P", render(OrgTreeService.getAllCTree(302, 0, new AuthTreeFilter(dept + "," + q + "," + proj), null, conn)));
		assertEquals("R[D[Q],P]", render(OrgService.getAllCTree(302, 0, 0, false, null, conn, true, true)));

		List auths = DataAuthsService.getAuthsPaths("boss", 5, "302", "0", conn);
		// An "all" grant passes every node, so the filtered project tree below equals the
		// unfiltered one above.
		assertEquals("all", auths.get(0));
		assertEquals("R[D[Q],P]", render(OrgTreeService.getAllCTree(302, 0, new AuthTreePathsFilter(auths), null, conn)));
		assertTrue(new AuthTreeFilter("all").filter(OrgService.getBean(e, conn)));
		assertFalse(new AuthTreeFilter("-1").filter(OrgService.getBean(e, conn)));
		// a grant of one org with a one-digit number
		assertTrue(new AuthTreeFilter("5").filter(Collections.singletonMap("org_no", "5")));
	}
}
