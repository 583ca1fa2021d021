/*
 * Static entry point for organization data: most methods first pass the caller's connection to
 * baseCheck, then hand the call to a DAO or helper and return its result unchanged. Bean lookups
 * go to one shared OrgDAO, lookups that return HashMap rows go to OrgBeanBySql, and the cached
 * lookup goes to OrgTreeCache. Tree queries build a new TreeDAO for each call, and writes build a
 * new OrgDAO or EmpOrgDAO for each call. The caller owns the connection, and no code here opens,
 * commits or closes it. getEmpOrgMgrNo is the only method that combines results, joining each of
 * an employee's orgs to its manager.
 */
package com.cyveno.forom.webservice;

import com.cyveno.forom.webservice.impl.EmpOrgDAO;
import com.cyveno.forom.webservice.impl.OrgBeanByHttp;
import com.cyveno.forom.webservice.impl.OrgBeanBySql;
import com.cyveno.forom.webservice.impl.OrgDAO;
import com.cyveno.forom.webservice.impl.OrgTreeCache;
import com.cyveno.forom.webservice.impl.TreeDAO;
import com.cyveno.forom.webservice.mode.EmpOrgRelModeBean;
import com.cyveno.forom.webservice.mode.OrgModeBean;
import com.cyveno.pub.base.AppException;
import com.cyveno.pub.base.FLException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * [组织机构Service] 负责提供组织机构的所有服务管理
 */
public class OrgService
{
    /**
     * One instance is shared by every caller of the bean, leader and manager lookups and by
     * getOrgByCategory. The write methods below do not use it and build their own OrgDAO for each
     * call.
     */
    private static OrgDAO orgDao = new OrgDAO();

    /**
     * Serves every lookup that returns HashMap rows (root, sub, parent and employee-org queries),
     * and also serves getEmpMgrOrg.
     */
    private static OrgBeanBySql orgBeanBySql = new OrgBeanBySql();

    /**
     * Used only by reload.
     */
    private static OrgBeanByHttp orgBeanByHttp = new OrgBeanByHttp();

    public static OrgModeBean getBean(int orgNo, Connection conn)
            throws AppException
    {
        // Rejects a null connection with AppException before the shared DAO is reached.
        baseCheck(conn);
        return orgDao.getBean(orgNo, conn);

    }

    /**
     * Goes through OrgTreeCache with the domain number, not through the shared orgDao that
     * getBean uses.
     */
    public static OrgModeBean getCahceBean(int domainNo, int orgNo,
                                           Connection conn) throws AppException
    {
        baseCheck(conn);
        return OrgTreeCache.getBean(domainNo, orgNo, conn);
    }

    public static OrgModeBean getBean(int orgNo, Connection conn,
                                      boolean getLeader) throws AppException
    {
        baseCheck(conn);
        // getLeader is forwarded unchanged to the DAO's three-argument getBean, while the
        // two-argument overload above calls the DAO's two-argument form.
        return orgDao.getBean(orgNo, conn, getLeader);

    }

    /**
     * 获得组织机构负责人 参数：orgNo 组织机构编号 conn 数据库链接
     */
    public static OrgModeBean getOrgLeader(int orgNo, Connection conn)
            throws AppException
    {
        baseCheck(conn);
        return orgDao.getOrgLeader(orgNo, conn);
    }

    public static ArrayList<OrgModeBean> getOrgByCategory(int category,
                                                          int domainNo,
                                                          Connection conn)
            throws AppException
    {

        // Category and domain number are passed to the shared DAO in the same order.
        return orgDao.getOrgByCategory(category, domainNo, conn);
    }

    /**
     * 根据组织机构编号+项目类型获取组织机构经理。 orgNo 组织机构编号 dimNo 项目类型 conn 数据库链接
     */
    public static OrgModeBean getOrgLeader(int orgNo, int dimNo, Connection conn)
            throws AppException
    {
        baseCheck(conn);
        // dimNo is passed to the DAO's three-argument getOrgLeader, a separate method from the
        // two-argument lookup above.
        return orgDao.getOrgLeader(orgNo, dimNo, conn);
    }

