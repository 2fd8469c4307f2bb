package kd.bos.service;

/**
 * A view's access to the user it serves: who calls and in which organization.
 */
public interface IUserService {

	/**
	 * Not the permission package's IUserService, which shares this simple name.
	 */
	long getCurrentUserId();

	long getCurrentOrgId();
}
