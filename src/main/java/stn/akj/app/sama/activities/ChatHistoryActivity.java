/*
 * Shows a one-to-one conversation between the logged-in user and the user passed in the intent, in
 * one of two modes picked by whether that user's id is "1". In Firebase mode, onCreate derives a
 * shared room name and requests the chat's deletion timestamp. The reply builds the room's
 * Firebase reference, after which getChatData attaches a ChatListAdapter and the send bar appears.
 * For user "1", getChatData instead loads a server history list into a RecyclerView. Block,
 * report, delete, chat-start, notification and read-status requests go to the server through
 * AsyncTasks or Retrofit, and a receiver registered between onResume and onPause reacts to chat
 * notifications.
 */
package stn.akj.app.sama.activities;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import model_classes.Chat;
import model_classes.DefaultResponse;
import model_classes.ModelChatHistory;
import model_classes.ModelTimeStamp;
import model_classes.ResponseTimeStampDelete;
import model_classes.UserDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import stn.akj.app.sama.R;
import stn.akj.app.sama.adapter.ChatHistoryAdapter;
import stn.akj.app.sama.adapter.ChatListAdapter;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.RestService;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * Handles clicks on the photo, send and back views itself, while the report, block, delete and up
 * actions arrive through onOptionsItemSelected.
 */
public class ChatHistoryActivity extends AppCompatActivity implements View.OnClickListener {

    private String TAG = "Firebase Chat";

    /**
     * Set true in onResume and false in onStop. The single-value Firebase callback in
     * get_timestamp_delete_chat checks it, so the send bar is only revealed while the screen is
     * started. Being static, it is shared by every instance of this activity.
     */
    public static boolean active = false;
    private ListView listView;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private CoordinatorLayout coordinatorLayout;
    private ChatListAdapter mChatListAdapter;
    /**
     * chat_room starts empty and is replaced in onCreate by the room name both users derive. It
     * names the Firebase node and is sent as chat_id in most requests.
     */
    private String login_user_id, chat_room = "", login_user_first_name, login_user_last_name;
    private EditText edt_message;
    private ImageView iv_send, iv_back;
    private ProgressBar progressBarTop, progress_bar;
    private LinearLayout ll_sendMessageOuter;
    /**
     * The other participant, read from the intent extra "data" in onCreate. Nearly every method
     * reads its user_id to choose between Firebase mode and history mode, so it must be set before
     * setDataUI runs.
     */
    public static UserDetail detailUser;
    /**
     * Null until a timestamp reply succeeds for a user other than "1". getChatData skips Firebase
     * setup while it is null, and onDestroy clears it.
     */
    private DatabaseReference mFirebaseRef;
    private AppCompatActivity mActivity;
    /**
     * Listener on the database's .info/connected node. A non-null value also shows that
     * mChatListAdapter was built, since getChatData assigns it after creating the adapter.
     */
    private ValueEventListener mConnectedListener;
    /**
     * False until the first IntializeChat reply either succeeds or fails with the account still
     * active. Until then each send goes through chat initiation rather than a plain notification
     * request.
     */
    private boolean chatInitiated = false;
    private ImageView iv_photo;
    private TextView txt_name;
    private UserDetail loginUser;
    /**
     * Data from the last successful timestamp reply, handed to each new ChatListAdapter. It stays
     * null if no reply has succeeded.
     */
    private ModelTimeStamp modelTimeStamp;
    /**
     * Backing list for the history adapter in user "1" mode. It is only refilled on the main
     * thread, in ChatHistory.onPostExecute.
     */
    private List<ModelChatHistory> arrChatHistoryList;
    private ChatHistoryAdapter mChatHistoryAdapter;
    private SharedPreferences prefeMain;

