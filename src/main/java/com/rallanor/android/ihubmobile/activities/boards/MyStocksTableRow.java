package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.model.ihub.FavoriteStock;

/**
 * Provides the UI representation of a {@link FavoriteStock}. This parses the {@link FavoriteStock}
 * value into distinct {@link TextView}s with the information directly from the object with ZERO logic.  
 * A companion {@link MyStocksListAdapter} is responsible for handling the logic of data management
 * and ensuring new values are delivered here when they become available
 */
public class MyStocksTableRow extends LinearLayout
{
	/** Text info */
	private TextView tvSymbol, tvPitch, tvName;
	
	/** Element which will be the root of the pitch section, this may be hidden when there is no pitch to display */
	private View vPitchContainer;
	
	/**
	 * Used when generated programmatically
	 * @param Context
	 */
	public MyStocksTableRow(Context context) {
		super(context);
		
	}

	/**
	 * Used when created via inflation with the standard layout manager
	 * @param Context
	 * @param AttributeSet
	 */
	public MyStocksTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	/**
	 * Picks up the child elements once inflation is finished
	 */
	@Override
	protected void onFinishInflate()
	{
		// Child lookups must come after the super call, when inflation has produced the children.
		super.onFinishInflate();
		
		//Pick up all our information elements
		tvSymbol = (TextView) findViewById(R.id.textViewSymbol);
		tvPitch = (TextView) findViewById(R.id.textViewPitch);
		tvName = (TextView) findViewById(R.id.textViewName);
		vPitchContainer = findViewById(R.id.pitchContainer);
	}

	/**
	 * The view-update setter, this populates the {@link TextView}s that this row cell is comprised of
	 * based on a {@link FavoriteStock} object
	 * @param stock the stock to display; null is ignored
	 */
	public void setStock(FavoriteStock stock)
	{
		//null stock leaves the row unchanged
		if(stock != null)
		{
			// The symbol, name, pitch and container views are used without null checks, so the row
			// layout must define all four ids.
			tvSymbol.setText(stock.getDisplaySymbol());
			tvName.setText(stock.getName());
			
			//Handle the pitch and the container elements depending on whether the string is empty or not.
			String pitch = stock.getPitch();
			// Null and empty pitches are treated alike: the whole container is hidden so no blank
			// space remains below the name.
			if(pitch == null || pitch.length() == 0)
			{
				//hide the pitch section completely (as to not have empty space below the name)
				vPitchContainer.setVisibility(View.GONE);
				// The text is cleared as well, so a recycled row never shows an old pitch if it is
				// made visible again.
				tvPitch.setText(null);
			}
			else
			{
				vPitchContainer.setVisibility(View.VISIBLE);
				tvPitch.setText(pitch);
			}
			
		}
	}
}
