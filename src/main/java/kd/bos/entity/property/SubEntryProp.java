package kd.bos.entity.property;

/**
 * A sub-entry: an entry held by each row of another entry; its item type is a SubEntryType.
 */
public class SubEntryProp extends EntryProp {
}
