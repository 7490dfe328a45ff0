/*
 * Lists DBTableGroups by name with an unread badge, and opens ChatActivity in group mode when a
 * row is tapped. The constructor keeps the caller's list as items and copies its entries into
 * itemsmaster. filter rebuilds items from itemsmaster by matching group names. The click handler
 * clears the group's unread count, refreshes the row and passes the group's ids to ChatActivity.
 */
package com.dorvevia.shaktichatapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvevia.shaktichatapp.ChatActivity;
import com.dorvevia.shaktichatapp.DataBase.DBTableGroups;
import com.dorvevia.shaktichatapp.R;

import java.util.ArrayList;
import java.util.Locale;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.CustomViewHolder> {

    /**
     * Has no initializer, so the list passed to the constructor must be non-null; that list object
     * itself is what filter clears and refills.
     */
    private ArrayList<DBTableGroups> items;
    /**
     * Unfiltered copy, filled once in the constructor; every search rebuilds items from it.
     */
    public ArrayList<DBTableGroups> itemsmaster = new ArrayList<DBTableGroups>();
    private Context mContext1;
    private Activity act;

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        public View v;

        public CustomViewHolder(View itemView) {
            super(itemView);
            v = itemView;
        }
    }

    public GroupListAdapter(Context context, Activity activity, ArrayList<DBTableGroups> items) {
        this.items = items;
        itemsmaster.addAll(this.items);
        mContext1 = context;
        act = activity;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(act).inflate(R.layout.list_group, parent, false);
        GroupListAdapter.CustomViewHolder viewHolder = new GroupListAdapter.CustomViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {
        final DBTableGroups tic = items.get(position);

        if(tic != null) {
            final View v = customViewHolder.v;
            ((TextView)v.findViewById(R.id.txtName)).setText(tic.groupName);


            // For example, msg_count 2 shows "2" and 0 hides the badge; both branches run so
            // recycled rows do not keep stale counts.
            if(tic.msg_count > 0) {
                v.findViewById(R.id.notiCounts).setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.notiCounts)).setText(""+ tic.msg_count);
            } else {
                v.findViewById(R.id.notiCounts).setVisibility(View.GONE);
            }

            v.setClickable(true);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // position is from bind time and indexes the list shown, which a search
                    // filters; tic is the same group in both lists. The size checks avoid an
                    // index error if the lists have shrunk since.
                    if(itemsmaster.size() > position) {
                        tic.msg_count = 0;
                        notifyItemChanged(position);
                    }
                    if(items.size() > position) {
                        items.get(position).msg_count = 0;
                        notifyItemChanged(position);
                    }

                    // group_id is sent both as the chat id and as the group id, with an empty xmpp
                    // id and delivery type "G"; group_type is passed only on this path.
                    Intent intent = new Intent(mContext1, ChatActivity.class);
                    intent.putExtra("chat_user_id", tic.group_id);
                    intent.putExtra("chat_user_xmpp", "");
                    intent.putExtra("chat_user_name", tic.groupName);
                    intent.putExtra("delivery_type", "G");
                    intent.putExtra("group_id", tic.group_id);
                    intent.putExtra("group_type", tic.group_type);
                    // NEW_TASK allows starting from a non-Activity context; CLEAR_TOP finishes the
                    // activities above an existing ChatActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The static list shared with ChatActivity is cleared so the group chat opens
                    // with an empty message list.
                    if(ChatActivity.chatlist != null) {
                        ChatActivity.chatlist.clear();
                    }
                    mContext1.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return (null != items ? items.size() : 0);
    }

    /**
     * Lowercases the query in the default locale and keeps groups whose groupName contains it, so
     * "sal" keeps "Sales Team"; an empty query restores every group. groupName must be non-null.
     */
    public void filter(String charText) {
        Log.i("Fileter", "Called");
        Log.i("Master Size",""+itemsmaster.size());
        charText = charText.toLowerCase(Locale.getDefault());
        items.clear();
        Log.i("Master Size",""+itemsmaster.size());
        if (charText.length() == 0) {
            items.addAll(itemsmaster);
        } else {
            Log.i("Search",charText);
            for (DBTableGroups wp : itemsmaster) {
                if (wp.groupName.toLowerCase(Locale.getDefault()).contains(charText)) {
                    items.add(wp);
                }
            }
        }
        // A full refresh is used because the filtered row set can change arbitrarily.
        notifyDataSetChanged();
    }
}
