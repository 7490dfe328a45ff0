/*
 * Lists DBTableUsers contacts with checkboxes for choosing members, using msg_count as the
 * selection flag, where above zero means checked. A tap toggles the flag on the contact object and
 * swaps the checkbox icon in place. getMembers reads itemsmaster, which holds the same objects as
 * items, so selections made while a search is active still count. filter narrows items by name,
 * type_title or pernr, but not by telnr.
 */
package com.dorvevia.shaktichatapp.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvevia.shaktichatapp.DataBase.DBTableUsers;
import com.dorvevia.shaktichatapp.R;

import java.util.ArrayList;
import java.util.Locale;

public class FriendListSelectAdapter extends RecyclerView.Adapter<FriendListSelectAdapter.CustomViewHolder> {

    private ArrayList<DBTableUsers> items = new ArrayList<DBTableUsers>();
    /**
     * Holds the same objects as items, so flags toggled through the filtered list are visible to
     * getMembers.
     */
    public ArrayList<DBTableUsers> itemsmaster = new ArrayList<DBTableUsers>();
    private Context mContext1;
    private Activity act;

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        public View v;

        public CustomViewHolder(View itemView) {
            super(itemView);
            v = itemView;
        }
    }

    public FriendListSelectAdapter(Context context, Activity activity, ArrayList<DBTableUsers> items) {
        this.items = items;
        itemsmaster.clear();
        itemsmaster.addAll(this.items);
        mContext1 = context;
        act = activity;
    }

    @Override
    public FriendListSelectAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(act).inflate(R.layout.list_friend_select, parent, false);
        FriendListSelectAdapter.CustomViewHolder viewHolder = new FriendListSelectAdapter.CustomViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final FriendListSelectAdapter.CustomViewHolder customViewHolder, final int position) {
        final DBTableUsers tic = items.get(position);

        if(tic != null) {
            final View v = customViewHolder.v;

            // Held as final so the click handler can swap the icon directly, without a rebind.
            final ImageView img = ((ImageView)v.findViewById(R.id.imgCheckbox));
            ((TextView)v.findViewById(R.id.txtName)).setText(tic.name);
            ((TextView)v.findViewById(R.id.txtDesignation)).setText(tic.type_title);
            ((TextView)v.findViewById(R.id.txtPhone)).setText(tic.telnr);
            ImageView iv = ((ImageView)v.findViewById(R.id.userImage));
            Glide.with(mContext1).load(tic.image).dontAnimate().into(iv);

            // msg_count is read as the checkbox state here; it is set on every bind so a recycled
            // row shows its own contact's state.
            if(tic.msg_count > 0) {
                img.setImageDrawable(mContext1.getResources().getDrawable(R.drawable.ic_checkbox_checked_24));
            } else {
                img.setImageDrawable(mContext1.getResources().getDrawable(R.drawable.ic_checkbox_blank_24));
            }
            v.setClickable(true);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // tic is the same object held in itemsmaster, so toggling it updates the selection
                    if(tic.msg_count > 0) {
                        tic.msg_count = 0;
                        img.setImageDrawable(mContext1.getResources().getDrawable(R.drawable.ic_checkbox_blank_24));
                    } else {
                        // Any positive value marks the contact as selected; getMembers tests only
                        // for values above zero.
                        tic.msg_count = 1;
                        img.setImageDrawable(mContext1.getResources().getDrawable(R.drawable.ic_checkbox_checked_24));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return (null != items ? items.size() : 0);
    }

    /**
     * An empty query restores all contacts. Otherwise the lowercased query is matched as a
     * substring of name, type_title or pernr; telnr is normalized to "" when null, but it is not
     * searched. name must be non-null.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        items.clear();
        if (charText.length() == 0) {
            items.addAll(itemsmaster);
        } else {
            for (DBTableUsers wp : itemsmaster) {
                if (wp.pernr == null) {
                    wp.pernr = "";
                }
                String per = wp.pernr;
                if (wp.telnr == null) {
                    wp.telnr = "";
                }
                if (wp.type_title == null) {
                    wp.type_title = "";
                }
                if (wp.name.toLowerCase(Locale.getDefault()).contains(charText) || wp.type_title.toLowerCase(Locale.getDefault()).contains(charText) || per.toLowerCase(Locale.getDefault()).contains(charText)) {
                    items.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An empty number is ignored. Without CALL_PHONE the permission is requested with code 3 and
     * no call is made in that pass.
     */
    public void callMobile(String number){
        if (!number.isEmpty()){
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:"+ number));
            if (ActivityCompat.checkSelfPermission(act, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.CALL_PHONE}, 3);
            } else {
                act.startActivity(callIntent);
            }
        }
    }

    /**
     * Walks itemsmaster rather than items, so selected contacts hidden by a search are included,
     * in master order. Each selected pk_user_id is followed by a comma, including the last: ids 4
     * and 9 give "4,9,", and no selection gives "".
     */
    public String getMembers() {
        String members = "";
        for(int i=0; i< itemsmaster.size(); i++) {
            if(itemsmaster.get(i).msg_count > 0) {
                members += itemsmaster.get(i).pk_user_id +",";
            }
        }
        return  members;
    }
}
