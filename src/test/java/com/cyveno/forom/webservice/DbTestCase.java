package com.cyveno.forom.webservice;

import com.cyveno.forom.webservice.mode.EmpOrgRelModeBean;
import com.cyveno.forom.webservice.mode.OrgModeBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;

/**
 * Each test gets its own in-memory H2 in Oracle mode with the shipped schema. The caches are
 * static, so every test uses domain numbers of its own.
 */
public abstract class DbTestCase {
	public static final String URL_FLAGS = ";MODE=Oracle;NON_KEYWORDS=LIMIT,VALUE,GROUPS";
	protected Connection conn;

	@Before
	public void openDb() throws Exception {
		conn = DriverManager.getConnection("jdbc:h2:mem:t" + System.nanoTime() + URL_FLAGS
				+ ";INIT=RUNSCRIPT FROM 'classpath:schema.sql'", "sa", "");
	}

	@After
	public void closeDb() throws Exception {
		conn.close();
	}

	/** Adds an org through OrgService as a caller does and returns its number. */
	protected int org(String name, long root, long domain, long dim, long typeno, long category,
			long order, long limit) throws Exception {
		OrgModeBean bean = new OrgModeBean();
		bean.setOrgName(name);
		bean.setRoot(root);
		bean.setDomainNo(domain);
		bean.setDimNo(dim);
		bean.setTypeno(typeno);
		bean.setCategory(category);
		bean.setOrderNo(order);
		bean.setLimit(limit);
		bean.setOperator("tester");
		return Integer.parseInt(OrgService.addOrg(bean, conn));
	}

	protected EmpOrgRelModeBean rel(String emp, long orgNo, long domain, long container) {
		EmpOrgRelModeBean bean = new EmpOrgRelModeBean();
		bean.setMemberNo(emp);
		bean.setOrgNo(orgNo);
		bean.setDomainNo(domain);
		bean.setContainerNo(container);
		return bean;
	}

	protected void exec(String sql) throws Exception {
		Statement st = conn.createStatement();
		st.execute(sql);
		st.close();
	}

	protected String one(String sql) throws Exception {
		return DBTools.getString(sql, null, conn);
	}
}
