package kd.bos.form;

/**
 * The metadata provider taken when shared metadata is on. It reads as the default provider does;
 * the shared cache region comes from ShareMetaUtil.
 */
public class FormMetadataShareProvider extends FormMetadataProvide {
}