    public static OrgModeBean getOrgMgr(int orgNo, Connection conn)
            throws AppException
    {
        baseCheck(conn);
        // Goes to the DAO's manager lookup, which getEmpOrgMgrNo also uses for each org.
        return orgDao.getOrgMgr(orgNo, conn);
    }

    public static ArrayList<HashMap<String, String>> getEmpMgrOrg(String empNo,
                                                                  String tableName,
                                                                  String domainNo,
                                                                  String dimNo,
                                                                  Connection conn)
            throws AppException
    {
        baseCheck(conn);
        // All four keys arrive as Strings and are forwarded without parsing, so the SQL helper
        // decides any format rules for empNo, domainNo or dimNo.
        return orgBeanBySql.getEmpMgrOrg(empNo, tableName, domainNo, dimNo, conn);
    }

    /**
     * 获得根组织结构 参数： domainNo 域编号 说明： HashMap格式：org_no = 111 , org_name = "方向建设"
     * 
     * @param conn
     * @throws AppException
     */
    public static HashMap<String, String> getRootOrg(int domainNo,
                                                     Connection conn)
            throws AppException
    {
        baseCheck(conn);
        return orgBeanBySql.getRootOrg(domainNo, conn);
    }

    /**
     * 获得组织机构的下一层级的组织结构 参数：org_no 组织机构编号 说明： 返回的ArrayList中，每个对象为一个HashMap;
     * HashMap格式：org_no = 111 , org_name = "方向建设"
     */
    public static ArrayList<HashMap<String, String>> getSubOrg(int orgNo,
                                                               Connection connection)
            throws AppException
    {
        baseCheck(connection);
        // Passes 0 for both dimension and category, so this call is the same as getSubOrg(orgNo,
        // 0, 0, connection).
        return orgBeanBySql.getSubOrg(orgNo, 0, 0, connection);
    }

    /**
     * 获得某维度下组织机构的下一层级的组织结构 参数：org_no 组织机构编号 ； dim_no 组织机构维度编号 说明： 返回的ArrayList中，每个对象为一个HashMap;
     * HashMap格式：org_no = 111 , org_name = "方向建设"
     */
    public static ArrayList<HashMap<String, String>> getSubOrg(int orgNo,
                                                               int dimNo,
                                                               Connection connection)
            throws AppException
    {
        baseCheck(connection);
        // Category is fixed at 0, the same as calling the three-int overload with category 0.
        return orgBeanBySql.getSubOrg(orgNo, dimNo, 0, connection);
    }

    /**
     * 获得某维度下组织机构的下一层级的组织结构 参数：org_no 组织机构编号 ； dim_no 组织机构维度编号
     * category:分类
     * 说明： 返回的ArrayList中，每个对象为一个HashMap; HashMap格式：org_no = 111 , org_name = "方向建设"
     */
    public static ArrayList<HashMap<String, String>> getSubOrg(int orgNo,
                                                               int dimNo,
                                                               int category,
                                                               Connection connection)
            throws AppException
    {
        baseCheck(connection);
        // All three numbers are forwarded unchanged.
        return orgBeanBySql.getSubOrg(orgNo, dimNo, category, connection);
    }

    /**
     * Takes category as a String and passes it to the helper's String overload without parsing it
     * to int here.
     */
    public static ArrayList<HashMap<String, String>> getSubOrg(int orgNo,
                                                               int dimNo,
                                                               String category,
                                                               Connection connection)
            throws AppException
    {
        baseCheck(connection);
        return orgBeanBySql.getSubOrg(orgNo, dimNo, category, connection);
    }

