package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;

/**
 * Opens forms as the host does, and reads the actions sent to the client.
 */
public class Views {

	/**
	 * Sets the request context of the current thread. Callers clear it in their AfterEach.
	 */
	public static void login() {
		RequestContext rc = new RequestContext();
		rc.setUserId("1");
		rc.setTenantId("demo");
		rc.setAccountId("demo");
		RequestContext.set(rc);
	}

	public static FormView open(String formId) {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", formId);
		return open(open);
	}

	/**
	 * Same order as the host: create the view, initialize it with the parameter, then load data.
	 */
	public static FormView open(Map<String, Object> openParameter) {
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(openParameter);
		FormView view = (FormView) parameter.createView();
		view.initialize(parameter);
		view.loadData();
		return view;
	}

	/** The actions of the view with the given name, each as its parameter list. */
	@SuppressWarnings("unchecked")
	public static List<List<Object>> actions(IFormView view, String name) {
		List<List<Object>> found = new ArrayList<>();
		for (Object action : view.getActionResult()) {
			Map<String, Object> a = (Map<String, Object>) action;
			// Each action is a map with its name under "a" and its parameter list under "p".
			if (name.equals(a.get("a"))) {
				found.add((List<Object>) a.get("p"));
			}
		}
		return found;
	}

	/** The map that is the only parameter of the one action of that name. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> action(IFormView view, String name) {
		List<List<Object>> found = actions(view, name);
		// Zero sends or several sends fail the test, and the message gives the count.
		if (found.size() != 1) {
			throw new AssertionError(name + " sent " + found.size() + " times");
		}
		return (Map<String, Object>) found.get(0).get(0);
	}
}
