/*
 * Shows DBTableUsers contacts for picking a share target, handing taps to a callback instead of
 * opening a screen itself. The constructor keeps the caller's list as items and copies its entries
 * into itemsmaster, which filter uses to rebuild items. onBindViewHolder fills each row with
 * fallbacks for empty fields, and shows a send icon for rows whose selectStatus is "1". Each row's
 * click goes through an OnItemClickListener built from the row position and onItemClickCallback.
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

public class FriendListAdapterShare extends RecyclerView.Adapter<FriendListAdapterShare.CustomViewHolder> {

    /**
     * The caller's list object is stored directly, so filter mutates it.
     */
    private ArrayList<DBTableUsers> items = new ArrayList<DBTableUsers>();
    public ArrayList<DBTableUsers> itemsmaster = new ArrayList<DBTableUsers>();
    private Context mContext1;
    private Activity act;
    /**
     * Passed, together with each row's position, to that row's OnItemClickListener.
     */
    OnItemClickListener.OnItemClickCallback onItemClickCallback;

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        public View v;

        public CustomViewHolder(View itemView) {
            super(itemView);
            v = itemView;
        }
    }

    public FriendListAdapterShare(Context context, Activity activity, ArrayList<DBTableUsers> items, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        this.items = items;
        this.onItemClickCallback = onItemClickCallback;
        itemsmaster.clear();
        itemsmaster.addAll(this.items);
        mContext1 = context;
        act = activity;
    }

    @Override
    public FriendListAdapterShare.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(act).inflate(R.layout.list_share, parent, false);
        FriendListAdapterShare.CustomViewHolder viewHolder = new FriendListAdapterShare.CustomViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final FriendListAdapterShare.CustomViewHolder customViewHolder, final int position) {
        final DBTableUsers tic = items.get(position);

        if(tic != null) {
            final View v = customViewHolder.v;
            // A new listener is attached on every bind, so a recycled row reports its current
            // position rather than the position of its earlier contact.
            customViewHolder.itemView.setOnClickListener(new OnItemClickListener(position,onItemClickCallback));
            ((TextView)v.findViewById(R.id.txtName)).setText(tic.name);
            // A null or empty type_title shows the fixed label "Group".
            if(tic.type_title!=null && !tic.type_title.equals("")){
                ((TextView)v.findViewById(R.id.txtDesignation)).setText(tic.type_title);
            }else {
                ((TextView)v.findViewById(R.id.txtDesignation)).setText("Group");
            }
            // Empty text is set explicitly so a recycled row does not keep the previous contact's
            // number.
            if(tic.telnr!=null && !tic.telnr.equals("")){
                ((TextView)v.findViewById(R.id.txtPhone)).setText(tic.telnr);
            }else {
                ((TextView)v.findViewById(R.id.txtPhone)).setText("");
            }
            ImageView iv = ((ImageView)v.findViewById(R.id.userImage));
            ImageView iv2 = ((ImageView)v.findViewById(R.id.send));
            // A null or empty image falls back to a fixed default profile image URL.
            if(tic.image!=null && !tic.image.equals("")){
                Glide.with(mContext1).load(tic.image).dontAnimate().into(iv);
            }else {
                Glide.with(mContext1).load("http://images.example/public/defaults/profile.png").dontAnimate().into(iv);
            }
            // The send icon shows only when selectStatus is exactly "1"; null or any other value
            // hides it. Both branches run so recycled rows are reset.
            if(tic.selectStatus!=null && tic.selectStatus.equals("1")) {
                iv2.setVisibility(View.VISIBLE);
            }else {
                iv2.setVisibility(View.GONE);
            }
            if(tic.msg_count > 0) {
            }
        }
    }

    @Override
    public int getItemCount() {
        return (null != items ? items.size() : 0);
    }

    /**
     * Rebuilds items from itemsmaster, matching the lowercased query as a substring of name,
     * telnr, type_title or pernr; an empty query restores all. Null pernr, telnr and type_title
     * become "" in the shared objects, while name must be non-null.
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
                if (wp.name.toLowerCase(Locale.getDefault()).contains(charText) || wp.telnr.toLowerCase(Locale.getDefault()).contains(charText) || wp.type_title.toLowerCase(Locale.getDefault()).contains(charText) || per.toLowerCase(Locale.getDefault()).contains(charText)) {
                    items.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An empty number is ignored. Without CALL_PHONE the permission is requested with code 3 and
     * no call is placed until this is invoked again.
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
}
