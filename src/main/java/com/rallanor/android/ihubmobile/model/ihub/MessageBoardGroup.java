/*
 * Base for named groups of boards; subclasses set the protected name.
 */
package com.rallanor.android.ihubmobile.model.ihub;

import java.util.List;

public class MessageBoardGroup {
	protected String name;
	protected List<MessageBoardRef> boards;

	public String getName() {
		return name;
	}
}
