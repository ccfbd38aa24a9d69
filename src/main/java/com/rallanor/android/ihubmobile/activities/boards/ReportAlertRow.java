/*
 * A list row showing a label, a radio-button icon and a bottom divider; the report screen casts
 * its list children to this type to toggle the icon.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;

public class ReportAlertRow extends LinearLayout {
	
	private TextView labelTextView;
	private View bottomLineView;
	private ImageView iconImageView;

	public ReportAlertRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReportAlertRow(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The child views exist only after inflation from XML, so hideBottomLine and
		// setCustomSelected must not be called before this point; only setText allows for a
		// missing label. Each row starts unselected.
		iconImageView = (ImageView) findViewById(R.id.iconImageView);
		labelTextView = (TextView) findViewById(R.id.labelTextView);
		bottomLineView = findViewById(R.id.bottomLineView);
		
		setCustomSelected(false);
	}
	
	public void setText(String text) {
		if (labelTextView != null) {
			labelTextView.setText(text);
		}
	}
	
	public void hideBottomLine(boolean hide) {
		bottomLineView.setVisibility(hide ? GONE : VISIBLE);
	}
	
	public void setCustomSelected(boolean selected) {
		iconImageView.setImageResource(selected ? R.drawable.radiobutton_on : R.drawable.radiobutton_off);
	}

}
