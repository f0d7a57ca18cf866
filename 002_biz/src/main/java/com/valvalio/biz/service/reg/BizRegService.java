/*
 * Reconciles the services loaded at startup against the database reached through connection
 * "cen1", and republishes the result. main first rewrites WD_CENTER_CODE from the resolved
 * centers, then register runs. register loads the services and reads the published WD_SVC_NAME
 * rows. checkSvcStatus and register sort each service code into one of four static sets. Each set
 * is written to WD_SVC_REG, and publishSvc then rebuilds WD_SVC_NAME from WD_SVC_REG. The sets are
 * shared static state that the shown code never clears, so a second call to register in the same
 * process would start from the codes left by the first.
 */
package com.valvalio.biz.service.reg;

import com.valvalio.biz.service.BizServiceRegister;
import com.valvalio.database.dbconn.ConnectionManagerFactory;
import com.valvalio.service.protocol.config.CenterInfo;
import com.valvalio.service.protocol.config.impl.DefaultCenterResolver;
import com.valvalio.service.protocol.impl.ServiceEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BizRegService {

	/**
	 * Codes whose WD_SVC_NAME row has STATUS "U" but which are missing from the loaded services.
	 * deleteSvc marks them "D".
	 */
	private static Set<String> _delete = new HashSet<String>(1000);

	/**
	 * Loaded codes with no WD_SVC_NAME row at all. They are inserted into WD_SVC_REG with status
	 * "A".
	 */
	private static Set<String> _insert = new HashSet<String>(1000);

	/**
	 * Loaded codes whose active row differs in SVC_IMPL or MOD_CODE. They are rewritten with
	 * status "U".
	 */
	private static Set<String> _update = new HashSet<String>(1000);

	/**
	 * Every other loaded code, whether unchanged or whose row is not active. Each is still
	 * rewritten, with status "H" and the new version.
	 */
	private static Set<String> _history = new HashSet<String>(1000);

	/**
	 * WD_SVC_REG status codes. publishSvc's DECODE turns "D" into "N" in WD_SVC_NAME and every
	 * other value, including "A" and "H", into "U".
	 */
	private static final String DELETE = "D";
	private static final String INSERT = "A";
	private static final String UPDATE = "U";
	private static final String HISTORY = "H";

	public static void main(String args[]) {
		System.setProperty("wade.server.name", "deploy-node01-srv01");

		try {
			// Called once before any table is touched, so an exception here reaches the catch
			// below before the center sync starts.
			ConnectionManagerFactory.getConnectionManager();
			System.out.println("开始同步中心配置...");
			DefaultCenterResolver resolver = new DefaultCenterResolver();
			Map<String, CenterInfo> centers = resolver.resolve();
			// The center table is replaced before registration starts. A failure here skips
			// register entirely.
			syncCenters(centers);
			System.out.println("开始服务注册...");
			Thread.sleep(1000);
			System.out.println("***如果有服务Check时报错, 该服务将自动下线");
			Thread.sleep(1000);
			System.out.println("***如果有服务Check时报错, 该服务将自动下线");
			Thread.sleep(1000);
			System.out.println("***如果有服务Check时报错, 该服务将自动下线");
			// An exception from either step is only printed. Steps already committed by the
			// helpers stay committed, because each helper commits on its own.
			BizRegService.register();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears WD_CENTER_CODE and inserts one row per resolved center, using one connection and one
	 * commit at the end. An empty map leaves the table empty.
	 */
	private static void syncCenters(Map<String, CenterInfo> centers) throws Exception {
		Connection conn = null;
		try {
			conn = ConnectionManagerFactory.getConnectionManager().getConnection("cen1");
			PreparedStatement stmt = conn.prepareStatement("DELETE WD_CENTER_CODE");
			stmt.executeUpdate();
			stmt.close();
			stmt = conn.prepareStatement("INSERT INTO WD_CENTER_CODE(CENTER_CODE, MOD_CODE, CENTER_NAME, CENTER_DESC, MOD_DESC, STATUS) VALUES(?,?,?,?,?,?)");
			Iterator<String> iter = centers.keySet().iterator();
			while(iter.hasNext()) {
				String centerCode = iter.next();
				CenterInfo cs = centers.get(centerCode);
				// The first column is filled from getCenterName, not from the map key, and columns
				// 2 and 5 both take the group name.
				stmt.setString(1, cs.getCenterName());
				stmt.setString(2, cs.getGroupName());
				stmt.setString(3, cs.getCenterName());
				stmt.setString(4, cs.getCenterDesc());
				stmt.setString(5, cs.getGroupName());
				stmt.setString(6, "U");
				stmt.executeUpdate();
			}
			stmt.close();
			conn.commit();
		} catch (Exception e) {
			throw e;
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
	}

	/**
	 * Runs three phases in order: classify every code, write each set to WD_SVC_REG, then publish.
	 * The classification compares against WD_SVC_NAME, the published table, not WD_SVC_REG.
	 */
	private static void register() throws Exception {
		BizServiceRegister register = new BizServiceRegister();
		Map<String, ServiceEntity> reg = register.loadService();
		System.out.println(String.format("服务注册第一步: 解析配置文件, 共找到%d个服务.", reg.size()));
		Map<String, Map<String, String>> his = getRegSvcFromDB();
		System.out.println(String.format("服务注册第二步: 读取数据库, 共找到%d个服务.", his.size()));
		// check delta
		Iterator<String> iter = reg.keySet().iterator();
		while (iter.hasNext()) {
			String svcCode = iter.next();
			ServiceEntity entity = reg.get(svcCode);
			entity.setName(svcCode);
			// his.get returns null for a code never published, which checkSvcStatus treats as an
			// insert.
			checkSvcStatus(entity, his.get(svcCode));
		}

		// find deleted
		iter = his.keySet().iterator();
		while (iter.hasNext()) {
			String svcCode = iter.next();
			Map<String, String> data = his.get(svcCode);

			// Only active ("U") rows are taken offline. A code already published as "N" and still
			// missing is left alone, so it is not marked "D" again on every run.
			if (!reg.containsKey(svcCode) && UPDATE.equals(data.get("STATUS"))) {
				_delete.add(svcCode);
			}
		}
		System.out.println(String.format("服务注册第三步: 对比状态, 下线服务%d, 新增服务%d, 修改服务%d, 不变更的服务%d.", _delete.size(), _insert.size(), _update.size(), _history.size()));

		// write deltas to database
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// A 14-digit local timestamp shared by every row written in this run. It serves as both
		// REG_VERSION and REG_TIME and is passed to publishSvc, so all changes of one run carry
		// the same value.
		String version = sdf.format(new Date());

		// insert
		for (String svcCode : _insert) {
			// _insert, _update and _history are filled only from reg's keys, so entity is found
			// here. The entity name was set to its code in the first loop.
			ServiceEntity entity = reg.get(svcCode);
			Map<String, String> svc = new HashMap<String, String>(10);
			// An empty or null description falls back to the code. For example, service "X01" with
			// no description gets SVC_NAME and SVC_DESC both "X01".
			String svcName = entity.getDesc();
			if (null == svcName || svcName.length() == 0)
				svcName = svcCode;
			svc.put("SVC_CODE", svcCode);
			svc.put("REG_VERSION", version);
			svc.put("MOD_CODE", entity.getGroup());
			svc.put("SVC_NAME", svcName);
			svc.put("SVC_DESC", svcName);
			// The same "class@method" form that checkSvcStatus compares. For example, class
			// com.a.Foo with method bar gives "com.a.Foo@bar".
			svc.put("SVC_IMPL", entity.getEntityClass().getName() + "@" + entity.getEntityMethod().getName());
			svc.put("REG_TIME", version);
			svc.put("STATUS", INSERT);
			insertSvc(svc);
		}
		System.out.println(String.format("共新增服务%d个.", _insert.size()));

		// update
		for (String svcCode : _update) {
			ServiceEntity entity = reg.get(svcCode);
			Map<String, String> svc = new HashMap<String, String>(10);
			String svcName = entity.getDesc();
			if (null == svcName || svcName.length() == 0)
				svcName = svcCode;
			svc.put("SVC_CODE", svcCode);
			svc.put("REG_VERSION", version);
			svc.put("MOD_CODE", entity.getGroup());
			svc.put("SVC_NAME", svcName);
			svc.put("SVC_DESC", svcName);
			svc.put("SVC_IMPL", entity.getEntityClass().getName() + "@" + entity.getEntityMethod().getName());
			svc.put("REG_TIME", version);
			svc.put("STATUS", UPDATE);
			// Updates by SVC_CODE. If WD_SVC_REG has no row for the code, nothing changes, even
			// though WD_SVC_NAME had one.
			updateSvc(svc);
		}
		System.out.println(String.format("共修改服务%d个.", _update.size()));

		// delete
		for (String svcCode : _delete) {
			// A soft delete: only STATUS becomes "D", and the rest of the row is kept for
			// publishSvc.
			deleteSvc(svcCode);
		}
		System.out.println(String.format("共下线服务%d个.", _delete.size()));

		// history
		for (String svcCode : _history) {
			ServiceEntity entity = reg.get(svcCode);
			Map<String, String> svc = new HashMap<String, String>(10);
			String svcName = entity.getDesc();
			if (null == svcName || svcName.length() == 0)
				svcName = svcCode;
			svc.put("SVC_CODE", svcCode);
			svc.put("REG_VERSION", version);
			svc.put("MOD_CODE", entity.getGroup());
			svc.put("SVC_NAME", svcName);
			svc.put("SVC_DESC", svcName);
			svc.put("SVC_IMPL", entity.getEntityClass().getName() + "@" + entity.getEntityMethod().getName());
			svc.put("REG_TIME", version);
			svc.put("STATUS", HISTORY);
			// Unchanged services are rewritten too, so their REG_VERSION and REG_TIME move to this
			// run's version.
			updateSvc(svc);
		}
		System.out.println(String.format("共保留服务%d个.", _history.size()));

		// publish
		publishSvc(version);

	}

	private static void publishSvc(String version) throws Exception {
		Connection conn = null;

		try {
			conn = ConnectionManagerFactory.getConnectionManager().getConnection("cen1");
			// Active rows are removed and committed first. The NOT EXISTS below then sees only
			// non-"U" rows, which are the offline "N" rows from earlier runs.
			PreparedStatement stmt = conn.prepareStatement("DELETE WD_SVC_NAME WHERE STATUS = ?");
			stmt.setString(1, UPDATE);
			stmt.executeUpdate();
			stmt.close();
			conn.commit();
			StringBuilder sql = new StringBuilder();
			// Copies each WD_SVC_REG row whose code has no remaining WD_SVC_NAME row. A "D" row
			// becomes "N" with the version in the next column; any other row becomes "U" with NULL
			// there. The version is also the final column. A code already published as "N" is
			// skipped, so its earlier offline time is kept.
			sql.append(" INSERT INTO WD_SVC_NAME")
			   .append("   (SELECT R.SVC_CODE,")
			   .append("           R.MOD_CODE,")
			   .append("           R.SVC_NAME,")
			   .append("           R.SVC_DESC,")
			   .append("           R.SVC_IMPL,")
			   .append("           DECODE(R.STATUS, 'D', 'N', 'U'),")
			   .append("           DECODE(R.STATUS, 'D', ?, NULL),")
			   .append("           ?")
			   .append("      FROM WD_SVC_REG R")
			   .append("     WHERE NOT EXISTS (SELECT 1")
			   .append("              FROM WD_SVC_NAME N")
			   .append("             WHERE N.SVC_CODE = R.SVC_CODE")
			   .append("               AND N.STATUS <> 'U'))");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, version);
			stmt.setString(2, version);
			stmt.executeUpdate();
			stmt.close();
			conn.commit();
		} catch (Exception e) {
			throw e;
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
	}

	/**
	 * Decision order: no published row means insert. A published row whose STATUS is not "U" means
	 * history. A match on both "class@method" and module means history. Anything else is an
	 * update. For example, a row with STATUS "U" and MOD_CODE "m1", against an entity in group
	 * "m2", gives an update.
	 */
	private static void checkSvcStatus(ServiceEntity entity, Map<String, String> data) {
		String svcCode = entity.getName();
		if (null == data) { // insert
			_insert.add(svcCode);
			return;
		}
		// A null STATUS also lands here, because UPDATE.equals(null) is false.
		if (!UPDATE.equals(data.get("STATUS"))) { // history
			_history.add(svcCode);
			return;
		}

		String className = entity.getEntityClass().getName();
		String methodName = entity.getEntityMethod().getName();
		String svcImpl = className + "@" + methodName;
		String modCode = entity.getGroup();
		// Name and description are not compared, so a changed description alone keeps the code in
		// history.
		if (svcImpl.equals(data.get("SVC_IMPL")) && modCode.equals(data.get("MOD_CODE"))) {
			_history.add(svcCode);
			return;
		}

		_update.add(svcCode);
	}

	/**
	 * Each helper opens its own connection, runs one statement and commits, so each service row is
	 * committed independently.
	 */
	private static void insertSvc(Map<String, String> svc) throws Exception {
		Connection conn = null;

		try {
			conn = ConnectionManagerFactory.getConnectionManager().getConnection("cen1");
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO WD_SVC_REG(SVC_CODE, MOD_CODE, REG_VERSION, SVC_NAME, SVC_DESC, SVC_IMPL, REG_TIME, STATUS) VALUES(?,?,?,?,?,?,?,?)");
			stmt.setString(1, svc.get("SVC_CODE"));
			stmt.setString(2, svc.get("MOD_CODE"));
			stmt.setString(3, svc.get("REG_VERSION"));
			stmt.setString(4, svc.get("SVC_NAME"));
			stmt.setString(5, svc.get("SVC_DESC"));
			stmt.setString(6, svc.get("SVC_IMPL"));
			stmt.setString(7, svc.get("REG_TIME"));
			stmt.setString(8, svc.get("STATUS"));
			stmt.executeUpdate();
			stmt.close();
			conn.commit();
		} catch (Exception e) {
			throw e;
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
	}

	private static void updateSvc(Map<String, String> svc) throws Exception {
		Connection conn = null;

		try {
			conn = ConnectionManagerFactory.getConnectionManager().getConnection("cen1");
			PreparedStatement stmt = conn.prepareStatement("UPDATE WD_SVC_REG set MOD_CODE = ?, REG_VERSION = ?, SVC_NAME = ?, SVC_DESC = ?, SVC_IMPL = ?, REG_TIME = ?, STATUS = ? WHERE SVC_CODE = ?");
			stmt.setString(1, svc.get("MOD_CODE"));
			stmt.setString(2, svc.get("REG_VERSION"));
			stmt.setString(3, svc.get("SVC_NAME"));
			stmt.setString(4, svc.get("SVC_DESC"));
			stmt.setString(5, svc.get("SVC_IMPL"));
			stmt.setString(6, svc.get("REG_TIME"));
			stmt.setString(7, svc.get("STATUS"));
			stmt.setString(8, svc.get("SVC_CODE"));
			stmt.executeUpdate();
			stmt.close();
			conn.commit();
		} catch (Exception e) {
			throw e;
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
	}

	private static void deleteSvc(String svcCode) throws Exception {
		Connection conn = null;

		try {
			conn = ConnectionManagerFactory.getConnectionManager().getConnection("cen1");
			// The status column is the only one touched. Other columns keep their last registered
			// values.
			PreparedStatement stmt = conn.prepareStatement("UPDATE WD_SVC_REG set STATUS = ? WHERE SVC_CODE = ?");
			stmt.setString(1, DELETE);
			stmt.setString(2, svcCode);
			stmt.executeUpdate();
			stmt.close();
			conn.commit();
		} catch (Exception e) {
			throw e;
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
	}

	/**
	 * Reads the published WD_SVC_NAME into a map keyed by SVC_CODE. If a code appears twice, the
	 * later row wins. PUB_TIME fills both REG_VERSION and REG_TIME, and register reads only
	 * STATUS, SVC_IMPL and MOD_CODE.
	 */
	private static Map<String, Map<String, String>> getRegSvcFromDB() throws Exception {
		Connection conn = null;
		Map<String, Map<String, String>> svcs = new HashMap<String, Map<String, String>>(10000);
		try {
			conn = ConnectionManagerFactory.getConnectionManager().getConnection("cen1");
			PreparedStatement stmt = conn.prepareStatement("SELECT * FROM WD_SVC_NAME");
			// Rows are fetched 1000 per round trip. The whole table is still held in memory.
			stmt.setFetchSize(1000);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> svc = new HashMap<String, String>();
				String svcCode = rs.getString("SVC_CODE");
				svc.put("SVC_CODE", svcCode);
				svc.put("MOD_CODE", rs.getString("MOD_CODE"));
				svc.put("REG_VERSION", rs.getString("PUB_TIME"));
				svc.put("SVC_NAME", rs.getString("SVC_NAME"));
				svc.put("SVC_DESC", rs.getString("SVC_DESC"));
				svc.put("SVC_IMPL", rs.getString("SVC_IMPL"));
				svc.put("REG_TIME", rs.getString("PUB_TIME"));
				svc.put("STATUS", rs.getString("STATUS"));
				svcs.put(svcCode, svc);
			}

			stmt.close();
			rs.close();
			return svcs;
		} catch (Exception e) {
			throw e;
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
	}

}
