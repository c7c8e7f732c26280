/* Stand-in for the CDR and HPD FHIR DSTU3 servers: a small search-only server on 127.0.0.1 that
 * loads the resources of a folder of *.json files (single resources or Bundles) and answers
 * GET <base>/<Type>?<params> with a searchset Bundle, in JSON or (through HAPI) XML.
 * Usage: FhirServer <port> <basePath> <dataFolder>; it runs until killed. */
package stubs.server;

import ca.uhn.fhir.context.FhirContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.json.JSONArray;
import org.json.JSONObject;

public class FhirServer {
	private static final Pattern FHIR_DATE = Pattern
			.compile("(\\d{4})(?:-(\\d{2})(?:-(\\d{2})(?:(T\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d+)?)?)(Z|[+-]\\d{2}:\\d{2})?)?)?)?");
	private static FhirContext fhirContext;

	private final HttpServer server;
	private final String basePath;
	/** "Type/id" to resource, in file order. */
	private final Map<String, JSONObject> resources = new LinkedHashMap<>();

	private FhirServer(int port, String basePath, File dataFolder) throws IOException {
		String base = basePath == null ? "" : basePath.trim().replaceAll("/+$", "");
		this.basePath = base.isEmpty() || base.startsWith("/") ? base : "/" + base;
		load(dataFolder);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(this.basePath.isEmpty() ? "/" : this.basePath, this::handle);
		server.start();
	}

	/** Starts a server on the port (0: a free one) answering under basePath with the resources of dataFolder. */
	public static FhirServer start(int port, String basePath, File dataFolder) throws IOException {
		return new FhirServer(port, basePath, dataFolder);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://localhost:" + port() + basePath;
	}

