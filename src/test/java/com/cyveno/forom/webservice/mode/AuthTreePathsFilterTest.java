/*
 * Tests AuthTreePathsFilter on node paths written as comma-led org chains. The grant list is a
 * flag followed by a list of open paths and a list of closed paths.
 */
package com.cyveno.forom.webservice.mode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AuthTreePathsFilterTest {

	static Map node(String paths) {
		Map map = new HashMap();
		map.put("paths", paths);
		return map;
	}

	/**
	 * Builds the grant list [flag, [open], [closed]].
	 */
	static AuthTreePathsFilter filter(String flag, String open, String closed) {
		List auth = new ArrayList();
		auth.add(flag);
		ArrayList all = new ArrayList();
		all.add(open);
		ArrayList only = new ArrayList();
		only.add(closed);
		auth.add(all);
		auth.add(only);
		return new AuthTreePathsFilter(auth);
	}

	@Test
	public void ancestorMarkedOneAdmitsDescendants() {
		// The open path ,5 admits itself and any path below it, while the closed path ,7 admits
		// only itself. Matching works on whole segments from the start, so ,6,5 and ,55 fail.
		AuthTreePathsFilter f = filter("limit", ",5", ",7");
		assertTrue(f.filter(node(",5,9,12")));
		assertTrue(f.filter(node(",5")));
		assertTrue(f.filter(node(",7")));
		assertFalse(f.filter(node(",7,8")));
		assertFalse(f.filter(node(",6,5")));
		assertFalse(f.filter(node(",55")));
		OrgHVModeBean bean = new OrgHVModeBean();
		bean.setPaths(",5,9");
		assertTrue(f.filter(bean));
	}

	@Test
	public void allPassesEverythingAndNoGrantNothing() {
		// The flag decides before any path is compared: "all" admits a path matching neither list,
		// and "-1" rejects one under the open path.
		assertTrue(filter("all", ",5", ",7").filter(node(",1,2")));
		assertFalse(filter("-1", ",5", ",7").filter(node(",5,9")));
	}
}
