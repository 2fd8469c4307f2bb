package kd.bos.entity.param;

/**
 * A column of a fuzzy-search drop-down: the field it shows, its caption, its width in pixels and whether it
 * is shown. A column without a field is a blank spacer.
 */
public class ShowColumn {
	private String id;
	private String caption;
	private float width;
	/**
	 * A column is shown unless it is turned off.
	 */
	private boolean visible = true;

	public ShowColumn() {
	}

	public ShowColumn(String id, String caption, float width) {
		this.id = id;
		this.caption = caption;
		this.width = width;
	}

	public String getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public float getWidth() {
		return width;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
