package kd.bos.entity.operate;

/**
 * An operation of an entity.
 */
public interface IOperate {
}
