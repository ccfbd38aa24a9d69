/*
 * Adapts a Mailbox to an ExpandableListView with up to four sections: alerts, private messages,
 * public replies and kept messages. The alerts section is left out when the mailbox has no alerts.
 * Group positions are visible slots, while getGroupId maps each one to a fixed section id from 0
 * to 3. That id indexes the header strings, the section list names and the row layout choice. Each
 * child is a Message drawn into a MessageTableRow, with avatars asked of iHubUserAvatarCache using
 * this adapter as listener, so the list redraws when an avatar arrives.
 */
package com.rallanor.android.ihubmobile.activities.mailbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.boards.MessageTableRow;
import com.rallanor.android.ihubmobile.client.iHubUserAvatarCache;
import com.rallanor.android.ihubmobile.model.ihub.Mailbox;
import com.rallanor.android.ihubmobile.model.ihub.Message;
import com.rallanor.android.ihubmobile.model.ihub.iHubUser;

import java.util.List;

public class MailboxAdapter extends BaseExpandableListAdapter implements iHubUserAvatarCache.CacheListener {

	/**
	 * Indexed by section id, not by group position, and returned by getSectionMessageListName.
	 */
	private static final String[] sectionListNames = {
		"mailbox:alerts",
		"mailbox:privateMessages",
		"mailbox:publicReplies",
		"mailbox:keptMessages"
	};

	/**
	 * Row layouts by child type: 0 for alerts, 1 for private messages, 2 for public replies and
	 * kept messages alike.
	 */
	private static final int[] row_resource_type = {R.layout.alert_row, R.layout.private_message_row, R.layout.board_post_row};
	private final LayoutInflater inflater;
    private final String[] mailboxSectionNames;
	private Mailbox mailbox = null;

	public MailboxAdapter(Context context) {
		super();
        inflater = LayoutInflater.from(context);
        Resources resources = context.getResources();
        mailboxSectionNames = resources.getStringArray(R.array.mailbox_section);
	}

	@Override
	public Object getChild(int sectionID, int childIndex) {
		List<Message> messageList = (List<Message>)getGroup(sectionID);
		return messageList.get(childIndex);
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		
		// Section id sits in the top bits with the child position added. Section 2, child 5 gives
		// 2·2^60 + 5, so ids differ across sections, which hasStableIds relies on.
		return (getGroupId(groupPosition) << 60) + childPosition;
	}
    public TextView getGroupTitleView(Context context) {
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 64);
        TextView textView = new TextView(context);
        textView.setLayoutParams(layoutParams);
        // Center the text vertically
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Set the text starting position
        textView.setPadding(52, 0, 0, 0);
        textView.setTextSize(24);
        return textView;
    }

	@Override
	public View getChildView(int groupPosition, int childPosition,
	                         boolean isLastChild, View convertView, ViewGroup parent) {
		MessageTableRow messageTableRow;
		if (convertView == null || convertView.getClass() != MessageTableRow.class) {
			// The layout is chosen from child 0 because every row of a section has the same type.
			int type = getChildType(groupPosition, 0);

			messageTableRow = (MessageTableRow)inflater.inflate(row_resource_type[type], parent, false);

			convertView = messageTableRow;

			if (messageTableRow == null) {
				// Inflate is messed up...
				return convertView;
			}
		} else {
			messageTableRow = (MessageTableRow)convertView;
		}

		Message message = (Message)getChild(groupPosition, childPosition);
		messageTableRow.setPost(message);
		
		iHubUser user = message.getUser();
		// A user without a custom icon gets null, so a recycled row drops the previous avatar.
		if (user != null) {
			if (user.hasCustomIcon()) {
				messageTableRow.setIcon(iHubUserAvatarCache.getInstance().getUserAvatar(user.getUserId(), this));
			} else {
				messageTableRow.setIcon(null);
			}
		}
	
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<Message> messageList = (List<Message>)getGroup(groupPosition);
		if (messageList == null) {
			return 0;
		}
		
		return messageList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (mailbox == null) {
			return null;
		}
		
		// Without alerts every visible position moves up one section, so position 0 yields private
		// messages.
		if (!mailboxHasAlerts()) {
			++groupPosition;
		}
		
		switch (groupPosition) {
			case 0:
				return mailbox.getAlerts();
			case 1:
				return mailbox.getPrivateMessages();
			case 2:
				return mailbox.getPublicReplies();
			case 3:
				return mailbox.getKeptMessages();
		}
		
		// Positions past the last section give null, which getChildrenCount turns into 0.
		return null;
	}

    @Override
    public int getGroupCount() {
        if (mailbox == null) {
        	return 0;
        }
        
    	return mailboxHasAlerts() ? 4 : 3;
    }

	private boolean mailboxHasAlerts() {
		if (mailbox == null) {
			return false;
		}
		
		return mailbox.getAlerts().size() > 0;
	}

    @Override
    public long getGroupId(int groupPosition) {
    	// Returns the section id. Without alerts, position 1 gives id 2 (public replies); with
    	// alerts it gives id 1 (private messages).
    	if (!mailboxHasAlerts()) {
    		return groupPosition + 1;
    	}

    	return groupPosition;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // Inflate the layout for group views
        convertView = inflater.inflate(R.layout.expandable_list_section_header_row, null);

        TextView headerText = (TextView) convertView.findViewById(android.R.id.text1);
        int groupId = (int)getGroupId(groupPosition);

        int numMessageInGroup = getChildrenCount(groupPosition);
        if (numMessageInGroup > 0) {
            // A section with 3 messages shows its name followed by (3); an empty section shows the
            // name alone.
            headerText.setText(String.format("%s (%d)", mailboxSectionNames[groupId], numMessageInGroup));
        } else {
            headerText.setText(mailboxSectionNames[groupId]);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    @Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

    @Override
	public int getChildTypeCount() {
    	return row_resource_type.length;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
        // Section ids 2 and 3 both fall through to type 2.
        int showSectionEnum = (int)getGroupId(groupPosition);
        switch(showSectionEnum) {
            case 0:
                return 0;
            case 1:
                return 1;
        }

        return 2;
	}

	void setMailbox(Mailbox mailbox) {
		this.mailbox = mailbox;
		notifyDataSetChanged();
	}
	
	Mailbox getMailbox() {
		return this.mailbox;
	}

	@Override
	public void avatarReceived(int userId, Bitmap bitmap) {
		notifyDataSetChanged();
	}

	public String getSectionMessageListName(int sectionID) {
        // Ids beyond the name table give null.
        if (getGroupId(sectionID) < sectionListNames.length) {
            return sectionListNames[(int) getGroupId(sectionID)];
        }

		return null;
	}
}
