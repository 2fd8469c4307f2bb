package kd.bos.dataentity.entity;

/**
 * A text in several languages.
 */
public interface ILocaleString extends ILocaleValue<String> {
}
