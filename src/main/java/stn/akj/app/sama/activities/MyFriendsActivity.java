/*
 * Shows the signed-in user's friends and incoming friend requests in one ListView, loaded from the
 * web service, with two tabs that swap which adapter the list uses. onCreate binds the views and
 * starts GetFriendsList. Its onPostExecute always chains GetRequestList, so the one progress
 * dialog shown by the first task stays up until the second one dismisses it. Row buttons start
 * background tasks that remove, accept, block or share location. On success those tasks edit the
 * two shared lists and refresh the adapters. SharedPreferences supply the user id and the
 * map-visibility flags, which are copied into HomeActivity static fields before the map search
 * screen opens.
 */
package stn.akj.app.sama.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import model_classes.ModelMessageDetail;
import model_classes.UserDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;
import stn.akj.app.sama.staticmethod.CheckInternetConection;
import stn.akj.app.sama.staticmethod.DialogClasses;
import stn.akj.app.sama.staticmethod.MyCustomeToast;
import stn.akj.app.sama.webservices.UtilClass;
import stn.akj.app.sama.webservices.WebServiceUrls;

/**
 * Both tabs draw into friend_listview. Which tab is selected decides which adapter is attached,
 * and the delete and removal code reads that selection to pick the list it edits.
 */
public class MyFriendsActivity extends AppCompatActivity {
    /**
     * Both adapters are created once in onCreate and read myfriendsList and friendsRequestList
     * directly, so getCount always reflects whatever those fields hold at that moment.
     */
    private FriendsListAdapter freindsListAdapter;
    private FriendsRequestListAdapter requestListAdapter;
    /**
     * option_switch mirrors the "isAddedFriend_see_on_map" preference, with selected meaning "1"
     * and unselected meaning "0".
     */
    private ImageView iv_add, option_switch;
    /**
     * tv_error replaces the list whenever the visible tab has no rows.
     */
    private TextView tv_error, friendsRequestTab, myFriendsTab;
    /**
     * Set in onCreate before setUI runs, because setUI already reads colors through it.
     */
    private Activity mActivity;
    private SharedPreferences prefeMain;
    /**
     * One dialog is shared by every task. Each task shows it only when it is not already showing
     * and dismisses it only when it is showing, so chained tasks keep a single dialog on screen.
     */
    private ProgressDialog progressDialog;
    private ListView friend_listview;
    /**
     * Friends rows are filled in GetFriendsList.onPostExecute and removed by Remove_Friend with
     * tag "user".
     */
    private List<UserDetail> myfriendsList = new ArrayList<>();
    /**
     * Request rows are filled by GetRequestList and removed by BlockUser, Accept_friend_request
     * and Remove_Friend with tag "share".
     */
    private List<UserDetail> friendsRequestList = new ArrayList<>();
    private RelativeLayout option_layout;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_PHONE = 849;
    /**
     * Holds country code plus number while the CALL_PHONE request is pending, so the result
     * callback can still place the call. It is cleared when the call can be placed at once.
     */
    private String mobile_no = "";
    /**
     * Stays "" unless the launching intent carries "tab_open". A value of "2" makes GetRequestList
     * switch to the request tab once loading ends.
     */
    private String tab_open = "";

