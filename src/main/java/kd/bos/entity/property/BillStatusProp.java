package kd.bos.entity.property;

/**
 * The status field of a bill ("A" saved, "B" submitted, "C" audited, ...).
 */
public class BillStatusProp extends ComboProp {
}