    /**
     * 根据员工获取本人所属的组织机构。 参数： empNo 员工编号 tableName 表名 domainNo 域号
     * 
     * @param connection
     * @throws AppException
     */
    public static ArrayList<HashMap<String, String>> getOrgByEmpNo(String empNo,
                                                                   String tableName,
                                                                   String domainNo,
                                                                   Connection connection)
            throws AppException
    {
        baseCheck(connection);

        // The SQL helper takes domainNo before tableName, which reverses this method's parameter
        // order, so keep the swap if either signature changes.
        return orgBeanBySql.getOrgByEmpNo(empNo, domainNo, tableName, connection);
    }

    /**
     * 根据员工获取该人员所属的某维度的组织机构。 参数： empNo 员工编号 dimNo 维度编号 domainNo 域号
     * 
     * @param tableName
     * @param connection
     */
    public static ArrayList<HashMap<String, String>> getOrgByEmpNo(String empNo,
                                                                   int dimNo,
                                                                   String tableName,
                                                                   String domainNo,
                                                                   Connection connection)
            throws AppException
    {
        baseCheck(connection);
        // Here too domainNo is placed before tableName, with dimNo after empNo, to match the
        // helper's parameter order.
        return orgBeanBySql.getOrgByEmpNo(empNo, dimNo, domainNo, tableName, connection);
    }

    /**
     * 根据组织结构编号获取该组织机构所含人员。 参数： orgNo 组织机构编号 tableName 表名 conn 数据库连接
     * 
     * @param connection
     * @throws AppException
     */
    public static ArrayList<HashMap<String, String>> getEmpByOrgNo(int orgNo,
                                                                   String tableName,
                                                                   Connection connection)
            throws AppException
    {
        baseCheck(connection);
        // The table name is forwarded as given.
        return orgBeanBySql.getEmpByOrgNo(orgNo, tableName, connection);
    }

    /**
     * 根据组织结构编号+维度获取该组织机构所含人员。 参数： orgNo 组织机构编号 dimNo 维度编号 tableName 表名
     * conn 数据库连接
     */
    public static ArrayList<HashMap<String, String>> getEmpByOrgNo(int orgNo,
                                                                   int dimNo,
                                                                   String tableName,
                                                                   Connection connection)
            throws AppException
    {
        baseCheck(connection);
        // dimNo sits between orgNo and tableName in both this signature and the helper's.
        return orgBeanBySql.getEmpByOrgNo(orgNo, dimNo, tableName, connection);
    }

    /**
     * 根据员工获取该人员所属的某维度的上层组织机构。 参数： empNo 员工编号 dimNo 维度编号 param conn
     */
    public static ArrayList<HashMap<String, String>> getEmpOrgNo(String empNo,
                                                                 String tableName,
                                                                 String domainNo,
                                                                 String dimNo,
                                                                 Connection connection)
            throws AppException
    {
        baseCheck(connection);
        // Forwards to the helper's upper-org lookup with tableName, domainNo and dimNo in this
        // method's own order, with no swap.
        return orgBeanBySql.getUperOrgByEmpNo(empNo, tableName, domainNo, dimNo,
                connection);
    }

    /**
     * 获取上层单位
     * 
     * @param orgNo
     * @param connection
     * @throws AppException
     */
    public static HashMap<String, String> getPOrg(int orgNo, Connection connection)
            throws AppException
    {
        baseCheck(connection);
        // Returns a single parent-org map from the helper.
        return orgBeanBySql.getPOrg(orgNo, connection);
    }

