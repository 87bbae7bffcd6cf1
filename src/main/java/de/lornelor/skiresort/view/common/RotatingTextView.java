package de.lornelor.skiresort.view.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TextView that cycles through several texts. Each rotationtimer broadcast advances it one step
 * with a fade out and fade in.
 */
public class RotatingTextView extends TextView
{
	static String TAG=RotatingTextView.class.getSimpleName();
	
	/**
	 * Shared by all instances and created lazily the first time a view gets more than one text.
	 */
	private static Animation fadeOut=null;
	private static Animation fadeIn=null;
	private static long animDuration=800;
	private static IntentFilter filter= new IntentFilter("de.lornelor.skiresort.rotationtimer");
	
	private BroadcastReceiver mReceiver;
	
	private boolean registered =false;

	List<String> mTexts;
	
	int currentlyShownTextIndex=0;

	public RotatingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public RotatingTextView(Context context)
	{
		this(context, null);
	}

	public RotatingTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.style.infoValue);
	}

	/**
	 * If a list with more than one element is given, the shown text rotates on every rotation timer broadcast.
	 * If the texts list only contains one text, it is used as the statically shown text and the receiver
	 * is unregistered. If texts is null or empty, nothing is shown.  
	 * @param texts
	 */
	public void setTexts(List<String> texts)
	{
		mTexts = texts;
		if (texts!=null && texts.size()>0)
		{
			if (texts.size()==1)
			{
				stop();
				super.setText(texts.get(0));
			}
			else
			{
				super.setText(texts.get(0));
				
				if (fadeOut==null)
				{
					fadeOut = AnimationUtils.loadAnimation(SkiresortApplication.getAppContext(), android.R.anim.fade_out);
					fadeOut.setDuration(animDuration);
				}
				if (fadeIn==null)
				{
					fadeIn = AnimationUtils.loadAnimation(SkiresortApplication.getAppContext(), android.R.anim.fade_in);
					fadeIn.setDuration(animDuration);
				}
				
				currentlyShownTextIndex=0;
				// One receiver per view. Later setTexts calls only swap mTexts and reset the
				// index, because the receiver reads mTexts when a broadcast arrives.
				if (mReceiver==null)
				{
					mReceiver = new BroadcastReceiver()
					{
						@Override
						public void onReceive(Context context, Intent intent)
						{
							currentlyShownTextIndex++;
							// Wraps around: with 3 texts the index runs 0, 1, 2, 0.
							currentlyShownTextIndex = currentlyShownTextIndex % mTexts.size();
				    		
				    		// fade out the current text on the UI thread
				    		Handler handler = new Handler(Looper.getMainLooper());
				    		handler.post(new Runnable()
				    		{
				    			@Override
				    			public void run()
				    			{
				    		        startAnimation(fadeOut);
				    		        setVisibility(View.INVISIBLE);
				    			}
				    		});

				    		// show the next text once the fade out is done
				    		final Timer t = new Timer();
							// Delayed by animDuration, the length of the fade out, so the text
							// changes while the view is invisible. The task's run ends the timer's
							// thread.
							t.schedule(new TimerTask()
							{
								@Override
								public void run()
								{
									t.cancel();
				    		        Handler handler = new Handler(Looper.getMainLooper());
				    			    handler.post(new Runnable()
				    			    {

										@Override
										public void run()
										{
							    		    // mTexts may have changed during the delay, so the
							    		    // index is wrapped again against the current size. Texts
							    		    // cleared to null or empty leave the text setTexts set.
							    		    if (mTexts == null || mTexts.size() < 2)  stop();
							    		    if (mTexts != null && mTexts.size() > 0)
							    		    {
							    		    	currentlyShownTextIndex = currentlyShownTextIndex % mTexts.size();
							    		    	setText(mTexts.get(currentlyShownTextIndex));
							    		    }
											
							    		    startAnimation(fadeIn);
							    		    setVisibility(View.VISIBLE);
										}
				    			    });
								}
							}, animDuration);
						}
					};
					getContext().registerReceiver(mReceiver, filter);
					registered = true;
				}

			}
		}
		else
		{
			super.setText(null);
			stop();
		}
	}

	private void unregister()
	{
		// The flag prevents a second unregister call. An IllegalArgumentException from a receiver
		// that is already gone is ignored.
		if (registered)
		{
			if (mReceiver!=null)
			{
				try
				{
					getContext().unregisterReceiver(mReceiver);
					registered = false;
				}
				catch (IllegalArgumentException e)
				{
					// already unregistered
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		stop();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		
		// Broadcasts are received only while the view is visible; becoming visible registers
		// again, as long as there are texts to rotate.
		if (visibility == View.INVISIBLE)
		{
			unregister();
		}
		else if (visibility == View.VISIBLE)
		{
			if (!registered && mTexts != null && mTexts.size() > 1)
			{
				getContext().registerReceiver(mReceiver, filter);
				registered=true;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		stop();
	}
	
	public void stop()
	{
		unregister();
	}
}
