/*
 * Feeds a list view with favorite users, each row showing the name, an unread-post badge and an
 * avatar. Avatars come from the shared iHubUserAvatarCache, and the adapter passes itself as the
 * listener. When the cache reports an avatar, the whole list is redrawn and getView asks the cache
 * again. setUsers swaps in the list and triggers a redraw.
 */
package com.rallanor.android.ihubmobile.activities.favorites;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.R;
import com.rallanor.android.ihubmobile.activities.news.NewsTableRow;
import com.rallanor.android.ihubmobile.client.iHubUserAvatarCache;
import com.rallanor.android.ihubmobile.model.ihub.FavoriteUser;

import java.util.List;
import java.util.Vector;

public class FavoritePeopleAdapter extends BaseAdapter implements iHubUserAvatarCache.CacheListener 
{
   private List<FavoriteUser> faves = new Vector<FavoriteUser>(1);	   
   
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
      // There is no bounds check here or in getItemId, so a position outside the list makes
      // List.get throw IndexOutOfBoundsException. Row ids are user ids.
      return faves.get(pos);
   }

   /* (non-Javadoc)
    * @see android.widget.Adapter#getItemId(int)
    */
   @Override
   public long getItemId(int pos) 
   {
      return faves.get(pos).getUserId();
   }

   /* (non-Javadoc)
    * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
    */
   @Override
   public View getView(int pos, View convertView, ViewGroup parent) {
      // A recycled view is reused only when its class is exactly NewsTableRow; otherwise a fresh
      // fav_person_row is inflated.
      if (convertView == null || convertView.getClass() != NewsTableRow.class) {
         LayoutInflater inflater = LayoutInflater.from(parent.getContext());
         convertView = inflater.inflate(R.layout.fav_person_row, 
               parent, false);
         }
 
         LinearLayout row = (LinearLayout) convertView;
         if (row != null) {
            TextView nameText = (TextView) row.findViewById(R.id.textViewUserName);
            FavoriteUser fave = faves.get(pos);
            nameText.setText(fave.getName());
            
            Button badge = (Button)row.findViewById(R.id.badge);
            int posts = fave.getUnreadPosts();
            // A count of 3 shows "3". Zero or less hides the badge with GONE and clears its text
            // so a recycled row shows no stale count.
            if (posts > 0) {
               badge.setText(String.format("%d", posts));
               badge.setVisibility(Button.VISIBLE);
            } else {
               badge.setText(null);
               badge.setVisibility(Button.GONE);
            }
            
            ImageView profileIcon = (ImageView)row.findViewById(R.id.imageAvatar);
			Bitmap icon = null;
			// Only users flagged with a custom icon query the cache. Others, and any null return,
			// get the default profile icon.
			if (fave.hasCustomIcon()) {
				icon = iHubUserAvatarCache.getInstance().getUserAvatar(fave.getUserId(), this);
	 		}
	 		
	 		if (icon != null) profileIcon.setImageBitmap(icon);
	 		else profileIcon.setImageResource(R.drawable.default_ih_profile_icon);
         }
         
         return convertView;
   	}

    public void setUsers(List<FavoriteUser> faves) {
    	// The list is kept by reference without copying, and null is replaced by an empty Vector.
    	if (faves != null) this.faves = faves; else this.faves = new Vector<FavoriteUser>(1);
    	notifyDataSetChanged();
    }

	@Override
	public void avatarReceived(int userId, Bitmap avatar) {
		// The userId and bitmap are ignored. A full refresh re-runs getView for the visible rows,
		// which calls getUserAvatar again.
		notifyDataSetChanged();
	}}
