/*
 * Debounces text edits: each change cancels the pending timer, and each completed change starts a
 * new one. The callback runs on the main thread only after delay milliseconds pass with no further
 * edit.
 */
package com.quarolin.buyer.picture.listener;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;
import java.util.TimerTask;

/**
 * TextWatcher with additional delay between 2 key strokes
 */
public class DelayedTextWatcher implements TextWatcher{

	private OnTextChanged onTextChanged;
	private Timer timer;
	/**
	 * Delay in milliseconds between the last edit and the callback.
	 */
	private int delay = 500;//default

	public DelayedTextWatcher(OnTextChanged cb){
		this.onTextChanged = cb;
	}

	public DelayedTextWatcher(OnTextChanged cb,int delay){
		this.delay = delay;
		this.onTextChanged = cb;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Cancelling here means only the timer from the last edit in a burst fires. For example,
		// edits at 0 ms and 300 ms with a 500 ms delay produce one callback at about 800 ms.
		if(timer != null)
			timer.cancel();
	}

	@Override
	public void afterTextChanged(final Editable s) {		
		this.timer = new Timer();
		this.timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				// TimerTask runs on the Timer's background thread, so the callback is posted to
				// the main looper where it may touch views.
				new Handler(Looper.getMainLooper()).post(new Runnable() {					
					@Override
					public void run() {
						onTextChanged.onTextChanged(s);						
					}
				});				
			}
		}, delay);
	}
	
	public interface OnTextChanged{
		public void onTextChanged(Editable e);
	}
}
