/*
 * Wraps one product entry given as JSON, keeping the raw text for toString and extracting
 * productId and price.
 */
package dyna.logix.bookmarkbubbles.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String json;
	String productId;
	String price;

	public SkuDetails(String line, String json) throws JSONException {
		this.json=json;
		// Text that is not a JSON object makes this throw JSONException out of the constructor;
		// absent keys give empty strings through optString.
		JSONObject object = new JSONObject(this.json);
		productId = object.optString("productId");
		object.optString("type");
		price = object.optString("price");
		object.optString("title");
		object.optString("description");
	}

	public String getPrice() {
		return price;
	}

	public String getProductId() {
		return productId;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
				}
}
