/*
 * Stand-in for the platform's servers, which can't be reached here: the gate, the sign-in
 * providers, device auth and device change, the platform, payment, invite, policy and other-games
 * pages, tracking, BI, promotion images (HTTP on 127.0.0.1:18480) and the Tonic websocket
 * (127.0.0.1:18481). The client finds it only through res/xml/wm_server_list.xml,
 * res/xml/wm_oauth.xml and the gate reply's game_domain.tonic. Games, accounts, sign-in clients and
 * promotions come from stubs/standin/platform-data.json (read relative to the working directory,
 * the project root); everything it issues is kept in memory.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONObject;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlatformServer {

	public static final String HOST = "127.0.0.1";
	public static final int HTTP_PORT = 18480;
	public static final int TONIC_PORT = 18481;
	/** The HTTP server's address, the start of every page and image URL it hands out. */
	public static final String BASE = "http://" + HOST + ":" + HTTP_PORT;
	static final String DATA_FILE = "stubs/standin/platform-data.json";

	private static boolean started;
	private static Platform platform;

	private PlatformServer() {
	}

	/**
	 * Starts the server in this process once. A port already bound (by this server in another class
	 * loader or process) counts as running. Its threads are daemons, so they don't keep a JVM alive.
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		final Exception[] failure = new Exception[1];
		// threads inherit the daemon flag of the thread that makes them, the HTTP dispatcher included
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					launch();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		}, "standin-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while starting", e);
		}
		if (failure[0] != null && !(failure[0] instanceof BindException)) {
			throw new IllegalStateException("stand-in server failed to start", failure[0]);
		}
		started = true;
	}

	private static void launch() throws Exception {
		platform = new Platform(DATA_FILE);
		HttpServer http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
		ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
			Thread thread = new Thread(runnable, "standin-http");
			thread.setDaemon(true);
			return thread;
		});
		http.setExecutor(executor);
		http.createContext("/", new HttpRoutes(platform));
		try {
			new TonicServer(platform).start();
		} catch (Exception e) {
			http.stop(0);
			executor.shutdown();
			throw e;
		}
		http.start();
		PlatformServer.platform = platform;
	}

	/** For tests: the tracking POSTs this server took, "game playerKey track" each, oldest first. */
	public static List<String> trackRecords() {
		return platform.trackRecords();
	}

	/** For tests: the player keys that took this invite offer. */
	public static Set<String> invitees(String offerId) {
		return platform.invitees(offerId);
	}

	/** Changes a game_domain value the gate hands out for the game (for tests: lifeTime, heartBeatInterval). */
	public static void setGameDomainValue(String game, String key, String value) {
		synchronized (platform) {
			((JSONObject) platform.game(game).get("gameDomain")).put(key, value);
		}
	}

	/** The sequence number of the player's last heartbeat, or null before the first. */
	public static Long lastHeartbeat(String playerKey) {
		return platform.lastHeartbeat(playerKey);
	}

	/** The client id of the game's sign-in client with that provider, in the server's data. */
	public static String clientId(String provider) {
		return (String) platform.client(provider).get("client_id");
	}

	/** The push server's setting for the player (deviceToken, notifyYn, atNightYn, advertisementYn), or null for no such player. */
	public static JSONObject pushSetting(String playerKey) {
		Platform.Player player = platform.playerByKey(playerKey);
		return player == null ? null : new JSONObject(platform.pushSetting(player));
	}

	static void log(String message) {
		System.err.println("[standin] " + message);
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stand-in platform server: " + BASE + "/ and ws://" + HOST + ":" + TONIC_PORT + "/tonic");
		new CountDownLatch(1).await();
	}
}