    /**
     * 根据员工获取负责人单位。 参数： empNo 员工编号
     */
    public static ArrayList<HashMap<String, String>> getEmpOrgMgrNo(String empNo,
                                                                    String tableName,
                                                                    String domainNo,
                                                                    Connection connection)
            throws AppException
    {
        baseCheck(connection);
        // Entries follow the order of the employee's orgs, one manager entry per org. If two orgs
        // share a manager, that manager appears twice, because nothing removes duplicates.
        ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
        // Reuses the three-String getOrgByEmpNo, which checks the connection again and applies the
        // domainNo/tableName swap.
        ArrayList<HashMap<String, String>> list = getOrgByEmpNo(empNo,
                tableName, domainNo, connection);
        // A null or empty org list raises AppException instead of returning an empty list.
        if (list != null && list.size() > 0)
        {
            for (int i = 0; i < list.size(); i++)
            {
                HashMap<String, String> orgs = list.get(i);
                // org_no is stored as a String and parsed with Integer.valueOf, so a non-numeric
                // value throws NumberFormatException rather than AppException. For example, org_no
                // "111" becomes getOrgMgr(111, connection).
                OrgModeBean bean = OrgService.getOrgMgr(Integer.valueOf(orgs.get("org_no")), connection);
                HashMap<String, String> rem = new HashMap<String, String>();
                // Each value is turned into a String by concatenation, so the entry uses the same
                // org_no/org_name keys as the rows returned by getOrgByEmpNo.
                rem.put("org_no", "" + bean.getOrgNo());
                rem.put("org_name", "" + bean.getOrgName());
                ret.add(rem);
            }
        } else
            throw new AppException("该人员无归属组织。");
        return ret;
    }

    /**
     * 查询所有组织结构树，可选择是否需要选择框（checkbox）
     * 
     * @param domainNo:域编号
     * @param ischecked:是否需要checkbox true:需要 false:不需要
     * @param date:时间
     * @param connection
     */

    public static ArrayList getAllTree(int domainNo, boolean ischecked,
                                       Timestamp date, Connection connection)
            throws FLException
    {
        // Tree methods build a new TreeDAO on every call and throw FLException instead of
        // AppException.
        TreeDAO treeDao = new TreeDAO();
        return treeDao.getAllTree(domainNo, ischecked, date, connection);
    }

    /**
     * 特殊：不考虑权限，不考虑项目，提供A和B
     * 
     * @param domainNo
     * @param dimNo
     * @param isLeaf
     * @param connection
     * @return
     * @throws FLException
     */
    public static ArrayList getAllTreeABCheck(int domainNo, int dimNo,
                                              boolean isLeaf,
                                              Connection connection)
            throws FLException
    {
        // Domain, dimension and isLeaf are forwarded to the DAO's AB-check tree method.
        TreeDAO treeDao = new TreeDAO();
        return treeDao.getAllTreeABCheck(domainNo, dimNo, isLeaf, connection);
    }

    /**
     * 查询所有组织结构树，可选择是否需要选择框（checkbox）
     * 
     * @param domainNo:域编号
     * @param ischecked:是否需要checkbox true:需要 false:不需要
     * @param date:时间
     * @param connection
     */
    public static ArrayList getAllTree(int domainNo, boolean ischecked,
                                       Timestamp date, Connection connection,
                                       boolean isBean) throws FLException
    {
        TreeDAO treeDao = new TreeDAO();
        // Expands to the DAO's seven-argument getAllTree with 0 for both the org number and the
        // dimension.
        return treeDao.getAllTree(domainNo, 0, 0, ischecked, date, connection,
                isBean);
    }

    /**
     * 查询所有组织结构树，可选择是否需要选择框（checkbox），是否按照日期来过滤相关数据 参数： domainNo:域编号
     * dimNo:维度编号 ischecked:是否需要checkbox true:需要 false:不需要 date:日期
     * connection:数据库连接 说明： 返回的ArrayList中，每个对象为一个HashMap; HashMap格式：id = 111 , text =
     * "方向建设",checked=FALSE
     */

    public static ArrayList getAllTree(int domainNo, int dimNo,
                                       boolean ischecked, Timestamp date,
                                       Connection connection)
            throws FLException
    {
        TreeDAO treeDao = new TreeDAO();
        // Uses the DAO's five-argument form, so no isBean flag is passed.
        return treeDao.getAllTree(domainNo, dimNo, ischecked, date, connection);
    }

    /**
     * 查询所有组织结构树，可选择是否需要选择框（checkbox），是否按照日期来过滤相关数据 参数： domainNo:域编号
     * dimNo:维度编号 ischecked:是否需要checkbox true:需要 false:不需要 date:日期
     * connection:数据库连接 说明： 返回的ArrayList中，每个对象为一个HashMap; HashMap格式：id = 111 , text =
     * "方向建设",checked=FALSE
     */

