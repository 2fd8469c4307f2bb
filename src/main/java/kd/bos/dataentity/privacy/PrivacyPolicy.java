package kd.bos.dataentity.privacy;

import java.util.ArrayList;
import java.util.List;

/**
 * How a private field is shown: its strategy ("PLAINTEXT" shows the clear text, "CLICKVIEW" masks
 * it and lets the user ask for the clear text, any other masks it for good), the scenes it applies
 * to ("FORM", "LIST", ...; none listed means all), and how many leading and trailing characters the
 * mask leaves visible.
 */
public class PrivacyPolicy {
	private String strategy;
	/**
	 * This list is never null; empty means every scene. The getter hands out this same list, so
	 * changes to it change appliesTo.
	 */
	private List<String> scenes = new ArrayList<>();
	private int keepHead;
	private int keepTail;

	public String getStrategy() {
		return strategy;
	}

	public List<String> getScenes() {
		return scenes;
	}

	public int getKeepHead() {
		return keepHead;
	}

	public int getKeepTail() {
		return keepTail;
	}

	public boolean appliesTo(String scene) {
		// With scenes listed, a null scene matches only if null is in the list.
		return scenes.isEmpty() || scenes.contains(scene);
	}
}
