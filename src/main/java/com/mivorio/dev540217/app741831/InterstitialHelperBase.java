package com.mivorio.dev540217.app741831;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * An abstract base class for Interstitial advertisements. 
 */
public abstract class InterstitialHelperBase {

	/** The Context for use in operations */
	static Context context;
	
	/** Indicates whether the interstitial is ready to show */
	boolean ready = true;
    
    /** Called when the interstitial is hidden */
    protected void onHidden() { }
    

    /** Callback to run when ad fails or completes */
    private Runnable callback;
	
    /** Indicates if we are currently paused */
	static boolean paused;
    
	/** Indicates if we're currently awaiting an item */
	static boolean awaitingItem;
	
    /** The current audio item from the audio service */
	static AudioItem currentItem;

    /** The Receiver for AudioService notifications */
    private static AudioServiceReceiver receiver;
	
	/**
	 * @return the state of the interstitial.
	 */
	protected abstract int getState();
	
	/**
	 * Called to load the interstitial.
	 */
	protected abstract void load();
	
	/**
	 * @return true if loaded, false otherwise.
	 */
	protected abstract boolean isLoaded();
	
	/**
	 * @param context  the current context.
	 * @return true if we can show the ad.
	 */
	protected abstract boolean canShow(Activity context);

	/**
	 * Called to try to show the interstitial.
	 * @param context  the current context.
	 * @return true if it is being shown.
	 */
	protected abstract boolean tryShow(Activity context);
	
	/**
	 * Shows the interstitial, if ready.
	 * @param context  the current context.
	 * @param onDismissed to execute when dismissed
	 * @return true if it is being shown.
	 */
	public final boolean show(Activity context, Runnable onDismissed) {
		// Stored first so that runCallback can fire it now, or later when the ad reports finished
		// or dismissed.
		callback = onDismissed;
		
		// In the BEFORE_SHOW state the callback runs before the ad is attempted, so the caller
		// continues at once.
		if (getState() == AdState.BEFORE_SHOW) {
			runCallback();
			AdManager.onInterstitialClosed();
		}
		boolean loaded = tryShow(context);
		// If nothing was shown, or in the AFTER_SHOW state, the callback runs right after the
		// attempt instead of waiting for a finish or dismiss.
		if (!loaded || getState() == AdState.AFTER_SHOW) {
			runCallback();
			AdManager.onInterstitialClosed();
		}
		return loaded;
	}

    /**
     * Runs the callback for this ad if any.
     */
    private void runCallback() {
    	// Cleared after running, so the callback fires at most once, from whichever of show,
    	// onFinished or onDismissed reaches it first.
    	if (callback != null) {
    		callback.run();
    		callback = null;
    	}
    }
    
    /**
     * Called when the interstitial has finished (full show completed or reported failed.)
     */
    protected final void onFinished() {
		final int state = this.getState();
		// Only ON_FINISH and ON_FINISH_OR_DISMISS wait for this event; AdManager is notified in
		// every state.
		if (state == AdState.ON_FINISH || state == AdState.ON_FINISH_OR_DISMISS) {
			runCallback();
		}
    	AdManager.onInterstitialClosed();
    }
    
    /**
     * Called when the interstitial has been dismissed.
     */
    protected final void onDismissed() {
		// Dismissal releases the callback only for ON_FINISH_OR_DISMISS; an ON_FINISH ad keeps it
		// until onFinished.
		if (getState() == AdState.ON_FINISH_OR_DISMISS) {
			runCallback();
		}
    	AdManager.onInterstitialClosed();
    }


    /**
     * Registers the broadcast receiver to listen to audio service broadcasts.
     * @param context
     */
    static void registerReceiver(Context context) {
    	// The receiver is static, so one registration serves every instance and repeat calls do
    	// nothing.
    	if (receiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	receiver = new AudioServiceReceiver();
	    	AudioCacheService.registerAppReceiver(context, receiver, filter);
    	}
    }
    
	/**
	 * Unregisters the broadcast receiver
	 * @param context
	 */
	static void unregisterReceiver(Context context) {
		if (receiver != null) {
			try {
				// Unregistering a receiver the context does not hold throws
				// IllegalArgumentException. It is logged, and the reference is still cleared so a
				// later register starts fresh.
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			receiver = null;
		}
	}
	
    public static class AudioServiceReceiver extends BroadcastReceiver {
        
        public AudioServiceReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
	        if (intent != null) {
	            final String action = intent.getAction();
	            if ("com.mivorio.dev540217.app741831.broadcast.STATE_CHANGED".equals(action)) {
	        		final String stateString = intent.getStringExtra("com.mivorio.dev540217.app741831.extra.STATE");
	                AudioService.PlaybackState state = AudioService.PlaybackState.forName(stateString);
	                if (state == null) {
	                	return;
	                }
	                switch (state) {
	                case Paused:
	                	// Only the first Paused broadcast after awaitingItem is set records the
	                	// item; later ones are ignored until the flag is set again.
	                	if (InterstitialHelperBase.awaitingItem) {
	                		InterstitialHelperBase.currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev540217.app741831.extra.CURRENT_ITEM");
	                		InterstitialHelperBase.awaitingItem = false;
	                	}
	                	break;
	                default:
	                	break;
	                }
	            }
	    	}
	    }
	}
}