    ArrayList<String> senderIdList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_friends);
        // Without the extra, tab_open keeps its "" default and the friends tab stays in front.
        if (getIntent().hasExtra("tab_open"))
            tab_open = getIntent().getStringExtra("tab_open");

        // Must come before setUI, which passes mActivity to ContextCompat.getColor.
        mActivity = MyFriendsActivity.this;
        // Every preference lookup in this class uses this private file named after the app_name
        // string: user_id, the two map-visibility flags and the stored current position.
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        setUI();
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(getString(R.string.txt_dialog_wait_msg));
        // Not cancelable, so the user cannot close it while a request is still running.
        progressDialog.setCancelable(false);
        freindsListAdapter = new FriendsListAdapter();
        requestListAdapter = new FriendsRequestListAdapter();


        // Flips the switch and writes "1" or "0". setUI reads the value back on the next launch,
        // and both name-click handlers read it before they open the map.
        option_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!option_switch.isSelected()) {
                    option_switch.setSelected(true);
                    prefeMain.edit().putString("isAddedFriend_see_on_map", "1").apply();
                } else {
                    option_switch.setSelected(false);
                    prefeMain.edit().putString("isAddedFriend_see_on_map", "0").apply();
                }

            }
        });
        // Acts only when the friends tab is not already selected. It attaches the friends adapter
        // when rows exist and shows tv_error otherwise. option_layout is visible only while the
        // friends tab shows rows.
        myFriendsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!myFriendsTab.isSelected()) {
                    myFriendsTab.setSelected(true);
                    myFriendsTab.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                    friendsRequestTab.setSelected(false);
                    friendsRequestTab.setTextColor(ContextCompat.getColor(mActivity, R.color.line_gray));
                    if (myfriendsList != null && myfriendsList.size() > 0) {
                        tv_error.setVisibility(View.GONE);
                        friend_listview.setVisibility(View.VISIBLE);
                        friend_listview.setAdapter(freindsListAdapter);
                        option_layout.setVisibility(View.VISIBLE);
                    } else {
                        tv_error.setVisibility(View.VISIBLE);
                        friend_listview.setVisibility(View.GONE);
                        option_layout.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The request tab always hides option_layout, because the map switch applies only to
        // friends.
        friendsRequestTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!friendsRequestTab.isSelected()) {
                    option_layout.setVisibility(View.GONE);
                    friendsRequestTab.setSelected(true);
                    friendsRequestTab.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                    myFriendsTab.setTextColor(ContextCompat.getColor(mActivity, R.color.line_gray));
                    myFriendsTab.setSelected(false);
                    if (friendsRequestList != null && friendsRequestList.size() > 0) {
                        tv_error.setVisibility(View.GONE);
                        friend_listview.setVisibility(View.VISIBLE);
                        friend_listview.setAdapter(requestListAdapter);
                    } else {
                        tv_error.setVisibility(View.VISIBLE);
                        friend_listview.setVisibility(View.GONE);
                    }
                }

            }
        });
        // Opens AddFriendActivity. The lists here are not reloaded when the user comes back.
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mActivity, AddFriendActivity.class);
                startActivity(i);
            }
        });


        // The first load runs only with a connection. Without one, the alert shows and both lists
        // stay empty until the screen is opened again.
        if (CheckInternetConection.isInternetConnection(mActivity)) {
            new GetFriendsList().execute();
        } else {
            DialogClasses.showDialogInternetAlert(mActivity);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so these two calls must stay paired.
        getApplicationContext().unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Redraws rows after a return from ChatHistoryActivity. That click set the last message's
        // is_read to "0", so the plain chat bubble now shows.
        if (freindsListAdapter != null)
            freindsListAdapter.notifyDataSetChanged();
        // Registered on the application context for the "notification" action, so chat
        // notifications update the unread badges while this screen is in front.
        getApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter("notification"));
        NotificationManager nMgr;
        nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the chat ones.
        nMgr.cancelAll();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
                break;

            default:
                response = super.onOptionsItemSelected(item);
                break;
        }
        return response;
    }

    private void setUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Zero insets let the custom title view start at the left edge of the toolbar.
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            Drawable upArrow = ContextCompat.getDrawable(MyFriendsActivity.this, R.drawable.back);
            actionBar.setHomeAsUpIndicator(upArrow);
        }
        EditText option = (EditText) findViewById(R.id.edt_option);
        option_switch = (ImageView) findViewById(R.id.option_switch);
        option_layout = (RelativeLayout) findViewById(R.id.option_layout);
        // Hidden until GetFriendsList finds at least one friend.
        option_layout.setVisibility(View.GONE);
        TextView tv_ab_title = (TextView) findViewById(R.id.tv_ab_title);
        tv_ab_title.setText(getString(R.string.txt_my_friends1));
        tv_ab_title.setTextColor(ContextCompat.getColor(MyFriendsActivity.this, R.color.white));

        TextView tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setVisibility(View.GONE);

        iv_add = (ImageView) findViewById(R.id.iv_add);
        iv_add.setVisibility(View.VISIBLE);

        friend_listview = (ListView) findViewById(R.id.friend_listview);
        tv_error = (TextView) findViewById(R.id.tv_error);
        friendsRequestTab = (TextView) findViewById(R.id.shared_friend);
        myFriendsTab = (TextView) findViewById(R.id.added_friend);
        // The friends tab starts out selected and shown in white, matching what GetFriendsList
        // sets again when it finishes.
        myFriendsTab.setSelected(true);
        friendsRequestTab.setSelected(false);
        myFriendsTab.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
        // Not focusable, so the field acts as a label next to the switch and the keyboard never
        // opens for it.
        option.setFocusable(false);
        tv_error.setVisibility(View.GONE);
        // Only a stored "1" (any case) turns the switch on. A missing key ("") or "0" leaves it
        // off.
        if (!prefeMain.getString("isAddedFriend_see_on_map", "").isEmpty()) {
            if (prefeMain.getString("isAddedFriend_see_on_map", "").equalsIgnoreCase("1")) {
                option_switch.setSelected(true);
            } else {
                option_switch.setSelected(false);
            }
        } else
            option_switch.setSelected(false);

    }


    //show dialog when user want to delete a friend
    public void showDialogRemove(final String tag, final List<UserDetail> myfriendsList, final int position) {
        // tag "user" comes from the friends adapter and "share" from the request adapter.
        // Remove_Friend uses the tag to order the ids and to pick which list loses the row at
        // position.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getString(R.string.txt_Remove));
        builder.setMessage(getString(R.string.msg_ask_remove))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.txt_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog closes first, so the progress dialog of the task is
                                // not stacked on top of it.
                                dialog.cancel();
                                // remove the friend or the request

                                if (CheckInternetConection.isInternetConnection(mActivity)) {
                                    // The row's user id is read when Yes is pressed, from the list
                                    // passed in, at the position captured when the row was bound.
                                    new Remove_Friend(tag, prefeMain.getString("user_id", ""), myfriendsList.get(position).user_id, position).execute();
                                } else {
                                    DialogClasses.showDialogInternetAlert(mActivity);
                                }
                            }
                        });
        builder.setNegativeButton(getString(R.string.txt_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    public boolean checkLocationPermission2() {
        // Only ACCESS_FINE_LOCATION is checked. Without it, sharing a location sends the user to
        // GeoLocationActivity instead of sending the request.
        return ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }


    private boolean checkPhonePermission() {
        // ACTION_CALL needs CALL_PHONE; without it the row's call button asks for the permission
        // first.
        int res = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPhonePermission() {
        // The answer arrives asynchronously in onRequestPermissionsResult with
        // MY_PERMISSIONS_REQUEST_PHONE.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE},
                MY_PERMISSIONS_REQUEST_PHONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // When granted, the call uses mobile_no saved by the row's call click. When refused, a
        // dialog offers this app's settings page so the user can grant it there.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // mobile_no is empty when the row had no phone number, so nothing is dialed.
                    if (mobile_no != null && !mobile_no.isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + mobile_no));
                        // startActivity with ACTION_CALL throws SecurityException without
                        // CALL_PHONE, so the grant is checked once more right before dialing.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(callIntent);
                        }
                    }
                } else {
                    // Also covers a cancelled request, where grantResults is empty.
                    new AlertDialog.Builder(this).setMessage(getString(R.string.msg_access_phone_permission))
                            .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Opens this app's system details page. NO_HISTORY and
                                    // EXCLUDE_FROM_RECENTS keep that page out of the back stack
                                    // and out of the recents list.
                                    Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(i);
                                }
                            }).setNegativeButton(getString(R.string.btn_cancel), null).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }


    /**
     * id is the friend who would receive the current user's position.
     */
    private void show_confirmation_popup(final String id) {

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_alert_share_position))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (CheckInternetConection.isInternetConnection(mActivity)) {
                            // With fine location granted, the position is sent. Otherwise
                            // GeoLocationActivity opens with CLEAR_TOP, which clears the
                            // activities above it, and this screen finishes.
                            if (checkLocationPermission2()) {
                                new ShareLocationLoad(id).execute();
                            } else {
                                Intent mainIntent = new Intent(mActivity, GeoLocationActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mainIntent);
                                finish();
                            }
                        } else {
                            DialogClasses.showDialogInternetAlert(mActivity);
                        }
                    }
                }).setNegativeButton(getString(R.string.btn_no), null)
                .show();
    }


    ////////////////////////  Adapter for the friends list ///////////////////////////////////////////////

    private class FriendsListAdapter extends BaseAdapter {
        /**
         * Rows read myfriendsList by position directly. getItem and getItemId return placeholders,
         * so nothing may rely on them.
         */
        LayoutInflater layoutinflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public int getCount() {
            return myfriendsList.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows keep the visibility and listeners of their previous user. That is why
            // every bind below sets each icon's visibility and replaces each listener again.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = layoutinflater.inflate(R.layout.my_friend_row_itemview, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

            } else
                holder = (ViewHolder) convertView.getTag();

            // A confirmed friend shows all actions. A pending friend shows only the waiting icon,
            // and the privacy switch below may still turn the call button back on.
            if (myfriendsList.get(position).isFriend()) {
                holder.iv_request_in_wait.setVisibility(View.GONE);
                holder.gotoLocation.setVisibility(View.VISIBLE);
                holder.tv_share_location.setVisibility(View.VISIBLE);
                holder.action_chat.setVisibility(View.VISIBLE);
                holder.action_call.setVisibility(View.VISIBLE);
            } else {
                holder.iv_request_in_wait.setVisibility(View.VISIBLE);
                holder.tv_share_location.setVisibility(View.GONE);
                holder.gotoLocation.setVisibility(View.GONE);
                holder.action_call.setVisibility(View.GONE);
                holder.action_chat.setVisibility(View.GONE);

            }

            // The notify bubble shows only when the current user received the last message and
            // is_read is not "0". For example, receiver_id equal to the stored user_id with
            // is_read "1" gives speech_bubble_notify. The receiver sets "1" and the chat click
            // sets "0".
            if (myfriendsList.get(position).getLastMessageDetail() != null && prefeMain.getString("user_id", "").equals(myfriendsList.get(position).getLastMessageDetail().getReceiver_id())) {
                if (!myfriendsList.get(position).getLastMessageDetail().getIs_read().equals("0")) {
                    holder.action_chat.setImageDrawable(getDrawable(R.drawable.speech_bubble_notify));
                } else {
                    holder.action_chat.setImageDrawable(getDrawable(R.drawable.speech_bubble));
                }
            } else {
                holder.action_chat.setImageDrawable(getDrawable(R.drawable.speech_bubble));
            }
            // Asks for confirmation, then shares the current user's position with this row's user.
            holder.tv_share_location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show_confirmation_popup(myfriendsList.get(position).user_id);
                }
            });

            String name = myfriendsList.get(position).first_name + " "
                    + myfriendsList.get(position).last_name;
            holder.tv_friend_name.setText(name);

            switch (myfriendsList.get(position).Confidential_status) {
                case "Everyone":
                    if (!myfriendsList.get(position).mobile.isEmpty()) {
                        holder.action_call.setVisibility(View.VISIBLE);
                    } else {
                        holder.action_call.setVisibility(View.GONE);
                    }

                    break;
                // A pending friend under "My Friends" gets neither the call nor the location
                // button.
                case "My Friends":
                    if (myfriendsList.get(position).isFriend()) {
                        if (!myfriendsList.get(position).mobile.isEmpty()) {
                            holder.action_call.setVisibility(View.VISIBLE);
                        } else {
                            holder.action_call.setVisibility(View.GONE);
                        }
                    } else {
                        holder.action_call.setVisibility(View.GONE);
                        holder.gotoLocation.setVisibility(View.GONE);
                    }
                    break;
                case "Only Me":
                    if (myfriendsList.get(position).isFriend()) {
                        if (!myfriendsList.get(position).mobile.isEmpty()) {
                            holder.action_call.setVisibility(View.VISIBLE);
                        } else {
                            holder.action_call.setVisibility(View.GONE);
                        }
                    } else {
                        holder.action_call.setVisibility(View.GONE);
                        holder.gotoLocation.setVisibility(View.GONE);
                    }
                    break;
                default:
                    holder.action_call.setVisibility(View.GONE);
                    holder.gotoLocation.setVisibility(View.GONE);
                    break;
            }
            // The number is country_code followed by mobile, so "+1" and "5550100" give
            // "tel:+15550100". It is stored in mobile_no before the permission check so the
            // permission callback can dial the same number.
            holder.action_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myfriendsList.get(position).mobile != null && !myfriendsList.get(position).mobile.isEmpty())
                        mobile_no = myfriendsList.get(position).country_code + myfriendsList.get(position).mobile;
                    if (!checkPhonePermission()) {
                        requestPhonePermission();
                    } else {
                        // The permission is already granted, so the number is dialed here and the
                        // pending value is cleared.
                        mobile_no = "";
                        if (myfriendsList.get(position).mobile != null && !myfriendsList.get(position).mobile.isEmpty()) {

                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + myfriendsList.get(position).country_code + myfriendsList.get(position).mobile));
                            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                mActivity.startActivity(callIntent);
                            }

                        }

                    }
                }
            });

            holder.gotoLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Locale.ENGLISH keeps a dot as decimal separator, and %f prints six decimals.
                    // For example, lat 48.5, lng 2.25 and address "Home" give
                    // "daddr=48.500000,2.250000 (Home)". Users without a stored position were
                    // parsed as 0.0, 0.0.
                    String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", myfriendsList.get(position).lat,
                            myfriendsList.get(position).lng, myfriendsList.get(position).address);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    // The intent first goes to the one package named here. If that package is
                    // absent, ActivityNotFoundException makes the code retry with any app that can
                    // view the URI, and a toast shows if none can.
                    intent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        try {
                            Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(unrestrictedIntent);
                        } catch (ActivityNotFoundException innerEx) {
                            Toast.makeText(mActivity, "Veuillez installer une application de carte", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal is allowed only while the friends tab is on screen. The tag "user"
                    // makes Remove_Friend drop the row from myfriendsList.
                    if (!friendsRequestTab.isSelected()) {
                        showDialogRemove("user", myfriendsList, position);
                    }

                }
            });

            holder.action_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(mActivity, ChatHistoryActivity.class);
                    // Hands the whole UserDetail to the chat screen under "data", the same key the
                    // receiver reads from chat notifications.
                    i.putExtra("data", myfriendsList.get(position));
                    // Marks the last message as read locally, so onResume redraws the plain bubble
                    // without a reload.
                    if (myfriendsList.get(position).getLastMessageDetail() != null)
                        myfriendsList.get(position).getLastMessageDetail().setIs_read("0");

                    startActivity(i);
                }
            });

            // open the user on the map when the privacy settings allow it

            holder.tv_friend_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in order: an "Only Me" user is never shown; with friends
                    // hidden and favorites shown, a non-favorite is refused; under "My friends"
                    // (any case) only a confirmed friend opens. Every other user opens the map
                    // search.
                    if (myfriendsList.get(position).Confidential_status.equalsIgnoreCase("Only Me"))
                        MyCustomeToast.showToast(mActivity, getResources().getString(R.string.msg_search_user_only_me));
                    else if (prefeMain.getString("isAddedFriend_see_on_map", "").equalsIgnoreCase("0") && prefeMain.getString("isFav_see_on_map", "").equalsIgnoreCase("1") && !myfriendsList.get(position).isfav()
                            ) {
                        MyCustomeToast.showToast(mActivity, getResources().getString(R.string.only_fav_can_display));
                    } else if (myfriendsList.get(position).Confidential_status.equalsIgnoreCase("My friends")){
                        if(!myfriendsList.get(position).isFriend()){
                            MyCustomeToast.showToast(mActivity, getResources().getString(R.string.msg_search_user_only_me));
                        } else {
                            // The static HomeActivity fields carry the target user and both
                            // visibility flags to HomeSearchActivity, so they are set before
                            // startActivity. This screen then finishes.
                            HomeActivity.str_search_user_id = myfriendsList.get(position).user_id;
                            HomeActivity.isSeeFriend = prefeMain.getString("isAddedFriend_see_on_map", "");
                            HomeActivity.isSeeFavUSers = prefeMain.getString("isFav_see_on_map", "");
                            Intent i = new Intent(mActivity, HomeSearchActivity.class);
                            i.putExtra("green_pin", "green");

                            startActivity(i);
                            finish();
                        }
                    } else {
                        HomeActivity.str_search_user_id = myfriendsList.get(position).user_id;
                        HomeActivity.isSeeFriend = prefeMain.getString("isAddedFriend_see_on_map", "");
                        HomeActivity.isSeeFavUSers = prefeMain.getString("isFav_see_on_map", "");
                        Intent i = new Intent(mActivity, HomeSearchActivity.class);
                        i.putExtra("green_pin", "green");

                        startActivity(i);
                        finish();
                    }

                }
            });

            return convertView;
        }


        /**
         * Holds the row's views, found once per inflated row and reused through the view tag.
         */
        private class ViewHolder {

            private TextView tv_share_location, tv_friend_name;
            private ImageView action_call, delete, gotoLocation, iv_request_in_wait, action_chat;


            ViewHolder(View v) {

                tv_share_location = (TextView) v.findViewById(R.id.tv_share_location);
                tv_friend_name = (TextView) v.findViewById(R.id.tv_friend_name);
                action_call = (ImageView) v.findViewById(R.id.action_call);
                delete = (ImageView) v.findViewById(R.id.delete);

                gotoLocation = (ImageView) v.findViewById(R.id.go_to_location);
                iv_request_in_wait = (ImageView) v.findViewById(R.id.iv_request_in_wait);
                action_chat = (ImageView) v.findViewById(R.id.action_chat);


            }
        }
    }

    ////////////////////////  Adapter for the friend request list ///////////////////////////////////////////////

    private class FriendsRequestListAdapter extends BaseAdapter {
        /**
         * Rows read friendsRequestList by position, and getItem and getItemId return placeholders,
         * as in the friends adapter.
         */
        LayoutInflater layoutinflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public int getCount() {
            return friendsRequestList.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = layoutinflater.inflate(R.layout.request_friend_row_itemview, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

            } else
                holder = (ViewHolder) convertView.getTag();

            String name = friendsRequestList.get(position).first_name + " "
                    + friendsRequestList.get(position).last_name;
            holder.tv_friend_name.setText(name);


            // Accepting sends the current user, the requester and the request_id read from the
            // server. On success the row is removed and the friends list reloads.
            holder.iv_accept_request.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CheckInternetConection.isInternetConnection(mActivity)) {
                        new Accept_friend_request(prefeMain.getString("user_id", ""),
                                friendsRequestList.get(position).user_id, friendsRequestList.get(position).request_id, position).execute();
                    } else {
                        DialogClasses.showDialogInternetAlert(mActivity);
                    }
                }
            });

            // Rejecting goes through the same confirmation as removing a friend. The tag "share"
            // makes Remove_Friend send the requester as user_id and take the row out of
            // friendsRequestList.
            holder.iv_reject_request.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialogRemove("share", friendsRequestList, position);
                }
            });

            holder.iv_reject_request.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialogRemove("share", friendsRequestList, position);
                }
            });
            // Blocking runs without a confirmation dialog. On success BlockUser removes the row at
            // this position.
            holder.iv_block_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CheckInternetConection.isInternetConnection(mActivity)) {
                        new BlockUser(prefeMain.getString("user_id", ""),
                                friendsRequestList.get(position).user_id, position).execute();
                    } else {
                        DialogClasses.showDialogInternetAlert(mActivity);
                    }
                }
            });


            holder.tv_friend_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in order. "Only Me" is refused. With both flags "1", a user
                    // who is neither favorite nor friend is refused. With only favorites on, a
                    // non-favorite is refused. With only friends on, a non-friend is refused.
                    // Every other case opens the map search.
                    if (friendsRequestList.get(position).Confidential_status.equalsIgnoreCase("Only Me"))
                        MyCustomeToast.showToast(mActivity, getResources().getString(R.string.msg_search_user_only_me));
                    else if (prefeMain.getString("isFav_see_on_map", "").equalsIgnoreCase("1") && prefeMain.getString("isAddedFriend_see_on_map", "").equalsIgnoreCase("1") && !friendsRequestList.get(position).isfav() && !friendsRequestList.get(position).is_mine_friend()
                            ) {
                        MyCustomeToast.showToast(mActivity, getResources().getString(R.string.both_can_display));
                    } else if (prefeMain.getString("isAddedFriend_see_on_map", "").equalsIgnoreCase("0") && prefeMain.getString("isFav_see_on_map", "").equalsIgnoreCase("1") && !friendsRequestList.get(position).isfav()
                            ) {
                        MyCustomeToast.showToast(mActivity, getResources().getString(R.string.only_fav_can_display));
                    } else if (prefeMain.getString("isAddedFriend_see_on_map", "").equalsIgnoreCase("1") && prefeMain.getString("isFav_see_on_map", "").equalsIgnoreCase("0")
                            && !friendsRequestList.get(position).is_mine_friend()) {
                        MyCustomeToast.showToast(mActivity, getResources().getString(R.string.only_friend_can_display));
                    } else {
                        // Coordinates pass as text. For example, lat 48.5 becomes "48.5", and a
                        // user without a stored position becomes "0.0".
                        HomeActivity.lattitude = String.valueOf(friendsRequestList.get(position).lat);
                        HomeActivity.longitude = String.valueOf(friendsRequestList.get(position).lng);
                        HomeActivity.str_search_user_id = friendsRequestList.get(position).user_id;
                        HomeActivity.isSeeFavUSers = prefeMain.getString("isFav_see_on_map", "");
                        // isSeeFriend is forced to "1" here, unlike the friends adapter, which
                        // copies the stored flag.
                        HomeActivity.isSeeFriend = "1";

                        Intent i = new Intent(mActivity, HomeSearchActivity.class);
                        i.putExtra("green_pin", "green");

                        startActivity(i);
                        finish();
                    }
                }
            });


            return convertView;
        }


        private class ViewHolder {

            private TextView tv_friend_name;
            private ImageView iv_accept_request, iv_reject_request, iv_block_user;


            ViewHolder(View v) {

                tv_friend_name = (TextView) v.findViewById(R.id.tv_friend_name);
                iv_accept_request = (ImageView) v.findViewById(R.id.iv_accept_request);
                iv_reject_request = (ImageView) v.findViewById(R.id.iv_reject_request);
                iv_block_user = (ImageView) v.findViewById(R.id.iv_block_user);
            }
        }
    }


    /**
     * Sorts in place with String.compareTo, which is case-sensitive by character code, so "Zoe"
     * sorts before "adam". It returns the same list object, so assigning the result keeps the
     * reference the adapters read.
     */
    private List<UserDetail> order(List<UserDetail> persons) {

        Collections.sort(persons, new Comparator<UserDetail>() {
            @Override
            public int compare(UserDetail lhs, UserDetail rhs) {
                String lhsName = lhs.getFirst_name();
                String rhsName = rhs.getFirst_name();
                return lhsName.compareTo(rhsName);
            }
        });

        return persons;

    }


    /*Receiver*/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent

            if (intent.hasExtra("notify_type") && intent.getStringExtra("notify_type").equals("chatNotify")) {
                // The sender arrives as a Parcelable UserDetail under "data", the same key the
                // chat click uses.
                UserDetail senderUser = intent.getParcelableExtra("data");
                if (myfriendsList.size() > 0) {
                    for (UserDetail userDetail : myfriendsList) {
                        // User ids are compared case-insensitively. The matching friend's last
                        // message is marked unread ("1"), so the next redraw shows the notify
                        // bubble.
                        if (userDetail.getUser_id().equalsIgnoreCase(senderUser.getUser_id())) {
                            if (userDetail.getLastMessageDetail() != null)
                                userDetail.getLastMessageDetail().setIs_read("1");
                            myfriendsList.set(myfriendsList.indexOf(userDetail), userDetail);
                        }
                    }
                }
                // Redraws every row so the changed badge appears right away.
                if (freindsListAdapter != null)
                    freindsListAdapter.notifyDataSetChanged();

            }
        }
    };


    //________________________________________Get Friends List_____________________________________

    private class GetFriendsList extends AsyncTask<Void, Void, Void> {

        String response = "";
        boolean status;
        String message;
        /**
         * Defaults to true, so a response without "active" counts as active. Only an explicit
         * false shows the deactivation dialog.
         */
        boolean active = true;
        /** Filled off the UI thread; onPostExecute puts the rows in myfriendsList. */
        List<UserDetail> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();

            // The old rows are dropped before the request, and the new ones are added in
            // onPostExecute.
            myfriendsList.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = WebServiceUrls.user_friends_and_favorite;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                // The body is a JSON object holding only the stored user_id, sent by POST.
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                // A null or empty response skips parsing, so status stays false and onPostExecute
                // shows tv_error.
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    // getString and getBoolean throw JSONException when a key is missing. The
                    // catch then ends parsing, and rows already added to loaded are kept.
                    message = json.getString("message");
                    status = json.getBoolean("status");
                    if (json.has("active"))
                        active = json.optBoolean("active");
                    if (status) {


                        JSONArray jsonArray = json.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            UserDetail userDetail = new UserDetail();
                            JSONObject jsb = jsonArray.getJSONObject(i);


                            // Missing id, name, phone, type, image or country_code throws, which
                            // ends the loop at this element. Earlier elements stay in loaded.
                            userDetail.user_id = jsb.getString("id");
                            userDetail.first_name = jsb.getString("first_name");
                            userDetail.last_name = jsb.getString("last_name");

                            userDetail.mobile = jsb.getString("phone");
                            userDetail.user_type = jsb.getString("user_type");
                            userDetail.image = jsb.getString("image");
                            userDetail.country_code = jsb.getString("country_code");
                            // Coordinates are parsed only when the key exists and both strings are
                            // non-blank. Otherwise they are 0.0, which the map link and the map
                            // search then receive.
                            if (jsb.has("orig_latitude") && !jsb.getString("orig_latitude").trim().isEmpty() && !jsb.getString("orig_longitude").trim().isEmpty()) {
                                userDetail.orig_lat = Double.valueOf(jsb.getString("orig_latitude"));
                                userDetail.orig_lng = Double.valueOf(jsb.getString("orig_longitude"));
                            } else {
                                userDetail.orig_lat = 0.0;
                                userDetail.orig_lng = 0.0;
                            }

                            if (jsb.has("latitude") && !jsb.getString("latitude").trim().isEmpty() && !jsb.getString("longitude").trim().isEmpty()) {
                                userDetail.lat = Double.valueOf((jsb.getString("latitude")));
                                userDetail.lng = Double.valueOf((jsb.getString("longitude")));
                            } else {
                                userDetail.lat = 0.0;
                                userDetail.lng = 0.0;
                            }

                            // Set only when the server sends a non-empty value, so UserDetail's
                            // own default stays otherwise. The adapter switch then falls to its
                            // default branch for unknown values.
                            if (!jsb.optString("confidentialite_status").isEmpty())
                                userDetail.Confidential_status = jsb.optString("confidentialite_status");

                            // "1" in any case means true. Any other value, or a missing key
                            // (optString gives ""), means false.
                            if (jsb.optString("fav_status").equalsIgnoreCase("1")) {
                                userDetail.setIsfav(true);
                            } else
                                userDetail.setIsfav(false);

                            // isFriend separates confirmed friends from pending ones, and the row
                            // actions in the friends adapter depend on it.
                            if (jsb.optString("is_friend").equalsIgnoreCase("1")) {
                                userDetail.setIsFriend(true);
                            } else
                                userDetail.setIsFriend(false);

                            // The last-message object drives the unread bubble. optString fills
                            // missing keys with "", and "" for is_read still counts as unread when
                            // the user is the receiver.
                            if (jsb.has("lmd")) {
                                ModelMessageDetail messageDetail = new ModelMessageDetail();
                                JSONObject lmd = jsb.optJSONObject("lmd");
                                messageDetail.setSender_id(lmd.optString("sender_id"));
                                messageDetail.setReceiver_id(lmd.optString("receiver_id"));
                                messageDetail.setChat_id(lmd.optString("chat_id"));
                                messageDetail.setCreated(lmd.optString("created"));
                                messageDetail.setModified(lmd.optString("modified"));
                                messageDetail.setLast_message(lmd.optString("last_message"));
                                messageDetail.setIs_read(lmd.optString("is_read"));
                                userDetail.setLastMessageDetail(messageDetail);
                            }

                            loaded.add(userDetail);
                        }
                    }
                }
            } catch (JSONException | IOException e) {
                // JSON and network errors are only logged. status stays as parsed so far, false if
                // it was never read.
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // loaded is empty unless status was true, so a failed load leaves myfriendsList empty.
            myfriendsList.addAll(loaded);
            try {

                // Each load resets the tabs to the friends tab. GetRequestList may then switch to
                // the request tab when tab_open is "2".
                myFriendsTab.setSelected(true);
                friendsRequestTab.setSelected(false);
                myFriendsTab.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                friendsRequestTab.setTextColor(ContextCompat.getColor(mActivity, R.color.line_gray));

                if (response != null && response.length() > 0) {
                    if (status) {
                        if (myfriendsList != null && myfriendsList.size() > 0) {
                            // The list is sorted by first name before the adapter is attached.
                            myfriendsList = order(myfriendsList);
                            tv_error.setVisibility(View.GONE);
                            friend_listview.setVisibility(View.VISIBLE);
                            option_layout.setVisibility(View.VISIBLE);
                            friend_listview.setAdapter(freindsListAdapter);
                        } else {
                            tv_error.setVisibility(View.VISIBLE);
                            friend_listview.setVisibility(View.GONE);
                            option_layout.setVisibility(View.GONE);
                        }
                    } else {
                        // An inactive account gets the deactivation dialog with the server
                        // message. Any other failure shows tv_error.
                        if (!active)
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        else {
                            tv_error.setVisibility(View.VISIBLE);
                            friend_listview.setVisibility(View.GONE);
                            option_layout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    tv_error.setVisibility(View.VISIBLE);
                    friend_listview.setVisibility(View.GONE);
                    option_layout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always runs, even after a failed load. The progress dialog stays up until
            // GetRequestList dismisses it.
            new GetRequestList().execute();
        }
    }


    //________________________________________Get Request List_____________________________________

    private class GetRequestList extends AsyncTask<Void, Void, Void> {

        String response = "";
        boolean status;
        String message;
        boolean active = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
            // Old request rows are cleared before the request is sent.
            friendsRequestList.clear();

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                friendsRequestList.clear();
                String url = WebServiceUrls.friend_request;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                // Same POST body as the friends load, sent to the friend_request endpoint.
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    message = json.getString("message");
                    status = json.getBoolean("status");
                    if (json.has("active"))
                        active = json.optBoolean("active");
                    if (status) {

                        JSONArray jsonArray = json.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            UserDetail userDetail = new UserDetail();
                            JSONObject jsb = jsonArray.getJSONObject(i);


                            // optString gives "" for missing fields instead of throwing, so one
                            // incomplete request does not end the loop.
                            userDetail.user_id = jsb.optString("id");
                            userDetail.first_name = jsb.optString("first_name");
                            userDetail.last_name = jsb.optString("last_name");

                            userDetail.mobile = jsb.optString("phone");
                            userDetail.user_type = jsb.optString("user_type");
                            userDetail.image = jsb.optString("image");
                            userDetail.country_code = jsb.optString("country_code");
                            // request_id is needed later when the request is accepted.
                            userDetail.request_id = jsb.optString("request_id");

                            // Coordinates are parsed only when present and non-blank, otherwise
                            // 0.0, the same rule as the friends load.
                            if (jsb.has("orig_latitude") && !jsb.getString("orig_latitude").trim().isEmpty() && !jsb.getString("orig_longitude").trim().isEmpty()) {
                                userDetail.orig_lat = Double.valueOf(jsb.getString("orig_latitude"));
                                userDetail.orig_lng = Double.valueOf(jsb.getString("orig_longitude"));
                            } else {
                                userDetail.orig_lat = 0.0;
                                userDetail.orig_lng = 0.0;
                            }

                            if (jsb.has("latitude") && !jsb.getString("latitude").trim().isEmpty() && !jsb.getString("longitude").trim().isEmpty()) {
                                userDetail.lat = Double.valueOf((jsb.getString("latitude")));
                                userDetail.lng = Double.valueOf((jsb.getString("longitude")));
                            } else {
                                userDetail.lat = 0.0;
                                userDetail.lng = 0.0;
                            }


                            if (!jsb.optString("confidentialite_status").isEmpty())
                                userDetail.Confidential_status = jsb.optString("confidentialite_status");

                            if (jsb.optString("fav_status").equalsIgnoreCase("1")) {
                                userDetail.setIsfav(true);
                            } else
                                userDetail.setIsfav(false);
                            // Rows go straight into friendsRequestList. The request adapter is
                            // attached only when the request tab is opened.
                            friendsRequestList.add(userDetail);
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

            // Ends the loading dialog that GetFriendsList opened.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Sorted by first name, like the friends list.
            if (friendsRequestList != null && friendsRequestList.size() > 0)
                friendsRequestList = order(friendsRequestList);

            // performClick runs the request tab's listener, which attaches the request adapter. It
            // acts because GetFriendsList has just unselected that tab.
            if (tab_open.equalsIgnoreCase("2")) {
                friendsRequestTab.performClick();
            }


            super.onPostExecute(result);
        }
    }


    //________________________________________Block User_____________________________________

    private class BlockUser extends AsyncTask<Void, Void, Void> {

        String response = "";
        boolean status;
        String message, tag = "";
        boolean active = true;
        /**
         * str_request_id is never set by this constructor and stays "".
         */
        String strr_friend_id = "", str_user_id = "", str_request_id = "";
        int position;


        /**
         * blocked_id is the requester's user id. position indexes friendsRequestList as it was
         * when the row was bound.
         */
        BlockUser(String user_id, String blocked_id, int position) {

            this.strr_friend_id = blocked_id;
            this.str_user_id = user_id;

            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = WebServiceUrls.Block_request;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", str_user_id);
                // The server receives the blocking user as user_id and the blocked requester as
                // blocked_id.
                paramsData.put("blocked_id", strr_friend_id);
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    status = json.getBoolean("status");
                    message = json.getString("message");
                    if (json.has("active"))
                        active = json.optBoolean("active");
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                if (response != null && response.length() > 0) {
                    if (status) {
                        // Removes the row at the position captured when it was bound, then redraws
                        // the request list.
                        friendsRequestList.remove(position);
                        requestListAdapter.notifyDataSetChanged();


                    } else {
                        // An inactive account gets the deactivation dialog. Otherwise the server
                        // message is shown as a toast.
                        if (!active)
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        else {
                            MyCustomeToast.showToast(mActivity, message);
                        }
                    }
                } else {
                    MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //________________________________________Accept Friend Request_____________________________________

    private class Accept_friend_request extends AsyncTask<Void, Void, Void> {

        String response = "";
        boolean status;
        String message, tag = "";
        boolean active = true;
        String strr_friend_id = "", str_user_id = "", str_request_id = "";
        int position;


        /**
         * The ids come from the stored user, the requester's row and the request_id parsed in
         * GetRequestList.
         */
        Accept_friend_request(String user_id, String Strr_friend_id, String request_id, int position) {

            this.strr_friend_id = Strr_friend_id;
            this.str_user_id = user_id;
            this.str_request_id = request_id;

            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = WebServiceUrls.Accept_friend_request;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", str_user_id);
                paramsData.put("friend_id", strr_friend_id);
                paramsData.put("request_id", str_request_id);
                // The server is told to mark the request as "Accepted".
                paramsData.put("status", "Accepted");
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    status = json.getBoolean("status");
                    message = json.getString("message");
                    if (json.has("active"))
                        active = json.optBoolean("active");
                    // When the server reports zero friends, the "see friends on map" flag is reset
                    // to "0". The switch reads that value only on the next launch.
                    if (json.has("friend_total_count") && json.getInt("friend_total_count") == 0) {
                        prefeMain.edit().putString("isAddedFriend_see_on_map", "0").apply();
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
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                if (response != null && response.length() > 0) {
                    if (status) {
                        // The accepted row is removed by the position captured when its row was
                        // bound. The friends list is then reloaded so the new friend appears. That
                        // reload shows the dialog again until GetRequestList has ended.
                        friendsRequestList.remove(position);
                        requestListAdapter.notifyDataSetChanged();
                        new GetFriendsList().execute();
                    } else {
                        // A failure leaves the request row in place and shows the deactivation
                        // dialog or the server message.
                        if (!active)
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        else {
                            MyCustomeToast.showToast(mActivity, message);
                        }
                    }
                } else {
                    // An empty or missing response shows the generic no-response toast.
                    MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //________________________________________Remove Friend_____________________________________

    private class Remove_Friend extends AsyncTask<Void, Void, Void> {

        String response = "";
        boolean status;
        String message, tag = "";
        boolean active = true;
        String strr_friend_id = "", str_user_id = "";
        int position;


        /**
         * tag is "user" for a friend row and "share" for a request row. It decides the id order in
         * the request and the list that loses the row.
         */
        Remove_Friend(String tag, String user_id, String m_strr_friend_id, int position) {

            this.strr_friend_id = m_strr_friend_id;
            this.str_user_id = user_id;
            this.tag = tag;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = WebServiceUrls.Add_remove_friend;
                JSONObject paramsData = new JSONObject();
                // For a request, the requester goes in as user_id and the current user as
                // friend_id. For a friend, the order is reversed. Either way type "0" asks the
                // server to remove the link.
                if (tag.equals("share")) {
                    paramsData.put("user_id", strr_friend_id);
                    paramsData.put("friend_id", str_user_id);
                } else {
                    paramsData.put("user_id", str_user_id);
                    paramsData.put("friend_id", strr_friend_id);
                }
                paramsData.put("type", "0");
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    status = json.getBoolean("status");
                    message = json.getString("message");
                    if (json.has("active"))
                        active = json.optBoolean("active");

                    // Only removing a friend can reset the map flag, when the server reports zero
                    // friends left.
                    if (!tag.equals("share") && json.has("friend_total_count") && json.getInt("friend_total_count") == 0) {
                        prefeMain.edit().putString("isAddedFriend_see_on_map", "0").apply();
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
            try {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                if (response != null && response.length() > 0) {
                    if (status) {
                        // "share" removes from the request list and "user" from the friends list,
                        // at the position captured when the row was bound.
                        if (tag.equals("share")) {
                            friendsRequestList.remove(position);
                        } else
                            myfriendsList.remove(position);
                        // Only the tab on screen is redrawn. When its list becomes empty, the list
                        // view is hidden and tv_error shown, and option_layout follows the friends
                        // tab's row count.
                        if (friendsRequestTab.isSelected()) {
                            option_layout.setVisibility(View.GONE);
                            if (friendsRequestList != null && friendsRequestList.size() > 0) {
                                tv_error.setVisibility(View.GONE);
                                requestListAdapter.notifyDataSetChanged();
                            } else {
                                tv_error.setVisibility(View.VISIBLE);
                                friend_listview.setVisibility(View.GONE);
                            }
                        } else if (myFriendsTab.isSelected()) {
                            if (myfriendsList != null && myfriendsList.size() > 0) {
                                option_layout.setVisibility(View.VISIBLE);
                                tv_error.setVisibility(View.GONE);
                                freindsListAdapter.notifyDataSetChanged();
                            } else {
                                tv_error.setVisibility(View.VISIBLE);
                                friend_listview.setVisibility(View.GONE);
                                option_layout.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (!active)
                            DialogClasses.showDialogDeactivate(mActivity, message);
                        else {
                            MyCustomeToast.showToast(mActivity, message);
                        }
                    }
                } else {
                    MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //________________________________________Share Location_____________________________________

    private class ShareLocationLoad extends AsyncTask<Void, Void, Void> {
        String response = "";
        boolean status;
        String message;
        boolean active = true;
        String receiver_id;

        ShareLocationLoad(String receiver_id) {
            this.receiver_id = receiver_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // The last stored position strings are read, and the server receives them as
                // given.
                String lat = prefeMain.getString("current_lat", "");
                String lng = prefeMain.getString("current_long", "");

                String url = WebServiceUrls.share_location;
                JSONObject paramsData = new JSONObject();
                paramsData.put("user_id", prefeMain.getString("user_id", ""));
                paramsData.put("lat", lat);
                paramsData.put("lng", lng);
                paramsData.put("receiver_id", receiver_id);
                // type and tag are fixed values that mark the request as sharing the user's own
                // position.
                paramsData.put("type", "My Location");
                paramsData.put("tag", "share_my_position");
                // The address is built as "lat,lng" from parsed doubles, so "48.5" and "2.25" give
                // "48.5,2.25". An empty stored value throws NumberFormatException, which the
                // general catch logs, so no request is sent and the no-response toast shows.
                paramsData.put("address", Double.valueOf(lat) + "," + Double.valueOf(lng));
                response = UtilClass.sendAndRetrievData(url, "POST", "" + paramsData);
                if (response != null && response.length() > 0) {
                    JSONObject json = new JSONObject(response);
                    message = json.getString("message");
                    status = json.getBoolean("status");
                    if (json.has("active"))
                        active = json.optBoolean("active");
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // status is not checked here. With an active account, the server's message is
                // shown for both success and failure.
                if (response != null && response.length() > 0) {
                    if (!active)
                        DialogClasses.showDialogDeactivate(mActivity, message);
                    else {
                        MyCustomeToast.showToast(mActivity, message);
                    }
                } else {
                    MyCustomeToast.showToast(mActivity, getString(R.string.noresponse));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
