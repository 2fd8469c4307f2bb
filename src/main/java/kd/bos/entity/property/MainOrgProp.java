package kd.bos.entity.property;

/**
 * The main organization field of an entity, the one its data belongs to.
 */
public class MainOrgProp extends OrgProp {
}
