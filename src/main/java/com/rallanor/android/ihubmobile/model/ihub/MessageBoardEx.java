package com.rallanor.android.ihubmobile.model.ihub;

import java.util.HashMap;
import java.util.Map;

/**
* This class is used for message boards that have more data than the normal
* message board format.
*/
public class MessageBoardEx extends MessageBoard {
	/**
	 * Nothing here fills this map, so lookups return null until entries are added.
	 */
	private final Map<String, String> exValues = new HashMap<String, String>();

	public String getExValueNamed(String name) {
		return exValues.get(name);
	}
}