    /**
     * Reads the login user from preferences and the peer from the intent, derives the room name,
     * then starts the timestamp request. The steps below depend on this order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_history);
        mActivity = this;
        // The preference file is named after the app_name string. The login user's id and names
        // default to empty strings when absent, and the id must still parse as an integer further
        // down.
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        //----------------get login user from preference -----------------
        login_user_id = prefeMain.getString("user_id", "");
        login_user_first_name = prefeMain.getString("first_name", "");
        login_user_last_name = prefeMain.getString("last_name", "");
        //-------------------------------------------
        detailUser = getIntent().getParcelableExtra("data");
        arrChatHistoryList = new ArrayList<>();

        // One shared modal dialog for the report, block and chat-start tasks. It is not
        // cancelable, so it stays up until the task's onPostExecute dismisses it.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(mActivity.getString(R.string.msg_please_wait));
        progressDialog.setCancelable(false);

        // setDataUI must run before the click listeners are attached because it is where iv_send,
        // iv_photo and iv_back are looked up. setUserDetail then needs txt_name and iv_photo from
        // it.
        setDataUI();
        iv_send.setOnClickListener(this);
        iv_photo.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        setUserDetail();

        // The lower numeric id goes first so both users compute the same room name. For login id
        // 12 and peer id 7, 12 > 7 gives "7_asdf_12", and the user with id 7 reaches the same
        // string through the else branch. Both ids must parse as integers.
        if (Integer.parseInt(login_user_id) > Integer.parseInt(detailUser.user_id)) {
            chat_room = detailUser.user_id + "_asdf_" + login_user_id;
        } else {
            chat_room = login_user_id + "_asdf_" + detailUser.user_id;
        }

        // setDataUI hid the top progress bar, so it is shown again here until the timestamp reply
        // or a list load hides it. The send bar stays invisible until the Firebase read finishes.
        progressBarTop.setVisibility(View.VISIBLE);
        ll_sendMessageOuter.setVisibility(View.INVISIBLE);

        //----------------Get message timestamp ----------------------
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            get_timestamp_delete_chat();
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }
    }


    private void setDataUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);
        // iv_back is looked up before the branch because both branches set its visibility.
        iv_back = (ImageView) findViewById(R.id.iv_back);

        // Users other than "1" get the action bar up arrow with the chat_back icon, and the
        // separate back image is hidden. For user "1" that image is the only on-screen back
        // control.
        if (!detailUser.user_id.equals("1")) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.chat_back);
                actionBar.setHomeAsUpIndicator(upArrow);
            }
            iv_back.setVisibility(View.GONE);
        } else {
            iv_back.setVisibility(View.VISIBLE);
        }
        listView = (ListView) findViewById(R.id.listView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        iv_send = (ImageView) findViewById(R.id.iv_send);
        ll_sendMessageOuter = (LinearLayout) findViewById(R.id.ll_sendMessageOuter);
        progressBarTop = (ProgressBar) findViewById(R.id.progressBarTop);
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        edt_message = (EditText) findViewById(R.id.edt_message);
        txt_name = (TextView) findViewById(R.id.txt_name);
        iv_photo = (ImageView) findViewById(R.id.iv_photo);

        // Both progress bars start hidden and both lists invisible. Later getChatData shows
        // listView, or setCommentsAdapter shows recyclerView, depending on the mode.
        progress_bar.setVisibility(View.GONE);
        progressBarTop.setVisibility(View.GONE);

        recyclerView.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only conversations with users other than "1" inflate the report, block and delete menu.
        // For user "1" the menu stays empty.
        if (!detailUser.user_id.equals("1")) {
            getMenuInflater().inflate(R.menu.menu_chat_history, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_report:
                dialogReportUser();
                break;

            case R.id.action_block:
                dialogBlockUser();
                break;

            case R.id.action_delete_chat:
                // Repeats the menu's own user-id check, so deletion never starts for user "1".
                if (!detailUser.getUser_id().equals("1")) {
                    dialogDeleteChatRow(detailUser);
                }
                break;

            // The up arrow is only set up for users other than "1". It behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_photo:
                // The photo acts as a back button only when the screen was opened with the extra
                // "from" equal to "ProfileDetail". Tapping it then returns to the screen that
                // started this one; otherwise nothing happens.
                if (!detailUser.user_id.equals("1")) {
                    if (getIntent().hasExtra("from")) {
                        if (getIntent().getStringExtra("from").equals("ProfileDetail")) {
                            onBackPressed();
                        }
                    }
                }
                break;

            case R.id.iv_send:
                sendMessage();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ChatHistoryActivity.this.finish();
    }

    /**
     * Runs on every start, including the first one before the timestamp reply arrives. At that
     * point Firebase mode does nothing in getChatData because mFirebaseRef is still null; the
     * reply later calls getChatData itself.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getChatData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume on the same application context, so the receiver
        // only runs while the activity is resumed.
        getApplicationContext().unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        getApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter("notification"));
        // cancelAll clears every notification this app has posted, not only those of this
        // conversation.
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
        // The listener is only assigned after the adapter is built, so a non-null listener means
        // cleanup has an adapter to act on. Removing the connection listener and cleaning up the
        // adapter happen together, matching the rebuild in getChatData.
        if (mFirebaseRef != null && mConnectedListener != null) {
            mFirebaseRef.getRoot().child(".info/connected").removeEventListener(mConnectedListener);
            mChatListAdapter.cleanup();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFirebaseRef != null) {
            mFirebaseRef = null;
        }
        if (mConnectedListener != null) {
            mConnectedListener = null;
        }
    }

    private void setUserDetail() {
        txt_name.setText(detailUser.first_name + " " + detailUser.last_name);
        // Both branches load through Glide as a bitmap so that setResource can wrap the result in
        // a circular drawable. With no image URL, the default_user drawable itself is loaded and
        // rounded the same way.
        if (detailUser.image != null && !detailUser.image.isEmpty()) {
            Glide.with(mActivity).load(detailUser.image).asBitmap()
                    .placeholder(R.drawable.default_user).error(R.drawable.default_user).centerCrop()
                    .into(new BitmapImageViewTarget(iv_photo) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            iv_photo.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        } else {
            // pass drawable in glide
            Glide.with(mActivity).load(R.drawable.default_user).asBitmap()
                    .placeholder(R.drawable.default_user).error(R.drawable.default_user).centerCrop()
                    .into(new BitmapImageViewTarget(iv_photo) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            iv_photo.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }
        // History mode builds its adapter here, during onCreate. That way it already exists when
        // onStart's getChatData leads to ChatHistory.onPostExecute calling notifyDataSetChanged on
        // it.
        if (detailUser.user_id.equals("1")) {
            setCommentsAdapter();
        }
    }

    /**
     * shows the chat history list from the server in the recycler view
     */
    private void setCommentsAdapter() {
        // The adapter is given arrChatHistoryList, the same list that ChatHistory clears and
        // refills before notifying the adapter.
        mChatHistoryAdapter = new ChatHistoryAdapter(arrChatHistoryList, this, login_user_id);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mChatHistoryAdapter);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void sendMessage() {
        String str_msg = edt_message.getText().toString().trim();

        // A message that is empty after trimming is not sent; focus returns to the input and a
        // toast asks for text.
        if (str_msg.isEmpty()) {
            edt_message.requestFocus();
            MyCustomeToast.showToast(mActivity, getString(R.string.msg_enter_message));
        } else {
            if (CheckInternetConection.isInternetConnection(mActivity)) {
                String sender = login_user_first_name + " " + login_user_last_name;
                Log.e("author: ", sender);

                // Both ids are parsed to int for the Chat constructor, which also takes the text
                // and the send time in milliseconds.
                int receiver_id = Integer.parseInt(detailUser.user_id);
                Log.e("receiver_id: ", receiver_id + "");

                Chat chat = new Chat(str_msg, System.currentTimeMillis(), Integer.parseInt(login_user_id), receiver_id);
                // push() adds a child with a generated key under this room's node, so each message
                // is stored as its own entry. The send bar is only made visible after mFirebaseRef
                // is assigned, and that is what keeps it non-null here.
                mFirebaseRef.push().setValue(chat);
                //clearing
                edt_message.setText("");
                // The first message sent from this screen goes through chat initiation, whose
                // reply sends the notification; later messages only request the notification. For
                // example, three sends after a successful initiation give one IntializeChat and
                // then two SaveChatNotification requests.
                if (!chatInitiated) {
                    chatInitiateFirstTimeLoad(str_msg);
                } else {
                    saveChatNoti(str_msg);
                }
            } else {
                DialogClasses.showDialogInternetAlert(mActivity);
            }
        }
    }

