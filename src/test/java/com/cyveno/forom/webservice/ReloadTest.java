/*
 * Runs a local HTTP server on a free port and points the org_service_url variable at it. It then
 * checks that OrgService.reload requests the reload path for domain 100, and that the same call
 * throws AppException once the server has stopped.
 */
package com.cyveno.forom.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyveno.pub.base.AppException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * OrgService.reload asks the org server at org_service_url to reload a domain. Global
 * loads the URL once per JVM, so this is the only test that reloads.
 */
public class ReloadTest extends DbTestCase {

	@Test
	public void reloadCallsTheOrgServerAndFailsWithoutIt() throws Exception {
		final List<String> asked = new ArrayList<String>();
		// Port 0 lets the system choose a free port, which is read back to build the URL below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				asked.add(ex.getRequestURI().toString());
				byte[] body = "{\"success\":true}".getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		exec("insert into t_sys_variables values ('org_service_url', 'forom', 'http://127.0.0.1:"
				+ server.getAddress().getPort() + "')");
		try {
			OrgService.reload(100, conn);
		} finally {
			// Stopping in finally frees the port even when reload throws, and leaves the second
			// call below with no server to reach.
			server.stop(0);
		}
		assertEquals("/forom/orgAdmin/reload.asp?domainNo=100", asked.get(0));
		try {
			OrgService.reload(100, conn);
			fail();
		} catch (AppException expected) {
		}
	}
}
