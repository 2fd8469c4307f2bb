package kd.bos.entity;

/**
 * The type of the rows of a sub-entry whose rows form a tree, each row under a parent row (pid).
 */
public class TreeSubEntryType extends SubEntryType implements ITreeEntryType {
}
