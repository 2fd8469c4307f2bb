package kd.bos.entity;

/**
 * Marks the type of an entry whose rows form a tree, each row under a parent row.
 */
public interface ITreeEntryType {
}
