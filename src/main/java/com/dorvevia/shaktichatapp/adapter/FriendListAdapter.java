/*
 * Shows DBTableUsers contacts in a RecyclerView with a search filter, and opens the chat screen
 * when a row is tapped. The constructor keeps the caller's list as items, the rows shown, and
 * copies its entries into itemsmaster. filter rebuilds items from itemsmaster, so both lists hold
 * the same objects. onBindViewHolder fills each row and, unless con_type is 1, wires a click that
 * clears the unread count and starts ChatActivity. callMobile places a phone call, or asks for the
 * permission first.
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
import com.dorvevia.shaktichatapp.ChatActivity;
import com.dorvevia.shaktichatapp.DataBase.DBTableUsers;
import com.dorvevia.shaktichatapp.R;

import java.util.ArrayList;
import java.util.Locale;

public class FriendListAdapter extends RecyclerView.Adapter<FriendListAdapter.CustomViewHolder> {

    /**
     * The caller's own list object is stored, not a copy, so clear and add in filter change the
     * caller's list too.
     */
    private ArrayList<DBTableUsers> items = new ArrayList<DBTableUsers>();
    /**
     * Full unfiltered set, filled once in the constructor and used as the source for every search.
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

    /**
     * itemsmaster must be filled here, before any filter call, because filter empties items and
     * refills it only from itemsmaster.
     */
    public FriendListAdapter(Context context, Activity activity, ArrayList<DBTableUsers> items) {
        this.items = items;
        itemsmaster.clear();
        itemsmaster.addAll(this.items);
        mContext1 = context;
        act = activity;
    }

    @Override
    public FriendListAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(act).inflate(R.layout.list_friend, parent, false);
        FriendListAdapter.CustomViewHolder viewHolder = new FriendListAdapter.CustomViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final FriendListAdapter.CustomViewHolder customViewHolder, final int position) {
        // position indexes items, the possibly filtered list, so this is the contact shown in that
        // row.
        final DBTableUsers tic = items.get(position);

        if(tic != null) {
            final View v = customViewHolder.v;

            ((TextView)v.findViewById(R.id.txtName)).setText(tic.name);
            ((TextView)v.findViewById(R.id.txtDesignation)).setText(tic.type_title);
            ((TextView)v.findViewById(R.id.txtPhone)).setText(tic.telnr);
            ImageView iv = ((ImageView)v.findViewById(R.id.userImage));
            Glide.with(mContext1).load(tic.image).dontAnimate().into(iv);

            // Rows are recycled, so both branches set visibility; for example, msg_count 3 shows
            // "3", while 0 hides the badge left over from an earlier contact.
            if(tic.msg_count > 0) {
                v.findViewById(R.id.notiCounts).setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.notiCounts)).setText(""+ tic.msg_count);
            } else {
                v.findViewById(R.id.notiCounts).setVisibility(View.GONE);
            }

            // A con_type of 1 makes the row not clickable; any other value gets the chat-opening
            // handler.
            if(tic.con_type==1){
                v.setClickable(false);
            }else {
                v.setClickable(true);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position was captured at bind time and indexes the list shown, which a
                        // search filters; tic is the same contact in both lists. The size checks
                        // stop an index error if the lists have shrunk since.
                        if (itemsmaster.size() > position) {
                            tic.msg_count = 0;
                            notifyItemChanged(position);
                        }
                        if (items.size() > position) {
                            items.get(position).msg_count = 0;
                            notifyItemChanged(position);
                        }
                        // Delivery type "I" with group id "0" opens a one-to-one chat;
                        // GroupListAdapter sends "G" with a real group id instead.
                        Intent intent = new Intent(mContext1, ChatActivity.class);
                        intent.putExtra("chat_user_id", tic.pernr);
                        intent.putExtra("chat_user_xmpp", tic.xmpp_id);
                        intent.putExtra("chat_user_name", tic.name);
                        intent.putExtra("delivery_type", "I");
                        intent.putExtra("group_id", "0");
                        // NEW_TASK lets the start succeed when mContext1 is not an Activity
                        // context; CLEAR_TOP reuses a ChatActivity already on the stack by
                        // finishing the activities above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The static list shared with ChatActivity is emptied so the opened chat
                        // starts from an empty message list.
                        if(ChatActivity.chatlist != null) {
                            ChatActivity.chatlist.clear();
                        }
                        mContext1.startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null items list reports zero rows instead of throwing.
        return (null != items ? items.size() : 0);
    }

    /**
     * Lowercases the query in the default locale and rebuilds items from itemsmaster; an empty
     * query restores every contact. A contact stays when the query is a substring of its name,
     * telnr, type_title or pernr, so "98" keeps a contact whose telnr is "9876". Null pernr, telnr
     * and type_title are replaced with "" in the shared object itself, so later binds show empty
     * text. name gets no such guard and must be non-null.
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
        // A full refresh is used because any rows may have been added or removed.
        notifyDataSetChanged();
    }

    /**
     * Does nothing for an empty number; number must be non-null. Without CALL_PHONE it only
     * requests the permission with request code 3, whose result goes to act, and does not dial.
     * The caller must call again after the permission is granted.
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
