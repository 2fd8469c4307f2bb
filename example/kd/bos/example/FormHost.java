package kd.bos.example;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * The web client's part: opens a form and calls methods of its controls as the client does,
 * printing the view's actions after each step.
 * <p>
 * Arguments: FORMID (or the client's JSON map of open parameters), then pairs KEY.METHOD JSONARGS,
 * where KEY is a control key, "view" for the view itself, "child" for the form it showed last, or the
 * class name of a view's service, and JSONARGS a JSON array of the method's arguments. An argument
 * declared as Object may name its class as Jackson does: ["java.lang.Long", 1].
 */
public class FormHost {
	/**
	 * Actions may hold objects with no readable properties; without this setting, writing them
	 * would throw instead of printing {}.
	 */
	private static final ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
	// arguments may also fill objects field by field, as the client's JSON does
	private static final ObjectMapper argReader = new ObjectMapper().setVisibility(PropertyAccessor.FIELD,
			JsonAutoDetect.Visibility.ANY);
	/**
	 * Used only for parameters declared as Object, so a JSON array can carry its class name first.
	 */
	private static final ObjectMapper typedReader = argReader.copy().activateDefaultTyping(
			LaissezFaireSubTypeValidator.instance, ObjectMapper.DefaultTyping.JAVA_LANG_OBJECT, JsonTypeInfo.As.WRAPPER_ARRAY);

	public static void main(String[] args) throws Exception {
		// The context is set on this thread before any view is made, since views read it through
		// RequestContext.get(). User "1" gives getCurrUserId() 1.
		RequestContext rc = new RequestContext();
		rc.setUserId("1");
		rc.setTenantId("demo");
		rc.setAccountId("demo");
		RequestContext.set(rc);

		Map<String, Object> open = new HashMap<>();
		// A first argument starting with "{" is the whole open map, e.g. {"formId":"x"}; anything
		// else is the form id alone. With no arguments at all, args[0] throws.
		if (args[0].startsWith("{")) {
			open.putAll(mapper.readValue(args[0], Map.class));
		} else {
			open.put("formId", args[0]);
		}
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(open);
		FormView view = (FormView) parameter.createView();
		view.initialize(parameter);
		view.loadData();
		String child = print(view.getActionResult(), null);

		// Pairs start at index 1. A last argument without its JSON partner is ignored.
		for (int i = 1; i + 1 < args.length; i += 2) {
			// Split at the last dot, so a service's class name keeps its own dots: "a.b.C.load"
			// gives key "a.b.C" and method "load". A name without a dot makes substring throw.
			String key = args[i].substring(0, args[i].lastIndexOf('.'));
			String methodName = args[i].substring(args[i].lastIndexOf('.') + 1);
			// Before any form was shown, child is null.
			FormView page = (FormView) ("child".equals(key) ? view.getView(child) : view);
			page.beginRequest();
			// Control keys are always looked up on the main view, even when the step acts on the
			// child.
			Object target = "view".equals(key) || "child".equals(key) ? page : view.getControl(key);
			if (target == null) {
				// a service of the view, by its class name (e.g. kd.bos.filter.FilterSchemeUIProxy)
				target = view.getService(Class.forName(key));
			}
			invoke(target, methodName, (List<?>) mapper.readValue(args[i + 1], List.class));
			// child changes only when this step's actions show a form.
			child = print(page.getActionResult(), child);
		}
	}

	/**
	 * An Object parameter given an array first tries the typed form; if that fails, the array is
	 * read as a plain list. Every other parameter is read by its declared generic type.
	 */
	private static Object read(JsonNode arg, Type type) throws IOException {
		if (type == Object.class && arg.isArray()) {
			try {
				return typedReader.readValue(typedReader.treeAsTokens(arg), Object.class);
			} catch (JsonProcessingException e) {
				// no class named: a plain list
			}
		}
		return argReader.readValue(argReader.treeAsTokens(arg), argReader.constructType(type));
	}

	/** Prints the actions, and gives the page id of the last form they show, else the one given. */
	@SuppressWarnings("unchecked")
	private static String print(List<Object> actions, String child) throws Exception {
		System.out.println(mapper.writeValueAsString(actions));
		for (Object action : actions) {
			Map<String, Object> a = (Map<String, Object>) action;
			// When several actions show forms, the last one's page id wins. An action of another
			// shape makes the casts throw.
			if ("showForm".equals(a.get("a"))) {
				child = (String) ((Map<String, Object>) ((List<Object>) a.get("p")).get(0)).get("pageId");
			}
		}
		return child;
	}

	private static void invoke(Object target, String methodName, List<?> args) throws Exception {
		// getMethods() includes inherited public methods and has no set order, so when two
		// overloads accept the same arguments, either may be called.
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == args.size()) {
				Type[] types = method.getGenericParameterTypes();
				Object[] values = new Object[types.length];
				try {
					for (int i = 0; i < types.length; i++) {
						// Each argument goes back through a tree so it can be read again as the
						// parameter's type.
						JsonNode arg = mapper.valueToTree(args.get(i));
						values[i] = read(arg, types[i]);
					}
				} catch (JsonProcessingException e) {
					// the arguments fit another method of that name
					continue;
				}
				try {
					Object result = method.invoke(target, values);
					if (result != null) {
						System.out.println("=> " + SerializationUtils.toJsonString(result));
					}
				} catch (InvocationTargetException e) {
					// the client shows the error of a call, and the page goes on
					System.out.println("error: " + e.getCause());
				}
				// The first method whose arguments convert is the only one called, even when it
				// threw.
				return;
			}
		}
		// Reached when no method has that name and count, or none could convert the arguments.
		throw new IllegalArgumentException("no method " + methodName + " with " + args.size() + " arguments on "
				+ target.getClass().getName());
	}
}
