// Stand-in for the app's backend hosts (service.example, api.example, stats.example and
// img.youtube.com), which can't be reached here. Serves every endpoint of shared/PROTOCOL.md over
// HTTP on port 80 and HTTPS on port 443 of the address in system property standin.ip (default
// 127.0.0.1), computing each answer from the request and the data file (system property
// standin.data, default stubs/standin/data.json). The data file holds
// plain text; the fields the app decrypts are encrypted here (PROTOCOL 13), and breadcrumbs,
// searchFullText, sort indexes, child keys, weather summary and wetterdata are derived here.
// The JVM running the app points the host names there with -Djdk.net.hosts.file (made by pom.xml)
// and trusts the certificate from the key store in system property standin.keystore.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

	/** Statistics pings per type (E8). */
	public static final Map<Integer, Integer> statistics = new ConcurrentHashMap<>();
	/** The loopback address served on. */
	static final String IP = System.getProperty("standin.ip", "127.0.0.1");

	static final String[] RESORT_ENC = {"region_name", "region_name_en", "orte_de", "orte_en", "breadcrumb1", "breadcrumb2", "breadcrumb3",
			"breadcrumb1_en", "breadcrumb2_en", "breadcrumb3_en", "searchFullText", "pistenplan_datei", "wp_dt", "wp_en", "link_skiresortde", "link_skiresortinfo"};
	static final Map<String, String[]> CHILD_ENC = new LinkedHashMap<>();
	static {
		CHILD_ENC.put("einstiegspunkte", new String[] {"name_dt", "name_en", "skigebiet_dt", "skigebiet_en", "ort"});
		CHILD_ENC.put("unterkuenfte", new String[] {"name_de", "name_en", "teaser_de", "teaser_en", "adresse1", "adresse2", "ort", "tel", "fax", "email", "www"});
		CHILD_ENC.put("webcams", new String[] {"dt", "en"});
		CHILD_ENC.put("livestreams", new String[] {"standort", "ort"});
		CHILD_ENC.put("wetterdaten", new String[0]);
		CHILD_ENC.put("eventdaten", new String[0]);
	}
	/** Detail-only data, left out of the list stream (entry points stay in it for the map). */
	static final String[] DETAIL_ONLY = {"unterkuenfte", "webcams", "livestreams", "wetterdaten", "eventdaten", "wetterdata"};
	static final String[] CRUCIAL = {"region_id", "region_offen", "befahrbare_pisten_km", "offene_lifte", "hatWetterdaten", "datumWetterTag1",
			"wetter1", "wetter2", "wetter3", "wetter4", "wetter5", "wetter_heute", "wetter_morgen", "schneehoehe_tal", "schneehoehe_berg"};

	static JsonObject data;
	/** Plain resorts from the data file and their wire form (encrypted, derived fields), by id. */
	static final Map<Integer, JsonObject> plain = new LinkedHashMap<>();
	static final Map<Integer, JsonObject> wire = new LinkedHashMap<>();
	static final Map<String, byte[]> sponsorFiles = new HashMap<>();
	static String sponsorJson;
	static byte[] key;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("standin: serving on " + IP + ":80 and :443");
		Thread.currentThread().join();
	}

	public static void start() {
		System.setProperty("java.awt.headless", "true");
		try {
			load(System.getProperty("standin.data", "stubs/standin/data.json"));
			InetAddress lo = InetAddress.getByName(IP);
			HttpHandler handler = new HttpHandler() {
				public void handle(HttpExchange ex) {
					serve(ex);
				}
			};
			try {
				HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
				http.createContext("/", handler);
				http.setExecutor(Executors.newCachedThreadPool());
				http.start();
				String ks = System.getProperty("standin.keystore");
				if (ks != null) {
					KeyStore store = KeyStore.getInstance("JKS");
					store.load(new FileInputStream(ks), "standin".toCharArray());
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(store, "standin".toCharArray());
					SSLContext ssl = SSLContext.getInstance("TLS");
					ssl.init(kmf.getKeyManagers(), null, null);
					HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
					https.setHttpsConfigurator(new HttpsConfigurator(ssl));
					https.createContext("/", handler);
					https.setExecutor(Executors.newCachedThreadPool());
					https.start();
				} else {
					System.err.println("standin: no -Dstandin.keystore, HTTPS not served");
				}
			} catch (BindException e) {
				System.err.println("standin: port taken, another stand-in is serving: " + e);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---- data preparation ----

	static void load(String path) throws Exception {
		data = new JsonParser().parse(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)).getAsJsonObject();
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		String k = "<ENCRYPTION_KEY>";
		for (int i = 0; i < 4; i++) k = hex(md.digest(k.getBytes()));
		key = k.substring(0, 16).getBytes();

		// areas by id (ids are unique across the four levels), each with its parent id
		Map<Integer, JsonObject> areas = new HashMap<>();
		Map<Integer, Integer> parent = new HashMap<>();
		collect(data.getAsJsonArray("continents"), new String[] {"laender", "regionen", "ferienregionen"}, 0, 0, areas, parent);

		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("resorts")) list.add(e.getAsJsonObject());
		Map<JsonObject, Integer> rankDe = ranks(list, "region_name"), rankEn = ranks(list, "region_name_en");
		for (JsonObject p : list) {
			int id = p.get("region_id").getAsInt();
			plain.put(id, p);
			JsonObject w = new JsonObject();
			for (Map.Entry<String, JsonElement> e : p.entrySet())
				if (!e.getKey().equals("gebiete") && !CHILD_ENC.containsKey(e.getKey())) w.add(e.getKey(), e.getValue());
			List<String> de = new ArrayList<>(), en = new ArrayList<>();
			for (JsonElement g : p.getAsJsonArray("gebiete")) {
				String pd = "", pe = "";
				for (Integer a = g.getAsInt(); a != null && a != 0; a = parent.get(a)) {
					pd = areas.get(a).get("name").getAsString() + (pd.isEmpty() ? "" : " > " + pd);
					pe = areas.get(a).get("name_en").getAsString() + (pe.isEmpty() ? "" : " > " + pe);
				}
				de.add(pd);
				en.add(pe);
			}
			for (int i = 0; i < 3 && i < de.size(); i++) {
				w.addProperty("breadcrumb" + (i + 1), de.get(i));
				w.addProperty("breadcrumb" + (i + 1) + "_en", en.get(i));
			}
			List<String> paths = new ArrayList<>(de);
			paths.addAll(en);
			w.addProperty("searchFullText", clean(str(p, "region_name") + " " + str(p, "orte_de") + "#" + str(p, "region_name_en") + " " + str(p, "orte_en"))
					+ "|bc:" + clean(String.join("#", paths)));
			w.addProperty("sortIndex", rankDe.get(p));
			w.addProperty("sortIndex_en", rankEn.get(p));
			for (Map.Entry<String, String[]> c : CHILD_ENC.entrySet()) {
				if (!p.has(c.getKey())) continue;
				JsonArray out = new JsonArray();
				int n = 0;
				for (JsonElement e : p.getAsJsonArray(c.getKey())) {
					JsonObject o = new JsonObject();
					for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) o.add(f.getKey(), f.getValue());
					n++;
					if (!o.has("numIndex")) o.addProperty("numIndex", n);
					o.addProperty("region_id", id);
					if (!c.getKey().equals("unterkuenfte")) o.addProperty("key", id + "_" + o.get("numIndex").getAsInt());
					encrypt(o, c.getValue());
					out.add(o);
				}
				w.add(c.getKey(), out);
			}
			if (!w.has("einstiegspunkte")) w.add("einstiegspunkte", new JsonArray());
			weather(w);
			encrypt(w, RESORT_ENC);
			wire.put(id, w);
		}

		// sponsor files, generated, with their SHA-1
		JsonObject s = data.getAsJsonObject("sponsor");
		JsonObject sj = new JsonObject();
		sj.add("active", s.get("active"));
		sj.add("timestamp", s.get("timestamp"));
		JsonArray files = new JsonArray();
		for (JsonElement e : s.getAsJsonArray("files")) {
			String name = e.getAsJsonObject().get("filename").getAsString();
			byte[] b = name.endsWith(".html")
					? ("<html><body><h1>Sponsor</h1><p>" + name + " " + s.get("timestamp").getAsString() + "</p></body></html>").getBytes(StandardCharsets.UTF_8)
					: image(name.contains("splash") ? 480 : 200, name, "png");
			sponsorFiles.put(name, b);
			JsonObject f = new JsonObject();
			f.addProperty("filename", name);
			f.add("type", e.getAsJsonObject().get("type"));
			f.addProperty("hash", hex(MessageDigest.getInstance("SHA-1").digest(b)));
			files.add(f);
		}
		sj.add("files", files);
		sponsorJson = sj.toString();
	}

	static void collect(JsonArray level, String[] childKeys, int depth, int parentId, Map<Integer, JsonObject> areas, Map<Integer, Integer> parent) {
		for (JsonElement e : level) {
			JsonObject o = e.getAsJsonObject();
			int id = o.get("id").getAsInt();
			areas.put(id, o);
			parent.put(id, parentId);
			if (depth < childKeys.length && o.has(childKeys[depth]))
				collect(o.getAsJsonArray(childKeys[depth]), childKeys, depth + 1, id, areas, parent);
		}
	}

	/** 1-based alphabetical rank of each resort by the given name field. */
	static Map<JsonObject, Integer> ranks(List<JsonObject> list, final String field) {
		List<JsonObject> sorted = new ArrayList<>(list);
		final Collator col = Collator.getInstance(Locale.GERMAN);
		sorted.sort((a, b) -> col.compare(str(a, field), str(b, field)));
		Map<JsonObject, Integer> r = new HashMap<>();
		for (int i = 0; i < sorted.size(); i++) r.put(sorted.get(i), i + 1);
		return r;
	}

	/** Weather summary fields and the wetterdata text (PROTOCOL 7.2), from the wetterdaten rows. */
	static void weather(JsonObject w) {
		JsonArray days = w.has("wetterdaten") ? w.getAsJsonArray("wetterdaten") : new JsonArray();
		w.addProperty("hatWetterdaten", days.size() > 0);
		if (days.size() == 0) return;
		JsonArray wd = new JsonArray();
		for (int i = 0; i < days.size(); i++) {
			JsonObject d = days.get(i).getAsJsonObject();
			if (i < 5) w.addProperty("wetter" + (i + 1), d.get("id_w_tag_b").getAsInt());
			JsonObject day = new JsonObject();
			day.addProperty("datum", d.get("datum").getAsString());
			day.addProperty("es", "00:00");
			JsonObject berg = part(d, "b"), tal = part(d, "t");
			berg.addProperty("st", String.valueOf(Math.max(0, 9 - d.get("id_w_tag_b").getAsInt() / 3) + 0.5f));
			berg.addProperty("su", "07:" + (30 + i));
			berg.addProperty("sd", "16:" + (40 + i));
			berg.addProperty("w_nacht", "" + d.get("id_w_abends_b").getAsInt());
			tal.addProperty("w_nacht", "" + d.get("id_w_abends_t").getAsInt());
			berg.addProperty("sg_nacht", "" + (d.get("schn_gr_min").getAsInt()));
			berg.addProperty("nwahrsch_nacht", "" + Math.min(100, d.get("schn_b").getAsInt() * 10));
			day.add("berg", berg);
			day.add("tal", tal);
			wd.add(day);
		}
		JsonObject d1 = days.get(0).getAsJsonObject();
		w.add("datumWetterTag1", d1.get("datum"));
		w.addProperty("wetter_heute", "" + d1.get("id_w_tag_b").getAsInt());
		w.addProperty("wetter_morgen", "" + days.get(Math.min(1, days.size() - 1)).getAsJsonObject().get("id_w_tag_b").getAsInt());
		w.addProperty("wetterdata", wd.toString());
	}

	/** One of "berg" (s = "b") or "tal" (s = "t") of a wetterdata day. */
	static JsonObject part(JsonObject d, String s) {
		int tmin = d.get("tmin_" + s).getAsInt(), tmax = d.get("tmax_" + s).getAsInt();
		JsonObject o = new JsonObject();
		o.addProperty("mwg_tag", "" + d.get("windg_" + s).getAsInt());
		o.addProperty("mw_tag", "" + d.get("boeen_" + s).getAsInt());
		o.addProperty("ns_0_24", d.get("schn_" + s).getAsInt() + ".0");
		o.addProperty("tmin_nacht", "" + (tmin - 2));
		String[] w = {"morgens", "morgens", "mittags", "abends", "abends"};
		JsonObject steps = new JsonObject();
		for (int i = 0; i < 5; i++) {
			JsonObject st = new JsonObject();
			st.addProperty("w", "" + d.get("id_w_" + w[i] + "_" + s).getAsInt());
			st.addProperty("t", "" + (tmin + (tmax - tmin) * (i < 3 ? i : 4 - i) / 2));
			if (s.equals("t")) {
				st.addProperty("sg", "" + (d.get("schn_gr_min").getAsInt() + 100 * i));
				st.addProperty("nr", "" + Math.min(100, d.get("schn_t").getAsInt() * 10 + 5 * i));
			}
			steps.add("" + (i + 3), st);
		}
		o.add("schritte", steps);
		return o;
	}

	static String str(JsonObject o, String f) {
		return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : "";
	}

	/** Lower-case and normalised like DataProvider.cleanQuery(text, false). */
	static String clean(String q) {
		q = q.toLowerCase();
		String[][] steps = {{"ä", "a"}, {"ö", "o"}, {"ü", "u"}, {"oe", "o"}, {"ae", "a"}, {"ue", "u"}, {"å", "a"}, {"č", "c"},
				{"á", "a"}, {"à", "a"}, {"â", "a"}, {"é", "e"}, {"ê", "e"}, {"è", "e"}, {"í", "i"}, {"ó", "o"}, {"ô", "o"}, {"ø", "o"},
				{"ß", "s"}, {"ss", "s"}, {"'", ""}, {"ú", "u"}, {"ě", "e"}, {"ň", "n"}, {"ř", "r"}, {"š", "s"}, {"ý", "y"}};
		for (String[] s : steps) q = q.replace(s[0], s[1]);
		return q;
	}

	static void encrypt(JsonObject o, String[] fields) throws Exception {
		for (String f : fields)
			if (o.has(f) && !o.get(f).isJsonNull()) o.addProperty(f, encrypt(o.get(f).getAsString()));
	}

	/** PROTOCOL 13: UTF-8, padded with spaces to 16, AES/ECB/NoPadding, base64. */
	public static String encrypt(String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		byte[] padded = new byte[(b.length + 15) / 16 * 16];
		java.util.Arrays.fill(padded, (byte) ' ');
		System.arraycopy(b, 0, padded, 0, b.length);
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Base64.getEncoder().encodeToString(c.doFinal(padded));
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// ---- serving ----

	static void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			ex.getRequestBody().readAllBytes();
			int id = q.containsKey("region_id") ? Integer.parseInt(q.get("region_id")) : 0;
			JsonObject p = plain.get(id);
			String file = path.substring(path.lastIndexOf('/') + 1);
			int width = q.containsKey("width") ? Integer.parseInt(q.get("width")) : 0;
			if (file.equals("getForceSyncDate.php5")) {
				send(ex, 200, "application/json", "{\"forceSyncDate\":\"" + data.get("forceSyncDate").getAsString() + "\"}");
			} else if (file.equals("getCoreData.php5")) {
				send(ex, 200, "application/json", "{\"continents\":" + data.get("continents") + "}");
			} else if (file.equals("getListOnly.php5")) {
				boolean crucial = "true".equals(q.get("crucialDataOnly"));
				StringBuilder sb = new StringBuilder("{\"regions\":[");
				for (JsonObject w : wire.values()) {
					JsonObject o = new JsonObject();
					for (Map.Entry<String, JsonElement> e : w.entrySet())
						if (crucial ? java.util.Arrays.asList(CRUCIAL).contains(e.getKey()) : !java.util.Arrays.asList(DETAIL_ONLY).contains(e.getKey()))
							o.add(e.getKey(), e.getValue());
					sb.append(sb.length() > 12 ? "," : "").append(o);
				}
				send(ex, 200, "application/json", sb.append("]}").toString());
			} else if (file.equals("getDetails.php5")) {
				JsonObject w = wire.get(id);
				if (w == null) {
					send(ex, 200, "application/json", "{\"error\":\"No region found!\"}");
					return;
				}
				send(ex, 200, "application/json", "{\"regions\":[" + w + "]}");
			} else if (file.equals("getWpCustomers.php")) {
				JsonArray a = new JsonArray();
				for (JsonObject r : plain.values()) {
					if (str(r, "wp").equals("1") || str(r, "wpp").equals("1")) {
						JsonObject c = new JsonObject();
						c.add("region_id", r.get("region_id"));
						c.addProperty("wp", str(r, "wp").equals("1") ? 1 : 0);
						c.addProperty("wpp", str(r, "wpp").equals("1") ? 1 : 0);
						c.add("bild1", r.get("bild1"));
						a.add(c);
					}
				}
				send(ex, 200, "application/json", "{\"wp_customers\":" + a + "}");
			} else if (path.equals("/v6/sponsor/sponsor.json")) {
				send(ex, 200, "application/json", sponsorJson);
			} else if (path.startsWith("/v6/sponsor/") && sponsorFiles.containsKey(file)) {
				send(ex, 200, file.endsWith(".html") ? "text/html; charset=utf-8" : "image/png", sponsorFiles.get(file));
			} else if (file.equals("countStatisticsCall.php")) {
				statistics.merge(Integer.parseInt(q.get("type")), 1, Integer::sum);
				send(ex, 200, "text/plain", "OK");
			} else if (file.equals("getImage.php")) {
				String bild = p == null ? "" : "0".equals(q.get("type")) ? str(p, "pistenplan_datei") : str(p, "bild" + q.get("index"));
				image(ex, !bild.isEmpty(), width, ex.getRequestURI().toString());
			} else if (file.equals("getWebcamImage.php")) {
				image(ex, child(p, "webcams", "uid", q.get("webcam_id")) != null, width, ex.getRequestURI().toString());
			} else if (file.equals("getUnterkunftImage.php")) {
				JsonObject u = child(p, "unterkuenfte", "numIndex", q.get("numIndex"));
				image(ex, u != null && !str(u, "bild" + q.get("index")).isEmpty(), width, ex.getRequestURI().toString());
			} else if (file.equals("livestream.php")) {
				JsonObject l = null;
				for (JsonObject r : plain.values()) if (l == null) l = child(r, "livestreams", "uid", q.get("uid"));
				if (l == null) send(ex, 404, "text/plain", "not found");
				else send(ex, 200, "text/html; charset=utf-8", "<html><body><script>player.setup({'file': \"http://api.example/v6/video/" + q.get("uid") + ".mp4"
						+ "\", 'image': \"" + str(l, "thumbnail") + "\"});</script></body></html>");
			} else if (path.matches("/vi/[^/]+/0\\.jpg") || file.matches(".+\\.(png|jpg)")) {
				// Every /vi/<id>/0.jpg path, where img.youtube.com serves the thumbnail of that
				// video, gets a single-colour placeholder here, unlike YouTube, which returns the
				// real picture and a 404 for an unknown video id. Any other path ending in a .png
				// or .jpg name is answered the same way, whether or not such a file exists.
				// Without a width parameter the image is 640 by 480. Its colour comes from the
				// path, so the same path always gives the same image.
				image(ex, true, width, path);
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static JsonObject child(JsonObject r, String list, String field, String value) {
		if (r == null || !r.has(list)) return null;
		int n = 0;
		for (JsonElement e : r.getAsJsonArray(list)) {
			n++;
			JsonObject o = e.getAsJsonObject();
			String v = o.has(field) ? o.get(field).getAsString() : field.equals("numIndex") ? "" + n : "";
			if (v.equals(value)) return o;
		}
		return null;
	}

	static void image(HttpExchange ex, boolean found, int width, String seed) throws Exception {
		if (!found) {
			send(ex, 404, "text/plain", "no such image");
			return;
		}
		String fmt = ex.getRequestURI().getPath().endsWith(".jpg") ? "jpg" : "png";
		send(ex, 200, "image/" + (fmt.equals("jpg") ? "jpeg" : "png"), image(width > 0 ? width : 640, seed, fmt));
	}

	/** A plain placeholder of the given width (3:4), coloured by the seed. */
	static byte[] image(int width, String seed, String fmt) throws Exception {
		BufferedImage img = new BufferedImage(width, Math.max(1, width * 3 / 4), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x404040 | (seed.hashCode() & 0xbfbfbf)));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, fmt, out);
		return out.toByteArray();
	}

	static Map<String, String> query(String raw) throws Exception {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static void send(HttpExchange ex, int status, String type, String body) throws Exception {
		send(ex, status, type.contains("charset") || !type.startsWith("application/json") ? type : type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}
}
