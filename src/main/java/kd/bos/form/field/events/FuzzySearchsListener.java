package kd.bos.form.field.events;

/**
 * Marks a listener registered on a basedata field's fuzzy search
 * (BasedataEdit.addFuzzzySearchListeners); the field calls no method of it.
 */
public interface FuzzySearchsListener {
}