    public static ArrayList getAllTree(int domainNo, int dimNo,
                                       boolean ischecked, Timestamp date,
                                       Connection connection, boolean isBean)
            throws FLException
    {
        TreeDAO treeDao = new TreeDAO();
        // Makes the same seven-argument DAO call as above, with this method's dimNo and org number
        // 0. The org-scoped form is getDimTreeByOrgNo.
        return treeDao.getAllTree(domainNo, 0, dimNo, ischecked, date,
                connection, isBean);
    }

    /**
     * 查询所有组织结构树，可选择是否需要选择框（checkbox），是否按照日期来过滤相关数据 参数： domainNo:域编号
     * dimNo:维度编号 ischecked:是否需要checkbox true:需要 false:不需要 date:日期
     * connection:数据库连接 说明： 返回的ArrayList中，每个对象为一个HashMap; HashMap格式：id = 111 , text =
     * "方向建设",checked=FALSE
     */
    public static ArrayList getAllCTree(int domainNo, int orgNo, int dimNo,
                                        boolean ischecked, Timestamp date,
                                        Connection connection, boolean isBean,
                                        boolean isLeaf) throws FLException
    {
        TreeDAO treeDao = new TreeDAO();
        // All eight values are forwarded in this method's own order.
        return treeDao.getAllCTree(domainNo, orgNo, dimNo, ischecked, date,
                connection, isBean, isLeaf);
    }

    /**
     * 获取某组织中的树
     */
    public static ArrayList getTreeByOrgNo(int domainNo, int orgNo,
                                           boolean ischecked, Timestamp date,
                                           Connection connection)
            throws FLException
    {
        TreeDAO treeDao = new TreeDAO();
        // Goes to the DAO's org-scoped tree method, which takes no dimension.
        return treeDao.getTreeByOrgNo(domainNo, orgNo, ischecked, date,
                connection);
    }

    /**
     * 获取某组织下某维度的树。
     */
    public static ArrayList getDimTreeByOrgNo(int domainNo, int orgNo,
                                              int dimNo, boolean ischecked,
                                              Timestamp date,
                                              Connection connection)
            throws FLException
    {
        TreeDAO treeDao = new TreeDAO();
        // Reuses the DAO's seven-argument getAllTree with isBean fixed to true, so the caller
        // cannot choose the result form.
        return treeDao.getAllTree(domainNo, orgNo, dimNo, ischecked, date,
                connection, true);
    }

    /*
     * 根据所有组织下某一个维度下的树
     * getAllTree的基础上对组织添加一个分类
     */

    public static ArrayList getAllTreeByC(int domainNo, int orgNo, int dimNo,
                                          boolean ischecked, Timestamp date,
                                          Connection connection,
                                          boolean isBean, String category)
            throws FLException
    {
        TreeDAO treeDao = new TreeDAO();
        // category is a String and is passed last to the DAO.
        return treeDao.getAllTreeByC(domainNo, orgNo, dimNo, ischecked, date,
                connection, isBean,category);
    }
    //对组织加了一个是否叶子节点参数 isLeaf
    public static ArrayList getAllTreeByC(int domainNo, int orgNo, int dimNo,
                                          boolean ischecked, Timestamp date,
                                          Connection connection,
                                          boolean isBean, String category,
                                          boolean isLeaf)
            throws FLException
    {
        TreeDAO treeDao = new TreeDAO();
        // Makes the same call as the overload above, with isLeaf added after category.
        return treeDao.getAllTreeByC(domainNo, orgNo, dimNo, ischecked, date,
                connection, isBean,category, isLeaf);
    }
    /**
     * 增加组织机构,并且生成项目信息 参数： bean 组织机构信息 connection 数据库链接
     */
    public static String addOrg(OrgModeBean bean, Connection connection)
            throws AppException
    {
        baseCheck(connection);
        // Builds a new OrgDAO for this write instead of using the shared one, and returns the
        // DAO's String result unchanged.
        OrgDAO orgdao = new OrgDAO();
        return orgdao.addOrg(bean, connection);

    }

