/*
 * Builds organisation trees as nested lists of maps from the parent/child lists that OrgTreeCache
 * returns. The maps use the keys "id" and "text", plus, depending on the builder, "children",
 * "leaf", "checked", "bean", "pid", "pname" and "usable". Each public getter builds one root node,
 * either the domain root or a given org, and fills its children with a recursive private builder
 * chosen by whether a dimension or a category is given. The optional TreeHelper then runs on each
 * node, and the optional TreeFilter can drop a node while lifting its children into the list
 * above. When caching is on, finished lists are stored in CacheMgr under a key built from the
 * arguments, and getAllOrgTreeDeep turns one such tree into a map of node depths.
 */
package com.cyveno.forom.webservice.impl;

import com.cyveno.forom.webservice.CacheMgr;
import com.cyveno.forom.webservice.mode.OrgModeBean;
import com.cyveno.forom.webservice.mode.TreeFilter;
import com.cyveno.forom.webservice.mode.TreeHelper;
import com.cyveno.pub.base.FLException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeDAO {

	/**
	 * Optional; when null, every built node is kept. When set, a node it rejects is removed, but
	 * its "children" list, if present, is spliced into the list the node would have joined.
	 */
	private TreeFilter treeFilter = null;

	/**
	 * Optional hook called with each node map after its keys are filled and before filtering, so
	 * it also runs on nodes that are later hidden or removed by the filter.
	 */
	private TreeHelper treeHelper = null;

	/**
	 * On by default; when false, no public getter reads or writes CacheMgr, and every call
	 * rebuilds the tree from OrgTreeCache.
	 */
	private boolean isCache = true;

	public void setCache(boolean isCache) {
		this.isCache = isCache;
	}

	public void setTreeFilter(TreeFilter treeFilter) {
		this.treeFilter = treeFilter;
	}

	public void setTreeHelper(TreeHelper treeHelper) {
		this.treeHelper = treeHelper;
	}

	/**
	 * Whole tree from the domain root with no dimension limit and beans attached; orgNo 0 is what
	 * selects the root.
	 */
	public ArrayList getAllTree(int domainNo, boolean ischecked, Timestamp date, Connection connection)
			throws FLException {
		return getAllTree(domainNo, 0, 0, ischecked, date, connection, true);
	}

	/**
	 * Tree from the domain root limited to dimNo; a dimNo of 0 or less behaves like the overload
	 * above.
	 */
	public ArrayList getAllTree(int domainNo, int dimNo, boolean ischecked, Timestamp date, Connection connection)
			throws FLException {
		return getAllTree(domainNo, 0, dimNo, ischecked, date, connection, true);
	}

	/**
	 * Subtree rooted at orgNo across all dimensions; an orgNo of 0 falls back to the domain root.
	 */
	public ArrayList getTreeByOrgNo(int domainNo, int orgNo, boolean ischecked, Timestamp date, Connection connection)
			throws FLException {
		return getAllTree(domainNo, orgNo, 0, ischecked, date, connection, true);
	}

	/**
	 * Builds the tree without beans or checkboxes, and with a null date, so it has its own cache
	 * key. It then maps each node id, as a string, to its depth. Depth 0 is the top level of the
	 * returned list, so if the filter rejects the root, its children sit at 0. Example: root 1
	 * with child 5, whose child is 9, gives {"1":0,"5":1,"9":2}.
	 */
	public Map getAllOrgTreeDeep(int domainNo, int orgNo, int dimNo, Connection connection) throws FLException {
		Map<String, Integer> deeps = new HashMap<String, Integer>();
		ArrayList rets = getAllTree(domainNo, orgNo, dimNo, false, null, connection, false);
		// 遍历所有机构 打上深度标记
		deepTree(rets, deeps, 0);
		return deeps;
	}

	/**
	 * Depth-first walk that records every map's depth and recurses into "children" with dep + 1.
	 * Both branches store the same entry and differ only in recursing. An id seen twice keeps the
	 * depth of its last visit.
	 */
	private void deepTree(ArrayList tree, Map<String, Integer> orgs, int dep) throws FLException {
		if (tree == null || tree.size() <= 0) {
			return;
		}
		for (int i = 0; i < tree.size(); i++) {
			Map<String, Object> beans = (HashMap) tree.get(i);
			if (beans.get("children") == null) { // 叶子
				orgs.put(beans.get("id") + "", dep);
			} else if (beans.get("children") != null) {
				orgs.put(beans.get("id") + "", dep);
				deepTree((ArrayList) beans.get("children"), orgs, dep + 1);
			}
		}

	}

	/**
	 * Main builder: orgNo 0 means the domain root, and dimNo 0 or less means every child is kept.
	 * ischecked adds "checked"=false to descendants, and isBean attaches each OrgModeBean under
	 * "bean". Returns a one-element list holding the root map, or the root's children when the
	 * filter rejects the root.
	 */
	public ArrayList getAllTree(int domainNo, int orgNo, int dimNo, boolean ischecked, Timestamp date,
			Connection connection, boolean isBean) throws FLException {
		// 以域Id为缓存key。
		// The date does not take part in the cache key.
		// The key has no separator between dimNo and ischecked, for example "OAT_1_0_3truetrue".
		String key = "OAT_" + domainNo + "_" + orgNo + "_" + dimNo + ischecked + isBean;
		ArrayList treeList = new ArrayList();
		if (isCache) {
			Object obj = CacheMgr.get(key);
			if (obj != null) {
				treeList = (ArrayList) obj;
				// Only a non-empty cached list is returned, so an empty result is rebuilt on every
				// call. The key omits date, so calls that differ only in it share one cached list.
				if (treeList.size() > 0) {
					return treeList;
				}
			}
		}

		OrgModeBean parent = new OrgModeBean();
		// The freshly created bean is always replaced by one of the two lookups; a zero orgNo is
		// the signal to start at the root.
		if (orgNo != 0) {
			parent = OrgTreeCache.getBean(domainNo, orgNo, connection);
		} else {
			parent = OrgTreeCache.getRootOrg(domainNo, connection);
		}
		Map beans = new HashMap();
		beans.put("id", parent.getOrgNo());
		beans.put("text", parent.getOrgName());
		if (isBean) {
			beans.put("bean", parent);
		}
		// getCt keeps every descendant, while getCtByDim keeps only nodes of this dimension or of
		// type number 30. The root itself is never tested against dimNo.
		if (dimNo <= 0) {
			beans.put("children", getCt((int) parent.getOrgNo(), domainNo, ischecked, isBean, connection));
		} else {
			beans.put("children", getCtByDim(dimNo, (int) parent.getOrgNo(), domainNo, ischecked, isBean, connection));
		}
		if (treeHelper != null) {
			treeHelper.accreditation(beans);
		}
		// The root gets no "leaf" or "checked" entries, unlike its descendants. Because both
		// builders always return a list, the root always carries "children", possibly empty.
		if (treeFilter != null) {
			if (treeFilter.filter(parent)) {
				treeList.add(beans);
			} else {
				if (beans.get("children") != null) {
					treeList.addAll((ArrayList) beans.get("children"));
				}
			}
		} else {
			treeList.add(beans);
		}
		// The list cached here is the same object returned to this caller.
		if (isCache) {
			CacheMgr.put(key, treeList);
		}
		return treeList;
	}

	/**
	 * 加载全部机构树,含业务节点A和B---菜单发布
	 */
	public ArrayList getAllTreeABCheck(int domainNo, int dimNo, boolean isLeaf, Connection connection)
			throws FLException {
		/* 以域Id为缓存key。 */
		String key = "OATAB_" + domainNo + "_" + dimNo + isLeaf;
		// Always starts at the domain root, never attaches beans, and keys the cache only on
		// domain, dimension and isLeaf; for example, domain 2, dimNo 0 and isLeaf true give
		// "OATAB_2_0true".
		ArrayList treeList = new ArrayList();
		Object obj = isCache ? CacheMgr.get(key) : null;
		if (obj != null) {
			treeList = (ArrayList) obj;
			if (treeList.size() > 0) {
				return treeList;
			}
		}
		OrgModeBean parent = new OrgModeBean();
		parent = OrgTreeCache.getRootOrg(domainNo, connection);
		Map beans = new HashMap();
		beans.put("id", parent.getOrgNo());
		beans.put("text", parent.getOrgName());
		// Unlike getAllTree, a dimNo of 0 or less still goes through getCtABByDim, which then
		// accepts every child.
		beans.put("children", getCtABByDim(dimNo, (int) parent.getOrgNo(), domainNo, isLeaf, connection));
		if (this.treeHelper != null) {
			this.treeHelper.accreditation(beans);
		}
		if (this.treeFilter != null) {
			if (this.treeFilter.filter(parent)) {
				treeList.add(beans);
			} else if (beans.get("children") != null) {
				treeList.addAll((ArrayList) beans.get("children"));
			}
		} else {
			treeList.add(beans);
		}
		/* 加入缓存 */
		if (isCache) {
			CacheMgr.put(key, treeList);
		}
		return treeList;
	}

	/**
	 * 加载全部机构树,含业务节点A和B---菜单发布
	 */
	private ArrayList getCtABByDim(int dimNo, int orgNo, int domainNo, boolean isLeaf, Connection connection)
			throws FLException {
		// Builds the child maps of orgNo. A child is kept when dimNo is 0 or less, when its
		// dimension matches, or when its type number is 30. A child that fails this test is
		// skipped together with its whole subtree.
		ArrayList subList = new ArrayList();
		ArrayList list = null;
		list = OrgTreeCache.getAllSubOrg(domainNo, orgNo, connection);
		if (list == null || list.size() <= 0) {
			return subList;
		}
		OrgModeBean bean = null;
		for (int i = 0; i < list.size(); i++) {
			bean = (OrgModeBean) list.get(i);
			if (dimNo <= 0 || bean.getDimNo() == dimNo || bean.getTypeno() == 30) {
				Map beans = new HashMap();
				beans.put("id", bean.getOrgNo());
				beans.put("text", bean.getOrgName());
				// sub is used only for its size to choose leaf or branch; for a branch, the
				// recursion fetches the same sub-organisations again.
				ArrayList sub = OrgTreeCache.getAllSubOrg(domainNo, (int) bean.getOrgNo(), connection);

				if (sub.size() == 0) { // 算叶子
					beans.put("leaf", "true");
					// Leaves other than type 30 always get "checked"=false here, since this
					// builder has no ischecked switch.
					if (bean.getTypeno() != 30) {
						beans.put("checked", Boolean.valueOf("false"));
					}
				} else {// 算分支
					beans.put("children",
							getCtABByDim(dimNo, (int) bean.getOrgNo(), domainNo, isLeaf, connection));
				}
				// Type 30 nodes are shown only when they ended as branches whose recursive result
				// is non-empty. The second test alone already hides type 30 leaves, because leaves
				// get no "children" entry.
				boolean isShow = true;
				if (bean.getTypeno() == 30) {
					if ("true".equals(beans.get("leaf"))) {
						isShow = false;
					}
				}
				if (bean.getTypeno() == 30) {
					if (beans.get("children") == null || ((ArrayList) beans.get("children")).size() <= 0) {
						isShow = false;
					}
				}

				// With isLeaf false, the "leaf" marker is dropped from the output after it has
				// served the visibility test above.
				if (isLeaf == false) {
					beans.remove("leaf");
				}
				if (treeHelper != null) {
					treeHelper.accreditation(beans);
				}
				// A hidden node is dropped together with its whole subtree, whereas a node
				// rejected by the filter hands its children up to this level.
				if (isShow) {
					if (treeFilter != null) {
						if (treeFilter.filter(bean)) {
							subList.add(beans);
						} else {
							if (beans.get("children") != null) {
								subList.addAll((ArrayList) beans.get("children"));
							}
						}
					} else {
						subList.add(beans);
					}
				}
			}
		}
		return subList;
	}

	/**
	 * Same walk as getCtABByDim, but a dimNo of 0 or less is not relaxed here, beans may be
	 * attached, and "checked" follows ischecked. Hidden type 30 nodes still pass through
	 * treeHelper.
	 */
	private ArrayList getCtByDim(int dimNo, int orgNo, int domainNo, boolean ischecked, boolean isBean,
			Connection connection) throws FLException {
		ArrayList subList = new ArrayList();
		ArrayList list = null;
		list = OrgTreeCache.getAllSubOrg(domainNo, orgNo, connection);
		if (list == null || list.size() <= 0) {
			return subList;
		}
		OrgModeBean bean = null;
		for (int i = 0; i < list.size(); i++) {
			bean = (OrgModeBean) list.get(i);
			if (bean.getDimNo() == dimNo || bean.getTypeno() == 30) {
				Map beans = new HashMap();
				beans.put("id", bean.getOrgNo());
				beans.put("text", bean.getOrgName());
				if (isBean) {
					beans.put("bean", bean);
				}
				ArrayList sub = OrgTreeCache.getAllSubOrg(domainNo, (int) bean.getOrgNo(), connection);
				if (sub.size() == 0) { // 算叶子
					beans.put("leaf", "true");
				} else {// 算分支
					beans.put("children", getCtByDim(dimNo, (int) bean.getOrgNo(), domainNo, ischecked, isBean, connection));
				}
				// Set on leaves and branches alike, unlike getCtABByDim, which marks only leaves.
				if (ischecked) {
					beans.put("checked", Boolean.valueOf("false"));
				}
				// Type 30 nodes act only as containers and appear only when at least one
				// descendant survived below them. Example: a type 30 node whose two children both
				// belong to another dimension gets an empty "children" list and is hidden.
				boolean isShow = true;
				if (bean.getTypeno() == 30) {
					if ("true".equals(beans.get("leaf"))) {
						isShow = false;
					}
				}
				if (bean.getTypeno() == 30) {
					if (beans.get("children") == null || ((ArrayList) beans.get("children")).size() <= 0) {
						isShow = false;
					}
				}
				if (treeHelper != null) {
					treeHelper.accreditation(beans);
				}
				if (isShow) {
					if (treeFilter != null) {
						if (treeFilter.filter(bean)) {
							subList.add(beans);
						} else {
							if (beans.get("children") != null) {
								subList.addAll((ArrayList) beans.get("children"));
							}
						}
					} else {
						subList.add(beans);
					}
				}
			}
		}
		return subList;
	}

	/**
	 * Unrestricted walk in which every child becomes a map. A child with no sub-organisations gets
	 * "leaf"="true"; otherwise it gets a "children" list from recursion, which may be empty when
	 * the filter rejects leaves below. Here, only the filter can remove a node.
	 */
	private ArrayList getCt(int orgNo, int domainNo, boolean ischecked, boolean isBean, Connection connection)
			throws FLException {
		ArrayList subList = new ArrayList();
		ArrayList list = null;
		list = OrgTreeCache.getAllSubOrg(domainNo, orgNo, connection);
		if (list == null || list.size() <= 0) {
			return subList;
		}
		OrgModeBean bean = null;
		for (int i = 0; i < list.size(); i++) {
			bean = (OrgModeBean) list.get(i);
			Map beans = new HashMap();
			beans.put("id", bean.getOrgNo());
			beans.put("text", bean.getOrgName());
			if (isBean) {
				beans.put("bean", bean);
			}
			ArrayList sub = OrgTreeCache.getAllSubOrg(domainNo, (int) bean.getOrgNo(), connection);
			if (sub.size() == 0) { // 算叶子
				beans.put("leaf", "true");
			} else {// 算分支
				beans.put("children", getCt((int) bean.getOrgNo(), domainNo, ischecked, isBean, connection));
			}
			if (ischecked) {
				beans.put("checked", Boolean.valueOf("false"));
			}
			if (treeHelper != null) {
				treeHelper.accreditation(beans);
			}
			if (treeFilter != null) {
				if (treeFilter.filter(bean)) {
					subList.add(beans);
				} else {
					if (beans.get("children") != null) {
						subList.addAll((ArrayList) beans.get("children"));
					}
				}
			} else {
				subList.add(beans);
			}
		}
		return subList;
	}

	/**
	 * Appends value + "_" + order to the comma-separated entry stored under key and returns the
	 * same map. Example: starting from an empty map, a call with key "5", value "7" and order "2"
	 * stores "7_2"; a second call with "8" and "1" makes it "7_2,8_1".
	 */
	private static Map ct(HashMap<String, String> map, String pKey, String key, String value, String order) {
		// 如果有子节点@节点ID_节点order,节点ID_节点order
		// 获取当前节点下的子节点
		value = value + "_" + order;
		if (map.get(key) != null) {
			String temp = map.get(key);
			temp = temp + "," + value;
			map.put(key, temp);
		} else {
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Category variant with isLeaf true, so nodes without children carry "leaf"="true".
	 */
	public ArrayList getAllTreeByC(int domainNo, int orgNo, int dimNo, boolean ischecked, Timestamp date,
			Connection connection, boolean isBean, String category) throws FLException {
		return getAllTreeByC(domainNo, orgNo, dimNo, ischecked, date, connection, isBean, category, true);
	}

	/**
	 * Like getAllTree, but children also carry "pid" and "pname", leaves are filtered by category,
	 * and the key adds category and isLeaf. Example: domain 1, org 0, dim 0, unchecked, category
	 * ",A", no bean and leaf true give "OATC_1_0_0false,A_falsetrue".
	 */
	public ArrayList getAllTreeByC(int domainNo, int orgNo, int dimNo, boolean ischecked, Timestamp date,
			Connection connection, boolean isBean, String category, boolean isLeaf) throws FLException {
		ArrayList treeList = new ArrayList();
		/* 以域Id为缓存key。 */
		String key = "OATC_" + domainNo + "_" + orgNo + "_" + dimNo + ischecked + category + "_" + isBean + isLeaf;

		Object obj = isCache ? CacheMgr.get(key) : null;
		if (obj != null) {
			treeList = (ArrayList) obj;
			if (treeList.size() > 0) {
				return treeList;
			}
		}
		OrgModeBean parent = new OrgModeBean();
		if (orgNo != 0) {
			parent = OrgTreeCache.getBean(domainNo, orgNo, connection);
		} else {
			parent = OrgTreeCache.getRootOrg(domainNo, connection);
		}
		Map beans = new HashMap();
		beans.put("id", parent.getOrgNo());
		beans.put("text", parent.getOrgName());
		if (isBean) {
			beans.put("bean", parent);
		}
		if (dimNo <= 0) {
			beans.put("children", getCtC(parent, (int) parent.getOrgNo(), domainNo, ischecked, isBean, category, isLeaf,
					connection));
		} else {
			beans.put("children", getCtByDimC(parent, dimNo, (int) parent.getOrgNo(), domainNo, ischecked, isBean,
					category, isLeaf, connection));
		}

		// 没有子节点时作为叶子
		if (beans.get("children") == null || ((ArrayList) beans.get("children")).size() <= 0) {
			// A root whose builder returned nothing loses its "children" key and is marked as a
			// leaf only when isLeaf is set. This happens before the helper and the filter see the
			// root.
			if (isLeaf == true) {
				beans.put("leaf", "true");
			}
			beans.remove("children");
		}
		if (treeHelper != null) {
			treeHelper.accreditation(beans);
		}
		if (treeFilter != null) {
			if (treeFilter.filter(parent)) {
				treeList.add(beans);
			} else {
				// When the root is rejected and has no children, the returned list is empty, so it
				// is rebuilt on the next call even though it is cached.
				if (beans.get("children") != null && ((List) beans.get("children")).size() > 0) {
					treeList.addAll((ArrayList) beans.get("children"));
				}
			}
		} else {
			treeList.add(beans);
		}

		if (isCache) {
			CacheMgr.put(key, treeList);
		}
		return treeList;
	}

	/**
	 * 获取完整机构树
	 */
	public ArrayList getAllCTree(int domainNo, int orgNo, int dimNo, boolean ischecked, Timestamp date,
			Connection connection, boolean isBean, boolean isLeaf) throws FLException {
		// Same shape as getAllTreeByC without a category: dimNo 0 or less uses getCtree, otherwise
		// getCtreeDim. The "OATCT_" prefix keeps these lists apart from getAllTree's "OAT_"
		// entries.
		ArrayList treeList = new ArrayList();
		/* 以域Id为缓存key。 */
		String key = "OATCT_" + domainNo + "_" + orgNo + "_" + dimNo + ischecked + isBean + isLeaf;
		if (isCache) {
			Object obj = CacheMgr.get(key);
			if (obj != null) {
				treeList = (ArrayList) obj;
				if (treeList.size() > 0) {
					return treeList;
				}
			}
		}

		OrgModeBean parent = new OrgModeBean();
		if (orgNo != 0) {
			parent = OrgTreeCache.getBean(domainNo, orgNo, connection);
		} else {
			parent = OrgTreeCache.getRootOrg(domainNo, connection);
		}
		Map beans = new HashMap();
		beans.put("id", parent.getOrgNo());
		beans.put("text", parent.getOrgName());
		if (isBean) {
			beans.put("bean", parent);
		}
		if (dimNo <= 0) {
			beans.put("children", getCtree(parent, (int) parent.getOrgNo(), domainNo, ischecked, isBean, isLeaf,
					connection));
		} else {
			beans.put("children", getCtreeDim(parent, (int) parent.getOrgNo(), domainNo, dimNo, ischecked, isBean,
					isLeaf, connection));
		}

		// 没有子节点时作为叶子
		if (beans.get("children") == null || ((ArrayList) beans.get("children")).size() <= 0) {
			if (isLeaf == true) {
				beans.put("leaf", "true");
			}
			beans.remove("children");
		}
		if (treeHelper != null) {
			treeHelper.accreditation(beans);
		}
		if (treeFilter != null) {
			if (treeFilter.filter(parent)) {
				treeList.add(beans);
			} else {
				if (beans.get("children") != null && ((List) beans.get("children")).size() > 0) {
					treeList.addAll((ArrayList) beans.get("children"));
				}
			}
		} else {
			treeList.add(beans);
		}

		if (isCache) {
			CacheMgr.put(key, treeList);
		}
		return treeList;
	}

	/**
	 * 获取整颗组织机构树
	 */
	private ArrayList getCtree(OrgModeBean parent, int orgNo, int domainNo, boolean ischecked, boolean isBean,
			boolean isLeaf, Connection connection) throws FLException {
		// Recursive walk over every child that records the parent's id and name in "pid" and
		// "pname". Leaves are shown only when their type number is 30, the reverse of the
		// dimension builders. Branches are always kept.
		ArrayList subList = new ArrayList();
		ArrayList list = null;
		list = OrgTreeCache.getAllSubOrg(domainNo, orgNo, connection);
		if (list == null || list.size() <= 0) {
			return subList;
		}
		OrgModeBean bean = null;
		for (int i = 0; i < list.size(); i++) {
			bean = (OrgModeBean) list.get(i);
			Map beans = new HashMap();
			beans.put("id", bean.getOrgNo());
			beans.put("text", bean.getOrgName());
			if (isBean) {
				beans.put("bean", bean);
			}
			ArrayList sub = new ArrayList();
			boolean isShow = true;
			// parent is the node passed down, so when the filter rejects it and lifts its
			// children, their "pid" still names the rejected node.
			beans.put("pid", parent.getOrgNo());
			beans.put("pname", parent.getOrgName());
			sub = OrgTreeCache.getAllSubOrg(domainNo, (int) bean.getOrgNo(), connection);
			if (sub.size() <= 0) { // 算叶子
				if (bean.getTypeno() != 30) {
					isShow = false;
				}
				beans.put("leaf", "true");
			} else {// 算分支
				beans.put("children", getCtree(bean, (int) bean.getOrgNo(), domainNo, ischecked, isBean, isLeaf, connection));
			}
			if (ischecked) {
				beans.put("checked", Boolean.valueOf("false"));
			}
			// 没有子节点时作为叶子
			if (beans.get("children") == null || ((List) beans.get("children")).size() <= 0) {
				// A branch whose children were all hidden ends up looking like a leaf but stays
				// visible, because isShow was decided from sub, not from this list.
				beans.put("leaf", "true");
				beans.remove("children");
			}
			// With isLeaf false, no node keeps "leaf", including those converted just above.
			if (isLeaf == false) {
				beans.remove("leaf");
			}
			if (treeHelper != null) {
				treeHelper.accreditation(beans);
			}
			if (isShow) {
				if (treeFilter != null) {
					if (treeFilter.filter(bean)) {
						subList.add(beans);
					} else {
						if (beans.get("children") != null && ((List) beans.get("children")).size() > 0) {
							subList.addAll((ArrayList) beans.get("children"));
						}
					}
				} else {
					subList.add(beans);
				}
			}
		}
		return subList;
	}

	/**
	 * 获取整颗组织机构树
	 */
	private ArrayList getCtreeDim(OrgModeBean parent, int orgNo, int domainNo, int dimNo, boolean ischecked, boolean isBean,
			boolean isLeaf, Connection connection) throws FLException {
		// Dimension version of getCtree: only children whose dimension equals dimNo are visited,
		// with no type 30 exception on entry, and leaves still need type number 30 to be shown.
		// Unlike getCtree, a branch whose recursion returns nothing keeps an empty "children" list
		// instead of becoming a leaf.
		ArrayList subList = new ArrayList();
		ArrayList list = null;
		list = OrgTreeCache.getAllSubOrg(domainNo, orgNo, connection);
		if (list == null || list.size() <= 0) {
			return subList;
		}
		OrgModeBean bean = null;
		for (int i = 0; i < list.size(); i++) {
			bean = (OrgModeBean) list.get(i);
			if (bean.getDimNo() == dimNo) {
				Map beans = new HashMap();
				beans.put("id", bean.getOrgNo());
				beans.put("text", bean.getOrgName());
				if (isBean) {
					beans.put("bean", bean);
				}
				ArrayList sub = new ArrayList();
				boolean isShow = true;
				beans.put("pid", parent.getOrgNo());
				beans.put("pname", parent.getOrgName());
				sub = OrgTreeCache.getAllSubOrg(domainNo, (int) bean.getOrgNo(), connection);
				if (sub.size() == 0) { // 算叶子
					if (bean.getTypeno() != 30) {
						isShow = false;
					}
					beans.put("leaf", "true");
				} else {// 算分支
					beans.put("children", getCtreeDim(bean, (int) bean.getOrgNo(), domainNo, dimNo, ischecked, isBean,
							isLeaf, connection));
				}
				if (ischecked) {
					beans.put("checked", Boolean.valueOf("false"));
				}
				if (isLeaf == false) {
					beans.remove("leaf");
				}
				if (treeHelper != null) {
					treeHelper.accreditation(beans);
				}
				if (isShow) {
					if (treeFilter != null) {
						if (treeFilter.filter(bean)) {
							subList.add(beans);

						} else {
							if (beans.get("children") != null && ((List) beans.get("children")).size() > 0) {
								subList.addAll((ArrayList) beans.get("children"));
							}
						}
					} else {
						subList.add(beans);
					}
				}
			}
		}
		return subList;
	}

	/**
	 * Category version of getCtree with no type rule. Leaves are kept only when category is null
	 * or empty, or contains "," followed by the leaf's category, so each entry needs a leading
	 * comma. Example: ",A,B" keeps a leaf of category "B", while "A,B" hides a leaf of category
	 * "A". Branches are never tested against category.
	 */
	private ArrayList getCtC(OrgModeBean parent, int orgNo, int domainNo, boolean ischecked, boolean isBean,
			String category, boolean isLeaf, Connection connection) throws FLException {
		ArrayList subList = new ArrayList();
		ArrayList list = null;
		list = OrgTreeCache.getAllSubOrg(domainNo, orgNo, connection);
		if (list == null || list.size() <= 0) {
			return subList;
		}
		OrgModeBean bean = null;
		for (int i = 0; i < list.size(); i++) {
			bean = (OrgModeBean) list.get(i);
			Map beans = new HashMap();
			beans.put("id", bean.getOrgNo());
			beans.put("text", bean.getOrgName());
			if (isBean) {
				beans.put("bean", bean);
			}
			ArrayList sub = new ArrayList();
			boolean isShow = true;
			beans.put("pid", parent.getOrgNo());
			beans.put("pname", parent.getOrgName());
			sub = OrgTreeCache.getAllSubOrg(domainNo, (int) bean.getOrgNo(), connection);
			if (sub.size() == 0) { // 算叶子
				if (category != null && category.length() > 0) {
					if (!(category.indexOf("," + bean.getCategory()) != -1)) {
						isShow = false;
					}
				}
				beans.put("leaf", "true");
			} else {// 算分支
				beans.put("children", getCtC(bean, (int) bean.getOrgNo(), domainNo, ischecked, isBean, category,
						isLeaf, connection));
			}
			if (ischecked) {
				beans.put("checked", Boolean.valueOf("false"));
			}
			if (isLeaf == false) {
				beans.remove("leaf");
			}
			if (treeHelper != null) {
				treeHelper.accreditation(beans);
			}
			if (isShow) {
				if (treeFilter != null) {
					if (treeFilter.filter(bean)) {
						subList.add(beans);
					} else {
						if (beans.get("children") != null && ((List) beans.get("children")).size() > 0) {
							subList.addAll((ArrayList) beans.get("children"));
						}
					}
				} else {
					subList.add(beans);
				}
			}
		}
		return subList;
	}

	/**
	 * Combines the dimension and category rules. Children of dimNo or of type number 30 are
	 * visited, but only those of dimNo get "usable"="true". Type 30 leaves are always hidden, and
	 * a type 30 node of another dimension is shown only if something survived beneath it.
	 */
	private ArrayList getCtByDimC(OrgModeBean parent, int dimNo, int orgNo, int domainNo, boolean ischecked,
			boolean isBean, String category, boolean isLeaf, Connection connection) throws FLException {
		ArrayList subList = new ArrayList();
		ArrayList list = null;
		list = OrgTreeCache.getAllSubOrg(domainNo, orgNo, connection);
		if (list == null || list.size() <= 0) {
			return subList;
		}
		OrgModeBean bean = null;
		for (int i = 0; i < list.size(); i++) {
			bean = (OrgModeBean) list.get(i);
			if (bean.getDimNo() == dimNo || bean.getTypeno() == 30) {
				Map beans = new HashMap();
				beans.put("id", bean.getOrgNo());
				beans.put("text", bean.getOrgName());
				if (isBean) {
					beans.put("bean", bean);
				}
				ArrayList sub = new ArrayList();
				beans.put("pid", parent.getOrgNo());
				beans.put("pname", parent.getOrgName());
				boolean isShow = true;
				if (bean.getDimNo() == dimNo) {
					beans.put("usable", "true");
				}
				sub = OrgTreeCache.getAllSubOrg(domainNo, (int) bean.getOrgNo(), connection);
				if (sub.size() == 0) { // 算叶子
					// The category test applies to leaves of any type, but type 30 leaves are
					// hidden below regardless of the result.
					if (category != null && category.length() > 0) {
						if (!(category.indexOf("," + bean.getCategory()) != -1)) {
							isShow = false;
						}
					}
					beans.put("leaf", "true");
				} else {// 算分支
					beans.put("children", getCtByDimC(bean, dimNo, (int) bean.getOrgNo(), domainNo, ischecked, isBean,
							category, isLeaf, connection));
				}
				if (ischecked) {
					beans.put("checked", Boolean.valueOf("false"));
				}
				if (bean.getTypeno() == 30) {
					if ("true".equals(beans.get("leaf"))) {
						isShow = false;
					}
				}
				// A type 30 node that does match dimNo is kept even when no children survive, as
				// long as it had sub-organisations.
				if (bean.getTypeno() == 30 && bean.getDimNo() != dimNo) {
					if (beans.get("children") == null || ((ArrayList) beans.get("children")).size() <= 0) {
						isShow = false;
					}
				}
				// Runs after the visibility checks, so turning an empty branch into a leaf here
				// cannot hide it.
				if (beans.get("children") == null || ((ArrayList) beans.get("children")).size() <= 0) {
					beans.put("leaf", "true");
					beans.remove("children");
				}
				if (isLeaf == false) {
					beans.remove("leaf");
				}
				if (treeHelper != null) {
					treeHelper.accreditation(beans);
				}
				if (isShow) {
					if (treeFilter != null) {
						if (treeFilter.filter(bean)) {
							subList.add(beans);
						} else {
							if (beans.get("children") != null && ((List) beans.get("children")).size() > 0) {
								subList.addAll((ArrayList) beans.get("children"));
							}
						}
					} else {
						subList.add(beans);
					}
				}

			}
		}
		return subList;
	}
}
