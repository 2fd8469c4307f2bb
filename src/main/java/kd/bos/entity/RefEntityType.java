package kd.bos.entity;

/**
 * The type of the records a reference field holds (base data, referenced bill): a copy of the
 * referenced entity's type, read from the same metadata.
 */
public class RefEntityType extends BasedataEntityType {
}
