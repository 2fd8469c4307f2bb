package kd.bos.entity.property;

/**
 * The master id field of a base data whose records share a master record of another base data.
 */
public class MasterBasedataProp extends BasedataProp {
}
