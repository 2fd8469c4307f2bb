package kd.bos.form;

import java.util.Map;
import java.util.ServiceLoader;

/**
 * Changes how one kind of show parameter opens: its client config and its view class. Builders are
 * found with java.util.ServiceLoader (META-INF/services/kd.bos.form.FormShowParameterBuilder); each
 * names the show parameter class it serves. A method returning null leaves the default in place.
 */
public abstract class FormShowParameterBuilder {
	/**
	 * Null until setFormShowParameter is called.
	 */
	protected FormShowParameter formShowParameter;

	/**
	 * A new builder for the show parameter class with the simple name, or null when none serves it.
	 */
	public static FormShowParameterBuilder create(String showParameterType) {
		// Each ServiceLoader.load makes new instances, so the builder returned is not shared; the
		// first provider that matches wins.
		for (FormShowParameterBuilder builder : ServiceLoader.load(FormShowParameterBuilder.class)) {
			// A null showParameterType throws a NullPointerException here.
			if (showParameterType.equals(builder.getShowParameterType())) {
				return builder;
			}
		}
		// Reached when no provider is registered or none names this type.
		return null;
	}

	/** The simple name of the show parameter class this builder serves. */
	public abstract String getShowParameterType();

	public void setFormShowParameter(FormShowParameter formShowParameter) {
		this.formShowParameter = formShowParameter;
	}

	/** The client config to send instead of the given one, or null to send it as it is. */
	public abstract Map<String, Object> createClientConfig(Map<String, Object> config);

	/** The client config of a list to send instead of the given one, or null to send it as it is. */
	public abstract Map<String, Object> createListClientConfig(Map<String, Object> config);

	/** The view class to create instead of the default, or null for the default. */
	public abstract String getViewClass();
}
