/*
 * Feeds a list view with favorite message boards, one row per board showing its name and an
 * unread-post badge. setBoards swaps in the list and triggers a redraw. getCount, getItem and
 * getItemId all read that same list, and the board id serves as the row id.
 */
package com.rallanor.android.ihubmobile.activities.favorites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.news.NewsTableRow;
import com.rallanor.android.ihubmobile.model.ihub.FavoriteMessageBoard;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FavoriteBoardsAdapter extends BaseAdapter 
{
   private List<FavoriteMessageBoard> faves = new Vector<FavoriteMessageBoard>(10);	   
   
   /* (non-Javadoc)
    * @see android.widget.Adapter#getCount()
    */
   @Override
   public int getCount() 
   {
      return faves != null ? faves.size() : 0;
   }

   /* (non-Javadoc)
    * @see android.widget.Adapter#getItem(int)
    */
   @Override
   public Object getItem(int pos) 
   {
      // Only the upper bound is checked, so a position at or past the end yields null rather than
      // throwing.
      if (faves != null && pos < faves.size()) return faves.get(pos);
      else return null;
   }

   /* (non-Javadoc)
    * @see android.widget.Adapter#getItemId(int)
    */
   @Override
   public long getItemId(int pos) 
   {
      // Row ids are board ids, and -1 marks a position past the end.
      if (faves != null && pos < faves.size()) return faves.get(pos).getBoardId();
      else return -1;
   }

   /* (non-Javadoc)
    * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
    */
   @Override
   public View getView(int pos, View convertView, ViewGroup parent) {
      // A recycled view is reused only when its class is exactly NewsTableRow; a null or any other
      // view is replaced by a newly inflated fav_board_row.
      if (convertView == null || convertView.getClass() != NewsTableRow.class) {
         LayoutInflater inflater = LayoutInflater.from(parent.getContext());
         convertView = inflater.inflate(R.layout.fav_board_row, 
               parent, false);
         }
 
         LinearLayout row = (LinearLayout) convertView;
         if (row != null) {
            TextView nameText = (TextView) row.findViewById(R.id.textViewBoardName);
            FavoriteMessageBoard fave = faves.get(pos);
            nameText.setText(fave.getName());
            
            Button badge = (Button)row.findViewById(R.id.badge);
            int posts = fave.getUnreadPosts();
            // A count of 3 shows "3". Zero or less clears the text and uses GONE, so the hidden
            // badge takes no space and a recycled row keeps no stale count.
            if (posts > 0) {
               badge.setText(String.format("%d", posts));
               badge.setVisibility(Button.VISIBLE);
            } else {
               badge.setText(null);
               badge.setVisibility(Button.GONE);
            }
         }
         
         return convertView;
   	}

    public void setBoards(List<FavoriteMessageBoard> faves) {
    	// The caller's list is stored as is, not copied, so later changes to it show on the next
    	// redraw. A null becomes an empty list, so faves never becomes null.
    	if (faves != null) this.faves = faves; else this.faves = new ArrayList<FavoriteMessageBoard>(10);
    	notifyDataSetChanged();
    }}
