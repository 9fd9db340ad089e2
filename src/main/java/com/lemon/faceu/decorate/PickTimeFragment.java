/*
 * Shows a 14-row snapping list for picking a burning time from 1 to 10 and passes the choice to
 * the parent fragment through OnTimeSelectedListener. firstVisiblePos holds the top row after each
 * snap. The chosen value is always firstVisiblePos + 1, which is the number shown in row
 * firstVisiblePos + 2. Item clicks and root clicks both deliver that value, and the position is
 * saved across recreation.
 */
package com.lemon.faceu.decorate;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class PickTimeFragment extends android.support.v4.app.Fragment {
    ListView timeList;
    View timeBar;
    RelativeLayout timeRootLayout;

    OnTimeSelectedListener timeListener;
    int firstVisiblePos;
    /**
     * Set to true when a snap animation starts and reset by the next touch scroll, so the idle
     * state that follows the snap does not trigger another snap.
     */
    boolean scrolling = false;
    int burningTime;

    ListView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            NBSEventTraceEngine.onItemClickEnter(view, position, this);
            // Only a tap on the row two below the top row counts. For that row, position - 1
            // equals firstVisiblePos + 1, the number it shows.
            if (firstVisiblePos + 2 == position) {
                timeListener.onTimeSelected(position - 1);
            }
            NBSEventTraceEngine.onItemClickExit();
        }
    };

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE && !scrolling) {
                final View firstView = timeList.getChildAt(0);
                final Rect visibleRect = new Rect(0, 0, firstView.getWidth(), firstView.getHeight());
                final int height = firstView.getHeight();
                timeList.getChildVisibleRect(firstView, visibleRect, null);
                Log.d("PickTimeFragment", "visible height: " + visibleRect.height());
                // Snaps to whichever row is mostly visible. Example: with a 100px row and 30px of
                // it showing, the list scrolls down by 30 and the next row becomes the top. With
                // 70px showing, it scrolls back by 30 and the current row stays on top.
                if (Math.abs(visibleRect.height()) < height / 2f) {
                    timeList.post(new Runnable() {
                        @Override
                        public void run() {
                            scrolling = true;
                            timeList.smoothScrollBy(visibleRect.height(), 100);
                            // The position is read right after the animation starts, before the
                            // list has moved, so +1 accounts for the row about to scroll off.
                            firstVisiblePos = timeList.getFirstVisiblePosition() + 1;
                        }
                    });
                } else {
                    timeList.post(new Runnable() {
                        @Override
                        public void run() {
                            scrolling = true;
                            timeList.smoothScrollBy(-(height - visibleRect.height()), 100);
                            firstVisiblePos = timeList.getFirstVisiblePosition();
                        }
                    });
                }
            } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                scrolling = false;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    View.OnClickListener rootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // A tap anywhere on the root picks the value currently snapped into place.
            timeListener.onTimeSelected(firstVisiblePos + 1);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    public interface OnTimeSelectedListener {
        void onTimeSelected(int burningTime);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        timeListener = (OnTimeSelectedListener) getParentFragment();
        // The value defaults to 10 when the argument is absent. Subtracting 1 places the row
        // showing burningTime two rows below the top, so 10 gives a top row of 9 and row 11 shows
        // 10.
        burningTime = getArguments().getInt("burning_time", 10);
        firstVisiblePos = burningTime - 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_pick_time, container, false);
        if (savedInstanceState != null) {
            // A saved position overrides the one derived from the arguments.
            firstVisiblePos = savedInstanceState.getInt("first_vis_pos", 0);
        }
        timeList = (ListView) rootView.findViewById(R.id.lv_pick_time_list);
        timeRootLayout = (RelativeLayout) rootView.findViewById(R.id.rl_pick_time);
        timeBar = rootView.findViewById(R.id.view_pick_time_bar);
        timeList.setAdapter(new TimeAdapter());
        timeList.setOnScrollListener(scrollListener);
        timeList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        timeRootLayout.setOnClickListener(rootClickListener);
        timeList.setOnItemClickListener(itemClickListener);
        // Scrolls row firstVisiblePos to the top so the stored value shows in the selection row.
        timeList.setSelection(firstVisiblePos);
        scrolling = false;
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("first_vis_pos", firstVisiblePos);
    }

    class TimeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // 10 value rows plus two blank rows at each end, so both 1 and 10 can reach the
            // selection row.
            return 14;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_pick_time_item, parent, false);
            }
            TextView timeTV = (TextView) convertView.findViewById(R.id.tv_pick_time_item_text);
            // Rows 0, 1, 12 and 13 are blank padding.
            if (position == 0 || position == 1 || position == 12 || position == 13) {
                timeTV.setText("");
            } else {
                // Rows 2 to 11 show 1 to 10; for example, row 5 gives (3 % 10) + 1 = 4.
                timeTV.setText(String.valueOf((position - 2) % 10 + 1));
            }
            return convertView;
        }
    }
}
