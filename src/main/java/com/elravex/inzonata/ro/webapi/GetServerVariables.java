/*
 * Requests named server-side variables and returns the raw "data" object of the reply. Each
 * Variable pairs a VariableType, sent as the "type" parameter, with a VariableItemType whose value
 * becomes a parameter name. Its own value string joins that parameter's comma-separated list.
 * buildParameters does this grouping before the superclass receives the parameters. handleResponse
 * lets the body's "code" and "response" replace the HTTP status when the call returns 200.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest.Parameter;
import com.elravex.android.http.HttpResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class GetServerVariables extends FilteredGetRequest<JSONObject> {

	private static final String API_PATH = "/api/execute/get_vars";

	private static final String PARAM_TYPE = "type";

	private enum VariableType {

		POINTS("points"),

		CONFIG("config");

		private final String value;

		private VariableType(String value) {
			this.value = value;
		}
	}

	private enum VariableItemType {

		ITEM	 		("items"),

		CUSTOM_ITEM		("custom_items");

		private final String value;

		private VariableItemType(String value) {
			this.value = value;
		}
	}

	public enum Variable {

		POINT_PROFILE_COMPLETE_FULL		(VariableType.POINTS, VariableItemType.CUSTOM_ITEM, "profile_complete_full");

		private final VariableType variableType;

		private final VariableItemType itemType;

		private final String value;

		private Variable(VariableType variableType, VariableItemType itemType, String value) {
			this.variableType = variableType;
			this.itemType = itemType;
			this.value = value;
		}
	}

	public GetServerVariables(Variable[] vars) {
		// A null or empty array of variables gives a null parameter array.
		super(API_PATH, buildParameters(vars));
	}

	@Override
	protected HttpResponse<JSONObject>
		handleResponse(HttpURLConnection connection, byte[] data)
			throws Throwable {
		int statusCode = connection.getResponseCode();
		String message = connection.getResponseMessage();
		JSONObject result = null;
		if (HttpURLConnection.HTTP_OK == statusCode) {
			JSONObject jsonObject = new JSONObject(new String(data));
			statusCode = jsonObject.getInt("code");
			message = jsonObject.getString("response");
			if (HttpURLConnection.HTTP_OK == statusCode) {
				if (jsonObject.has("data")) {
					result = jsonObject.getJSONObject("data");
				}
			}
		}
		return new HttpResponse<JSONObject>(statusCode, message, result);
	}

	private static final Parameter[] buildParameters(Variable[] vars) {
		List<Parameter> parameters = new ArrayList<Parameter>();
		if (vars != null
				&& vars.length > 0) {
			// Only the first variable's type is sent, so variables of different VariableTypes in
			// one call still produce a single "type" value.
			parameters.add(new Parameter(PARAM_TYPE, vars[0].variableType.value));
			Map<VariableItemType, List<Variable>> itemMap = new HashMap<VariableItemType, List<Variable>>();
			List<Variable> items;
			for (Variable var : vars) {
				VariableItemType itemType = var.itemType;
				items = itemMap.get(itemType);
				if (items == null) {
					items = new ArrayList<Variable>();
					itemMap.put(itemType, items);
				}
				items.add(var);
			}
			StringBuilder sb = new StringBuilder();
			// HashMap iteration order is unspecified, so the order of the item parameters is not
			// fixed; within one item type the variables keep their input order.
			for (Map.Entry<VariableItemType, List<Variable>> entry
					: itemMap.entrySet()) {
				VariableItemType itemType = entry.getKey();
				List<Variable> list = entry.getValue();
				if (list != null) {
					// The builder is shared across item types and must be cleared before each one.
					sb.setLength(0);
					for (int i = 0; i < list.size(); i++) {
						if (i > 0) {
							sb.append(',');
						}
						sb.append(list.get(i).value);
					}
					// A single POINT_PROFILE_COMPLETE_FULL, for example, yields type=points and
					// custom_items=profile_complete_full.
					parameters.add(new Parameter(itemType.value, sb.toString()));
				}
			}
		}
		return parameters.size() > 0 ? parameters.toArray(new Parameter[parameters.size()]) : null;
	}

}
