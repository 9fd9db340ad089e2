/*
 * Drives a QR scan as a state machine, and every transition runs on the main looper. start()
 * resets the flow and posts action 0, then each handled state posts the next action. State 6 is
 * both the idle state and the end, where a result is reported and stop() is called. Camera frames
 * are taken one at a time through frameCallback, copied and sent to a DecodeThread, whose replies
 * come back through ScanHandler as action 1 or 2. A decoded string then drives a personal-info
 * lookup and, depending on the reply, an add-friend or friend-search request whose callbacks post
 * further actions, while resultMessage and scannedContent carry data between these callbacks and
 * the final showResult call.
 */
package com.lemon.faceu.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.AddFriendRequest;
import com.lemon.faceu.common.download.FriendSearchRequest;
import com.lemon.faceu.common.download.HttpSceneGetPersonalInfo;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.common.storage.PayloadHolder;
import com.lemon.faceu.plugin.camera.device.CameraController;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.upgrade2.UpgradeChecker;
import com.lemon.faceuoversea.R;

import java.lang.ref.WeakReference;

public class QrScanFlow
{
    /**
     * Implemented by the screen that hosts the scan. showResult receives resultMessage at the end,
     * which is still null when the scan timed out, and onRequestStart fires just before the
     * personal-info lookup begins.
     */
    public interface ScanFlowCallback
    {
        void showResult( String content );

        void onRequestStart();
    }

    DecodeThread decodeThread;
    ScanFlowCallback scanCallback;

    CameraController cameraController;

    /**
     * Wall-clock time of start(), compared in state 0 against the 3000 ms retry window.
     */
    long startTime = 0;
    /**
     * Text handed to showResult; start() resets it to null, and each request outcome below
     * overwrites it before the flow reaches state 6.
     */
    String resultMessage = null;

    /**
     * Set by ScanHandler from a successful decode and read in states 2 and 3 as the lookup key.
     */
    String scannedContent;

    /**
     * Used in state 3: success stores the request-sent text and posts action 1 (state 3 to 6);
     * failure posts action 2, which goes to state 5 and its network-failure text.
     */
    FriendSearchRequest.FriendSearchCallback searchCallback = new FriendSearchRequest.FriendSearchCallback() {
        @Override
        public void onFriendAdded( String uid, boolean isSuccess )
        {
            if ( isSuccess )
            {
                resultMessage = AppContext.getInstance().getContext().getString( R.string.str_request_sent );
                postAction( 1 );
            }
            else
            {
                postAction( 2 );
            }

        }
    };

    /**
     * Reply to the lookup started in state 2. When the holder's position is 1, the nickname plus
     * the already-friends text is set and action 2 ends in state 6. Otherwise a local contact with
     * accept type 0 gets an AddFriendRequest while the flow stays in state 2, and any other case
     * posts action 1 to move to state 3. A failed lookup posts action 3, leading to state 5.
     */
    HttpSceneGetPersonalInfo.PersonalInfoListener friendInfoCallback = new HttpSceneGetPersonalInfo.PersonalInfoListener() {
        @Override
        public void onResult( HttpSceneGetPersonalInfo httpSceneGetPersonalInfo, boolean isSuccess, PayloadHolder payloadHolder )
        {
            if ( isSuccess )
            {
                if ( 1 == payloadHolder.getPosition() )
                {
                    resultMessage = payloadHolder.getItem()
                                                 .getNickname() + " " + AppContext.getInstance().getContext()
                                                                                  .getString( R.string.str_already_is_friends );
                    postAction( 2 );
                }
                else
                {
                    ModContactInfo contactInfo = AppContext.getInstance().getAccount().getModContactStorage().getModContact( payloadHolder.getItem().getUid() );
                    if ( ( null != contactInfo ) && ( 0 == contactInfo.getAcceptType() ) )
                    {
                        AddFriendRequest request = new AddFriendRequest( contactInfo.getUid(), contactInfo.getFaceUid(), contactInfo.getNickname(), 1, addFriendCallback );
                        request.start();
                    }
                    else
                    {
                        postAction( 1 );
                    }
                }
            }
            else
            {
                postAction( 3 );
            }
        }
    };

