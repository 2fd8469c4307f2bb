package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.filter.CompareType;

/**
 * The rules of a form's entities, by entity key. Raising an entity's rules evaluates each rule's condition on
 * each row raised and hands the outcome to the rule action, with the caller's context. While suspended, raises
 * are kept and run on resume.
 * <p>
 * A condition compares fields of the row with values: {@code qty > 0}, {@code billno = ''},
 * {@code (a = 'x' or b != 2) and c.number = 'N1'}; operators = (or ==), != (or &lt;&gt;), &gt;, &gt;=, &lt;,
 * &lt;=; values are quoted texts, numbers, true, false and null; a field missing from the row is looked up on
 * its parent rows (an entry rule may test a header field). A blank condition always holds.
 *
 * @param <T> the context the rule action works in (the form's, for a form)
 */
public class RuleContainer<T> {

	/** What a rule does once its condition has been evaluated on a row. */
	public interface RuleAction<T> {
		void execute(T context, AbstractRule rule, RowDataEntity row, boolean conditionHolds);
	}

	private static final Pattern TOKEN = Pattern
			.compile("\\s*('(?:[^']|'')*'|\"[^\"]*\"|==|!=|<>|>=|<=|=|>|<|\\(|\\)|[\\w.]+)");

	private final Map<String, List<AbstractRule>> rules;
	private final RuleAction<T> action;
	private List<RaiseEventSource> held;

	public RuleContainer(Map<String, List<AbstractRule>> rules, RuleAction<T> action) {
		this.rules = rules;
		this.action = action;
	}

	/**
	 * Evaluates the rules of the rows' entity on each row, or keeps the raise while suspended.
	 */
	public void raise(RaiseEventSource source, T context) {
		if (held != null) {
			held.add(source);
			return;
		}
		List<AbstractRule> entityRules = rules.getOrDefault(source.getEntityType().getName(),
				Collections.<AbstractRule>emptyList());
		for (AbstractRule rule : entityRules) {
			for (RowDataEntity row : source.getRows()) {
				action.execute(context, rule, row, conditionHolds(rule.getPreCondition(), row.getDataEntity()));
			}
		}
	}

	/**
	 * Keeps the raises from here to resume.
	 *
	 * @param expectedRaises how many raises to expect meanwhile
	 */
	public void suspend(int expectedRaises) {
		held = new ArrayList<>(expectedRaises);
	}

	/** Ends the suspension and runs the raises kept meanwhile, in order. */
	public void resume(T context) {
		List<RaiseEventSource> sources = held == null ? Collections.<RaiseEventSource>emptyList() : held;
		held = null;
		for (RaiseEventSource source : sources) {
			raise(source, context);
		}
	}

	/** Whether the condition holds on the row. */
	static boolean conditionHolds(String condition, DynamicObject row) {
		if (StringUtils.isBlank(condition)) {
			return true;
		}
		List<String> tokens = new ArrayList<>();
		Matcher m = TOKEN.matcher(condition);
		int end = 0;
		while (m.find() && m.start() == end) {
			tokens.add(m.group(1));
			end = m.end();
		}
		if (!condition.substring(end).trim().isEmpty()) {
			throw new IllegalArgumentException("cannot read condition: " + condition);
		}
		Parser p = new Parser(tokens, row);
		boolean result = p.or();
		if (p.pos != tokens.size()) {
			throw new IllegalArgumentException("cannot read condition: " + condition);
		}
		return result;
	}

	/** Recursive descent over the tokens: or of ands of comparisons or parenthesized conditions. */
	private static final class Parser {
		private final List<String> tokens;
		private final DynamicObject row;
		private int pos;

		Parser(List<String> tokens, DynamicObject row) {
			this.tokens = tokens;
			this.row = row;
		}

		boolean or() {
			boolean result = and();
			while (accept("or")) {
				result |= and();
			}
			return result;
		}

		boolean and() {
			boolean result = comparison();
			while (accept("and")) {
				result &= comparison();
			}
			return result;
		}

		boolean comparison() {
			if (accept("(")) {
				boolean result = or();
				expect(")");
				return result;
			}
			Object left = operand();
			String op = next();
			int c = CompareType.compare(left, operand());
			switch (op) {
			case "=":
			case "==":
				return c == 0;
			case "!=":
			case "<>":
				return c != 0;
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			default:
				throw new IllegalArgumentException("unknown operator " + op);
			}
		}

		Object operand() {
			String t = next();
			if (t.startsWith("'")) {
				return t.substring(1, t.length() - 1).replace("''", "'");
			}
			if (t.startsWith("\"")) {
				return t.substring(1, t.length() - 1);
			}
			if ("null".equalsIgnoreCase(t)) {
				return null;
			}
			if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
				return Boolean.valueOf(t);
			}
			if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-') {
				return t;
			}
			return fieldValue(t);
		}

		/** The value of a (dotted) field on the row, or on the nearest parent row that has the field. */
		Object fieldValue(String path) {
			String[] parts = path.split("\\.");
			Object at = row;
			while (at instanceof DynamicObject && !((DynamicObject) at).containsProperty(parts[0])) {
				at = ((DynamicObject) at).getParent();
			}
			if (!(at instanceof DynamicObject)) {
				throw new IllegalArgumentException("no field " + parts[0] + " on " + row.getDataEntityType().getName());
			}
			for (String part : parts) {
				at = at instanceof DynamicObject ? ((DynamicObject) at).get(part) : null;
			}
			return at;
		}

		boolean accept(String token) {
			if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(String token) {
			if (!accept(token)) {
				throw new IllegalArgumentException("expected " + token);
			}
		}

		String next() {
			if (pos >= tokens.size()) {
				throw new IllegalArgumentException("condition ends too soon");
			}
			return tokens.get(pos++);
		}
	}
}
