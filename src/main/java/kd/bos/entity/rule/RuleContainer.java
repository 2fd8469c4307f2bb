package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;

/**
 * The rules of a form's entities, by entity key. Raising an entity's rules hands each rule and each
 * row raised to the rule action, with the caller's context. While suspended, raises are kept and run
 * on resume.
 *
 * @param <T> the context the rule action works in (the form's, for a form)
 */
public class RuleContainer<T> {

	/** What a rule does on a row. */
	public interface RuleAction<T> {
		void execute(T context, AbstractRule rule, RowDataEntity row);
	}

	private final Map<String, List<AbstractRule>> rules;
	private final RuleAction<T> action;
	private List<RaiseEventSource> held;

	public RuleContainer(Map<String, List<AbstractRule>> rules, RuleAction<T> action) {
		this.rules = rules;
		this.action = action;
	}

	/**
	 * Runs the rules of the rows' entity on each row, or keeps the raise while suspended.
	 */
	public void raise(RaiseEventSource source, T context) {
		// A non-null held list means suspended. The raise is queued and its context is dropped;
		// resume runs it with its own context.
		if (held != null) {
			held.add(source);
			return;
		}
		// An entity with no rules raises nothing.
		List<AbstractRule> entityRules = rules.getOrDefault(source.getEntityType().getName(),
				Collections.<AbstractRule>emptyList());
		// Rule-major order: every row gets the first rule before any row gets the second.
		for (AbstractRule rule : entityRules) {
			for (RowDataEntity row : source.getRows()) {
				action.execute(context, rule, row);
			}
		}
	}

	/**
	 * Keeps the raises from here to resume.
	 *
	 * @param expectedRaises how many raises to expect meanwhile
	 */
	public void suspend(int expectedRaises) {
		// This is only an initial capacity, so extra raises are still kept. A second suspend drops
		// the raises held so far.
		held = new ArrayList<>(expectedRaises);
	}

	/** Ends the suspension and runs the raises kept meanwhile, in order. */
	public void resume(T context) {
		// Resuming without a suspend runs nothing.
		List<RaiseEventSource> sources = held == null ? Collections.<RaiseEventSource>emptyList() : held;
		// Cleared before replaying, so the replayed raises run instead of being queued again.
		held = null;
		for (RaiseEventSource source : sources) {
			raise(source, context);
		}
	}
}
