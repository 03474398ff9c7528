/*
 * Part of the stand-in SAP system (see SapSystem): reads the WHERE conditions of the ABAP Open SQL
 * that RFC_READ_TABLE takes in its OPTIONS lines, and that the data files use to choose answers.
 */
package standin.sap;

import com.sap.conn.jco.JCoTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A WHERE condition: comparisons (= <> < > <= >= and EQ NE LT GT LE GE), LIKE, IN (list), IN :range
 * table (SIGN/OPTION/LOW/HIGH rows), AND, OR, NOT and brackets. Names are looked up per row; a
 * name starting with ':' is a host variable. A quoted literal compares as text (trailing blanks
 * ignored, as ABAP does for CHAR), a bare number compares as a number.
 */
final class OpenSql {
	private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|<=|>=|<>|!=|[()=<>,]|[^\\s()=<>,']+");
	private final List<String> tokens = new ArrayList<>();
	private int pos;

	private OpenSql(String where) {
		Matcher m = TOKEN.matcher(where);
		while (m.find()) tokens.add(m.group());
	}

	/** The condition as a test over a name lookup; a blank condition holds for every row. */
	static Predicate<Function<String, Object>> parse(String where) {
		OpenSql p = new OpenSql(where);
		if (p.tokens.isEmpty()) return row -> true;
		Predicate<Function<String, Object>> c = p.or();
		if (p.pos < p.tokens.size()) throw new IllegalArgumentException("Unexpected " + p.tokens.get(p.pos) + " in condition");
		return c;
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos).toUpperCase() : "";
	}

	private String next() {
		if (pos >= tokens.size()) throw new IllegalArgumentException("Condition ends too early");
		return tokens.get(pos++);
	}

	private void expect(String t) {
		if (!next().equalsIgnoreCase(t)) throw new IllegalArgumentException("Missing " + t + " in condition");
	}

	private Predicate<Function<String, Object>> or() {
		Predicate<Function<String, Object>> c = and();
		while (peek().equals("OR")) {
			pos++;
			c = c.or(and());
		}
		return c;
	}

	private Predicate<Function<String, Object>> and() {
		Predicate<Function<String, Object>> c = not();
		while (peek().equals("AND")) {
			pos++;
			c = c.and(not());
		}
		return c;
	}

	private Predicate<Function<String, Object>> not() {
		if (peek().equals("NOT")) {
			pos++;
			return not().negate();
		}
		if (peek().equals("(")) {
			pos++;
			Predicate<Function<String, Object>> c = or();
			expect(")");
			return c;
		}
		return comparison();
	}

	private Predicate<Function<String, Object>> comparison() {
		String left = next();
		boolean negate = peek().equals("NOT");
		if (negate) pos++;
		String op = next().toUpperCase();
		Predicate<Function<String, Object>> c;
		if (op.equals("IN") && !peek().equals("(")) {
			String range = next();
			c = row -> inRange(text(row, left), row.apply(range));
		} else if (op.equals("IN")) {
			expect("(");
			List<String> list = new ArrayList<>();
			do list.add(next()); while (next().equals(","));
			pos--;
			expect(")");
			c = row -> list.stream().anyMatch(v -> compare(row, left, v) == 0);
		} else if (op.equals("LIKE")) {
			String pattern = next();
			c = row -> like(text(row, left), text(row, pattern), "%", "_");
		} else {
			String right = next();
			c = switch (op) {
			case "=", "EQ" -> row -> compare(row, left, right) == 0;
			case "<>", "!=", "NE" -> row -> compare(row, left, right) != 0;
			case "<", "LT" -> row -> compare(row, left, right) < 0;
			case ">", "GT" -> row -> compare(row, left, right) > 0;
			case "<=", "LE" -> row -> compare(row, left, right) <= 0;
			case ">=", "GE" -> row -> compare(row, left, right) >= 0;
			default -> throw new IllegalArgumentException("Unknown operator " + op);
			};
		}
		return negate ? c.negate() : c;
	}

	private static boolean number(String token) {
		return token.matches("[+-]?[0-9]+(\\.[0-9]+)?");
	}

	/** The value of a literal, host variable or field, as text. */
	private static String text(Function<String, Object> row, String token) {
		if (token.startsWith("'")) return token.substring(1, token.length() - 1).replace("''", "'");
		if (number(token)) return token;
		Object v = row.apply(token);
		if (v instanceof JCoTable) throw new IllegalArgumentException(token + " is a table");
		return v.toString();
	}

	private static int compare(Function<String, Object> row, String left, String right) {
		String a = text(row, left), b = text(row, right);
		if (number(left) || number(right)) return decimal(a).compareTo(decimal(b));
		return a.stripTrailing().compareTo(b.stripTrailing());
	}

	private static BigDecimal decimal(String s) {
		s = s.trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	static boolean like(String value, String pattern, String many, String one) {
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.stripTrailing().split("(?=[" + Pattern.quote(many + one) + "])|(?<=[" + Pattern.quote(many + one) + "])")) {
			regex.append(part.equals(many) ? ".*" : part.equals(one) ? "." : Pattern.quote(part));
		}
		return value.stripTrailing().matches(regex.toString());
	}

	/** ABAP range table: in if some I row holds (or there is none) and no E row holds. */
	private static boolean inRange(String value, Object range) {
		if (!(range instanceof JCoTable t)) throw new IllegalArgumentException("IN needs a range table");
		boolean anyInclude = false, included = false, excluded = false;
		for (int i = 0; i < t.getNumRows(); i++) {
			t.setRow(i);
			boolean include = !t.getString("SIGN").equals("E");
			anyInclude |= include;
			String low = t.getString("LOW").stripTrailing(), high = t.getString("HIGH").stripTrailing(), v = value.stripTrailing();
			boolean holds = switch (t.getString("OPTION")) {
			case "EQ" -> v.equals(low);
			case "NE" -> !v.equals(low);
			case "GT" -> v.compareTo(low) > 0;
			case "GE" -> v.compareTo(low) >= 0;
			case "LT" -> v.compareTo(low) < 0;
			case "LE" -> v.compareTo(low) <= 0;
			case "BT" -> v.compareTo(low) >= 0 && v.compareTo(high) <= 0;
			case "CP" -> like(v, low, "*", "+");
			case "NP" -> !like(v, low, "*", "+");
			default -> throw new IllegalArgumentException("Unknown range option " + t.getString("OPTION"));
			};
			if (holds && include) included = true;
			if (holds && !include) excluded = true;
		}
		return (included || !anyInclude) && !excluded;
	}
}
