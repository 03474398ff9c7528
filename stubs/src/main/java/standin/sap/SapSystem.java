/*
 * Stand-in for an SAP ABAP system reached over RFC. It is not SAP's code: the JCo stand-in
 * (com.sap.conn.jco) sends every destination's calls here once Environment has installed it (it
 * does when -Dbeldelia.sapdata names a data folder). All it holds comes from that folder
 * (stubs/sap-sample/README.md says how the files are written): the system and its application
 * servers, clients, users and passwords, the tables RFC_READ_TABLE reads, and the function
 * modules with their parameters and answers.
 */
package standin.sap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.JCoBackend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class SapSystem implements JCoBackend {
	private static final ObjectMapper JSON = new ObjectMapper();
	/** {d} {t} {ts} {m} {w}: today, now, both, first day of the month, Monday; e.g. {d-2d}, {t-10m}, {m-1}. */
	private static final Pattern TIME_TOKEN = Pattern.compile("\\{(ts|d|t|m|w)(?:([+-]\\d+)([smhd]?))?\\}");
	private final JsonNode system;
	private final Map<String, JsonNode> functions = new TreeMap<>();
	private final Map<String, Table> tables = new HashMap<>();

	/** A table of the system: field names, ABAP types (C, N, D, T, I, P, X), lengths and rows. */
	private record Table(List<String> names, List<String> types, List<Integer> lengths, List<List<String>> rows) {
	}

	private record Attributes(String sid, String sysnr, String host, String release, String kernel) implements JCoAttributes {
		public String getSystemID() {
			return sid;
		}

		public String getSystemNumber() {
			return sysnr;
		}

		public String getPartnerHost() {
			return host;
		}

		public String getRelease() {
			return release;
		}

		public String getKernelRelease() {
			return kernel;
		}

		public String getPartnerRelease() {
			return release;
		}

		public String getRfcRole() {
			return "C";
		}
	}

	/** Reads system.json, functions/*.json and tables/*.txt of the folder. */
	public SapSystem(Path folder) throws IOException {
		system = JSON.readTree(folder.resolve("system.json").toFile());
		try (Stream<Path> files = Files.list(folder.resolve("functions"))) {
			for (Path f : files.filter(p -> p.toString().endsWith(".json")).toList()) {
				JsonNode def = JSON.readTree(f.toFile());
				functions.put(def.path("name").asText(), def);
			}
		}
		try (Stream<Path> files = Files.list(folder.resolve("tables"))) {
			for (Path f : files.filter(p -> p.toString().endsWith(".txt")).toList()) {
				List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
				List<String> names = new ArrayList<>(), types = new ArrayList<>();
				List<Integer> lengths = new ArrayList<>();
				for (String spec : lines.get(0).split("\t")) {
					String[] s = spec.split(":");
					names.add(s[0]);
					types.add(s[1].substring(0, 1));
					lengths.add(Integer.parseInt(s[1].substring(1)));
				}
				List<List<String>> rows = new ArrayList<>();
				for (String line : lines.subList(1, lines.size())) {
					if (!line.isBlank()) rows.add(List.of(line.split("\t", -1)));
				}
				tables.put(f.getFileName().toString().replaceFirst("\\.txt$", ""), new Table(names, types, lengths, rows));
			}
		}
	}

	@Override
	public JCoAttributes logon(Properties d) throws JCoException {
		String host = d.getProperty("jco.client.ashost", ""), sysnr = d.getProperty("jco.client.sysnr", "");
		String router = d.getProperty("jco.client.saprouter", "");
		JsonNode server = null;
		for (JsonNode s : system.path("servers")) {
			if (s.path("host").asText().equalsIgnoreCase(host) && s.path("sysnr").asText().equals(sysnr)) server = s;
		}
		boolean routed = router.isEmpty() || stream(system.path("routes")).anyMatch(r -> r.asText().equals(router));
		if (server == null || !routed) {
			throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "Connect to SAP gateway failed: partner '" + host + ":sapgw" + sysnr
					+ "'" + (router.isEmpty() ? "" : " via route " + router) + " not reached");
		}
		String client = d.getProperty("jco.client.client", "");
		JsonNode users = system.path("clients").path(client);
		if (users.isMissingNode()) throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "Client " + client + " is not available in this system");
		String password = users.path(d.getProperty("jco.client.user", "").toUpperCase()).asText(null);
		if (password == null || !password.equals(d.getProperty("jco.client.passwd"))) {
			throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "Name or password is incorrect (repeat logon)");
		}
		return new Attributes(system.path("sid").asText(), sysnr, server.path("host").asText(), system.path("release").asText(),
				system.path("kernel").asText());
	}

	@Override
	public JCoFunction getFunction(Properties destination, String name) throws JCoException {
		logon(destination);
		JsonNode def = functions.get(name);
		if (def == null) return null;
		return new JCoFunction(name, layout(name + ".IMPORT", def.get("import")), layout(name + ".EXPORT", def.get("export")),
				layout(name + ".TABLES", def.get("tables")));
	}

	/** A field is a type name, an object (a structure) or a one-row array (a table of that row). */
	private static JCoMetaData layout(String name, JsonNode fields) {
		if (fields == null) return null;
		JCoMetaData m = new JCoMetaData(name);
		for (Iterator<Map.Entry<String, JsonNode>> it = fields.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> f = it.next();
			JsonNode v = f.getValue();
			if (v.isObject()) m.add(f.getKey(), "STRUCTURE", layout(f.getKey(), v));
			else if (v.isArray()) m.add(f.getKey(), "TABLE", layout(f.getKey(), v.get(0)));
			else m.add(f.getKey(), v.asText(), null);
		}
		return m;
	}

	@Override
	public void execute(Properties destination, JCoFunction function) throws JCoException {
		logon(destination);
		try {
			switch (function.getName()) {
			case "RFC_READ_TABLE", "BBP_RFC_READ_TABLE" -> readTable(function);
			case "RFC_FUNCTION_SEARCH" -> searchFunctions(function);
			default -> answer(functions.get(function.getName()), function);
			}
		} catch (IllegalArgumentException | IllegalStateException e) {
			throw new JCoException(JCoException.JCO_ERROR_SYSTEM_FAILURE, function.getName() + ": " + e.getMessage());
		}
	}

	private static JCoException abapException(String key) {
		return new JCoException(JCoException.JCO_ERROR_ABAP_EXCEPTION, key);
	}

	/**
	 * Import parameters by name (a leading ':' is dropped), "STRUCTURE.FIELD" for structure fields;
	 * tables as tables.
	 */
	private static Function<String, Object> imports(JCoFunction function) {
		Map<String, Object> values = new HashMap<>();
		for (JCoParameterList list : new JCoParameterList[] { function.getImportParameterList(), function.getTableParameterList() }) {
			if (list == null) continue;
			for (JCoField f : list) {
				if (f.isTable()) values.put(f.getName(), f.getTable());
				else if (f.isStructure()) for (JCoField s : f.getStructure()) values.put(f.getName() + "." + s.getName(), sapText(s));
				else values.put(f.getName(), sapText(f));
			}
		}
		return name -> {
			Object v = values.get(name.startsWith(":") ? name.substring(1) : name);
			if (v == null) throw new IllegalArgumentException("No import parameter " + name);
			return v;
		};
	}

	/** A value as SAP writes it internally: dates yyyyMMdd, times HHmmss. */
	private static String sapText(JCoField f) {
		if (f.getValue() == null) return f.getTypeAsString().equals("DATE") ? "00000000" : "000000";
		return switch (f.getTypeAsString()) {
		case "DATE" -> f.getString().replace("-", "");
		case "TIME" -> f.getString().replace(":", "");
		default -> f.getString();
		};
	}

	/**
	 * The first answer whose "where" holds for the imports (or that has none) fills the exports and
	 * tables; "raise" throws that ABAP exception instead. "select" keeps, per table, the rows for
	 * which its condition holds (field names, and :IMPORT host variables).
	 */
	private void answer(JsonNode def, JCoFunction function) throws JCoException {
		Function<String, Object> imports = imports(function);
		Map<String, Predicate<Function<String, Object>>> select = new HashMap<>();
		def.path("select").fields().forEachRemaining(e -> select.put(e.getKey(), OpenSql.parse(times(e.getValue().asText()))));
		for (JsonNode answer : def.path("answers")) {
			if (!OpenSql.parse(times(answer.path("where").asText())).test(imports)) continue;
			if (answer.has("raise")) throw abapException(answer.get("raise").asText());
			for (Iterator<Map.Entry<String, JsonNode>> it = answer.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				if (e.getKey().equals("where")) continue;
				JCoParameterList exports = function.getExportParameterList();
				JCoParameterList list = exports != null && exports.getMetaData().hasField(e.getKey()) ? exports : function.getTableParameterList();
				Predicate<Function<String, Object>> keep = select.getOrDefault(e.getKey(), row -> true);
				fill(list, e.getKey(), e.getValue(), row -> keep.test(name -> {
					if (name.startsWith(":")) return imports.apply(name);
					if (!row.containsKey(name)) throw new IllegalArgumentException("No field " + name);
					return row.get(name);
				}));
			}
			return;
		}
	}

	/**
	 * Structures from objects, tables from arrays of rows whose first row names the columns (only
	 * the rows that keep takes, given the row's texts by column name).
	 */
	private static void fill(JCoRecord record, String name, JsonNode value, Predicate<Map<String, String>> keep) {
		JCoField field = record.getField(name);
		if (field == null) throw new IllegalArgumentException("No parameter " + name);
		if (field.isStructure()) {
			value.fields().forEachRemaining(e -> fill(field.getStructure(), e.getKey(), e.getValue(), null));
		} else if (field.isTable()) {
			JCoTable t = field.getTable();
			JsonNode header = value.get(0);
			for (int r = 1; r < value.size(); r++) {
				Map<String, String> row = new HashMap<>();
				for (int c = 0; c < header.size(); c++) row.put(header.get(c).asText(), times(value.get(r).get(c).asText()));
				if (!keep.test(row)) continue;
				t.appendRow();
				for (int c = 0; c < header.size(); c++) fill(t, header.get(c).asText(), value.get(r).get(c), null);
			}
		} else if (field.getTypeAsString().equals("XSTRING") || field.getTypeAsString().equals("BYTE")) {
			field.setValue(Base64.getDecoder().decode(value.asText()));
		} else {
			field.setValue(times(value.asText()));
		}
	}

	/** Replaces the time tokens of a text by the current date and time. */
	static String times(String text) {
		Matcher m = TIME_TOKEN.matcher(text);
		return m.replaceAll(r -> {
			long n = r.group(2) == null ? 0 : Long.parseLong(r.group(2));
			LocalDateTime now = LocalDateTime.now();
			ChronoUnit unit = switch (r.group(3) == null ? "" : r.group(3)) {
			case "s" -> ChronoUnit.SECONDS;
			case "m" -> ChronoUnit.MINUTES;
			case "h" -> ChronoUnit.HOURS;
			default -> ChronoUnit.DAYS;
			};
			return switch (r.group(1)) {
			case "d" -> now.plus(n, unit).format(DateTimeFormatter.BASIC_ISO_DATE);
			case "t" -> now.plus(n, unit).format(DateTimeFormatter.ofPattern("HHmmss"));
			case "ts" -> now.plus(n, unit).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
			case "m" -> now.toLocalDate().withDayOfMonth(1).plusMonths(n).format(DateTimeFormatter.BASIC_ISO_DATE);
			default -> now.toLocalDate().with(DayOfWeek.MONDAY).plusWeeks(n).format(DateTimeFormatter.BASIC_ISO_DATE);
			};
		});
	}

	/**
	 * RFC_READ_TABLE: the FIELDS asked for (all when none), the rows for which the OPTIONS hold,
	 * after ROWSKIPS and at most ROWCOUNT (0 = all), each field padded to its length and the fields
	 * joined by DELIMITER, in DATA.WA or (with USE_ET_DATA_4_RETURN) in ET_DATA.LINE.
	 */
	private void readTable(JCoFunction function) throws JCoException {
		JCoParameterList in = function.getImportParameterList();
		Table table = tables.get(in.getString("QUERY_TABLE").trim().toUpperCase());
		if (table == null) throw abapException("TABLE_NOT_AVAILABLE");
		String delimiter = in.getString("DELIMITER");
		JCoTable fields = function.getTableParameterList().getTable("FIELDS");
		List<Integer> columns = new ArrayList<>();
		for (int i = 0; i < fields.getNumRows(); i++) {
			fields.setRow(i);
			int c = table.names().indexOf(fields.getString("FIELDNAME").trim().toUpperCase());
			if (c < 0) throw abapException("FIELD_NOT_VALID");
			columns.add(c);
		}
		if (columns.isEmpty()) {
			for (int c = 0; c < table.names().size(); c++) {
				fields.appendRow();
				columns.add(c);
			}
		}
		int offset = 0;
		for (int i = 0; i < columns.size(); i++) {
			int c = columns.get(i);
			fields.setRow(i);
			fields.setValue("FIELDNAME", table.names().get(c));
			fields.setValue("OFFSET", String.format("%06d", offset));
			fields.setValue("LENGTH", String.format("%06d", table.lengths().get(c)));
			fields.setValue("TYPE", table.types().get(c));
			fields.setValue("FIELDTEXT", table.names().get(c));
			offset += table.lengths().get(c) + delimiter.length();
		}
		StringBuilder where = new StringBuilder();
		JCoTable options = function.getTableParameterList().getTable("OPTIONS");
		for (int i = 0; i < options.getNumRows(); i++) {
			options.setRow(i);
			where.append(options.getString("TEXT")).append(' ');
		}
		Predicate<Function<String, Object>> condition;
		try {
			condition = OpenSql.parse(where.toString());
		} catch (IllegalArgumentException e) {
			throw abapException("OPTION_NOT_VALID");
		}
		boolean etData = in.getMetaData().hasField("USE_ET_DATA_4_RETURN") && !in.getString("USE_ET_DATA_4_RETURN").isBlank();
		JCoTable data = etData ? function.getExportParameterList().getTable("ET_DATA") : function.getTableParameterList().getTable("DATA");
		int skip = in.getMetaData().hasField("ROWSKIPS") ? in.getInt("ROWSKIPS") : 0, count = in.getInt("ROWCOUNT");
		if (!in.getString("NO_DATA").isBlank()) return;
		for (List<String> row : table.rows()) {
			List<String> values = row.stream().map(SapSystem::times).toList();
			try {
				if (!condition.test(name -> {
					int c = table.names().indexOf(name.toUpperCase());
					if (c < 0) throw new IllegalArgumentException("No field " + name);
					return c < values.size() ? values.get(c) : "";
				})) continue;
			} catch (IllegalArgumentException e) {
				throw abapException("OPTION_NOT_VALID");
			}
			if (skip-- > 0) continue;
			if (count > 0 && data.getNumRows() >= count) break;
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < columns.size(); i++) {
				int c = columns.get(i), length = table.lengths().get(c);
				String v = c < values.size() ? values.get(c) : "";
				if (i > 0) line.append(delimiter);
				line.append(String.format("%" + (table.types().get(c).equals("C") ? "-" : "") + length + "s", v));
			}
			if (!etData && line.length() > 512) throw abapException("DATA_BUFFER_EXCEEDED");
			data.appendRow();
			data.setValue(etData ? "LINE" : "WA", line.toString().stripTrailing());
		}
	}

	/** RFC_FUNCTION_SEARCH: the function modules whose name (and group) match, * being any text. */
	private void searchFunctions(JCoFunction function) throws JCoException {
		JCoParameterList in = function.getImportParameterList();
		JCoTable found = function.getTableParameterList().getTable("FUNCTIONS");
		String group = in.getString("GROUPNAME").isBlank() ? "*" : in.getString("GROUPNAME");
		for (JsonNode def : functions.values()) {
			if (!OpenSql.like(def.path("name").asText(), in.getString("FUNCNAME").trim(), "*", "\u0000")) continue;
			if (!OpenSql.like(def.path("group").asText(), group.trim(), "*", "\u0000")) continue;
			found.appendRow();
			found.setValue("FUNCNAME", def.path("name").asText());
			found.setValue("GROUPNAME", def.path("group").asText());
			found.setValue("STEXT", def.path("text").asText());
		}
		if (found.isEmpty()) throw abapException("NO_FUNCTION_FOUND");
	}

	private static Stream<JsonNode> stream(JsonNode array) {
		List<JsonNode> list = new ArrayList<>();
		array.forEach(list::add);
		return list.stream();
	}
}
