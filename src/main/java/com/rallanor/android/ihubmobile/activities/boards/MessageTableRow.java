package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.model.ihub.Message;
import com.rallanor.android.ihubmobile.utilities.RelativeDateFormatter;

import java.util.Date;

/**
 * Custom Layout to hold and display the information from a {@link Message}.
 * It has calls to set and get {@link Message} information and display it.
 *
 */
public class MessageTableRow extends LinearLayout
{
	/** Text info */
	private TextView tvBlurb, tvUserName, tvBoardName, tvTime;
	/** Visual Indicator of User Avatar */
	private ImageView ivAvatar;

	
	/** The style in which this is being drawn */
	private int style;
	
	public MessageTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MessageTableRow(Context context) {
		super(context);
		
	}
	
	@Override
	protected void onFinishInflate()
	{
		// Child views exist only after inflation, so the lookups must follow the super call; a row
		// built with the plain constructors keeps every field null.
		super.onFinishInflate();
		
		//Pick up all our information elements
		tvBlurb = (TextView) findViewById(R.id.textViewBlurb);
		tvUserName = (TextView) findViewById(R.id.textViewUserName);
		tvBoardName = (TextView) findViewById(R.id.textViewBoardName);
		tvTime = (TextView) findViewById(R.id.textViewPostDate);
		ivAvatar = (ImageView) findViewById(R.id.imageAvatar);
	}

	/**
	 * Set the contents of the displayed message row
	 * @param message the Message
	 */
	public void setPost(Message message)
	{
		// A null message leaves the row's previous contents in place, which matters when a
		// recycled row is reused.
		if(message != null)
		{
			// Unlike the other fields, the blurb view is not null-checked, so every layout used
			// with this row must contain textViewBlurb.
			tvBlurb.setText(message.getText());
			// The user, time and board views are optional; a layout without them is simply
			// skipped.
			if(tvUserName != null)
			{
				String userName = message.getUserName();
				tvUserName.setText(userName == null ? getContext().getString(R.string.unknown_user) : userName);
			}
			if(tvTime != null)
			{
				Date date = message.getDate();
				// A missing date clears the text rather than leaving a recycled row's old time
				// showing.
				if(date != null) {
					tvTime.setText(RelativeDateFormatter.format(date));
				} else
					tvTime.setText(null);
			}
				
			if(tvBoardName != null)
			{
				String boardName = message.getBoardName();
				tvBoardName.setText(boardName);
			}
		}
		
	}

	/**
	 * Set the user icon.
	 * This should be fetched behind the scenes and then this method called to set the UI to match.
	 * @param bitmap the user avatar to set the UI to. May be null
	 */
	public void setIcon(Bitmap bitmap)
	{
		if(ivAvatar != null)
		{
			// A null bitmap shows the default profile icon, so a recycled row never keeps another
			// user's avatar.
			if(bitmap != null)
				ivAvatar.setImageBitmap(bitmap);
			else
			{
				//No avatar available, fall back to the default profile icon
				ivAvatar.setImageResource(R.drawable.default_ih_profile_icon);
			}
		}
	}

	/**
	 * Set this row's display style
	 * @param style {@code int} the style to be used in drawing this row cell
	 */
	public void setStyle(int style)
	{
		// The style is only stored here; nothing in this class reads it when drawing.
		this.style = style;
	}

	/**
	 * Gets the style in which this row is being displayed. 
	 * @return the current display style
	 */
	public int getStyle()
	{
		return this.style;
	}
	
}
