package kd.bos.entity.property;

/**
 * A field that refers to a currency, which sets the format of the amounts tied to it.
 */
public class CurrencyProp extends BasedataProp {
}
