package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/**
 * An entry shown as cards instead of grid rows: its field editors are controls of their own, so
 * their settings go to the control metadata rather than to grid columns.
 */
public class CardEntry extends EntryGrid {
}
