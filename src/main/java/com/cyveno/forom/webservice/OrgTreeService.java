/*
 * Builds org trees through a new, uncached TreeDAO for each call, after the caller's filter and
 * helper are set on it. Neither method shows checkboxes or uses a date. main shows a filter built
 * from member auths.
 */
package com.cyveno.forom.webservice;

import com.cyveno.forom.webservice.impl.TreeDAO;
import com.cyveno.forom.webservice.mode.AuthTreeFilter;
import com.cyveno.forom.webservice.mode.TreeFilter;
import com.cyveno.forom.webservice.mode.TreeHelper;
import com.cyveno.pub.base.FLException;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * @description 功能：组织机构树: 可方便的对org_tmp临时表中的进行过滤
 */

public class OrgTreeService {

	/*
	 * 查询所有组织结构树，使用传入的过滤器和辅助类 参数： domainNo:域编号
	 * dimNo:维度编号 treeFilter:过滤器 treeHelper:辅助类 connection:数据库连接
	 * 说明： 返回的ArrayList中，每个对象为一个HashMap; HashMap格式：id = 111 , text =
	 * "方向建设",checked=FALSE
	 */
	public static ArrayList getAllTree(int domainNo, int dimNo,
			TreeFilter treeFilter, TreeHelper treeHelper, Connection connection)
			throws FLException {
		TreeDAO treeDao = new TreeDAO();
		// Caching is turned off and the filter and helper are set on this private DAO before the
		// query, so they affect only this call.
		treeDao.setCache(false);
		treeDao.setTreeFilter(treeFilter);
		treeDao.setTreeHelper(treeHelper);
		return treeDao.getAllTree(domainNo, dimNo, false, null, connection);
	}

	public static ArrayList getAllCTree(int domainNo, int dimNo,
			TreeFilter treeFilter, TreeHelper treeHelper, Connection connection)
			throws FLException {
		TreeDAO treeDao = new TreeDAO();
		treeDao.setCache(false);
		treeDao.setTreeFilter(treeFilter);
		treeDao.setTreeHelper(treeHelper);
		// Passes org number 0, isBean true and isLeaf true.
		return treeDao.getAllCTree(domainNo, 0, dimNo, false, null, connection,
				true, true);
	}

	public static void main(String[] args) {
		try {
			String empAcct = "demo_user";
			int modelNo = 32101;
			String domainNo = "100";
			// The connection is left null here, and the same value is given to both calls.
			Connection conn  = null;
			String auths = DataAuthsService.getMemberAuths(
					empAcct, modelNo, domainNo, conn);
			// The auths String from DataAuthsService becomes the tree filter.
			AuthTreeFilter treeFilter = new AuthTreeFilter(auths);
			getAllCTree(100, 0, treeFilter, null, conn);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
