package kd.bos.mservice.svc.attach;

/**
 * An attachment field control, whose upload dialog a grid opens for one of its rows.
 */
public interface IAttachmentEdit {

	/**
	 * Opens the upload dialog of the field for the row; lock: the attachments may only be viewed.
	 */
	void openEntryUploadView(int row, boolean lock);
}
