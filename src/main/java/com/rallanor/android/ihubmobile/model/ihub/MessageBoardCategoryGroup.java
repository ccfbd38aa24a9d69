/*
 * Builds a named category group from JSON and parses its categories array. The group's own premium
 * flag is passed to every category, so each category's isPremium key is not read.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageBoardCategoryGroup {
	private final int groupId;
	private final boolean premium;
	private final String name;
	private List<MessageBoardCategory> categories;

	public MessageBoardCategoryGroup(JSONObject categoryGroupJSON) {
		this.name = categoryGroupJSON.optString("name");
		this.groupId = categoryGroupJSON.optInt("groupID");
		this.premium = categoryGroupJSON.optBoolean("isPremium", false);

		JSONArray categoriesJSON = categoryGroupJSON.optJSONArray("categories");
		// Without a categories array, the list stays null rather than empty.
		if (categoriesJSON != null) {
			List<MessageBoardCategory> modifiedCategories = new ArrayList<MessageBoardCategory>(categoriesJSON.length());
			for (int i = 0; i < categoriesJSON.length(); i++) {
				JSONObject categoryJSON = categoriesJSON.optJSONObject(i);
				// Non-object elements are skipped, so the list can be shorter than the JSON array.
				if (categoryJSON != null)
					modifiedCategories.add(new MessageBoardCategory(categoryJSON, premium));
			}

			this.categories = modifiedCategories;
		}
	}

	public int getGroupId() {
		return groupId;
	}

	boolean isPremium() {
		return premium;
	}

	public String getName() {
		return name;
	}

	public List<MessageBoardCategory> getCategories() {
		return categories;
	}
}
