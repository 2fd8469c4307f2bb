package kd.bos.form.control;

/**
 * The grid of a sub-entry: it shows the rows under the current row of its parent entry, so its
 * row indexes count within that parent row.
 */
public class SubEntryGrid extends EntryGrid {
}