    /**
     * 增加组织机构,不生成项目,配合projectservice中的addproject方法使用
     */
    public static String addOrgByProject(OrgModeBean bean, Connection connection)
            throws AppException
    {
        baseCheck(connection);
        OrgDAO orgdao = new OrgDAO();
        // Returns the DAO's String result unchanged, just as addOrg does.
        return orgdao.addOrgByProject(bean, connection);

    }

    /**
     * 重新加载组织机构信息
     */
    public static void reload(int domainNo, Connection connection)
            throws AppException
    {
        // Global.init receives the connection first, then the HTTP helper reloads the domain by
        // number alone; the helper never receives the connection.
        Global.init(connection);
        orgBeanByHttp.reloadOrg(domainNo);
    }

    /**
     * 修改组织机构信息
     * 
     * @throws AppException
     */
    public static void updateOrg(OrgModeBean bean, Connection connection)
            throws AppException
    {
        baseCheck(connection);
        OrgDAO orgdao = new OrgDAO();
        // Builds a new OrgDAO for each update, as addOrg does.
        orgdao.updateOrg(bean, connection);
    }

    /**
     * 添加员工与组织机构的关系
     * 
     * @throws AppException
     */
    public static void addEmpOrg(EmpOrgRelModeBean bean, Connection connection)
            throws AppException
    {
        baseCheck(connection);
        EmpOrgDAO eod = new EmpOrgDAO();
        // Each relation write builds its own EmpOrgDAO, and the service keeps no relation DAO in a
        // field.
        eod.addEmpOrg(bean, connection);
    }

    /**
     * 根据员工编号逻辑删除员工与单位的关系
     * 
     * @throws AppException
     */
    public static void delEmpOrgForEmpNo(EmpOrgRelModeBean bean,
                                         Connection connection)
            throws AppException
    {
        baseCheck(connection);
        EmpOrgDAO eod = new EmpOrgDAO();
        // Passes the whole bean, so the DAO decides which fields identify the relation.
        eod.delEmpOrgForEmpNo(bean, connection);
    }

    /**
     * 根据员工编号删除员工与单位的关系（走历史表）
     * 
     * @throws AppException
     */
    public static void delEmpRelByEmpNo(EmpOrgRelModeBean bean,
                                        Connection connection)
            throws AppException
    {
        baseCheck(connection);
        EmpOrgDAO eod = new EmpOrgDAO();
        // Calls the DAO's delEmpForEmpNo, which is a different method from the delEmpOrgForEmpNo
        // used just above.
        eod.delEmpForEmpNo(bean, connection);
    }

    /**
     * 根据组织机构编号物理删除员工与单位的关系
     * 
     * @throws AppException
     */
    public static void delEmpOrgByEmpNo(int orgNo, Connection connection)
            throws AppException
    {
        baseCheck(connection);
        EmpOrgDAO eod = new EmpOrgDAO();
        // Takes an org number, not a bean, and passes it to the DAO's delEmpOrgByEmpNo.
        eod.delEmpOrgByEmpNo(orgNo, connection);
    }

    /**
     * Guard that most AppException methods here call first: a null connection throws AppException
     * before any DAO runs, and any non-null connection passes, whatever its state.
     */
    public static void baseCheck(Connection connection) throws AppException
    {
        if (connection == null)
            throw new AppException("数据库连接不能为空!");
    }

    /**
     * 查询组织结构树
     * 
     * @param domainNo:域编号
     * @param orgNo:组织机构编号
     * @param dimNo:维度编号
     * @param connection
     */
    public static Map getAllOrgTreeDeep(int domainNo, int orgNo, int dimNo,
                                        Connection connection) throws FLException
    {
    	TreeDAO treeDao = new TreeDAO();
        // Returns a Map rather than a list, with its structure built by TreeDAO.
        return treeDao.getAllOrgTreeDeep(domainNo, orgNo, dimNo, connection);
    }
}