    private void dialogBlockUser() {
        // Non-cancelable confirmation, so only Yes or No closes it. Yes passes the dialog on so a
        // successful block can dismiss it and finish the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(getString(R.string.txt_block_user1)).setCancelable(false)
                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        if (CheckInternetConection.isInternetConnection(mActivity)) {
                            blockUserLoad(dialog);
                        } else {
                            DialogClasses.showDialogInternetAlert(mActivity);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        builder.setTitle(getString(R.string.txt_important));
        AlertDialog alert = builder.create();
        alert.show();
    }


    private void dialogReportUser() {
        // Same confirmation shape as blocking. The dialog object goes to ReportUser, which
        // dismisses it when the report succeeds.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(getString(R.string.txt_are_you_sure_report_user)).setCancelable(false)
                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        if (CheckInternetConection.isInternetConnection(mActivity)) {
                            reportUserLoad(dialog);
                        } else {
                            DialogClasses.showDialogInternetAlert(mActivity);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        builder.setTitle(getString(R.string.txt_important));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * send request to host to initiate the chat with the first message
     *
     * @param msg first message of the chat
     */
    private void chatInitiateFirstTimeLoad(String msg) {
        // The reply of IntializeChat is what sets chatInitiated, so when this check fails the next
        // send still goes through initiation.
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            new IntializeChat(login_user_id, detailUser.user_id, msg).execute();
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }
    }

    /**
     * send request to host for block user
     *
     * @param dialogBuilder send dialog object to close if server get success response
     */
    private void blockUserLoad(DialogInterface dialogBuilder) {
        boolean blocked;
        try {
            // get() waits for the background result on the calling thread, so the block outcome is
            // known in this method. A true result closes the dialog and finishes the chat screen;
            // false or an exception leaves the screen open.
            blocked = new BlockUser(login_user_id, detailUser.user_id, dialogBuilder).execute().get();
            if (blocked) {
                dialogBuilder.dismiss();
                ChatHistoryActivity.this.finish();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * send chat notification for the message to server
     *
     * @param msg
     */
    private void saveChatNoti(String msg) {
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            // Each call starts a new task, and the reply is only logged.
            new SaveChatNotification(msg).execute();
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }
    }

    /**
     * send request to host for report user
     *
     * @param dialogBuilder send dialog object to close if server get success response
     */
    private void reportUserLoad(DialogInterface dialogBuilder) {
        // The ids given to the constructor are stored, but the request body is built from
        // login_user_id and detailUser.user_id directly.
        new ReportUser(login_user_id, detailUser.user_id, dialogBuilder).execute();
    }


    private void getChatHistory() {
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            // Reached only in user "1" mode, from getChatData. Each call starts a new ChatHistory
            // task.
            new ChatHistory(login_user_id, detailUser.user_id).execute();
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }
    }


    /**
     * Dialog delete chat row
     */
    private void dialogDeleteChatRow(final UserDetail modelUser) {
        // modelUser is always detailUser, because the menu handler is the only caller.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(getString(R.string.txt_are_you_sure_delete_chat)).setCancelable(false)
                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        if (CheckInternetConection.isInternetConnection(mActivity)) {
                            delete_chat_row(modelUser, dialog);
                        } else {
                            DialogClasses.showDialogInternetAlert(mActivity);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        builder.setTitle(getString(R.string.txt_important));
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * API for set message read
     */
    private void updateMsgReadStatus() {
        // The request is sent and forgotten: both callbacks are empty, so a failed update is
        // neither retried nor shown. For user "1", chat_id is sent empty because history mode
        // builds no Firebase room reference.
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user_id", login_user_id);
            jsonParams.put("receiver_id", detailUser.user_id);
            if (detailUser.user_id.equals("1")) {
                jsonParams.put("chat_id", "");
            } else {
                jsonParams.put("chat_id", chat_room);
            }
            Log.e("params:- ", "" + jsonParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call<DefaultResponse> call = MyApplication.getInstance().getAPIInterface().updateMsgReadStatus(
                RestService.requestBodyJsonObject("" + jsonParams));

        call.enqueue(new Callback<DefaultResponse>() {
            @Override
            public void onResponse(@NonNull Call<DefaultResponse> call, @NonNull Response<DefaultResponse> response) {

            }

            @Override
            public void onFailure(@NonNull Call<DefaultResponse> call, @NonNull Throwable t) {

            }
        });
    }

    /**
     * async execute for update message read
     */
    private class UpdateMessageReadStatus extends AsyncTask<Void, Void, Void> {

        private boolean status;
        String response = "";

        /**
         * Inside this task the name active refers to this field, which hides the activity's static
         * flag.
         */
        private boolean active = true;

        public UpdateMessageReadStatus() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarTop.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = WebServiceUrls.UPDATE_MSG_READ_STATUS;
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("user_id", login_user_id);
                jsonParams.put("receiver_id", detailUser.user_id);
                if (detailUser.user_id.equals("1")) {
                    jsonParams.put("chat_id", "");
                } else {
                    jsonParams.put("chat_id", chat_room);
                }
                response = UtilClass.sendAndRetrievData(url, "POST", "" + jsonParams);
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBarTop.setVisibility(View.GONE);
        }


    }

    /**
     * API for Get message timestamp
     */
    private void get_timestamp_delete_chat() {
        // Called from onCreate and again after a successful delete, so the new deletion time
        // reaches a rebuilt adapter.
        progressBarTop.setVisibility(View.VISIBLE);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user_id", login_user_id);
            jsonParams.put("chat_id", chat_room);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call<ResponseTimeStampDelete> call = MyApplication.getInstance().getAPIInterface().get_timestamp_delete_chat(
                RestService.requestBodyJsonObject("" + jsonParams));

        call.enqueue(new Callback<ResponseTimeStampDelete>() {
            @Override
            public void onResponse(@NonNull Call<ResponseTimeStampDelete> call, @NonNull Response<ResponseTimeStampDelete> response) {
                progressBarTop.setVisibility(View.GONE);
                try {
                    if (response.isSuccessful()) {
                        ResponseTimeStampDelete body = response.body();
                        if (body != null) {
                            if (body.isSuccess()) {
                                // Stored before getChatData runs further down, so the adapter
                                // built there receives this timestamp.
                                modelTimeStamp = body.getData();
                                if (!detailUser.user_id.equals("1")) {
                                    // A new reference to this room's node is created on every
                                    // successful reply. getChatData detaches the previous listener
                                    // through the database root, which both references share.
                                    mFirebaseRef = FirebaseDatabase.getInstance()
                                            .getReferenceFromUrl("https://chat-app.example/")
                                            .child("messsages/" + chat_room);
                                    // A one-time read of the room only serves to reveal the send
                                    // bar once Firebase answers, whether or not the room holds
                                    // messages. Here active is the activity's static flag, so a
                                    // reply arriving after onStop leaves the bar hidden.
                                    mFirebaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            Log.e(TAG, "getChildrenCount" + dataSnapshot.getChildrenCount());
                                            Log.e(TAG, "chat_room: " + chat_room);
                                            if (active) {
                                                if (!detailUser.user_id.equals("1")) {
                                                    ll_sendMessageOuter.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            Log.e(TAG, "Failed to read value.", databaseError.toException());
                                        }
                                    });
                                }
                            } else {
                                // A failed server result still falls through to getChatData, which
                                // in Firebase mode skips setup if no reference was built before.
                                Snackbar.make(coordinatorLayout, body.getMessage(), Snackbar.LENGTH_SHORT).show();
                            }
                            // Runs for any non-null body, so history mode reloads its list here as
                            // well.
                            getChatData();
                        }
                    } else {
                        Snackbar.make(coordinatorLayout, response.errorBody() + "", Snackbar.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseTimeStampDelete> call, @NonNull Throwable t) {
                progressBarTop.setVisibility(View.GONE);
                Snackbar.make(coordinatorLayout, t.getMessage() + "", Snackbar.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Load chat data from firebase, or the chat history for user "1"
     */
    private void getChatData() {
        // Firebase mode rebuilds the message adapter and its listeners; history mode only
        // refetches the list.
        if (!detailUser.user_id.equals("1")) {
            // Null before the first successful timestamp reply, which is why the call from onStart
            // does nothing until that reply calls this method again.
            if (mFirebaseRef != null) {
                // When the last message carries a chat id, the top bar stays visible until the
                // adapter reports data or the connection listener sees rows. Otherwise it is
                // hidden straight away.
                if (detailUser.getLastMessageDetail().getChat_id() != null) {
                    progressBarTop.setVisibility(View.VISIBLE);
                } else {
                    progressBarTop.setVisibility(View.GONE);
                }

                // A rebuild while started (after a delete, or a timestamp reply after onStart)
                // first detaches the previous adapter and connection listener, as onStop does.
                if (mConnectedListener != null) {
                    mFirebaseRef.getRoot().child(".info/connected").removeEventListener(mConnectedListener);
                    mChatListAdapter.cleanup();
                }
                // A new adapter is built on every rebuild, so it always carries the current
                // reference and timestamp. Ids are parsed to int here as well, so a non-numeric id
                // fails at this point.
                mChatListAdapter = new ChatListAdapter(
                        mFirebaseRef, ChatHistoryActivity.this, R.layout.row_chat_conversation,
                        detailUser.first_name + " " + detailUser.last_name,
                        Integer.parseInt(login_user_id), Integer.parseInt(detailUser.user_id),
                        Integer.parseInt(login_user_id), detailUser.image, modelTimeStamp, progressBarTop);
                listView.setAdapter(mChatListAdapter);
                recyclerView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                if (mChatListAdapter.getCount() > 0) {
                    Log.e("chat_size", "" + mChatListAdapter.getCount());
                }
                // Each data change scrolls to the newest row, at index getCount() - 1, and hides
                // the top bar.
                mChatListAdapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        listView.setSelection(mChatListAdapter.getCount() - 1);
                        progressBarTop.setVisibility(View.GONE);
                        Log.e(TAG, "onChanged: mChatListAdapter : " + mChatListAdapter.getCount());
                    }

                    @Override
                    public void onInvalidated() {
                        super.onInvalidated();
                        progressBarTop.setVisibility(View.GONE);
                    }
                });

                // This listener fires on every connect and disconnect. It is stored so that onStop
                // and the next rebuild can remove it, and it only hides the bar when rows are
                // already loaded.
                mConnectedListener = mFirebaseRef.getRoot().child(".info/connected").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (mChatListAdapter.getCount() > 0) {
                            progressBarTop.setVisibility(View.GONE);
                            Log.e("onDataChange", "getCount zero");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                        Log.e("onCancelled", firebaseError.getMessage());
                        progressBarTop.setVisibility(View.GONE);
                    }
                });
                // Opening or rebuilding the conversation marks it as read on the server.
                updateMsgReadStatus();
            }
        } else {
            getChatHistory();
        }

    }


    /**
     * API for delete chat
     */
    private void delete_chat_row(UserDetail modelUser, final DialogInterface dialogBuilder) {
        if (!CheckInternetConection.isInternetConnection(mActivity)) {
            DialogClasses.showDialogInternetAlert(mActivity);
        } else {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("user_id", login_user_id);
                // The chat id of the user's last message is preferred when present and non-empty.
                // Otherwise the locally derived room name is sent.
                if (modelUser.getLastMessageDetail() != null && modelUser.getLastMessageDetail().getChat_id() != null
                        && !modelUser.getLastMessageDetail().getChat_id().isEmpty()) {
                    jsonParams.put("chat_id", modelUser.getLastMessageDetail().getChat_id());
                } else {
                    jsonParams.put("chat_id", chat_room);
                }
                // the deletion time is stored on the side of the logged in user
                if (Integer.parseInt(login_user_id) > Integer.parseInt(modelUser.getUser_id())) {
                    jsonParams.put("user_one", "");
                    jsonParams.put("user_two", System.currentTimeMillis());
                } else {
                    jsonParams.put("user_one", System.currentTimeMillis());
                    jsonParams.put("user_two", "");
                }
                Log.e("jsonParams", "" + jsonParams.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Call<DefaultResponse> call = MyApplication.getInstance().getAPIInterface().delete_chat(
                    RestService.requestBodyJsonObject("" + jsonParams));

            call.enqueue(new Callback<DefaultResponse>() {
                @Override
                public void onResponse(@NonNull Call<DefaultResponse> call, @NonNull Response<DefaultResponse> response) {
                    try {
                        if (response.isSuccessful()) {
                            DefaultResponse body = response.body();
                            if (body != null) {
                                // On success the dialog is dismissed and the timestamp is fetched
                                // again, which rebuilds the adapter with the new deletion time.
                                if (body.isSuccess()) {
                                    dialogBuilder.dismiss();
                                    get_timestamp_delete_chat();
                                } else if (!body.isActive()) {
                                    DialogClasses.showDialogDeactivate(mActivity, body.getMessage());
                                } else {
                                    Snackbar.make(coordinatorLayout, body.getMessage(), Snackbar.LENGTH_SHORT).show();
                                }
                            } else {
                                Snackbar.make(coordinatorLayout, response.message(), Snackbar.LENGTH_LONG)
                                        .setActionTextColor(Color.WHITE).show();
                            }
                        } else {
                            Snackbar.make(coordinatorLayout, response.errorBody() + "", Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<DefaultResponse> call, @NonNull Throwable t) {
                    Snackbar.make(coordinatorLayout, t.getMessage() + "", Snackbar.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * mMessageReceiver listens for chat notification broadcasts
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only broadcasts whose notify_type is chatNotify are handled, and their data extra
            // carries the sending user.
            if (intent.hasExtra("notify_type")) {
                if (intent.getStringExtra("notify_type").equals("chatNotify")) {
                    UserDetail senderUser = intent.getParcelableExtra("data");
                    // A message from the open peer cancels its own notification, using the
                    // notification_id extra (0 if missing), and marks the chat read because the
                    // user is already viewing it.
                    if (senderUser.user_id.equals(detailUser.user_id)) {
                        Log.e(TAG, "mMessageReceiver: " + detailUser.user_id);
                        MyFcmListenerService.cancelNotification(intent.getIntExtra("notification_id", 0));
                        updateMsgReadStatus();
                    }

                    // In history mode a notification from any sender calls onStart, which reaches
                    // getChatData and fetches the list again.
                    if (detailUser.user_id.equals("1")) {
                        onStart();
                    }
                }
            }

        }
    };


    /**
     * async execute for reportUserLoad call for report
     */
    private class ReportUser extends AsyncTask<Void, Void, Void> {

        private boolean status;
        String response = "";
        private String message;
        private String msg;

        private String tag = "";
        private boolean active = true;

        private String strr_friend_id = "";
        private String str_user_id = "";
        private String reciever_id = "";

        private DialogInterface dialogInterface;


        public ReportUser(String str_user_id, String reciever_id, DialogInterface dialogInterface) {

            this.reciever_id = reciever_id;
            this.str_user_id = str_user_id;
            this.dialogInterface = dialogInterface;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

        }


        @Override
        protected Void doInBackground(Void... params) {

            try {
                String url = WebServiceUrls.REPORT_USER;
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("user_id", login_user_id);
                jsonParams.put("against_id", detailUser.user_id);
                // The report text is a fixed value; the target is always the current peer.
                jsonParams.put("report", "Reported");

                response = UtilClass.sendAndRetrievData(url, "POST", "" + jsonParams);

                // A null or empty reply leaves status false, so the only visible effect is the
                // progress dialog closing.
                if (response != null && response.length() > 0) {

                    JSONObject json = new JSONObject(response);
                    status = json.optBoolean("success");
                    message = json.optString("message");
                    if (json.has("active")) {
                        active = json.optBoolean("active");
                    }
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }


            // Only a success shows the server message and closes the confirmation dialog. Failures
            // show nothing, and the active flag parsed above is not used.
            if (status) {
                MyCustomeToast.showToast(mActivity, message);
                dialogInterface.dismiss();
            }

        }
    }

    /**
     * async execute for chat initiate
     */
    private class IntializeChat extends AsyncTask<Void, Void, Void> {

        boolean status;
        String response = "";
        String message, msg;
        String tag = "";
        boolean active = true;
        String strr_friend_id = "";
        String str_user_id = "";
        String str_request_id = "";

        public IntializeChat(String str_user_id, String strr_friend_id, String message) {
            this.strr_friend_id = strr_friend_id;
            this.str_user_id = str_user_id;
            this.msg = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = WebServiceUrls.INIT_CHAT;

                JSONObject paramsData = new JSONObject();
                paramsData.put("sender_id", str_user_id);
                paramsData.put("receiver_id", strr_friend_id);
                paramsData.put("msg", msg);
                // Sends the derived room name as chat_id, the same value used for the Firebase
                // node.
                paramsData.put("chat_id", chat_room);

                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);

                if (response != null && response.length() > 0) {

                    JSONObject json = new JSONObject(response);
                    status = json.optBoolean("success");
                    message = json.optString("message");
                    if (json.has("active")) {
                        active = json.optBoolean("active");
                    }
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Success marks the chat started and sends the notification for this first message. A
            // failure with the account active still marks it started, so later sends skip
            // initiation, but this message gets no notification. When active is false the
            // deactivation dialog is shown and chatInitiated stays false, so the next send tries
            // initiation again.
            if (status) {
                chatInitiated = true;
                saveChatNoti(msg);
            } else {

                if (!active) {
                    DialogClasses.showDialogDeactivate(mActivity, message);
                } else {
                    chatInitiated = true;
                }
            }

        }
    }

    /**
     * async execute for blockUser
     */
    private class BlockUser extends AsyncTask<Boolean, Void, Boolean> {

        boolean status;
        String response = "";
        String message;
        String tag = "";
        boolean active = true;
        String strr_friend_id = "";
        String str_user_id = "";
        String str_request_id = "";
        int position;

        public BlockUser(String str_user_id, String strr_friend_id, DialogInterface dialogBuilder) {

            this.strr_friend_id = strr_friend_id;
            this.str_user_id = str_user_id;
            this.position = position;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

        }


        @Override
        protected Boolean doInBackground(Boolean... params) {

            try {


                String url = WebServiceUrls.Block_request;

                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", str_user_id);
                paramsData.put("blocked_id", strr_friend_id);

                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);

                if (response != null && response.length() > 0) {

                    JSONObject json = new JSONObject(response);
                    // This endpoint's reply is read from the key status rather than success. The
                    // same value is returned as the task result that blockUserLoad waits for.
                    status = json.optBoolean("status");
                    message = json.optString("message");
                    if (json.has("active")) {
                        active = json.optBoolean("active");
                    }
                    return status;
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }

            // An exception or an empty reply yields false, so blockUserLoad leaves the chat open.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // With blockUserLoad waiting through get() on the main thread, this runs only after
            // that click handler returns, which can be after finish() was called.
            if (status) {
                MyCustomeToast.showToast(mActivity, message);
            }

        }
    }

    /**
     * async execute SaveChatNotification call for chat notification send success call
     */
    private class SaveChatNotification extends AsyncTask<Void, Void, Void> {

        private boolean status;
        String response = "";
        private String message;
        private String msg;
        private boolean active = true;

        public SaveChatNotification(String msg) {
            this.msg = msg;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                String url = WebServiceUrls.CHAT_Notification;
                JSONObject jsonParams = new JSONObject();
                // Sends the same sender, receiver, message and room as chat initiation, but to the
                // notification endpoint.
                jsonParams.put("sender_id", login_user_id);
                jsonParams.put("receiver_id", detailUser.user_id);
                jsonParams.put("msg", msg);
                jsonParams.put("chat_id", chat_room);

                response = UtilClass.sendAndRetrievData(url, "POST", "" + jsonParams);

            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Log.e("response", response);
        }
    }

    /**
     * async execute ChatHistory loads the chat history list from server
     */
    private class ChatHistory extends AsyncTask<Void, Void, Void> {

        private boolean status;
        String response = "";
        private String message;
        private String msg;

        private String tag = "";
        private boolean active = true;

        private String strr_friend_id = "";
        private String str_user_id = "";
        private String reciever_id = "";
        private DialogInterface dialogInterface;
        /**
         * Parsed rows go into this task-local list on the background thread. They are copied into
         * arrChatHistoryList only on the main thread, so the adapter's list never changes off that
         * thread.
         */
        private List<ModelChatHistory> mArrChatHistoryList = new ArrayList<>();

        ChatHistory(String str_user_id, String strr_friend_id) {
            this.reciever_id = strr_friend_id;
            this.str_user_id = str_user_id;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the request starts, and hidden again in
            // onPostExecute whatever the outcome.
            progressBarTop.setVisibility(View.VISIBLE);

        }


        @Override
        protected Void doInBackground(Void... params) {

            try {
                String url = WebServiceUrls.CHAT_HISTORY;
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("user_id", str_user_id);
                // This endpoint takes the key spelled reciever_id, unlike receiver_id in the other
                // requests.
                jsonParams.put("reciever_id", reciever_id);

                response = UtilClass.sendAndRetrievData(url, "POST", "" + jsonParams);

                if (response != null && response.length() > 0) {

                    JSONObject json = new JSONObject(response);
                    status = json.optBoolean("success");
                    message = json.optString("message");
                    if (json.has("active")) {
                        active = json.optBoolean("active");
                    }

                    // Each element of data becomes one ModelChatHistory holding id, message,
                    // sender and receiver ids and created, all as strings. optString gives an
                    // empty string for a missing key.
                    if (json.has("data")) {
                        JSONArray jsonArray = json.optJSONArray("data");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsb = jsonArray.getJSONObject(i);
                                ModelChatHistory chatHistory = new ModelChatHistory();
                                chatHistory.setId(jsb.optString("id"));
                                chatHistory.setMessage(jsb.optString("message"));
                                chatHistory.setSender_id(jsb.optString("sender_id"));
                                chatHistory.setReceiver_id(jsb.optString("receiver_id"));
                                chatHistory.setCreated(jsb.optString("created"));
                                mArrChatHistoryList.add(chatHistory);
                            }
                        }
                    }
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressBarTop.setVisibility(View.GONE);
            // On success the whole list is replaced rather than merged, so repeated loads from
            // onStart or from notifications do not duplicate rows; then the history is marked
            // read. On failure only the deactivation case is shown to the user.
            if (status) {
                arrChatHistoryList.clear();
                arrChatHistoryList.addAll(mArrChatHistoryList);
                Log.e("size", mArrChatHistoryList.size() + "");
                mChatHistoryAdapter.notifyDataSetChanged();
                updateMsgReadStatus();
            } else {

                if (!active) {
                    DialogClasses.showDialogDeactivate(mActivity, message);
                }
            }
        }
    }

}
