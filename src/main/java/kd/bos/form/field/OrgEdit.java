package kd.bos.form.field;

/**
 * An organization field control: a basedata picker over organizations.
 */
public class OrgEdit extends BasedataEdit {

	/**
	 * The client's end of a pick in the external organization picker; the params name the picked
	 * organizations. A plain organization field takes nothing more from it.
	 */
	public void endSelect(Object params) {
	}
}
