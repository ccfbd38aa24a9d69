/*
 * Feeds an expandable list with board category groups as parents and their categories as children.
 * The constructor takes the group list from the API client singleton, and reloadCategories later
 * swaps in the cached list and tells the list view to re-query. Group rows are plain text views
 * built in code, while child rows are inflated from a layout and reused through convertView. A
 * null group list, or a group with a null category list, counts as empty in the count and lookup
 * methods.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardCategory;
import com.rallanor.android.ihubmobile.model.ihub.MessageBoardCategoryGroup;

import java.util.List;

public class MessageBoardCategoriesAdapter extends BaseExpandableListAdapter {
	private List<MessageBoardCategoryGroup> categoryGroups;
	private final LayoutInflater inflater;

	public MessageBoardCategoriesAdapter(Context context) {

		// The list returned at construction is shown until reloadCategories replaces it; a null
		// result makes getGroupCount report zero groups.
		categoryGroups=iHubAPIClient.getInstance().requestBoardCategories(context);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public boolean hasStableIds() {
		// Stable ids rest on getGroupId returning the position and getChildId returning the
		// category's own id.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getGroupCount() {
		return categoryGroups == null ? 0 : categoryGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
        MessageBoardCategoryGroup group = (MessageBoardCategoryGroup)getGroup(groupPosition);
        if ( group == null ) return 0;
		List<MessageBoardCategory> categories = group.getCategories();
		return categories != null ? categories.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Assumes groupPosition is in range; only a null list is guarded.
		return categoryGroups == null ? null : categoryGroups.get(groupPosition);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
        MessageBoardCategoryGroup group = (MessageBoardCategoryGroup)getGroup(groupPosition);
        if ( group == null ) return null;
        List<MessageBoardCategory> categories = group.getCategories();
		return categories != null ? categories.get(childPosition) : null;
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		// The group id is just its position, so a group keeps its id only while the group order
		// stays the same.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
        // The child id comes from the category itself, so it follows the category rather than its
        // row.
        MessageBoardCategory category = (MessageBoardCategory)getChild(groupPosition, childPosition); 
		return category.getCategoryId();
	}
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildTypeCount() {
		// With a single child type, any recycled child view getChildView receives is a
		// board_category_row layout.
		return 1;
	}

    public TextView getGroupTitleView(Context context) {
    	// Height and left padding are 48dp converted to pixels with the display metrics, e.g. 96px
    	// each at density 2.0; the text size of 28 is in scaled pixels, the default unit for
    	// setTextSize(float).
    	AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics()));
    	TextView textView = new TextView(context);
    	textView.setLayoutParams(lp);
    	textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    	textView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics()), 0, 0, 0);
    	textView.setTextSize(28.0f);
        return textView;
    }
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so only the name and count text need resetting below.
        LinearLayout ll = convertView != null ? (LinearLayout)convertView : (LinearLayout)inflater.inflate(R.layout.board_category_row, parent, false);
    	if ( ll != null ) {
             // Reads the category straight from categoryGroups rather than through getChild.
             MessageBoardCategory category = categoryGroups.get(groupPosition).getCategories().get(childPosition);
           
             ((TextView)ll.findViewById(R.id.textViewCatName)).setText(category.getName());
             ((TextView)ll.findViewById(R.id.textViewBoardCount)).setText(String.format("%d", category.getBoardCount()));
             convertView = ll;
    	}
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A new header view is built on every call; convertView is not reused.
		TextView textView = getGroupTitleView(parent.getContext());
		MessageBoardCategoryGroup group = categoryGroups.get(groupPosition);
		textView.setText(group.getName());
		return textView;
	}

	public void reloadCategories() {
		// Loads the cached categories instead of issuing a new request, then notifies so counts
		// and rows are rebuilt.
		categoryGroups=iHubAPIClient.getInstance().loadCachedBoardCategories();
		notifyDataSetChanged();
	}
}
