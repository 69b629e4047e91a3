// Stand-in for Google Analytics' hit builders: each builds the hit's parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	protected static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> mParams = new HashMap<String, String>();

		HitBuilder(String type) {
			mParams.put("&t", type);
		}

		@SuppressWarnings("unchecked")
		public final T set(String key, String value) {
			mParams.put(key, value);
			return (T)this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mParams);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() { super("screenview"); }
	}

	public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
		public TransactionBuilder() { super("transaction"); }

		public TransactionBuilder setTransactionId(String id) { return set("&ti", id); }

		public TransactionBuilder setAffiliation(String affiliation) { return set("&ta", affiliation); }

		public TransactionBuilder setRevenue(double revenue) { return set("&tr", Double.toString(revenue)); }

		public TransactionBuilder setTax(double tax) { return set("&tt", Double.toString(tax)); }

		public TransactionBuilder setShipping(double shipping) { return set("&ts", Double.toString(shipping)); }
	}

	public static class ItemBuilder extends HitBuilder<ItemBuilder> {
		public ItemBuilder() { super("item"); }

		public ItemBuilder setTransactionId(String id) { return set("&ti", id); }

		public ItemBuilder setName(String name) { return set("&in", name); }

		public ItemBuilder setSku(String sku) { return set("&ic", sku); }

		public ItemBuilder setCategory(String category) { return set("&iv", category); }

		public ItemBuilder setPrice(double price) { return set("&ip", Double.toString(price)); }

		public ItemBuilder setQuantity(long quantity) { return set("&iq", Long.toString(quantity)); }
	}
}
