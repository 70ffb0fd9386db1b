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

    private List<ModelChatHistory> chatHistoryList;
    private Activity mActivity;
    private String login_user_id;

    class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout ll_left_bubble, ll_right_bubble;
        private TextView txt_left_message, txt_left_time, txt_right_message, txt_right_time;

        MyViewHolder(View view) {
            super(view);
            ll_left_bubble = view.findViewById(R.id.ll_left_bubble);
            ll_right_bubble = view.findViewById(R.id.ll_right_bubble);
            txt_left_message = view.findViewById(R.id.txt_left_message);
            txt_left_time = view.findViewById(R.id.txt_left_time);
            txt_right_message = view.findViewById(R.id.txt_right_message);
            txt_right_time = view.findViewById(R.id.txt_right_time);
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
        View itemView = LayoutInflater.from(mActivity)
                .inflate(R.layout.row_chat_conversation, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        ModelChatHistory chatHistory = chatHistoryList.get(position);

        if (login_user_id.equals(chatHistory.getSender_id())) {
            holder.ll_left_bubble.setVisibility(View.GONE);
            holder.ll_right_bubble.setVisibility(View.VISIBLE);
            holder.txt_right_message.setText(chatHistory.getMessage());
            holder.txt_right_time.setText(chatHistory.getCreated());
        } else {
            holder.ll_right_bubble.setVisibility(View.GONE);
            holder.ll_left_bubble.setVisibility(View.VISIBLE);
            holder.txt_left_message.setText(chatHistory.getMessage());
            holder.txt_left_time.setText(chatHistory.getCreated());
        }
    }

    @Override
    public int getItemCount() {
        return chatHistoryList.size();
    }
}