	public int resourceCount() {
		return resources.size();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: FhirServer <port> <basePath> <dataFolder>");
			System.exit(2);
		}
		FhirServer s = start(Integer.parseInt(args[0]), args[1], new File(args[2]));
		System.out.println("FHIR server listening on " + s.url() + " with " + s.resourceCount() + " resources from " + args[2]);
	}

	private void load(File folder) throws IOException {
		File[] files = folder.listFiles((d, n) -> n.endsWith(".json"));
		if (files == null)
			throw new IOException("Not a folder: " + folder);
		Arrays.sort(files);
		for (File f : files) {
			JSONObject json = new JSONObject(Files.readString(f.toPath(), StandardCharsets.UTF_8));
			if ("Bundle".equals(json.optString("resourceType"))) {
				JSONArray entries = json.optJSONArray("entry");
				for (int i = 0; entries != null && i < entries.length(); i++) {
					JSONObject r = entries.getJSONObject(i).optJSONObject("resource");
					if (r != null)
						add(r);
				}
			} else
				add(json);
		}
	}

	private void add(JSONObject r) {
		resources.put(r.optString("resourceType") + "/" + r.optString("id"), r);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String rest = ex.getRequestURI().getRawPath().substring(basePath.length());
			String path = rest.isEmpty() || rest.startsWith("/") ? rest.replaceAll("^/+|/+$", "") : "?";
			List<String[]> params = parseQuery(ex.getRequestURI().getRawQuery());
			// Only GET is answered. A FHIR server also accepts searches posted to Type/_search,
			// and writes, which get 405 here.
			if (!"GET".equals(ex.getRequestMethod())) {
				send(ex, 405, outcome("Only GET searches are supported"), params);
			} else if (path.equals("metadata")) {
				send(ex, 200, new JSONObject().put("resourceType", "CapabilityStatement").put("status", "active")
						.put("date", LocalDate.now().toString()).put("kind", "instance").put("fhirVersion", "3.0.1")
						.put("acceptUnknown", "no").put("format", new JSONArray().put("json").put("xml")), params);
			} else if (path.matches("[A-Z][A-Za-z]+")) {
				// Only a bare type name reaches the search. A read such as Patient/123 matches no
				// branch and gets 404, whereas a FHIR server returns that resource.
				send(ex, 200, search(path, params, ex.getRequestURI().toString()), params);
			} else {
				send(ex, 404, outcome("Unknown path " + ex.getRequestURI()), params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, outcome(String.valueOf(e)), List.of());
		} finally {
			ex.close();
		}
	}

	private void send(HttpExchange ex, int status, JSONObject body, List<String[]> params) throws IOException {
		String format = value(params, "_format");
		String accept = String.valueOf(ex.getRequestHeaders().getFirst("Accept")).toLowerCase();
		boolean xml = format != null ? format.contains("xml") : accept.contains("xml") && !accept.contains("json");
		String text = xml ? toXml(body.toString()) : body.toString(2);
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (xml ? "application/fhir+xml" : "application/fhir+json") + ";charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static synchronized String toXml(String json) {
		if (fhirContext == null)
			fhirContext = FhirContext.forDstu3();
		IBaseResource r = fhirContext.newJsonParser().parseResource(json);
		return fhirContext.newXmlParser().setPrettyPrint(true).encodeResourceToString(r);
	}

	private static JSONObject outcome(String text) {
		return new JSONObject().put("resourceType", "OperationOutcome").put("issue", new JSONArray()
				.put(new JSONObject().put("severity", "error").put("code", "processing").put("diagnostics", text)));
	}

	/** name=value pairs, URL-decoded; a literal '+' stays '+' (callers that do not encode never send blanks). */
	private static List<String[]> parseQuery(String raw) {
		List<String[]> list = new ArrayList<>();
		if (raw != null)
			for (String part : raw.split("&")) {
				if (part.isEmpty())
					continue;
				int eq = part.indexOf('=');
				list.add(new String[] { decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)) });
			}
		return list;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static String value(List<String[]> params, String name) {
		for (String[] p : params)
			if (p[0].equals(name))
				return p[1];
		return null;
	}

	// ---- search ----

	private JSONObject search(String type, List<String[]> params, String requestUri) {
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject r : resources.values())
			if (type.equals(r.optString("resourceType")) && matchesAll(r, params))
				hits.add(r);
		for (String[] p : params) {
			// Only a sort on date is applied. Any other sort key leaves the hits in file order,
			// where a FHIR server would sort by it.
			boolean desc = p[0].equals("_sort:desc") || p[0].equals("_sort") && p[1].startsWith("-");
			if (p[0].startsWith("_sort") && p[1].replaceFirst("^-", "").equals("date")) {
				Comparator<JSONObject> byDate = Comparator.comparing((JSONObject r) -> range(dateOf(r))[0],
						Comparator.nullsLast(desc ? Comparator.<Instant>reverseOrder() : Comparator.<Instant>naturalOrder()));
				hits.sort(byDate);
			}
		}
		int total = hits.size();
		String count = value(params, "_count");
		// _count only cuts the list: the Bundle gets no next link to the remaining hits, unlike
		// the paging links of a FHIR server, and total still counts all hits.
		if (count != null && count.matches("\\d+") && Integer.parseInt(count) < hits.size())
			hits = hits.subList(0, Integer.parseInt(count));
		JSONArray entries = new JSONArray();
		for (JSONObject r : hits)
			entries.put(new JSONObject().put("fullUrl", url() + "/" + type + "/" + r.optString("id")).put("resource", r)
					.put("search", new JSONObject().put("mode", "match")));
		JSONObject bundle = new JSONObject().put("resourceType", "Bundle").put("id", UUID.randomUUID().toString())
				.put("meta", new JSONObject().put("lastUpdated", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())).put("type", "searchset")
				.put("total", total).put("link", new JSONArray().put(new JSONObject().put("relation", "self")
						.put("url", "http://localhost:" + port() + requestUri)));
		if (!entries.isEmpty())
			bundle.put("entry", entries);
		return bundle;
	}

	private boolean matchesAll(JSONObject r, List<String[]> params) {
		for (String[] p : params) {
			// Modifiers such as :not, :missing or :exact are cut off and ignored. So code:not=X
			// matches resources coded X, which the FHIR modifier would exclude.
			String name = p[0].startsWith("_sort") ? p[0] : p[0].replaceFirst(":.*$", ""), v = p[1];
			boolean ok;
			switch (name) {
			case "_id":
				ok = r.optString("id").equals(v);
				break;
			case "identifier":
				ok = anyToken(identifiers(r), v);
				break;
			case "patient":
				ok = refMatches(r.optJSONObject("subject"), "Patient", v) || refMatches(r.optJSONObject("patient"), "Patient", v);
				break;
			case "practitioner":
				ok = refMatches(r.optJSONObject("practitioner"), "Practitioner", v);
				break;
			case "code":
				ok = anyToken(codings(r.optJSONObject("code")), v);
				break;
			case "component-code":
				ok = false;
				JSONArray comps = r.optJSONArray("component");
				for (int i = 0; comps != null && i < comps.length() && !ok; i++)
					ok = anyToken(codings(comps.getJSONObject(i).optJSONObject("code")), v);
				break;
			case "date":
				ok = dateMatches(dateOf(r), v);
				break;
			default:
				ok = true; // _count, _sort, _format, _elements, _pretty and unknown parameters
			}
			if (!ok)
				return false;
		}
		return true;
	}

	private static boolean refMatches(JSONObject ref, String type, String v) {
		String s = ref == null ? null : ref.optString("reference", null);
		return s != null && (s.equals(type + "/" + v) || s.equals(v));
	}

	/** [system, value] pairs of identifier (an array, or a single object as in DSTU3 Composition). */
	private static List<String[]> identifiers(JSONObject r) {
		List<String[]> list = new ArrayList<>();
		Object id = r.opt("identifier");
		JSONArray arr = id instanceof JSONArray ? (JSONArray) id : id instanceof JSONObject ? new JSONArray().put(id) : new JSONArray();
		for (int i = 0; i < arr.length(); i++)
			list.add(new String[] { arr.getJSONObject(i).optString("system"), arr.getJSONObject(i).optString("value") });
		return list;
	}

	/** [system, code] pairs of a CodeableConcept. */
	private static List<String[]> codings(JSONObject concept) {
		List<String[]> list = new ArrayList<>();
		JSONArray arr = concept == null ? null : concept.optJSONArray("coding");
		for (int i = 0; arr != null && i < arr.length(); i++)
			list.add(new String[] { arr.getJSONObject(i).optString("system"), arr.getJSONObject(i).optString("code") });
		return list;
	}

	/** Token "code", "system|code" or "|code"; several values separated by ',' match any of them. */
	private static boolean anyToken(List<String[]> pairs, String param) {
		for (String token : param.split(",")) {
			// An empty system, as in "|code", matches the code in any system here, whereas FHIR
			// search reads it as a code that has no system.
			int bar = token.indexOf('|');
			String sys = bar < 0 ? null : token.substring(0, bar), val = bar < 0 ? token : token.substring(bar + 1);
			for (String[] p : pairs)
				if ((sys == null || sys.isEmpty() || sys.equals(p[0])) && (val.isEmpty() || val.equals(p[1])))
					return true;
		}
		return false;
	}

	private static String dateOf(JSONObject r) {
		if ("Observation".equals(r.optString("resourceType"))) {
			String d = r.optString("effectiveDateTime", null);
			JSONObject period = r.optJSONObject("effectivePeriod");
			return d != null ? d : period != null ? period.optString("start", null) : null;
		}
		return r.optString("date", null);
	}

	/** Prefix eq (default), lt, le, gt or ge, compared on the time ranges the two values cover. */
	private static boolean dateMatches(String resourceDate, String param) {
		// The FHIR prefixes sa, eb and ap are not recognised. Such a value then fails to parse as
		// a date, so it matches nothing.
		String prefix = param.length() > 2 && param.substring(0, 2).matches("eq|ne|lt|le|gt|ge") ? param.substring(0, 2) : "eq";
		Instant[] p = range(prefix.equals("eq") && !param.startsWith("eq") ? param : param.substring(2));
		Instant[] r = range(resourceDate);
		if (p[0] == null || r[0] == null)
			return false;
		switch (prefix) {
		case "lt":
			return r[0].isBefore(p[0]);
		case "le":
			return r[0].isBefore(p[1]);
		case "gt":
			return r[1].isAfter(p[1]);
		case "ge":
			return r[1].isAfter(p[0]);
		case "ne":
			return !(!r[0].isBefore(p[0]) && !r[1].isAfter(p[1]));
		default:
			return !r[0].isBefore(p[0]) && !r[1].isAfter(p[1]);
		}
	}

	/** [start, end) of a FHIR date or dateTime; values without a zone are local time; [null, null] if unreadable. */
	private static Instant[] range(String value) {
		Matcher m = value == null ? null : FHIR_DATE.matcher(value.trim());
		if (m == null || !m.matches())
			return new Instant[2];
		ZoneId local = ZoneId.systemDefault();
		if (m.group(4) != null) {
			String text = value.trim().substring(0, m.end(4));
			Instant start = m.group(5) != null ? OffsetDateTime.parse(text + m.group(5)).toInstant()
					: LocalDateTime.parse(text).atZone(local).toInstant();
			// A dateTime covers one millisecond here whatever its precision. So eq2020-01-01T10:00
			// matches only that instant, not the whole minute as in FHIR search.
			return new Instant[] { start, start.plusMillis(1) };
		}
		int year = Integer.parseInt(m.group(1));
		LocalDate from = LocalDate.of(year, m.group(2) != null ? Integer.parseInt(m.group(2)) : 1, m.group(3) != null ? Integer.parseInt(m.group(3)) : 1);
		LocalDate to = m.group(3) != null ? from.plusDays(1) : m.group(2) != null ? from.plusMonths(1) : from.plusYears(1);
		return new Instant[] { from.atStartOfDay(local).toInstant(), to.atStartOfDay(local).toInstant() };
	}
}