    /**
     * Reply to the AddFriendRequest made while the flow sits in state 2; both outcomes set a
     * message and post action 2, so rule (2, 2) takes the flow to state 6.
     */
    AddFriendRequest.AddFriendCallback addFriendCallback = new AddFriendRequest.AddFriendCallback() {
        @Override
        public void onFriendAddResult( String s, boolean isSuccess )
        {
            if ( isSuccess )
            {
                resultMessage = AppContext.getInstance().getContext().getString( R.string.str_accept_add_friend_request );
                postAction( 2 );
            }
            else
            {
                resultMessage = AppContext.getInstance().getContext().getString( R.string.str_network_failed );
                postAction( 2 );
            }
        }
    };

    /**
     * Rules read as (current state, action, next state), and handleAction refuses any pair not
     * listed here. stateMachine is a field initializer, so it already exists when this body runs
     * even though it is declared below.
     */
    public QrScanFlow()
    {
        stateMachine.addRule( 0, 0, 0 ); // start
        stateMachine.addRule( 0, 1, 1 ); // request frame
        stateMachine.addRule( 0, 2, 6 ); // timeout -> complete

        stateMachine.addRule( 1, 1, 2 ); // decode success
        stateMachine.addRule( 1, 2, 0 ); // decode error, retry

        stateMachine.addRule( 2, 1, 3 ); // send friend request
        stateMachine.addRule( 2, 2, 6 ); // no request needed
        stateMachine.addRule( 2, 3, 5 ); // network failed

        stateMachine.addRule( 3, 1, 6 ); // request add request success
        stateMachine.addRule( 3, 2, 5 ); // network failed

        stateMachine.addRule( 5, 1, 6 ); // show tips

        stateMachine.setState( 6 ); // idle
    }

    StateMachine stateMachine = new StateMachine();

    /**
     * Does nothing but warn unless the flow is idle in state 6. The decode thread is created once
     * and reused until stop(). Posting action 0 goes through rule (0, 0, 0) back into state 0,
     * whose handler starts requesting frames.
     */
    public void start( ScanFlowCallback callback, CameraController cameraController )
    {
        Logger.i( "ScanFlow", "scan start" );

        if ( 6 != stateMachine.getState() )
        {
            Logger.w( "ScanFlow", "is running" );
            return;
        }

        resultMessage = null;

        this.cameraController = cameraController;

        scanCallback = callback;

        if ( decodeThread == null )
        {
            decodeThread = new DecodeThread( new ScanHandler( QrScanFlow.this ) );
            decodeThread.start();
        }

        startTime = System.currentTimeMillis();
        stateMachine.setState( 0 );

        postAction( 0 );
    }

    /**
     * Asks the decode thread to quit and drops the camera and callback references; frames arriving
     * afterwards find decodeThread null and are not sent, and a later start() creates a new decode
     * thread.
     */
    public void stop()
    {
        if ( null != decodeThread )
        {
            decodeThread.getHandler().sendEmptyMessage( R.id.quit );
            decodeThread = null;
        }
        scanCallback = null;
        cameraController = null;
    }

    /**
     * Turns decode replies into action 1 (success, with the decoded string) or action 2 (failure).
     * The flow is held weakly, so a queued message does not keep it reachable, and messages
     * arriving after it is collected are dropped.
     */
    static class ScanHandler extends Handler
    {
        WeakReference<QrScanFlow> activityRef;

        public ScanHandler( QrScanFlow flow )
        {
            activityRef = new WeakReference<QrScanFlow>( flow );

        }

