/*
 * Stand-in for the QoS server: accepts the JSON array of records that the SDK POSTs to /qos and
 * keeps them; told to fail, it answers 503 and keeps nothing.
 */
package com.ixtetor.wifi.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QoSServer extends StubServer {
	private final List<JSONObject> records = new ArrayList<>();
	private volatile boolean failing;

	public QoSServer() throws IOException {
		super();
	}

	public void setFailing(boolean failing) {
		this.failing = failing;
	}

	public synchronized List<JSONObject> getRecords() {
		return new ArrayList<>(records);
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		if (failing) {
			send(exchange, 503, "Unavailable");
			return;
		}
		if (!exchange.getRequestURI().getPath().equals("/qos") || !"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 404, "Not found");
			return;
		}
		try {
			JSONArray received = new JSONArray(readBody(exchange));
			for (int i = 0; i < received.length(); i++) {
				records.add(received.getJSONObject(i));
			}
			send(exchange, 200, "OK");
		} catch (JSONException e) {
			send(exchange, 400, e.getMessage());
		}
	}
}
