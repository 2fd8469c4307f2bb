package kd.bos.service;

import kd.bos.context.RequestContext;

/**
 * The user of a view, read from the current RequestContext.
 */
public class UserService implements IUserService {

	@Override
	public long getCurrentUserId() {
		// Unlike SystemPropertyUtils, RequestContext.get() is not checked for null here, so
		// callers must run inside a request.
		return RequestContext.get().getCurrUserId();
	}

	@Override
	public long getCurrentOrgId() {
		return RequestContext.get().getOrgId();
	}
}
