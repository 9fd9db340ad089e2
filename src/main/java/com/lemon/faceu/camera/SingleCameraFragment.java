/*
 * Runs the camera for one capture on behalf of a host Activity, which must implement
 * SingleCameraCallback. It adds a back button to the base camera layout and keeps that button in
 * step with the bars, the preview and control locking. Send settings are read from saved state,
 * then from fragment arguments, then from defaults. After a photo or video is taken, the settings
 * and capture data go to a decorate fragment opened for result. An OK result from that fragment,
 * the back button or the back key reports to the host through onCameraFinish.
 */
package com.lemon.faceu.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.decorate.DecorateVideoFragment;
import com.lemon.faceu.decorate.PhotoDecorateFragment;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceuoversea.R;

public class SingleCameraFragment extends BaseCameraFragment {

    public interface SingleCameraCallback {
        void onCameraFinish(boolean res);
    }

    /**
     * Holds -1 only while initExtraViews is resolving it; 0 routes captures with request code 2
     * plus the talkerId, and any other value uses request code 1.
     */
    int sendType;

    String talkerId = "";
    int sendExit;
    EffectsButton cameraBackButton;
    SingleCameraCallback singleCameraCallback;

    /**
     * Pressing the back button reports finish with false, the same as the back key in onKeyDown.
     */
    EffectsButton.EffectsButtonListener backButtonListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished()
        {
            singleCameraCallback.onCameraFinish( false );
        }
    };

    /**
     * The cast runs before super.onAttach, so a host that does not implement the callback fails at
     * attach time, with a message naming the Activity, rather than at the first callback.
     */
    @Override
    public void onAttach(Activity activity)
    {
        try
        {
            singleCameraCallback = (SingleCameraCallback)activity;
        }
        catch ( ClassCastException e )
        {
            throw new ClassCastException( activity.toString() + " must implements ISingleCameraCallback" );
        }
        super.onAttach( activity );
    }

    /**
     * The grid layout is hidden after the base call, so it ends up gone whatever the base class
     * set.
     */
    @Override
    protected void onPreviewShown( )
    {
        cameraBackButton.setVisibility( View.VISIBLE );

        super.onPreviewShown( );

        multiGridWarpLayout.setVisibility( View.GONE );
    }


    @Override
    protected void onPreviewHidden( )
    {
        cameraBackButton.setVisibility( View.GONE );
        super.onPreviewHidden( );
    }


    @Override
    public void showBars( )
    {
        cameraBackButton.setVisibility( View.VISIBLE );
        super.showBars( );
    }


    @Override
    public void hideBars( )
    {
        cameraBackButton.setVisibility( View.GONE );
        super.hideBars( );
    }

    /**
     * Inflates the back button into the bottom container, then resolves the send settings. The
     * saved bundle is read with default -1, so a missing value falls through to the arguments. The
     * arguments use default 0, so an arguments bundle without send_type gives type 0. Only when
     * neither bundle exists does the last fallback set type 1, exit 0 and an empty talker id.
     * Bundle.getString returns null for a missing key, so talkerId can end up null.
     */
    @Override
    protected void initExtraViews( Bundle bundle )
    {
        RelativeLayout container = (RelativeLayout)contentView.findViewById( R.id.rl_frag_camera_bottom );
        LayoutInflater inflater = LayoutInflater.from( getHostActivity( ) );
        inflater.inflate( R.layout.layout_single_camera, container, true );

        cameraBackButton = (EffectsButton)container.findViewById( R.id.btn_cameraBack );
        cameraBackButton.setOnClickEffectButtonListener( backButtonListener );

        sendType = -1;

        if ( null != bundle )
        {
            sendType = bundle.getInt( "send_type", -1 );
            sendExit = bundle.getInt( "send_exit", 0 );
            talkerId = bundle.getString( "talkerId" );
        }

        if ( -1 == sendType )
        {
            if ( null != getArguments() )
            {
                sendType = getArguments().getInt( "send_type", 0 );
                sendExit = getArguments().getInt( "send_exit", 0 );
                talkerId = getArguments().getString( "talkerId" );
            }
        }

        if ( -1 == sendType )
        {
            sendType = 1;
            sendExit = 0;
            talkerId = "";
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    /**
     * Video and photo build the same send bundle. Type 0 adds the talker id and uses request code
     * 2, and any other type uses request code 1; onFragmentResult tells the two apart by that
     * code.
     */
    @Override
    protected void onVideoRecorded( String videoPath, int phoneDirection, int phoneOringDegress, String faceModeName, float faceModeLevel )
    {
        Bundle bundle = new Bundle();
        bundle.putInt( "send_type", sendType );
        bundle.putInt( "send_exit", sendExit );
        bundle.putString( "video_path", videoPath );
        bundle.putBoolean( "have_face", recordInterrupted );
        bundle.putInt( "phoneDirection", phoneDirection );
        bundle.putInt( "phoneOrigDegress", phoneOringDegress );
        bundle.putString( "effect_name", effectName );
        bundle.putInt( "camera_ratio",cameraRatio );

        if ( 0 == sendType )
        {
            bundle.putString( "talkerId", talkerId );

            startFragmentForResult(2, DecorateVideoFragment.class, bundle);
        }
        else
        {
            startFragmentForResult( 1, DecorateVideoFragment.class, bundle );
        }

        bundle.putString( "face_mode_name",faceModeName );
        bundle.putString( "face_mode_level", String.valueOf(faceModeLevel) );
    }

    @Override
    protected void onPhotoCaptured( Bitmap bmp, int phoneDirection, int phoneOringDegress, String faceModeName, float faceModeLevel )
    {
        // Only the integer key of the bitmap, stored in the app-wide bitmap cache, travels in the
        // bundle as bitmap_key.
        int bitmapKey = AppContext.getInstance().getBitmapCache().put(bmp);

        Bundle bundle = new Bundle();
        bundle.putInt( "send_type", sendType );
        bundle.putInt( "send_exit", sendExit );
        bundle.putInt( "bitmap_key", bitmapKey );
        bundle.putInt( "phoneDirection", phoneDirection );
        bundle.putInt( "phoneOrigDegress", phoneOringDegress );
        bundle.putString( "effect_name", effectName );
        bundle.putInt( "camera_ratio", cameraRatio );

        if ( 0 == sendType )
        {
            bundle.putString( "talkerId", talkerId );

            startFragmentForResult( 2, PhotoDecorateFragment.class, bundle );
        }
        else
        {
            startFragmentForResult( 1, PhotoDecorateFragment.class, bundle );
        }

        bundle.putString( "face_mode_name",faceModeName );
        bundle.putString( "face_mode_level", String.valueOf(faceModeLevel) );
    }

    @Override
    public void onResume()
    {

        // The screen and visibility flags are set after the base resume has run.
        super.onResume();

        setInScreen( true );
        setFragmentVisible();
    }

    @Override
    public void onBarVisibilityChanged( boolean shouldHideBackButton )
    {
        super.onBarVisibilityChanged( shouldHideBackButton );
        cameraBackButton.setVisibility( shouldHideBackButton?View.GONE : View.VISIBLE );
    }

    /**
     * Both decorate request codes run the pending action whatever the result. Only RESULT_OK
     * finishes the camera with true, so a cancelled decorate screen sends nothing to the host. The
     * base handler still runs for every request code.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data, Bundle param) {
        if ( requestCode == 1 || requestCode == 2 ) {
            runPendingAction();
        }

        if ( 1 == requestCode )
        {
            if ( Activity.RESULT_OK == resultCode )
            {
                singleCameraCallback.onCameraFinish( true );
            }
        }
        else if ( 2 == requestCode )
        {
            if( Activity.RESULT_OK == resultCode )
            {
                singleCameraCallback.onCameraFinish( true );
            }
        }
        super.onFragmentResult(requestCode, resultCode, data, param);
    }

    /**
     * The base class gets the key first. If it does not consume the key, back finishes with false
     * and counts as handled, and any other key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean res = true;
        if ( !super.onKeyDown(keyCode, keyEvent) ) {
            if ( KeyEvent.KEYCODE_BACK == keyCode ) {
                singleCameraCallback.onCameraFinish( false );
            } else {
                res = false;
            }
        }
        return res;
    }

    @Override
    public void onDetach()
    {
        // The cast picks the FuFragment overload for the null argument.
        onFragmentInvisible( (FuFragment) null );
        super.onDetach();
    }

    /**
     * Back button clickability follows the base control lock, so the camera cannot be closed by
     * the button while controls are locked.
     */
    @Override
    protected void lockControls()
    {
        cameraBackButton.setClickable( false );
        super.lockControls();
    }

    @Override
    protected void unlockControls()
    {
        cameraBackButton.setClickable( true );
        super.unlockControls();
    }
}
