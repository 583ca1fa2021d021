/*
 * Accepts tree nodes by their comma-separated organisation path. A path the map holds passes
 * directly, whether flagged accessible or unselectable; otherwise it passes only when a shorter
 * prefix path is flagged "1". The constructor builds that path-to-flag map from the three-part
 * auth list, and an "all" flag accepts everything.
 */
package com.cyveno.forom.webservice.mode;

import com.cyveno.forom.webservice.impl.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthTreePathsFilter implements TreeFilter {
	private boolean isAll=false;
	private Map authMap=new HashMap();
	//auth[0]: 如果为“all”说明,通过验证，无需后续判断
	//auth[1]: 可访问的组织路径(其下级也可访问)
	//auth[2]: 不可选的组织路径
	public AuthTreePathsFilter(List auth){
		if(auth!=null){
			
			String allFlag=auth.get(0)+"";
			if("all".equals(allFlag)){
				isAll=true;
			}else if("-1".equals(allFlag)){
				
			}else{
				ArrayList trueList=(ArrayList)auth.get(1);
				if(trueList.size()>0){
					for(int i=0;i<trueList.size();i++){
						authMap.put(trueList.get(i)+"", "1");//用1表示可访问
					}
				}
				ArrayList falseList=(ArrayList)auth.get(2);
				if(falseList.size()>0){
					for(int i=0;i<falseList.size();i++){
						authMap.put(falseList.get(i)+"", "0");//用0表示不可选
					}
				}
			}
		}
	}
	public boolean filter(Object obj) {
		String toPath="-1";
		
		if(obj!=null&&obj instanceof OrgHVModeBean){
			OrgHVModeBean bean=(OrgHVModeBean)obj;
			toPath=bean.getPaths();
		}else if(obj!=null&&obj instanceof Map){
			Map bean =(Map)obj;
			toPath=(String)bean.get("paths");
		}

		if(this.isAll){
			return true;
		}
		if(this.authMap.get(toPath)==null){
			//判断上级组织是否可访问
			boolean isContain=false;
			String[] pathArr=StringUtil.getStringArray(toPath, ",");
			if(pathArr!=null&&pathArr.length>0){
				String tempToPath="";
				// For toPath "1,5,9" split into "1","5","9", the prefixes built are "1", "1,5" and
				// "1,5,9". The last equals toPath and is skipped, and an ancestor flagged "0"
				// grants nothing.
				for(int i=0;i<pathArr.length;i++){
					if(i==0){
						tempToPath=pathArr[i];
					}else{
						tempToPath=tempToPath+","+pathArr[i];
					}
					if(!toPath.equals(tempToPath)){
						if(authMap.get(tempToPath)!=null&&"1".equals(authMap.get(tempToPath))){
							isContain=true;
							break;
						}
					}
				}
			}
			if(isContain){
				return true;
			}else{
				return false;
			}
			
		}
		return true;
	}

}
