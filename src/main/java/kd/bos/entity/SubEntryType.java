package kd.bos.entity;

/**
 * The type of the rows of a sub-entry: an entry nested in a row of another entry.
 */
public class SubEntryType extends EntryType {
}
