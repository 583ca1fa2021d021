/*
 * Wraps one process-wide OSCache GeneralCacheAdministrator behind static get, put and remove calls
 * keyed by string. The administrator is built once in the static initializer as an in-memory LRU
 * cache. Readers pass a refresh period, and an entry that is missing or older than that period
 * comes back as null, so callers must reload it and put it again. Every call first checks that the
 * administrator exists; if construction failed, get and put throw AppException while remove only
 * prints the error.
 */
package com.cyveno.forom.webservice;

import com.cyveno.pub.base.AppException;
import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CacheMgr {
	private static Log log = LogFactory.getLog(CacheMgr.class);
	/**
	 * Stays null if construction in the static block fails, which is why each method tests it
	 * before use.
	 */
	private static GeneralCacheAdministrator gCacheAdmin;
	static {
		Properties p = new Properties();
		p.setProperty("cache.memory", "true");
		p.setProperty("cache.algorithm", "com.opensymphony.oscache.base.algorithm.LRUCache");
		try {
			gCacheAdmin = new GeneralCacheAdministrator(p);
		} catch (Exception ex) {
			log.error(ex);
		}
	}

	public CacheMgr() {
	}

	/**
	 * 默认刷新周期 300 秒，过期时返回 null
	 *
	 * @param key
	 * @return
	 * @throws AppException
	 */
	public static Object get(String key) throws AppException {
		try {
			if (gCacheAdmin == null) {
				throw new AppException("Cache Administrator未创建");
			}
			int t = 300;
			// OSCache throws NeedsRefreshException when the key is absent or older than t seconds,
			// here 300.
			return gCacheAdmin.getFromCache(key, t);
		} catch (NeedsRefreshException nre) {
			nre.printStackTrace();
			try {
				// After NeedsRefreshException OSCache holds an update lock on the key for this
				// caller, and cancelUpdate releases it so other threads do not wait for a put that
				// never comes.
				gCacheAdmin.cancelUpdate(key);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				gCacheAdmin.cancelUpdate(key);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			log.error(e);
			throw new AppException("获取缓存信息错误:" + e.getMessage());
		}
	}

	/**
	 * @param key
	 * @param mins 刷新周期（分钟）
	 * @return
	 * @throws AppException
	 */
	public static Object get(String key, long mins) throws AppException {
		try {
			if (gCacheAdmin == null) {
				throw new AppException("Cache Administrator未创建");
			}
			log.debug("get from: " + key);
			// For example mins = 5 gives t = 300, the same period as the one-argument get; the int
			// cast wraps for very large mins.
			int t = (int) (mins * 60); //convert to seconds
			return gCacheAdmin.getFromCache(key, t);
		} catch (NeedsRefreshException nre) {
			nre.printStackTrace();
			try {
				gCacheAdmin.cancelUpdate(key);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				gCacheAdmin.cancelUpdate(key);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			log.error(e);
			throw new AppException("获取缓存信息错误:" + e.getMessage());
		}
	}

	public static void put(String key, Object object) throws AppException {
		try {
			// A null object is ignored without error, before the key is even checked.
			if (object == null) {
				return;
			}
			if (key == null) {
				throw new AppException("对象标识不能为空");
			}
			if (gCacheAdmin == null) {
				throw new AppException("Cache Administrator未创建");
			}
			// Flushing first drops any existing entry for the key before the new object is stored.
			gCacheAdmin.flushEntry(key);
			log.debug("remove and put into: " + key);
			gCacheAdmin.putInCache(key, object);
		} catch (Exception e) {
			throw new AppException("保存对象异常：" + e.getMessage());
		}
	}

	public static void remove(String key) {
		try {
			if (key == null) {
				throw new AppException("对象标识不能为空");
			}
			if (gCacheAdmin == null) {
				throw new AppException("Cache Administrator未创建");
			}
			gCacheAdmin.flushEntry(key);
			log.debug("remove from: " + " " + key);
			// Stores null under the key rather than deleting it, so a later get within its period
			// returns null.
			gCacheAdmin.putInCache(key, null);
		} catch (Exception e) {
			try {
				gCacheAdmin.cancelUpdate(key);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
	}
}
