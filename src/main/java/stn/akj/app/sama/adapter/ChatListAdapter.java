/*
 * ListView adapter that is also the live reader of one Firebase room. The constructor first works
 * out the logged in user's deletion cutoff from the time stamp, then registers a child listener
 * that appends each message at or after that cutoff and refreshes the list. Only additions are
 * handled; changes, removals and moves are ignored, so the list only grows. The top progress bar
 * is hidden on the first child or on a cancelled read, and cleanup detaches the listener from the
 * same reference.
 */
package stn.akj.app.sama.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import model_classes.Chat;
import model_classes.ModelTimeStamp;
import stn.akj.app.sama.R;

/**
 * Lists the messages of one Firebase chat room. Every child of the room is read as a Chat; the
 * messages of the logged in user are shown in the right bubble, the friend's in the left one.
 */
public class ChatListAdapter extends BaseAdapter {

    private DatabaseReference mRef;
    private LayoutInflater layoutinflater;
    private int mLayout;
    /**
     * An int, compared with == against each Chat's sender id in getView to pick the bubble.
     */
    private int login_user_id;
    /**
     * Milliseconds, compared with Chat.getCreated_time; it stays 0 when no deletion time is known,
     * so every message with a non-negative time passes the check in onChildAdded.
     */
    private long delete_time;
    private ProgressBar progressBarTop;
    /**
     * Filled only by the listener, in the order Firebase delivers the room's children.
     */
    private List<Chat> chatList = new ArrayList<>();
    private ChildEventListener mListener;

    public ChatListAdapter(DatabaseReference mRef, Activity activity, int mLayout, String friend_name,
                           int login_user_id, int friend_user_id, int user_id, String friend_image,
                           ModelTimeStamp modelTimeStamp, ProgressBar progressBarTop) {
        this.mRef = mRef;
        this.layoutinflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mLayout = mLayout;
        this.login_user_id = login_user_id;
        this.progressBarTop = progressBarTop;

        // The deletion time of the logged in user: user_one belongs to the smaller id, as in
        // delete_chat. Messages before that time are not shown; "" or null means never deleted.
        String str_delete_time = null;
        if (modelTimeStamp != null) {
            // Example: login 12 and friend 5 reads user_two, since the login id is the larger;
            // login 5 and friend 12 reads user_one.
            if (login_user_id > friend_user_id) {
                str_delete_time = modelTimeStamp.getUser_two();
            } else {
                str_delete_time = modelTimeStamp.getUser_one();
            }
        }
        if (str_delete_time != null && !str_delete_time.isEmpty()) {
            // Long.parseLong throws NumberFormatException on non-numeric text, which ends the
            // constructor before the listener is registered.
            delete_time = Long.parseLong(str_delete_time);
        }

        // Firebase calls onChildAdded once for each existing child and then for each new one, so
        // this one path both loads the history and appends live messages.
        mListener = mRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                Chat chat = dataSnapshot.getValue(Chat.class);
                // Equal times are kept, so a message created exactly at the deletion time still
                // shows.
                if (chat.getCreated_time() >= delete_time) {
                    chatList.add(chat);
                    notifyDataSetChanged();
                }
                // Hidden on every child, including filtered ones, so a room whose messages all
                // predate the deletion still clears the spinner.
                ChatListAdapter.this.progressBarTop.setVisibility(View.GONE);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Also hidden when the read is cancelled, so the spinner does not stay up after a
                // failed read.
                ChatListAdapter.this.progressBarTop.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stops listening to the room.
     */
    public void cleanup() {
        // The owner calls this when the screen goes away; until then the listener keeps appending
        // to this adapter.
        mRef.removeEventListener(mListener);
    }

    public int getCount() {
        return chatList.size();
    }

    public Object getItem(int position) {
        return chatList.get(position);
    }

    public long getItemId(int position) {
        // Since messages are only appended, a message keeps its position and so its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutinflater.inflate(mLayout, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        Chat chat = chatList.get(position);
        // A new formatter is made per row; a message sent at 14:05 shows its time as 02:05 PM
        // after the day and short month name.
        String time = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(new Date(chat.getCreated_time()));
        // Both ids are ints, so this compares values directly.
        if (chat.getSender_id() == login_user_id) {
            holder.ll_left.setVisibility(View.GONE);
            holder.ll_right.setVisibility(View.VISIBLE);
            holder.tv_message_right.setText(chat.getMessage());
            holder.tv_time_right.setText(time);
        } else {
            holder.ll_right.setVisibility(View.GONE);
            holder.ll_left.setVisibility(View.VISIBLE);
            holder.tv_message_left.setText(chat.getMessage());
            holder.tv_time_left.setText(time);
        }
        return convertView;
    }

    /**
     * Caches the six views of one row in the convertView's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private class ViewHolder {

        private LinearLayout ll_left, ll_right;
        private TextView tv_message_left, tv_time_left, tv_message_right, tv_time_right;

        ViewHolder(View v) {
            ll_left = (LinearLayout) v.findViewById(R.id.ll_left);
            ll_right = (LinearLayout) v.findViewById(R.id.ll_right);
            tv_message_left = (TextView) v.findViewById(R.id.tv_message_left);
            tv_time_left = (TextView) v.findViewById(R.id.tv_time_left);
            tv_message_right = (TextView) v.findViewById(R.id.tv_message_right);
            tv_time_right = (TextView) v.findViewById(R.id.tv_time_right);
        }
    }
}
