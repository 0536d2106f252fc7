/*
 * Stand-in for the SDK's update server: lists the module versions it is given at /modules, one line
 * a module ("name version url"), and serves the module files it is given; 404 for any other file.
 * Held, it keeps file downloads waiting until it is released.
 */
package com.ixtetor.wifi.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class UpdateServer extends StubServer {
	private final Map<String, String> modules = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private volatile CountDownLatch gate = new CountDownLatch(0);

	public UpdateServer() throws IOException {
		super();
	}

	/** Lists the module with its version; its file, if given, is served at /files/name-version. */
	public void setModule(String name, String version) {
		modules.put(name, version);
	}

	public void putFile(String name, String version, byte[] content) {
		files.put(filePath(name, version), content);
	}

	public void hold() {
		gate = new CountDownLatch(1);
	}

	public void release() {
		gate.countDown();
	}

	private static String filePath(String name, String version) {
		return "/files/" + name + "-" + version;
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/modules")) {
			StringBuilder list = new StringBuilder();
			for (String name : new TreeSet<>(modules.keySet())) {
				String version = modules.get(name);
				list.append(name).append(' ').append(version).append(' ').append(filePath(name, version)).append('\n');
			}
			send(exchange, 200, list.toString());
			return;
		}
		try {
			gate.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (files.containsKey(path)) {
			send(exchange, 200, files.get(path));
		} else {
			send(exchange, 404, "Not found");
		}
	}
}
