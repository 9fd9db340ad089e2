/*
 * Shows one user-search result in three mutually exclusive panels (searching, nothing found,
 * result item) and runs the add-friend and accept-friend flows from the item's action button. The
 * shared field searchResultItem holds the current result, and refreshItemView re-reads it and its
 * addType to choose the title, subtitle, action text, button or spinner. Both network flows set
 * addType 4 to show the spinner and start a request 500 ms later on the main thread. The callback
 * then sets 3, 1 or 5 and refreshes. Pressing Add sends nothing itself: it only forwards to the
 * OnAddClickListener, which can then call sendAddRequest.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.download.AddFriendRequest;
import com.lemon.faceu.common.download.FriendSearchRequest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AddContactInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

public class LayoutSearchUserResult extends RelativeLayout {
    String TAG = "LayoutSearchUserResult";
    Context mContext;
    RelativeLayout resultLayout;

    //subPanels
    RelativeLayout searchingLayout;
    RelativeLayout noneLayout;
    RelativeLayout itemLayout;

    //itemLayout components
    TextView titleText;
    TextView subtitleText;
    Button actionButton;
    TextView actionText;
    ProgressBar progressBar;

    /**
     * The result being displayed, or null when there is none. refreshItemView reads it, and the
     * request callbacks compare against it so that replies for an item that has since been
     * replaced are dropped.
     */
    AddContactInfo searchResultItem;
    /**
     * Receives Add-button presses; while it is null a press does nothing.
     */
    OnAddClickListener clkAddLsn;
    /**
     * Only the most recent accept request is kept here, so unregisterAcceptTask can remove it from
     * the HTTP manager; the add request from sendAddRequest is not stored anywhere.
     */
    private AddFriendRequest acceptTask;

    /**
     * Holds the uid, avatar URL and nickname of the item that was shown when refreshItemView bound
     * this listener, so a press reports those values.
     */
    @NBSInstrumented
    class AddClickListener implements OnClickListener{
        String uid;
        String avatarUrl;
        String nickname;
        public AddClickListener(String uid, String avatarUrl, String nickname){
            this.uid = uid;
            this.avatarUrl = avatarUrl;
            this.nickname = nickname;
        }

        @Override
        public void onClick(View v) {
            // The enter and exit calls bracket the handler for the instrumentation library's click
            // tracing; any new code in the handler belongs between them.
            NBSEventTraceEngine.onClickEventEnter(v, this);
            if (clkAddLsn != null){
                clkAddLsn.onAddClick(uid, avatarUrl, nickname);
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Handles Accept on an incoming request (addType 2). Note the constructor order is uid,
     * nickname, avatarUrl, unlike AddClickListener's uid, avatarUrl, nickname.
     */
    @NBSInstrumented
    class AcceptClickListener implements OnClickListener{
        String mUid;
        String nickname;
        String avatarUrl;
        public AcceptClickListener(String uid, String nickname, String avatarUrl){
            mUid = uid;
            this.nickname = nickname;
            this.avatarUrl = avatarUrl;
        }
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            Logger.i(TAG, "onClickAccept, uid:%s", mUid);

            // Keeps the item seen at click time. The callback compares it with searchResultItem by
            // identity, so a reply arriving after setSearchResultItem or clearSearchResultItem
            // swapped the item is ignored.
            final AddContactInfo item = searchResultItem;
            // State 4 hides the action text and button and shows the spinner before any network
            // call, so the button cannot be pressed again while the request is pending.
            searchResultItem.setAddType(4);
            refreshItemView();

            //网络请求加朋友
            acceptTask = new AddFriendRequest(mUid, nickname, avatarUrl, 1, new AddFriendRequest.AddFriendCallback() {
                @Override
                public void onFriendAddResult(String uid, boolean success) {
                    if (searchResultItem != item) {
                        return;
                    }
                    // Success moves to state 3 (the accepted label) and failure to state 5 (the
                    // error label).
                    if (success) {
                        searchResultItem.setAddType(3);
                        refreshItemView();
                    } else {
                        searchResultItem.setAddType(5);
                        refreshItemView();
                    }
                }
            });
            // The request is built now but started 500 ms later on the main looper, so the spinner
            // state set above is shown first.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    acceptTask.start();
                }
            }, 500);
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Inflates the result layout into this view and hides every panel and item widget, so nothing
     * is visible until showSearching or a refresh.
     */
    public LayoutSearchUserResult(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.layout_searchuser_result, this);

        resultLayout = (RelativeLayout)findViewById(R.id.rl_searchuser_result);

        searchingLayout = (RelativeLayout)findViewById(R.id.rl_searchuser_result_searching);
        noneLayout = (RelativeLayout)findViewById(R.id.rl_searchuser_result_none);
        itemLayout = (RelativeLayout)findViewById(R.id.rl_searchuser_result_item);
        searchingLayout.setVisibility(View.INVISIBLE);
        noneLayout.setVisibility(View.INVISIBLE);
        itemLayout.setVisibility(View.INVISIBLE);

        titleText = (TextView)findViewById(R.id.tv_searchuser_result_item_title);
        subtitleText = (TextView)findViewById(R.id.tv_searchuser_result_item_subtitle);
        actionButton = (Button)findViewById(R.id.btn_searchuser_result_item_action);
        actionText = (TextView)findViewById(R.id.tv_searchuser_result_item_action);
        progressBar = (ProgressBar)findViewById(R.id.pb_searchuser_result_item_progress);

        titleText.setVisibility(View.INVISIBLE);
        subtitleText.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.INVISIBLE);
        actionText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides only the three panels; the item widgets keep their own visibility for the next
     * refresh.
     */
    public void hideAllStates(){
        searchingLayout.setVisibility(View.INVISIBLE);
        noneLayout.setVisibility(View.INVISIBLE);
        itemLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The item and its addType are left as they are, and the next refreshItemView hides this panel
     * again.
     */
    public void showSearching(){
        noneLayout.setVisibility(View.INVISIBLE);
        itemLayout.setVisibility(View.INVISIBLE);
        searchingLayout.setVisibility(View.VISIBLE);
    }

    public void clearSearchResultItem(){
        searchResultItem = null;
        refreshItemView();
    }

    /**
     * A null item is handled the same way as clearSearchResultItem, which shows the none panel.
     */
    public void setSearchResultItem(AddContactInfo item){
        if (item == null){
            clearSearchResultItem();
        } else {
            searchResultItem = item;
            refreshItemView();
        }
    }

    /**
     * Rebuilds the view from searchResultItem. Null shows the none panel. Otherwise the item panel
     * is shown: sourceType 1 shows the display name, the verify message and a fixed label, and any
     * other sourceType picks the action widgets by addType 0 to 5. An addType outside 0 to 5 sets
     * the title and subtitle but leaves the action text, button and spinner as they were.
     */
    public void refreshItemView() {
        searchingLayout.setVisibility(View.INVISIBLE);
        if (searchResultItem == null) {
            noneLayout.setVisibility(View.VISIBLE);
            itemLayout.setVisibility(View.INVISIBLE);
        } else {
            noneLayout.setVisibility(View.INVISIBLE);
            itemLayout.setVisibility(View.VISIBLE);
            if (searchResultItem.getSourceType() == 1) {
                titleText.setVisibility(View.VISIBLE);
                subtitleText.setVisibility(View.VISIBLE);
                titleText.setText(searchResultItem.getSource().getDisplayName());
                subtitleText.setText(searchResultItem.getVerifyMessageOrDefault());

                actionText.setVisibility(View.VISIBLE);
                actionText.setText("已添加");
                actionButton.setVisibility(View.INVISIBLE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                subtitleText.setVisibility(View.VISIBLE);
                titleText.setText(searchResultItem.getSource().getDisplayName());
                subtitleText.setText(searchResultItem.getSource().getNickname());
                // State 0 shows the Add button, bound each refresh to a new AddClickListener with
                // the item's current uid, avatar and nickname.
                if (searchResultItem.getAddType() == 0) {
                    actionText.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText("添加");
                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setOnClickListener(new AddClickListener(searchResultItem.getSource().getUid(),
                            searchResultItem.getSource().getAvatarUrl(), searchResultItem.getSource().getNickname()));
                } else if (searchResultItem.getAddType() == 1) {
                    // State 1 is the waiting label, set after sendAddRequest succeeds.
                    actionText.setVisibility(View.VISIBLE);
                    actionText.setText("等待验证");
                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.INVISIBLE);
                } else if (searchResultItem.getAddType() == 2) {
                    // State 2 shows the Accept button, and the subtitle shows the verify message
                    // in place of the nickname.
                    actionText.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setText("接受");
                    subtitleText.setText(searchResultItem.getVerifyMessageOrDefault());
                    actionButton.setOnClickListener(new AcceptClickListener(searchResultItem.getSource().getUid(),
                            searchResultItem.getSource().getNickname(), searchResultItem.getSource().getAvatarUrl()));
                } else if (searchResultItem.getAddType() == 3) {
                    // State 3 is set by a successful accept.
                    actionText.setVisibility(View.VISIBLE);
                    actionText.setText("已通过");
                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.INVISIBLE);
                } else if (searchResultItem.getAddType() == 4) {
                    // State 4 shows only the spinner, used while either request is in flight.
                    actionText.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                } else if (searchResultItem.getAddType() == 5) {
                    // State 5 is the error label, shown after either request fails.
                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.INVISIBLE);
                    actionText.setVisibility(View.VISIBLE);
                    actionText.setText("网络异常");
                }
            }
        }
    }

    public void setClkAddLsn(OnAddClickListener lsn){
        clkAddLsn = lsn;
    }

    /**
     * Sends the add request for the shown item: state 4 now, the request 500 ms later, then state
     * 1 on success or 5 on failure. Requires a non-null searchResultItem, since setAddType is
     * called on it first.
     */
    public void sendAddRequest(String uid, String verifyMessage, int engineVersion) {
        searchResultItem.setAddType(4);
        refreshItemView();

        // Captured after the spinner is shown, and the reply is ignored unless this same object is
        // still displayed. For example, if a new search sets another item before the reply
        // arrives, the new item keeps its own state.
        final AddContactInfo item = searchResultItem;
        final FriendSearchRequest friendSearchRequest = new FriendSearchRequest(uid, engineVersion, verifyMessage, new FriendSearchRequest.FriendSearchCallback() {
            @Override
            public void onFriendAdded(String uid, boolean success) {
                if (searchResultItem != item) {
                    return;
                }
                if (success) {
                    searchResultItem.setAddType(1);
                    refreshItemView();
                } else {
                    searchResultItem.setAddType(5);
                    refreshItemView();
                }
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                friendSearchRequest.start();
            }
        }, 500);
    }

    /**
     * Removes the pending accept request from the app-wide HTTP manager, and does nothing if
     * Accept was never pressed.
     */
    public void unregisterAcceptTask(){
        if (acceptTask != null) {
            AppContext.getInstance().getHttpManager().remove(acceptTask);
        }
    }

    /**
     * Implemented by the host to react to Add. It receives the uid, avatar URL and nickname of the
     * shown item.
     */
    public interface OnAddClickListener{
        void onAddClick(String uid, String avatarUrl, String nickname);
    }
}
