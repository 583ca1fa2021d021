/*
 * Checks ProjectReport against rows seeded before each test into the monthly project report table.
 * It covers sums of the item values over a month range, per-month counts, quarter and year counts,
 * filters by org, project parent, pay type and project type, and refusal of malformed ranges or
 * lists. The optional months map passed in is filled per month and keeps adding up across calls.
 */
package com.cyveno.forom.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyveno.fopub.pager.ResultMap;

import java.math.BigDecimal;

import org.springframework.dao.DataAccessException;

import org.junit.Before;
import org.junit.Test;

/**
 * The project report over tab_expac_project_mreport.
 */
public class ProjectReportTest extends DbTestCase {
	ProjectReport report = new ProjectReport();

	@Before
	public void rows() throws Exception {
		// Project 5564 has rows in months 1, 4 and 8. Only the first two fall inside the
		// 200901–200907 range used below, yet the month-8 count still reaches the quarter and year
		// totals.
		row(200901, "amount=100, cost=40", 3, 1, 20, 5564);
		// Braces around the item list are accepted too: this row adds 50 to amount and 10 to cost.
		row(200904, "{amount=50, cost=10}", 2, 1, 21, 5564);
		row(200908, "amount=5", 4, 1, 20, 5564);
		row(200902, "amount=70", 1, 2, 22, 5558);
	}

	/**
	 * Every row gets the fixed item list 'amount,cost' and the constants 50 and 9, which filters()
	 * queries as Project_PID 50 and Org_no 9.
	 */
	void row(int months, String items, int mcounts, int payType, int projectType, int projectNo) throws Exception {
		exec("insert into tab_expac_project_mreport values (" + months + ", '" + items + "', " + mcounts
				+ ", 'amount,cost', " + payType + ", " + projectType + ", 50, 9, " + projectNo + ")");
	}

	static void has(ResultMap map, String key, int value) {
		assertEquals(key, new BigDecimal(value), map.getBigNumber(key));
	}

	@Test
	public void sumsMonthsQuartersAndYear() throws Exception {
		ResultMap months = new ResultMap();
		// Amount is 150 = 100 + 50 and cost is 50 = 40 + 10. The quarter and year counts also take
		// the month-8 row (3 + 2 + 4 = 9), although it lies past the end month.
		ResultMap ret = report.getProjectReport(ProjectReport.Project_No, 5564, 200901, 200907, -1, "", conn, months);
		has(ret, "amount", 150);
		has(ret, "cost", 50);
		has(ret, "01_mcount", 3);
		has(ret, "04_mcount", 2);
		has(ret, "1_qr", 3);
		has(ret, "2_qr", 2);
		has(ret, "3_qr", 4);
		has(ret, "yearc", 9);
		// The eight keys are the two items, two month counts, three quarters and yearc, so quarter
		// 4 and month 8 get no key.
		assertEquals(8, ret.size());
		has((ResultMap) months.get("01"), "amount", 100);
		has((ResultMap) months.get("04"), "cost", 10);

		// the monthly totals and counts of a second report add into the same map
		row(200901, "amount=1", 2, 2, 22, 5558);
		report.getProjectReport(ProjectReport.Project_No, 5558, 200901, 200907, -1, null, conn, months);
		has((ResultMap) months.get("02"), "amount", 70);
		// Month 01 now holds 100 from project 5564 plus 1 from 5558, and its count is 3 + 2.
		has((ResultMap) months.get("01"), "amount", 101);
		has((ResultMap) months.get("01"), "01_mcount", 5);
		assertEquals(3, months.size());
		report.getProjectReportIn(ProjectReport.Project_No, "5558", 200901, 200907, -1, null, conn, months);
		// The In variant adds the same counts again, 5 + 2.
		has((ResultMap) months.get("01"), "01_mcount", 7);

		// A one-month range still reports the whole year's count.
		ResultMap single = report.getProjectReport(ProjectReport.Project_No, 5564, 200904, 200904, -1, null, conn, null);
		has(single, "amount", 50);
		has(single, "2_qr", 2);
		has(single, "yearc", 9);
		// a single month that does not open its quarter
		has(report.getProjectReport(ProjectReport.Project_No, 5564, 200908, 200908, -1, null, conn, null), "3_qr", 4);
	}

	@Test
	public void filters() throws Exception {
		// Pay type 2 leaves only the 200902 row of project 5558.
		ResultMap paid = report.getProjectReport(ProjectReport.Org_no, 9, 200901, 200907, 2, null, conn, null);
		has(paid, "amount", 70);
		has(paid, "yearc", 1);
		// Types 20 and 22 keep the 200901 and 200902 rows, and the list may contain spaces.
		ResultMap typed = report.getProjectReport(ProjectReport.Project_PID, 50, 200901, 200907, -1, "20, 22", conn, null);
		has(typed, "amount", 170);
		has(typed, "cost", 40);
		ResultMap in = report.getProjectReportIn(ProjectReport.Project_No, "5564,5558", 200901, 200907, -1, null, conn, null);
		has(in, "amount", 220);
		// yearc 10 is 9 from 5564 plus 1 from 5558.
		has(in, "yearc", 10);
		has(report.getProjectReportIn(ProjectReport.Org_no, "9", 200901, 200907, 1, "21", conn, null), "amount", 50);
	}

	@Test
	public void badArgumentsAreRefused() throws Exception {
		// Case 0 reverses the month range, case 1 puts a parenthesis into the project-type list,
		// and case 2 puts one into the number list. Each must throw DataAccessException with the
		// refusal prefix. fail raises an AssertionError, which this catch does not take, so a call
		// that returns normally fails the test.
		for (int i = 0; i < 3; i++) {
			try {
				if (i == 0) {
					report.getProjectReport(ProjectReport.Project_No, 5564, 200907, 200901, -1, null, conn, null);
				} else if (i == 1) {
					report.getProjectReport(ProjectReport.Project_No, 5564, 200901, 200907, -1, "20) or (1=1", conn, null);
				} else {
					report.getProjectReportIn(ProjectReport.Project_No, "5564) or (1=1", 200901, 200907, -1, null, conn, null);
				}
				fail("case " + i);
			} catch (DataAccessException ex) {
				assertTrue(ex.getMessage(), ex.getMessage().startsWith("参数不正确！"));
			}
		}
	}
}
