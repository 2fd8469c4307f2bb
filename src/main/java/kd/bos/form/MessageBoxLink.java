package kd.bos.form;

import java.io.Serializable;

/**
 * A link put into a message template at a %% placeholder: the text shown and the link value the
 * callback receives when the user clicks it.
 */
public class MessageBoxLink implements Serializable {
	private static final long serialVersionUID = 1L;

	private String text;
	private String link;

	/**
	 * Both values are stored as given; null is not checked here.
	 */
	public MessageBoxLink(String text, String link) {
		this.text = text;
		this.link = link;
	}

	public String getText() {
		return text;
	}

	public String getLink() {
		return link;
	}
}
