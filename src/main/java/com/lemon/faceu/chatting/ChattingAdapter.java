/*
 * Feeds a RecyclerView with one conversation's messages, read from a database Cursor that covers a
 * window at the newest end of the history. The Cursor is queried on the shared work looper and
 * swapped in on the main looper. Rows become MsgInfo only when first needed and are kept in an LRU
 * cache keyed by position, and each first conversion queues a task on the work looper that marks
 * the message read and queues feedback where its type and status call for it. View types come from
 * a (message type, isSend) key mapped to dense ids, each id with its own ChattingItemAdapter, and
 * storage events for this conversation trigger a fresh query. After the messages come headCount
 * extra rows, set to one blank line.
 */
package com.lemon.faceu.chatting;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.FeedbackCacheSender;
import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class ChattingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LongKeyCache.LongEventListener
{
	/**
	 * Size of the first window and of each page added by loadPreviousPage.
	 */
	private final static int WINDOW_SHIFT_SIZE = 18;

	public interface ChattingLoadCallback
	{
		boolean isLoading();
		void onLoadFinished();
	}

	/**
	 * Keys from buildTypeKey map to view type ids here, and holderMap maps those ids to the item
	 * adapter that creates and binds the views.
	 */
	final Map<Long, Integer> typeIdMap;
	final Map<Integer, ChattingItemAdapter> holderMap;
	LayoutInflater inflater;

	/**
	 * firstPosition is the storage index of the window's first message, -1 until the first reload;
	 * mCount caches the item count, with -1 meaning recompute.
	 */
	int firstPosition = -1;
	int mCount = -1;

	/**
	 * Total message count, as read by the latest reload.
	 */
	int lastPosition = -1;

	String talkerId;

	Cursor cursor;

	/**
	 * Holds up to 90 converted rows keyed by adapter position; it is cleared whenever the Cursor
	 * is closed, because positions then refer to a new query.
	 */
	LruCache<Integer, MsgInfo> messageCache;

	ChattingItemAdapter.ItemClickListener itemClickListener;
	ChattingItemAdapter.ItemLongClickListener itemLongClickListener;
	ChattingItemAdapter.ItemStatusListener itemStatusListener;

	FeedbackCacheSender messageHandler;

	Handler workHandler;
	Handler mainHandler;

	int headCount = 0;
	ChattingLoadCallback loadCallback;

	RecyclerView recyclerView;
	
	/**
	 * Both maps must exist before initHolders, which fills them. headCount 1 reserves the trailing
	 * blank line.
	 */
	public ChattingAdapter( RecyclerView recyclerView, String chatId, ChattingLoadCallback loadCallback)
	{
	 	typeIdMap = new HashMap<>();
		holderMap = new HashMap<>();

		initHolders();
		this.recyclerView = recyclerView;
		talkerId = chatId;
		messageCache = new LruCache<Integer, MsgInfo>( 90 );
		this.loadCallback = loadCallback;
		workHandler = new Handler( AppContext.getInstance().getWorkHandler().getLooper() );

		mainHandler = new Handler( Looper.getMainLooper() );
		headCount = 1;
		messageHandler = new FeedbackCacheSender();

	}

	public void clearPending()
	{
		messageHandler.flush();
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{

		// The inflater is created once, from the context of the first parent.
		if ( null == inflater )
		{
			inflater = LayoutInflater.from( parent.getContext() );
		}

		Logger.d( "ChattingAdapter", "onCreateViewHolder" );
		ChattingItemAdapter adapter = holderMap.get( viewType );
		View view = adapter.createView( inflater, parent );
		adapter.setMessageClickCallback( itemClickListener );
		adapter.setLongClickCallback( itemLongClickListener );
		adapter.setClickCallback( itemStatusListener );
		return adapter.createViewHolder( view );
	}

	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
	{
		int viewType = getItemViewType( position );
		ChattingItemAdapter adapter = holderMap.get( viewType );
		// The previous message is passed with the current one; at position 0, getMessage(-1)
		// returns null.
		adapter.bindViewHolder( holder, getMessage( position ), getMessage( position - 1 ) );
		Logger.d( "ChattingAdapter", "onBindViewHolder, position:%d", position );
	}

	/**
	 * With no Cursor yet, this starts an asynchronous reload and returns 0, and that 0 stays
	 * cached in mCount until setCursor resets it. With a Cursor, the count is its rows plus
	 * headCount, so 18 rows give 19 items.
	 */
	@Override
	public int getItemCount()
	{
		if ( null == cursor )
		{
			refreshCursor();
		}

		if ( mCount < 0 )
		{
			mCount = ( null == cursor ? 0 : cursor.getCount() + headCount);
		}

		return mCount;
	}

	@Override
	public int getItemViewType( int position )
	{
		int type = -1;

		if ( position >= ( getItemCount() - headCount ) )
		{
			// Header rows map to keys built with type -1 and 10000 + n. With headCount 1, the last
			// row gives 10001, matching the registered BlankLineItem.
			type = typeIdMap.get( buildTypeKey( -1, 10000 + headCount - ( ( getItemCount() - 1 ) - position ) ) );
			return type;
		}

		// An official-conversation message of type 1 uses the (5000, 0) picture item, special
		// types fall back to the text items keyed by isSend, and all other messages use their own
		// (type, isSend) key.
		MsgInfo message = getMessage( position );
		if ( OfficialAccountHelper.isOfficialConversation( message ) && ( 1 == message.getMsgType() ) )
		{
			type = typeIdMap.get( buildTypeKey( 5000, 0 ) );
		}
		else if ( OfficialAccountHelper.isSpecialMsgType( message.getMsgType() ) )
		{
			type = typeIdMap.get( buildTypeKey( 0, message.getIsSend() ) );
		}
		else
		{
			type = typeIdMap.get( buildTypeKey( message.getMsgType(), message.getIsSend() ) );
		}
			
		return type;
	}

	/**
	 * Runs on the work looper through refreshCursor. The first run sets the window to the newest
	 * WINDOW_SHIFT_SIZE messages: with 50 messages, firstPosition becomes 32 and 18 rows are
	 * queried, and after one loadPreviousPage it becomes 14 and 36 rows are queried. The swap is
	 * posted to the main looper, so the Cursor is only replaced on the thread that binds rows. The
	 * loading flag is read before the swap, so onLoadFinished only follows a load that was already
	 * in progress.
	 */
	void reloadCursor()
	{
		lastPosition = AppContext.getInstance().getAccount().getMsgStorage().getMessageCount( talkerId );
		if ( firstPosition < 0 )
		{
			firstPosition = Math.max( lastPosition - WINDOW_SHIFT_SIZE, 0 );
		}

		final Cursor newCursor = AppContext.getInstance().getAccount().getMsgStorage().queryLatestMessages( talkerId, lastPosition - firstPosition );
		mainHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				boolean isLoading = loadCallback.isLoading();
				closeCursor();
				setCursor( newCursor );
				notifyDataSetChanged();
				if( isLoading )
				{
					loadCallback.onLoadFinished();
				}
			}
		} );
	}

	public void setItemClickListener( ChattingItemAdapter.ItemClickListener listener )
	{
		itemClickListener = listener;
	}

	public void setItemLongClickListener( ChattingItemAdapter.ItemLongClickListener listener )
	{
		itemLongClickListener = listener;
	}

	public void setItemStatusListener( ChattingItemAdapter.ItemStatusListener statusListener )
	{
		itemStatusListener = statusListener;
	}

	/**
	 * Falls back to the storage count plus headCount when no reload has set lastPosition yet.
	 */
	int getLastPosition()
	{
		if ( -1 == lastPosition )
		{
			lastPosition = AppContext.getInstance().getAccount().getMsgStorage().getMessageCount( talkerId ) + headCount;
		}

		return lastPosition;
	}

	public void loadPreviousPage()
	{
		shiftWindow( WINDOW_SHIFT_SIZE );
	}

	/**
	 * Moves the window start earlier by size, clamped at 0 (a start of 10 with size 18 gives 0),
	 * then queries again.
	 */
	void shiftWindow( int size )
	{
		if ( firstPosition - size < 0 )
		{
			firstPosition = 0;
		}
		else
		{
			firstPosition -= size;
		}

		refreshCursor();
	}

	void refreshCursor()
	{
		workHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				reloadCursor();
			}
		} );
	}

	public boolean hasMoreBefore()
	{
		return firstPosition > 0;
	}

	/**
	 * True while the window's start plus the item count is below the last position.
	 */
	public boolean hasMoreAfter()
	{
		return ( firstPosition + getItemCount() ) < getLastPosition();
	}

	/**
	 * Clears the cache and count along with the Cursor, since cached positions belong to the old
	 * query.
	 */
	void closeCursor()
	{
		if ( null != cursor )
		{
			cursor.close();
			cursor = null;
		}

		messageCache.evictAll();
		mCount = -1;
	}

	void setCursor( Cursor c )
	{
		cursor = c;
		mCount = -1;
	}

	/**
	 * Returns null for header rows and out-of-range positions, including -1. On a cache miss the
	 * row is read from the Cursor; a conversion failure is logged, and the partly filled MsgInfo
	 * is still cached and returned. The read-status task is posted only on a miss, so it runs once
	 * per cache entry rather than on every bind.
	 */
	MsgInfo getMessage( int position )
	{
		MsgInfo msgInfo = null;
		if ( position >= 0 && position < getItemCount() && position < ( getItemCount() - headCount ) )
		{
			final boolean hasCache = ( null != messageCache.get( position ) );

			if ( hasCache )
			{
				msgInfo = messageCache.get( position );
			}
			else
			{
				cursor.moveToPosition( position );
				msgInfo = new MsgInfo();
				try
				{
					msgInfo.readFromCursor( cursor );
				}
				catch ( ConvertException e )
				{
					Logger.e( "ChattingAdapter", "msg convert failed" );
				}
				messageCache.put( position, msgInfo );
			}

			if ( !hasCache )
			{
				workHandler.post( new MessageUpdateTask( msgInfo ) );
			}
		}

		return msgInfo;
	}

	/**
	 * Runs on the work looper, and each of its three checks requires isSend 1. Type 0 with status
	 * 6 queues feedback 8 only when storage reports that it changed the row from unread. Type 500
	 * with any status other than 8 is only marked read. Type 2000 with any status other than 8 is
	 * marked read and queues feedback 8.
	 */
	class MessageUpdateTask implements Runnable
	{
		MsgInfo message;

		public MessageUpdateTask( MsgInfo msgInfo )
		{
			message = msgInfo;
		}

		@Override
		public void run()
		{
			 if ( 0 == message.getMsgType() && 1 == message.getIsSend() )
                {
                    if ( 6 == message.getStatus() )
                    {
                        if ( 0 != AppContext.getInstance().getAccount().getMsgStorage().setMessageReadIfUnread( message.getLocalId() ) )
                        {
                            messageHandler.enqueueFeedback( message.getTalkerId(), 8, message.getSrvId() );
                        }
                    }
                }

                if ( 500 == message.getMsgType() && 1 == message.getIsSend() )
                {
                    if ( 8 != message.getStatus() )
                    {
                        AppContext.getInstance().getAccount().getMsgStorage().setMessageRead( message.getLocalId() );
                    }
                }

                if ( 2000 == message.getMsgType() && 8 != message.getStatus() && 1 == message.getIsSend() )
                {
                    AppContext.getInstance().getAccount().getMsgStorage().setMessageRead( message.getLocalId() );
                    messageHandler.enqueueFeedback( message.getTalkerId(), 8, message.getSrvId() );
                }
		}
	}

	/**
	 * Registration order gives ids 0 to 12; the same item class serves both 500 keys.
	 */
	void initHolders()
	{
		holderMap.put( registerViewType( 0, 0 ), new TextItemHolders.TextSendAdapter() );
		holderMap.put( registerViewType( 0, 1 ), new TextItemHolders.TextRecvAdapter() );
		holderMap.put( registerViewType( 1, 0 ), new ImageItemHolders.PicSendAdapter() );
		holderMap.put( registerViewType( 1, 1 ), new ImageItemHolders.PicRecvAdapter() );
		holderMap.put( registerViewType( 500, 1 ), new VoiceItemHolders.ScreenshotAdapter() );
		holderMap.put( registerViewType( 500, 0 ), new VoiceItemHolders.ScreenshotAdapter() );
		holderMap.put( registerViewType( 300, 1 ), new UnsupportedMsgItem.UnsupportedMsgAdapter() );
		holderMap.put( registerViewType( -1, 10001 ), new SystemItemHolders.BlankLineItem() );
		holderMap.put( registerViewType( 700, 1 ), new VideoMsgItem.VideoRecvAdapter());
		holderMap.put( registerViewType( 700, 0 ), new VideoMsgItem.VideoSendAdapter() );

		holderMap.put( registerViewType( 2000, 1), new VoipMsgItem.VoipRecvAdapter());
		holderMap.put( registerViewType( 2000, 0), new VoipMsgItem.VoipSendAdapter());
		holderMap.put( registerViewType( 5000, 0 ), new TimeItemHolders.CustomerPicItem() );
	}

	/**
	 * The new id is the map size before insertion, so ids stay dense only while keys are distinct;
	 * a repeated key would leave the size unchanged, and the next registration would get the same
	 * id.
	 */
	int registerViewType( int type, int isSend )
	{
		int id = typeIdMap.size();
		typeIdMap.put( buildTypeKey( type, isSend ), id );
		return id;
	}

	/**
	 * The message type fills the upper 32 bits and isSend is added below, so (500, 1) becomes 500
	 * × 2^32 + 1; the -1 header type gives a negative key that still differs from every other key.
	 */
	long buildTypeKey( int msgType, int isSend )
	{
		return ( ( (long)msgType ) << 32 ) + isSend;
	}

	/**
	 * Handles only events 0 and 2. The 0x10000 flag bit forces a reload without looking the
	 * message up. Otherwise the message is loaded by key, and the list reloads only when the
	 * message belongs to this conversation and has one of the listed types.
	 */
	@Override
	public void onEvent( int event, long key, int flag )
	{
		if ( ( 0 == event ) || ( 2 == event ) )
        {
            if ( ( 0x10000 & flag ) != 0 )
            {
                refreshCursor();
            }
            else
            {
                MsgInfo msg = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo( key );

                if ( ( null != msg ) && talkerId.equals( msg.getTalkerId() ) && ( ( 0 == msg.getMsgType() )
                                                                                  || ( 1 == msg.getMsgType() )
                                                                                  || ( 500 == msg.getMsgType() )
                                                                                  || ( 700 == msg.getMsgType() )
                                                                                  || ( 2000 == msg.getMsgType() )
                                                                                  || ( 300 == msg.getMsgType() ) ) )
                {
                    refreshCursor();
                }
            }
        }
	}
}
