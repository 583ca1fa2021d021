package com.cyveno.forom.webservice;

import com.cyveno.forom.webservice.impl.DataAuthsDAO;
import com.cyveno.pub.base.AppException;

import java.sql.Connection;
import java.util.List;

public class DataAuthsService{
	public static final int ORG = 1;
	public static final int MEMBER = 2;	
	/**
	 * One DAO instance is shared by all static calls.
	 */
	private static DataAuthsDAO dataAuthsDao=new DataAuthsDAO();
   	public DataAuthsService(){}
	 
	/**  获取用户的管辖人员数据权限
	 * @param memNo
	 * @param authIndex
	 * @param productNo
	 * @param conn
	 * @return
	 */
   	public static String getMemberAuths(String memNo,int authIndex,String productNo,Connection conn)throws AppException{	   		
   		// Every method passes conn to OrgService.baseCheck before any DAO call.
   		OrgService.baseCheck(conn);
			return dataAuthsDao.getAuths(memNo,MEMBER,authIndex, productNo, conn);
	 }
	 /**  历史时点 获取用户的管辖人员数据权限
	 * @param oper
	 * @param modelno
	 * @param domainNo
	 * @param productNo
	 * @param conn
	 * @return
	 */	
	 public static String getHisMemberAuths(String oper, int modelno,String domainNo,String productNo,Connection conn)throws AppException{
		 OrgService.baseCheck(conn);

		return dataAuthsDao.getHisAuths(oper, MEMBER, modelno, domainNo, productNo, conn);
	 }	
	/**  获取用户的管辖人员数据权限路径
	 * @param pathNo
	 * @param authIndex
	 * @param domainNo
	 * @param productNo
	 * @param conn
	 * @return
	 */
	public static List getAuthsPaths(String pathNo, int authIndex, String domainNo, String productNo, Connection conn) throws AppException {
		OrgService.baseCheck(conn);
		return dataAuthsDao.getAuthsPaths(pathNo, MEMBER, authIndex, domainNo, productNo, conn);
	}
   	/**  获取用户的管辖机构数据权限
   	 * @param pathNo
   	 * @param authIndex
   	 * @param productNo
   	 * @param conn
   	 * @return
   	 */	
	public static String getDeptAuths(String pathNo, int authIndex, String productNo, Connection conn)throws AppException{
		OrgService.baseCheck(conn);
		// pathNo goes in the slot that getMemberAuths fills with memNo.
		return dataAuthsDao.getAuths(pathNo, ORG,authIndex,productNo,conn);
	}  
}
