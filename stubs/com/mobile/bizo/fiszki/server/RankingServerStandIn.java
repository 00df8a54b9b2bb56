package com.mobile.bizo.fiszki.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's ranking server, the one com.mobile.bizo.fiszki.ScoreboardManager.SERVER_ADDRESS
 * names: a small HTTP server on loopback that keeps users (addUser), their points as sent (AddPoints,
 * AddAllPoints: each value with the time it came), their friends (addRelations, deleteRelations), and
 * answers the ranking scripts (showGlobalRank, showGameGlobalRank, showFriendsRank, showGameFriendsRank,
 * showGlobalRankGuest, showGameRankGuest) with the users' best points of the time frame (week, month, all)
 * ranked from 1, as a JSON array of {usersId, name, points, position, me}. Runs and tests start it and set
 * SERVER_ADDRESS to getUrl().
 */
public class RankingServerStandIn {
	private static final String PATH = "/rankingiMobile/";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final HttpServer server;
	private final Map<String, String> names = new HashMap<>();
	/** Per user and points key ("points", "pointsQuiz", ...): the values sent, each as {points, time}. */
	private final Map<String, Map<String, List<long[]>>> points = new HashMap<>();
	private final Map<String, Set<String>> friends = new HashMap<>();

	public RankingServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/rankingiMobile";
	}

	/** Keeps a user and points as if that user's app had sent them now. */
	public synchronized void addPoints(String userId, String name, String key, int value) {
		if (name != null) names.put(userId, name);
		points.computeIfAbsent(userId, k -> new HashMap<>()).computeIfAbsent(key, k -> new ArrayList<>())
				.add(new long[] { value, System.currentTimeMillis() });
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String script = exchange.getRequestURI().getPath().substring(PATH.length()).replace(".php", "");
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String user = query.get("usersId");
		String key = "points".equals(query.get("game")) || query.get("game") == null ? "points" : "points" + query.get("game");
		String answer = "ok";
		switch (script) {
		case "addUser":
			names.put(user, query.get("Name"));
			break;
		case "AddPoints":
		case "AddAllPoints":
			for (Map.Entry<String, String> e : query.entrySet()) {
				if (e.getKey().startsWith("points")) addPoints(user, names.get(user), e.getKey(), Integer.parseInt(e.getValue()));
			}
			break;
		case "addRelations":
			friends.computeIfAbsent(user, k -> new HashSet<>()).addAll(Arrays.asList(query.get("friendsIds").split(",")));
			break;
		case "deleteRelations":
			friends.computeIfAbsent(user, k -> new HashSet<>()).removeAll(Arrays.asList(query.get("friendsIds").split(",")));
			break;
		case "showGlobalRank":
		case "showGameGlobalRank":
		case "showGlobalRankGuest":
		case "showGameRankGuest":
			answer = rank(points.keySet(), user, key, query.get("time"));
			break;
		case "showFriendsRank":
		case "showGameFriendsRank":
			Set<String> people = new HashSet<>(friends.getOrDefault(user, new HashSet<>()));
			people.add(user);
			answer = rank(people, user, key, query.get("time"));
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The people's best points under the key since the time frame's start, best first, positions from 1. */
	private String rank(Set<String> people, String me, String key, String time) {
		long from = "week".equals(time) ? System.currentTimeMillis() - 7 * DAY
				: "month".equals(time) ? System.currentTimeMillis() - 30 * DAY : 0;
		List<Object[]> best = new ArrayList<>();
		for (String person : people) {
			long max = -1;
			for (long[] sent : points.getOrDefault(person, new HashMap<>()).getOrDefault(key, new ArrayList<>())) {
				if (sent[1] >= from) max = Math.max(max, sent[0]);
			}
			if (max >= 0) best.add(new Object[] { person, max });
		}
		best.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
		JSONArray ranking = new JSONArray();
		try {
			for (int i = 0; i < best.size(); i++) {
				String person = (String) best.get(i)[0];
				ranking.put(new JSONObject().put("usersId", person).put("name", names.getOrDefault(person, ""))
						.put("points", best.get(i)[1]).put("position", i + 1).put("me", person.equals(me) ? 1 : 0));
			}
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return ranking.toString();
	}
}
