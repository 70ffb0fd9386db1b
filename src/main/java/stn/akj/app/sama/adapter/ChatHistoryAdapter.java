/*
 * RecyclerView adapter whose rows each hold both a left and a right bubble, of which one is hidden
 * per record. The holder looks up the six views once when a row is inflated, and each bind picks a
 * side by comparing the record's sender with the stored login id, then fills that side's message
 * and time.
 */
package stn.akj.app.sama.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import model_classes.ModelChatHistory;
import stn.akj.app.sama.R;

/**
 * Lists the chat history sent by the server (chat_list). The messages of the logged in user are
 * shown in the right bubble, the others in the left one. The list is the caller's own, refilled in
 * place before notifyDataSetChanged.
 */
public class ChatHistoryAdapter extends RecyclerView.Adapter<ChatHistoryAdapter.MyViewHolder> {

    /**
     * Held by reference, not copied: whatever the caller adds to or clears from this list shows in
     * the rows after its next notify call.
     */
    private List<ModelChatHistory> chatHistoryList;
    private Activity mActivity;
    /**
     * Compared as a String with each record's sender id in onBindViewHolder, so a null here makes
     * every bind throw.
     */
    private String login_user_id;

    class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout ll_left, ll_right;
        private TextView tv_message_left, tv_time_left, tv_message_right, tv_time_right;

        MyViewHolder(View view) {
            super(view);
            ll_left = view.findViewById(R.id.ll_left);
            ll_right = view.findViewById(R.id.ll_right);
            tv_message_left = view.findViewById(R.id.tv_message_left);
            tv_time_left = view.findViewById(R.id.tv_time_left);
            tv_message_right = view.findViewById(R.id.tv_message_right);
            tv_time_right = view.findViewById(R.id.tv_time_right);
        }
    }

    public ChatHistoryAdapter(List<ModelChatHistory> chatHistoryList, Activity mActivity, String login_user_id) {
        this.chatHistoryList = chatHistoryList;
        this.mActivity = mActivity;
        this.login_user_id = login_user_id;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent only for its layout params and not attached, since RecyclerView
        // attaches the row itself.
        View itemView = LayoutInflater.from(mActivity)
                .inflate(R.layout.row_chat_conversation, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        ModelChatHistory chatHistory = chatHistoryList.get(position);

        // The match is exact text equality, so a sender id of "07" against a login id of "7" goes
        // to the left bubble.
        if (login_user_id.equals(chatHistory.getSender_id())) {
            holder.ll_left.setVisibility(View.GONE);
            holder.ll_right.setVisibility(View.VISIBLE);
            holder.tv_message_right.setText(chatHistory.getMessage());
            holder.tv_time_right.setText(chatHistory.getCreated());
        } else {
            // Both visibilities are set on every bind because a recycled holder may still show the
            // side chosen for its previous record.
            holder.ll_right.setVisibility(View.GONE);
            holder.ll_left.setVisibility(View.VISIBLE);
            holder.tv_message_left.setText(chatHistory.getMessage());
            holder.tv_time_left.setText(chatHistory.getCreated());
        }
    }

    @Override
    public int getItemCount() {
        return chatHistoryList.size();
    }
}
