/*
 * Provides GET requests with shared helpers that turn filter selections into comma-separated id
 * lists for parameter values. Each helper returns null, not an empty string, when the selection is
 * null or has no elements. Callers can therefore tell an absent selection from a built expression.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpRequest;
import com.elravex.inzonata.ro.model.FilterSubcategoryInfo;

import java.util.List;
import java.util.ListIterator;

abstract class FilteredGetRequest<T> extends GetRequest<T> {
	
	public FilteredGetRequest(String apiPath, HttpRequest.Parameter[] parameters) {
		super(apiPath, parameters);
	}
	
	/**
	 * Joins the ids in array order with commas and no spaces. For example, {4, 9, 12} gives
	 * "4,9,12", and a single id gives no comma.
	 */
	protected static final String buildCategoryFilterParam(int[] selection) {
		String expression = null;
		
		if (selection != null && selection.length != 0) {
			final StringBuilder builder = new StringBuilder();
			
			for (int i = 0; i < selection.length; i++) {
				if (i != 0) {
					builder.append(",");
				}
				builder.append(selection[i]);
			}
			
			expression = builder.toString();
		}
		
		return expression;
	}
	
	/**
	 * Joins the subcategory ids of the list in order. hasPrevious() is false only before the first
	 * next(), so the first id gets no leading comma. Items with ids 3 and 8 give "3,8". A null
	 * element throws when getSubcategoryId is called.
	 */
	protected static final String buildSubcategoryFilterParam(List<FilterSubcategoryInfo> selection) {
		String expression = null;
		
		if (selection != null && selection.size() != 0) {
			final StringBuilder builder = new StringBuilder();
			
			for (ListIterator<FilterSubcategoryInfo> iter = selection.listIterator(); iter.hasNext();) {
				if (iter.hasPrevious()) {
					builder.append(",");
				}
				builder.append(iter.next().getSubcategoryId());
			}
			
			expression = builder.toString();
		}
		
		return expression;
	}
	
	/**
	 * Same joining as buildCategoryFilterParam, applied to county ids. For example, {1, 2} gives
	 * "1,2".
	 */
	protected static final String buildCountiesFilterParam(int[] selection) {
		String expression = null;
		
		if (selection != null && selection.length != 0) {
			final StringBuilder builder = new StringBuilder();
			
			for (int i = 0; i < selection.length; i++) {
				if (i != 0) {
					builder.append(",");
				}
				builder.append(selection[i]);
			}
			
			expression = builder.toString();
		}
		
		return expression;
	} 
	
	/**
	 * Same joining as buildCategoryFilterParam, applied to city ids. An empty array returns null.
	 */
	protected static final String buildCitiesFilterParam(int[] selection) {
		String expression = null;
		
		if (selection != null && selection.length != 0) {
			final StringBuilder builder = new StringBuilder();
			
			for (int i = 0; i < selection.length; i++) {
				if (i != 0) {
					builder.append(",");
				}
				builder.append(selection[i]);
			}
			
			expression = builder.toString();
		}
		
		return expression;
	} 

}
