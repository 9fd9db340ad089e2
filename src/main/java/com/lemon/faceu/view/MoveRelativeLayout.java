/*
 * A RelativeLayout the user can drag vertically: touch moves shift its top margin within clamped
 * bounds, and a tap with almost no movement calls the edit listener. yLocation holds the current
 * top margin; callers can set it, and dragging updates it. The parent must be a RelativeLayout,
 * because setUpViewLocation casts the layout params to RelativeLayout.LayoutParams.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.util.CommonUtils;

public class MoveRelativeLayout extends RelativeLayout{
    Context mContext;
    OnContentEditListener editListener;
    public int yLocation;
    public boolean touchAble = true;
    public boolean limit = false;
    public interface OnContentEditListener{
        void onEditContent();
    }
    public MoveRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialLocation = screenWidth;

        minMargin = CommonUtils.dpToPx(40);

    }

    public void setLimit(boolean l){
        limit = l;
    }


    public void setYLocation(int y){
        yLocation = y;
    }


    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    float moveY;
    float deltaY;
    float upX;
    float upY;
    float downX;
    float downY;
    int screenWidth = CommonUtils.getScreenWidth();
    int parentHeight = CommonUtils.getScreenHeight();//默认是屏幕高度
    public void setParentHeight(int h){
        parentHeight = h;
    }
    int initialLocation;
    int minMargin;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // super runs first even when dragging is off, and returning false then lets the event go
        // to other views.
        if(!touchAble)return false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);//不让父布局进行拦截
                break;
            case MotionEvent.ACTION_MOVE:
                moveY = event.getY();
                // Coordinates are relative to this view, and the view moves with the finger. The
                // distance from downY is therefore the step since the last reposition, so it is
                // added to yLocation without resetting downY.
                deltaY = moveY - downY;
                setUpViewLocation(deltaY);
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                upY = event.getY();
                float moudleX = Math.abs(upX - downX);
                float moudleY = Math.abs(upY - downY);
                // A tap is movement under dpToPx(2) pixels on both axes. For example, with a 6 px
                // threshold, dx 1 and dy 3 count as a tap. editListener must be set before such a
                // tap.
                if(moudleX < CommonUtils.dpToPx(2) && moudleY < CommonUtils.dpToPx(2)) {
                    editListener.onEditContent();
                }
        }
        return true;
    }
    public void setUpViewLocation(float delta){

        yLocation += (int) delta;
        // With limit on and a parent as tall as the screen, the range is 0 to screen height minus
        // dpToPx(90). Otherwise it is 0 to parentHeight minus this view's height: for a parent of
        // 1000, a view of 200 and a yLocation of 850, yLocation is clamped to 800.
        if(limit && ( parentHeight == CommonUtils.getScreenHeight())) {
            int limitY = CommonUtils.getScreenHeight() - CommonUtils.dpToPx(90);
            if(yLocation > limitY){
                yLocation = limitY;
            }else if(yLocation < 0){
                yLocation = 0;
            }
        }else{
            if (yLocation > parentHeight - getHeight()){
                yLocation = parentHeight - getHeight();
            }else if(yLocation<0){
                yLocation = 0;
            }
        }
        LayoutParams layoutParams = (LayoutParams)getLayoutParams();
        layoutParams.setMargins(0,yLocation,0,0);
        this.setLayoutParams(layoutParams);
    }

    public void setOnEditContent(OnContentEditListener listener) {
        editListener = listener;

    }

    public void setTouchAble(Boolean isAble) {
        touchAble = isAble;
    }
}
