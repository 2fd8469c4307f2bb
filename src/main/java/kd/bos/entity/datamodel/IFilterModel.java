package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterScheme;

/**
 * The model of a list's filter: the entity filtered and the filter schemes the current user keeps
 * for a form (own and shared with the user, for the list or its F7 variant). The methods that change
 * a scheme say whether it worked, the reason else going to errorMessage.
 */
public interface IFilterModel {

	/**
	 * The form whose schemes the model serves.
	 */
	void setFormId(String formId);

	/**
	 * The entity the list filters, on which getFilterObject builds.
	 */
	MainEntityType getDataType();

	/**
	 * A new filter object on the entity.
	 */
	FilterObject getFilterObject();

	/** The user's own schemes of the list. */
	List<FilterScheme> getSchemeList();

	/** The user's own schemes of the F7 list. */
	List<FilterScheme> getF7SchemeList();

	/** The schemes others shared with the user, of the list. */
	List<FilterScheme> getSharedSchemeList();

	/** The schemes others shared with the user, of the F7 list. */
	List<FilterScheme> getF7SharedSchemeList();

	/** Makes the scheme the user's default of the list, or no longer. */
	boolean updateScheme(String schemeId, boolean isDefault, StringBuilder errorMessage);

	/** Makes the scheme the user's default of the F7 list, or no longer. */
	boolean updateF7Scheme(String schemeId, boolean isDefault, StringBuilder errorMessage);

	/** Stores a new scheme (no id: it gets one) or the rows and name of an existing one. */
	boolean saveScheme(FilterScheme filterScheme, StringBuilder errorMessage);

	/**
	 * Deletes the scheme; false, with the reason put into errorMessage, when it fails. Removing
	 * the user from a scheme others shared is deleteShareUser's job.
	 */
	boolean deleteScheme(String schemeId, StringBuilder errorMessage);

	/** Removes the current user from those the scheme is shared with. */
	boolean deleteShareUser(String schemeId, StringBuilder errorMessage);

	/** The id of the scheme's share record, or null when it is not shared. */
	Long getSharedSchemeId(String schemeId);
}