        @Override
        public void handleMessage( Message message )
        {
            if ( R.id.decode_succeeded == message.what )
            {
                if ( null != activityRef.get() )
                {
                    activityRef.get().scannedContent = (String) message.obj;
                    activityRef.get().postAction( 1 );
                }
            }
            else if ( R.id.decode_failed == message.what )
            {
                if ( null != activityRef.get() )
                {
                    activityRef.get().postAction( 2 );
                }
            }
        }
    }

    Handler mainHandler = new Handler( Looper.getMainLooper() );

    /**
     * Queues the action on the main looper instead of running it inline, so all transitions are
     * serialized on one thread and a handler that posts the next action returns before that action
     * runs.
     */
    void postAction( final int action )
    {
        mainHandler.post( new Runnable() {
            @Override
            public void run()
            {
                handleAction( action );
            }
        } );
    }

    /**
     * Actions with no rule for the current state are dropped, which is how late replies are
     * ignored; for example, a decode reply that arrives after the flow returned to state 6 has no
     * (6, 1) or (6, 2) rule and is only logged.
     */
    void handleAction( int action )
    {
        if ( !stateMachine.hasRule( stateMachine.getState(), action ) )
        {
            Logger.e( "ScanFlow", "can't find rule for status: %d, action: %d", stateMachine.getState(), action );
            return;
        }

        stateMachine.doAction( action );


        int state = stateMachine.getState();

        Logger.i( "ScanFlow", "transInMainThread state: " + state );

        if ( 0 == state )
        {
            // Each failed decode returns to state 0. Retries continue until 3000 ms after start,
            // then action 2 ends the scan in state 6.
            if ( System.currentTimeMillis() - startTime < 3000 )
            {
                postAction( 1 );
            }
            else
            {
                postAction( 2 );
            }
        }
        else if ( 1 == state )
        {
            // frameCallback removes this listener on the first frame, so at most one frame is
            // decoded per pass through state 1.
            if ( null != cameraController )
            {
                cameraController.setPreviewListener( frameCallback );
            }
        }
        else if ( 2 == state )
        {
            // The lookup only starts when a non-empty string was decoded.
            if ( !StringUtils.isEmpty( scannedContent ) )
            {
                scanCallback.onRequestStart();
                new HttpSceneGetPersonalInfo( scannedContent, friendInfoCallback ).start();
            }
        }
        else if ( 3 == state )
        {
            if ( null != scannedContent )
            {
                new FriendSearchRequest( scannedContent, 2, "", searchCallback ).start();
            }
        }
        else if ( 5 == state )
        {
            // State 5 only records the network-failure text; action 1 then reaches state 6, which
            // shows it.
            resultMessage = AppContext.getInstance().getContext().getString( R.string.str_network_failed );
            postAction( 1 );
        }
        else if ( 6 == state )
        {
            if ( null != scanCallback )
            {
                // When an upgrade is needed, the caller gets a fixed marker string instead of
                // resultMessage.
                if ( new UpgradeChecker().needUpgrade() )
                {
                    scanCallback.showResult( "close_q_bar_and_upgrade" );
                    return;
                }
                else
                {
                    scanCallback.showResult( resultMessage );
                }
            }
            stop();
        }
    }

    /**
     * Unregisters itself first so only one frame is taken per request. It then copies the preview
     * bytes into a new array, so the decoder works on its own copy, and passes width and height as
     * the message's arg1 and arg2.
     */
    CameraController.FrameCallback frameCallback = new CameraController.FrameCallback() {
        @Override
        public void onPreviewData( byte[] data, int width, int height )
        {
            if ( null != cameraController )
            {
                cameraController.setPreviewListener( null );
            }


            if ( decodeThread != null )
            {
                byte[] frameData = new byte[data.length];
                System.arraycopy( data, 0, frameData, 0, data.length );
                Handler decodeHandler = decodeThread.getHandler();
                Message message = Message.obtain( decodeHandler, R.id.decode, width, height, frameData );
                message.sendToTarget();
            }
        }
    };
}
