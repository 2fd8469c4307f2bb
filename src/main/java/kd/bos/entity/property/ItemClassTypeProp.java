package kd.bos.entity.property;

/**
 * The field that chooses, row by row, which base data entity an item-class field refers to; its
 * value is the entity id.
 */
public class ItemClassTypeProp extends ComboProp {
}
