package kd.bos.entity.property;

/**
 * A field that refers to a material; the units of a row may take their precision from it.
 */
public class MaterielProp extends BasedataProp {
}
