/*
 * An activity that shows several screens in one window by swapping its content view, and records
 * each screen's code on a stack so that Back and onResume can rebuild an earlier screen.
 * setupScreen is the hub: it first releases the player and all pending handler tasks, then pushes
 * the code and builds that screen's layout and listeners. Tapping a show starts a background
 * thread that parses the show's feed into a static list of audios, while the main thread polls
 * every 100 ms through the shared handler until a volatile flag is set. Picking an audio stores
 * its URL and opens the play screen, where the play button prepares a MediaPlayer asynchronously
 * and onPrepared starts a one-second task that updates the title, seek bar and rewind button. The
 * language, time and map searches each fill a static results list before opening the results
 * screen.
 */
package com.landavia.awr;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;

import org.developerworks.android.AndroidSaxFeedParser;
import org.developerworks.android.Message;

public class AWRscreen extends FragmentActivity 
					   implements MediaPlayer.OnPreparedListener , MediaPlayer.OnErrorListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Screen codes passed to setupScreen and kept on the state stack. They are used as switch
	 * cases and serialized with the stack, so each value must be distinct.
	 */
	public static final int NOWPLAYING = 0;
	public static final int SEARCHTYPE = 1;
	public static final int NEWS 	= 2;
	
	public static final int SEARCHLANGUAGE = 3;
	public static final int SEARCHMAP	 = 4;
	public static final int RESULTS	 = 5;
	
	public static final int RSSVIEW	 = 6;
	public static final int DOWNLOADVIEW = 7;
		
	public static final int PLAYSHOWVIEW	= 8;
	public static final int AVAILABLEAUDIOS = 9; 

	
	ImageView mapImage;
	ImageView colorImage;
	
	private boolean newsPressedLast = false;
	
	/**
	 * These four measurements are taken in the map button handler just before the map screen is
	 * built. startSearchMap reads buttonSize and titleBarHeight to set its vertical scroll limits,
	 * and setupScreen never resets them.
	 */
	public int buttonSize = 0;
	int StatusBarHeight = 0;
	int contentViewTop = 0;
	int titleBarHeight = 0;
	
	/**
	 * The top of the stack is the screen currently shown, because setupScreen pushes every code it
	 * builds. onResume and onBackPressed pop it and rebuild it, and setupScreen pushes it again.
	 */
	private Stack<Integer> state = new Stack<Integer>();
	
    /**
     * Filled by findLanguage, onTimeSet and a map tap, then read by the RESULTS case. Being
     * static, it outlives a recreated activity.
     */
    public static List<RadioShow> resultsForList = null;
    /**
     * Set by playShow. setupScreen clears it for every screen except PLAYSHOWVIEW, so the play
     * button has a URL only while the play screen is shown.
     */
    private String urlActiveAudioForPlay = null;
    /**
     * Rebuilt by the loader thread in listAvailableAudios and read when the AVAILABLEAUDIOS screen
     * is built.
     */
    public static List<AWRAudio> availableAudios = null;
    
    ListViewCustomAdapter newsAdapter = null;
    ListViewRadioShowAdapter nowPlayingAdapter = null;
    ListViewRadioShowAdapter comingSoonAdapter = null;
    ListViewRadioShowAdapter resultsAdapter = null;
    ListViewLanguageAdapter languageAdapter = null;
    ListViewAWRAudioAdapter awraudioAdapter = null;

    static Bitmap mapBitmap;
    static Bitmap colourMapBitmap;
    /**
     * Base for feed addresses: listAvailableAudios appends the show's file location, and
     * DOWNLOADVIEW appends downloadLink plus a format query.
     */
    private static final String downloadprefix = "https://podcasts.awr.org/xml/";
    /**
     * Number of one-second ticks after a seek during which the update task estimates the position
     * from the seek bar instead of copying the player's position into it.
     */
    private static final int MAXSECONDSUNTILUPDATE = 5;
    
    /**
     * Both form the play screen title. The loader thread sets the language from the chosen show,
     * and a tap on an audio sets the time from its publication date.
     */
    public static String availableLanguage = null;
    public static String availableTime = null;

    //This variable is used to indicate what message should be displayed
    private static Message currentNews = null;
    
    //This variable is used to indicate what download link should be downloaded
    private static String downloadLink = null;
    
    private MediaPlayer mediaPlayer = null;
    /**
     * Shared by the playback update task and the feed polling runnables, so releaseResources can
     * cancel both with a single removeCallbacksAndMessages call.
     */
    private Handler playingHandler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity skips this step. onRestoreInstanceState brings back the stack, and
        // onResume rebuilds the screen on top of it.
        if(savedInstanceState == null)
        {
        	setupScreen(NOWPLAYING);
        }
        
        // While Splashscreen.firstTime is true, a dialog that cannot be cancelled is shown over
        // the first screen; its single button only closes it.
        if(Splashscreen.firstTime)
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(getString(R.string.firstTime))
        	       .setCancelable(false)
        	       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	           @Override
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	       });
        	AlertDialog alert = builder.create(); 	
        	alert.show();
        }
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// onPause stopped the wait for a loading feed, and setupScreen below drops it, so the
    	// feed is loaded again.
    	RadioShow pendingShow = loadingShow;
    	// Popping and rebuilding leaves the stack unchanged, because setupScreen pushes the code
    	// again. For example, [0, 1, 3] pops 3 and setupScreen(3) restores [0, 1, 3].
    	if(state == null || state.size() == 0)
    	{
    		setupScreen(NOWPLAYING);
    	}else{
    		setupScreen(state.pop());
    	}
    	// Restarts both the loader thread and the polling for the same show, because setupScreen
    	// has just cleared loadingShow and all handler tasks.
    	if(pendingShow != null){
    		listAvailableAudios(pendingShow);
    	}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Stops playback and the update task when the activity leaves the foreground. The static
    	// lists are kept, so that onResume can rebuild the top screen from them.
    	releaseResources();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	// Stack is Serializable, so the whole screen history survives recreation. The URL is saved
    	// as well, so a rebuilt play screen can still start playback.
    	savedInstanceState.putSerializable("State", state);
    	savedInstanceState.putString("URL", urlActiveAudioForPlay);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	// The unchecked cast matches the Stack stored in onSaveInstanceState. This runs before
    	// onResume, which then rebuilds the restored top screen.
    	state = (Stack<Integer>)savedInstanceState.getSerializable("State");
    	urlActiveAudioForPlay = savedInstanceState.getString("URL");
    }

    @Override
    public void onBackPressed() {
        // The first pop removes the current screen. If that screen was NOWPLAYING, or the stack
        // was already empty (the || skips the pop then), the activity finishes. Otherwise a second
        // pop takes the previous screen, which setupScreen pushes back. For example, [0, 1, 3]
        // pops 3, then pops 1, and setupScreen(1) leaves [0, 1].
        if(state.isEmpty() || state.pop() == NOWPLAYING) {
        	state.clear();
        	this.finish();
        }else{
        	setupScreen(state.pop());
        }
    }
    
	/**
	 * Formats milliseconds as two-digit minutes and seconds. Minutes are not wrapped into hours:
	 * 3725000 ms gives 3725 s, then 62 min and 5 s, which prints "62:05". Only values below 10 get
	 * a leading zero, so 100 or more minutes print three digits.
	 */
	private String getMinutesAndSecondsFromMilliSec(int milisec)
	{
	    int secs = milisec/1000;
	    int mins = secs / 60;
	    secs -= mins * 60;
	    
	    String outMinString = Integer.toString(mins);
	    String outSecString = Integer.toString(secs);
	    
	    if(outMinString.length() == 1){
	    	outMinString = "0" + outMinString;
	    }
	    
	    if(outSecString.length() == 1){
	    	outSecString = "0" + outSecString;
	    }
	    
	    return outMinString + ":" + outSecString;
	}
    
    /**
     * Each navigation handler simply rebuilds the screen through setupScreen, which also stops any
     * playback.
     */
    public void nowPlayingClicked(View v)
    {
    	setupScreen(NOWPLAYING);
    }
    
    public void searchClicked(View v)
    {
    	setupScreen(SEARCHTYPE);
    }
    
    public void newsClicked(View v)
    {
    	setupScreen(NEWS);
    }

    public void playClicked(View v)
    {
    	// A tap while preparing is ignored. audioLoading is cleared in onPrepared, onError and
    	// releaseResources.
    	if(audioLoading == true){
    		//Do nothing if audio is loading
    		return;
    	}
    	// Frees any earlier player and stops the update task before a new player is created, so
    	// only one player is alive at a time.
    	releaseResources();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        
        // Any failure in setDataSource goes through onError, which resets to the now-playing
        // screen and shows a toast. The return skips the prepare step.
        try {        	
            mediaPlayer.setDataSource(urlActiveAudioForPlay);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        // prepareAsync returns at once. onPrepared or onError runs later on this same main thread,
        // so audioLoading is already true before either listener can clear it.
        mediaPlayer.prepareAsync();
        audioLoading = true;
        
        setTitle(availableLanguage + " : " + availableTime);
        ((Button) findViewById(R.id.stop)).setText(R.string.loading);
        ((Button) findViewById(R.id.play)).setText(R.string.audio);
        
        // The progress bar is looked up in the current layout and shown only if it is present.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        if(progressBar != null){
        	progressBar.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Toggles between pause and resume based on the button's current text. If it shows the
     * "continue" string, playback resumes and the button shows "stop"; otherwise playback pauses.
     * The tap is ignored while preparing or when there is no player.
     */
    public void stopClicked(View v)
    {
    	if(audioLoading == true){
    		//Do nothing if audio is loading
    		return;
    	}
    	
    	if (mediaPlayer != null) {
    		final Button b  = (Button)v;
    		//Audio has been paused
    		if(b.getText().equals(getString(R.string.cont))){
    			mediaPlayer.start();
    			b.setText(R.string.stop);    			
    		}else{
    			mediaPlayer.pause();
    			b.setText(R.string.cont);    			
    		}
    	}	
    }
    
    /**
     * True from prepareAsync until onPrepared, onError or releaseResources. While it is set, taps
     * on play and stop do nothing.
     */
    private boolean audioLoading = false;
    
    @Override
    public void onPrepared(MediaPlayer mp) {
    	audioLoading = false;
    	// Playback starts here. removeCallbacks comes before the new post so that only one update
    	// chain is ever running.
    	mediaPlayer.start();
    	playingHandler.removeCallbacks(task);
    	playingHandler.postDelayed(task, 1000);
    	
    	((Button) findViewById(R.id.stop)).setText(R.string.stop);
        ((Button) findViewById(R.id.play)).setText(R.string.play);        
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // The maximum is the duration in milliseconds, so seek bar progress and player positions
        // share one unit.
        seekBar.setMax(mediaPlayer.getDuration());
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        if(progressBar != null){
        	progressBar.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Also called directly from playClicked when setDataSource fails. setupScreen releases the
     * player. Returning true marks the error as handled, so MediaPlayer does not go on to call a
     * completion listener.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int percent, int extra){
		//Updating view to its original state
    	this.setupScreen(NOWPLAYING);
		
		//Reseting flags
		this.audioLoading = false;
		
		//Making user aware what went wrong...
		Toast.makeText(getApplicationContext(), getString(R.string.audio_error), Toast.LENGTH_LONG).show();
		
		// This lookup runs after setupScreen, so it finds the progress bar of the freshly built
		// now-playing layout.
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		if(progressBar != null){
        	progressBar.setVisibility(View.INVISIBLE);
        }
		
		return true;
    }
    
    /**
     * Runs once a second on the main thread. With no seek pending, the title shows the player's
     * position. After a seek, it shows the seek bar progress plus the seconds elapsed since the
     * seek. For example, after a seek to 60000 ms the countdown is 5: the first tick shows 01:00
     * and drops the count to 4, the next shows 01:01, and so on until the count reaches 0.
     */
    private Runnable task = new Runnable()
	{
		@Override
		public void run() {
			
			if(secondsUntilUpdate == 0){
				String current = getMinutesAndSecondsFromMilliSec(mediaPlayer.getCurrentPosition());
			   	String total = getMinutesAndSecondsFromMilliSec(mediaPlayer.getDuration());
			   	setTitle(availableLanguage + " : " + availableTime + " (" + current + "/" + total + ")");
			}else{
				SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
				if(seekBar != null){
				   	int newProgress = seekBar.getProgress() + ((MAXSECONDSUNTILUPDATE - secondsUntilUpdate)*1000);
				   	String current = getMinutesAndSecondsFromMilliSec(newProgress);
				   	String total = getMinutesAndSecondsFromMilliSec(mediaPlayer.getDuration());
				   	setTitle(availableLanguage + " : " + availableTime + " (" + current + "/" + total + ")");
				}
			}
			
			// The rewind button shows only after more than ten whole seconds. For example, 10999
			// ms gives 10 and the button stays hidden, while 11000 gives 11 and it appears.
			int seconds = mediaPlayer.getCurrentPosition() / 1000;
			
			if(seconds > 10){
				((Button) findViewById(R.id.button10s)).setVisibility(View.VISIBLE);
			}else{
				((Button) findViewById(R.id.button10s)).setVisibility(View.INVISIBLE);
			}
							
			// The task reposts itself before touching the seek bar. The chain ends only when
			// releaseResources or onPrepared removes it.
			playingHandler.postDelayed(this, 1000); 
			
			SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
			if(seekBar != null){
				// The seek bar is resynced to the player only once the countdown has reached 0.
				// The countdown itself drops only while the seek bar exists.
				if(secondsUntilUpdate == 0){
					seekBar.setProgress(mediaPlayer.getCurrentPosition());
				}else{
					secondsUntilUpdate--;
				}
			}
		}
		
	};
	
	/**
	 * Set to MAXSECONDSUNTILUPDATE when a drag ends, then counted down by the update task.
	 */
	private int secondsUntilUpdate = 0;
	/**
	 * onProgressChanged ignores fromUser. It refreshes the title both while dragging and whenever
	 * the update task sets the progress. Releasing the thumb seeks the player and starts the
	 * countdown, so the task leaves the bar alone for the next five ticks.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			String currentPosition = getMinutesAndSecondsFromMilliSec(seekBar.getProgress());
		   	String total = getMinutesAndSecondsFromMilliSec(mediaPlayer.getDuration());
		   	setTitle(availableLanguage + " : " + availableTime + " (" + currentPosition + "/" + total + ")");
		   	mediaPlayer.seekTo(seekBar.getProgress());
		   	secondsUntilUpdate = MAXSECONDSUNTILUPDATE;
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		   	String currentPosition = getMinutesAndSecondsFromMilliSec(progress);
		   	String total = getMinutesAndSecondsFromMilliSec(mediaPlayer.getDuration());
		   	setTitle(availableLanguage + " : " + availableTime + " (" + currentPosition + "/" + total + ")");
		}
	};
	
	/**
	 * Seeks back 10000 ms from the current position; for example, 25000 becomes 15000. The button
	 * for this is visible only past ten seconds of playback.
	 */
	public void tensecondClicked(View v)
	{
		if(mediaPlayer != null){
			int rewindTime = 10000;		
		
			int newPosition = mediaPlayer.getCurrentPosition() - rewindTime;
		
			mediaPlayer.seekTo(newPosition);
		}
	}
    
    /**
     * Runs on every screen change, on pause and before each new playback. It frees the player,
     * drops every pending handler task (both the update task and the feed polling), hides the
     * rewind button and detaches the seek bar listener. The listener is detached because its
     * callbacks read the player's duration, and the player is now gone. Finally it clears the
     * loading flags.
     */
    private void releaseResources()
    {
    	if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		// Stops the update task and any wait for a loading feed.
		if(playingHandler != null){
			playingHandler.removeCallbacksAndMessages(null);
		}
		
		Button button10s = (Button) findViewById(R.id.button10s);
		if(button10s != null){
			button10s.setVisibility(View.INVISIBLE);
		}
		
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
		if(seekBar != null){
			seekBar.setOnSeekBarChangeListener(null);
		}
		
		this.loadingAudioFileError = null;
		this.finishLoadingAudioFile = false;
		this.audioLoading = false;
    }
    
	/**
	 * Builds one screen. Resources are released first, so no task or player from the previous
	 * screen is left touching views that setContentView is about to replace.
	 */
	private void setupScreen(int activeScreen)
    {
    	releaseResources();
    	// A feed still loading is dropped.
    	loadingShow = null;
    	
    	if(activeScreen != AWRscreen.PLAYSHOWVIEW)
    	{
    		//Reset this variable if we are not going to play show
    		urlActiveAudioForPlay = null;
    	}
    	
    	// Every call pushes its code, including the NEWS call that only opens a browser.
    	state.add(activeScreen);
    	    	    	    	    	    	   
        switch(activeScreen)
        {
	        case NOWPLAYING:
	        	setContentView(R.layout.nowplaying_screenlayout);  
	        	setTitle(R.string.nowplaying);
	        	               	        	
	        	ListView nowPlayingListView = (ListView) findViewById(R.id.listViewPlaying);
	        	List<RadioShow> shows = new ArrayList<RadioShow>();
	        	
	        	
	        	// The list holds the time-adjusted shows playing now, then a RadioShow used as a
	        	// header whose start time holds the "coming up" label, then the time-adjusted
	        	// upcoming shows.
	        	List<RadioShow> nowPlaying = RadioShows.getTimeAdjustedShows(RadioShows.getNowPlaying());
	        	shows.addAll(nowPlaying);
	        	
	        	RadioShow comingUpRadioShowHeader = new RadioShow();
	        	comingUpRadioShowHeader.setStart_time(getString(R.string.comingup));
	        	shows.add(comingUpRadioShowHeader);
	        	
	        	
	        	List<RadioShow> comingSoon = RadioShows.getTimeAdjustedShows(RadioShows.getComingSoon());
	        	shows.addAll(comingSoon);
	        	
	        	nowPlayingAdapter = new ListViewRadioShowAdapter(this, shows);
	        	nowPlayingListView.setAdapter(nowPlayingAdapter);
	        	
	        	if(nowPlayingListView != null){
	        		nowPlayingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        			@Override
	        			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	        			{
	        				// The local downloadLink here hides the static field. Only items whose
	        				// file location is not "" start a feed load.
	        				String downloadLink = ((RadioShow)parent.getItemAtPosition(pos)).getFilenameLocation();
	        	    		if(!"".equals(downloadLink))
	        	    		{
	        	    			listAvailableAudios((RadioShow)parent.getItemAtPosition(pos));
	        	    		}	
	                	}
	        		});
	        	}
	        	
	            break;
	        // The three buttons lead to the language screen, a time picker fragment and the map.
	        // The fragment is handed this activity, and the chosen time comes back through
	        // onTimeSet.
	        case SEARCHTYPE:
	        	setContentView(R.layout.searchtype_screenlayout);
	        	setTitle(R.string.search);
	        	
	        	((Button) findViewById(R.id.buttonSearchLanguage)).setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setupScreen(SEARCHLANGUAGE);
                    }
                });
	        	
	        	((Button) findViewById(R.id.buttonSearchTime)).setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	TimePickerFragment newFragment = new TimePickerFragment();
                    	
                    	newFragment.setAWRscreen(AWRscreen.this);
                        newFragment.show(getSupportFragmentManager(), "timePicker");
                    }
                });
	        
	        	((Button) findViewById(R.id.buttonSearchMap)).setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	//Get the height of the button top navigation
        				View buttontablelayout = findViewById(R.id.buttonTableLayout);
        				// These are measured before switching screens, while the button layout is
        				// on screen. The title bar height is the content view's top minus the
        				// visible frame's top; for example, a top of 75 and a status bar of 25
        				// give 50.
        				buttonSize = buttontablelayout.getHeight();
        				
        				//Get the height of the status bar
        				Rect rectangle= new Rect();
        				Window window= AWRscreen.this.getWindow();
        				window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        				StatusBarHeight = rectangle.top;
        				
        				//Get the height of the titlebar
        				contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop(); 
        				titleBarHeight = contentViewTop - StatusBarHeight;
                    	setupScreen(SEARCHMAP);
                    }
                });
	        	break;
	        case SEARCHLANGUAGE:
	        	setContentView(R.layout.language_screenlayout);
	        	setTitle(R.string.searchlanguage);
	        	
	        	AutoCompleteTextView languageSearch = (AutoCompleteTextView) findViewById(R.id.autocomplete_country);
	        	// With a threshold of 1, suggestions appear after the first character typed. Both
	        	// the list and the suggestions lead to findLanguage.
	        	languageSearch.setThreshold(1);
	        	
	        	// The autocomplete gets an array copy of the languages, while the list adapter
	        	// receives the collection itself.
	        	String[] languages = RadioShows.languages.toArray(new String[RadioShows.languages.size()]);

	        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.language_list_row, languages);
	        	languageSearch.setAdapter(adapter);
	        		        	
	        	ListView languageListView = (ListView) findViewById(R.id.listViewLanguages);
	        	
	        	languageAdapter = new ListViewLanguageAdapter(this, RadioShows.languages);
	        	languageListView.setAdapter(languageAdapter);
	        	
	        	//list view
	        	languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        		@Override
	        		public void onItemClick(AdapterView<?> a, View v, int pos, long id) 
	        		{
	                    String itemValue = languageAdapter.getItem(pos);
	                    
	        			findLanguage(itemValue);
	        		}
	        	});
	        	
	        	// Define the on-click listener for the list items text view
	        	languageSearch.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        		@Override
	        		public void onItemClick(AdapterView<?> a, View v, int pos, long id) 
	        		{
	                    // Code for autocomplete edittext.
	        			String itemValue = (String) a.getItemAtPosition(pos);
	                    
	        			findLanguage(itemValue);
	        		}
	            });
	        	break;
	        case NEWS:
	        	//First press opens the news page in the browser
	        	if(!newsPressedLast){
	        		newsPressedLast = true;
	        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://awr.org/about/news/"));
	        		startActivity(browserIntent);
	        		break;
	        	}
	        	
	        	newsPressedLast = false;
	        	setContentView(R.layout.news_screenlayout);
	        	setTitle(R.string.news);
	        	
	        	ListView newsListView = (ListView) findViewById(R.id.listViewNews);	

	        	// With no loaded news, the list holds one placeholder message with a null date. No
	        	// click listener is attached in that case, so tapping it does nothing.
	        	if(Splashscreen.newsMessages != null){
	        		newsAdapter = new ListViewCustomAdapter(this, Splashscreen.newsMessages);
	        	}else{
	        		List<Message> noNews = new ArrayList<Message>();
	        		Message notLoaded = new Message();
	        		notLoaded.setTitle("Sorry, news not loaded");
	        		notLoaded.setDate(null);
	        		noNews.add(notLoaded);
	        		newsAdapter = new ListViewCustomAdapter(this, noNews);
	        	}
	        	newsListView.setAdapter(newsAdapter);
	        		        	
	        	//list view click
	        	if(Splashscreen.newsMessages != null){
	        		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        			@Override
	        			public void onItemClick(AdapterView<?> a, View v, int pos, long id) 
	        			{	        				
	        				// Stored in the static field that the RSSVIEW case reads for its date,
	        				// title and HTML body.
	        				currentNews = newsAdapter.getItem(pos);

	        				setupScreen(RSSVIEW);
	        			}
	        		});
	        	}
	        	break;
	        case SEARCHMAP:
	        	setContentView(R.layout.map_screenlayout);
	        	setTitle(R.string.searchmap);
	        	startSearchMap();
	        	break;
	        // Shows resultsForList, which every caller fills just before asking for this screen.
	        case RESULTS:   
	        	setContentView(R.layout.result_screenlayout);
	        	setTitle(R.string.results);
	        	
	        	ListView resultListView = (ListView) findViewById(R.id.listViewResults);
	        	
	        	resultsAdapter = new ListViewRadioShowAdapter(this, RadioShows.getTimeAdjustedShows(resultsForList));
	        	resultListView.setAdapter(resultsAdapter);
	        	
	        	if(resultListView != null){
	        		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        			@Override
	        			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	        			{
	        				listAvailableAudios((RadioShow)parent.getItemAtPosition(pos));
	                	}
	        		});
	        	}
	        	
	        	break;
	        case RSSVIEW:
	        	setContentView(R.layout.rssreader_screenlayout);
	            // The message date becomes the title. The description is loaded as HTML with a
	            // base URL, so relative links inside it resolve against that site.
	            setTitle(currentNews.getDate());
	            
	            ((TextView) findViewById(R.id.textViewTitle)).setText(currentNews.getTitle());
	            ((WebView) findViewById(R.id.rssWebView)).loadDataWithBaseURL("http://www.awr.org/", currentNews.getDescription(), "text/html", "utf-8", null);
	            
	        	break;
	        case DOWNLOADVIEW:
	        	// Reuses the news reader layout and loads the feed page built from the prefix and
	        	// downloadLink.
	        	setContentView(R.layout.rssreader_screenlayout);
	            setTitle(R.string.play);
	            
	            ((WebView) findViewById(R.id.rssWebView)).loadUrl(downloadprefix+downloadLink+"?fmt=rss");
	        	
	        	break;
	        // Tapping an audio records its publication date as availableTime, then opens the play
	        // screen with its URL.
	        case AVAILABLEAUDIOS:	        	
	        	setContentView(R.layout.result_screenlayout);
	        	setTitle(availableLanguage);
	        	
	        	ListView audioListView = (ListView) findViewById(R.id.listViewResults);
	        	
	        	awraudioAdapter = new ListViewAWRAudioAdapter(this, availableAudios);
	        	audioListView.setAdapter(awraudioAdapter);
	        	
	        	if(audioListView != null){
	        		audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        			@Override
	        			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	        			{
	        				AWRAudio tempAudio = (AWRAudio)parent.getItemAtPosition(pos);
	        				String playLink = tempAudio.getURL();
	        				availableTime = tempAudio.getPubdate_String();
	        				playShow(playLink);
	                	}
	        		});
	        	}

	        	break;
	        // Only the layout and title are set here. Playback waits for the play button, which
	        // uses the URL kept by the check near the top of this method.
	        case PLAYSHOWVIEW:
	        	setContentView(R.layout.playshow_screenlayout);
	        	setTitle(availableLanguage + " : " + availableTime);
	        	
	        	break; 
	        default:
	        	break;
        }
    }
    
    /**
     * Loads the show's feed on a background thread; waitForAvailableAudios
     * polls on the main thread until loading has finished.
     */
    
    //Used for multithreading
    private volatile boolean finishLoadingAudioFile = false;
    /**
     * The loader writes this before setting the finish flag. Both fields are volatile, so once the
     * polling sees the flag, it also sees the error or the full list.
     */
    private volatile Exception loadingAudioFileError = null;
    // The show whose feed is loading. A loader thread of another show leaves the results alone.
    private volatile RadioShow loadingShow = null;
    /**
     * Resets the flags, records which show is loading and shows the progress bar. It then starts
     * the loader thread and begins polling straight away on the main thread.
     */
    private void listAvailableAudios(final RadioShow show)
    {
    	finishLoadingAudioFile = false;
    	this.loadingAudioFileError = null;
    	loadingShow = show;
    	ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		if(progressBar != null){
        	progressBar.setVisibility(View.VISIBLE);
        }
		
		//Load audio file through thread
        Thread getAudio = new Thread(new Runnable() {
			
			@Override
			public void run () {
				
				List<Message> messages = new ArrayList<Message>();
				String feedUrl;
				
				try {
					feedUrl = downloadprefix+show.getFilenameLocation();
					AndroidSaxFeedParser parser = new AndroidSaxFeedParser(feedUrl);
					messages = parser.parse();
					// After the possibly slow parse, the result is dropped if setupScreen cleared
					// loadingShow or another show's load took over in the meantime.
					if(show != loadingShow){
						return;
					}
					//Extract information about file
					availableLanguage = show.getLanguage();
					availableAudios = new ArrayList<AWRAudio>();
					Iterator<Message> iter = messages.iterator();
					while(iter.hasNext()){
						Message tempMessage = iter.next();
						AWRAudio tempAudio = new AWRAudio();
						tempAudio.setTitle(tempMessage.getDescription());
						tempAudio.setPubdate(tempMessage.getDate());
						// Each message's enclosure string is used as the playable URL of its
						// audio.
						tempAudio.setURL(tempMessage.getEnclosure().toString());
						availableAudios.add(tempAudio);
					}
					// Set last, after the list is complete, so the polling never builds the screen
					// from a half-filled list.
					finishLoadingAudioFile = true;
				} catch (Exception e) {
					if(show != loadingShow){
						return;
					}
					//Set parsing error...
					loadingAudioFileError = e;
					finishLoadingAudioFile = true;
				}	
		    }
		});
		
		getAudio.start();
		waitForAvailableAudios();

    }
    
    /**
     * If loading has finished, this hides the progress bar and shows either the audio list or the
     * now-playing screen with an error toast. Otherwise it checks again in 100 ms. A feed that
     * takes 1.5 s therefore needs about 15 checks. Any screen change cancels the polling through
     * releaseResources.
     */
    private void waitForAvailableAudios()
    {
    	if(finishLoadingAudioFile){
    		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
    		if(progressBar != null){
            	progressBar.setVisibility(View.INVISIBLE);
            }
    		if(loadingAudioFileError == null){
    			//No problem with the file
    			this.setupScreen(AWRscreen.AVAILABLEAUDIOS);
    		}else{
    			//There has been a problem with the file, inform the user
    			this.setupScreen(AWRscreen.NOWPLAYING);
    			Toast.makeText(getApplicationContext(), getString(R.string.awrlist_error), Toast.LENGTH_LONG).show();
    		}
        }else{
            //Prepare to run this method again in 100 ms. releaseResources removes it.
            playingHandler.postDelayed(new Runnable(){

                @Override
                public void run(){
                	waitForAvailableAudios();
                }
            }, 100);
        }
    }
    
    private void playShow(String url)
    {
    	urlActiveAudioForPlay = url;
    	setupScreen(AWRscreen.PLAYSHOWVIEW);
    }
	
    private void findLanguage(String language)
    {    	
    	resultsForList = RadioShows.getShowsByLanguage(language);
    	setupScreen(RESULTS);
    }
    
    /**
     * Scales both map bitmaps by the same factor, screen height over map height, so their pixels
     * stay aligned. The colour map uses the visible map's width and height as its source size. For
     * example, a 1000x500 map on an 800x480 screen scales by 0.96 to 960x480.
     */
    private void startSearchMap(){
    	mapImage = (ImageView) findViewById(R.id.mapView);    	  
        colorImage = (ImageView) findViewById(R.id.colorMapView);        
        
        mapBitmap = ((BitmapDrawable)mapImage.getDrawable()).getBitmap();	
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
              
        Matrix m = new Matrix();
        
        //Scale the image to same height as the display
        m.postScale((float)(screenHeight)/((float) mapBitmap.getHeight()), (float)(screenHeight)/((float) mapBitmap.getHeight()));
        
        int mapImageWidth = mapBitmap.getWidth();
        int mapImageHeight = mapBitmap.getHeight();
        
        mapBitmap = Bitmap.createBitmap(mapBitmap, 0, 0, mapImageWidth, mapImageHeight, m, true);
                
        //Set scaled image on view
        mapImage.setImageBitmap(mapBitmap);
        
        colourMapBitmap = ((BitmapDrawable)colorImage.getDrawable()).getBitmap();	
        colourMapBitmap = Bitmap.createBitmap(colourMapBitmap, 0, 0, mapImageWidth, mapImageHeight, m, true);
        
        colorImage.setImageBitmap(colourMapBitmap);

        // The scroll limits keep the scaled map over the screen. Continuing the example, maxx =
        // 480 - 400 = 80 and minx = -80, while maxy = 240 - 240 = 0. miny is then minus the title
        // bar height, and offsety equals the button bar height.
        final int maxx = mapBitmap.getWidth()/2 - screenWidth/2;
        final int minx = -maxx;
        final int maxy = mapBitmap.getHeight()/2 - screenHeight/2;
        final int miny = -maxy - this.titleBarHeight; //Subtract top bar
        final int offsety = maxy + this.buttonSize;

        mapImage.setOnTouchListener(new View.OnTouchListener()
		{
		    // Per-gesture state: the last pointer position, the running scroll totals that are
		    // checked against the limits, and the time of the last touch down.
		    float downX;
			float downY;
			int totalX;
			int totalY;
			int scrollByX;
			int scrollByY;
			private long startClickTime;
			static final int MAX_CLICK_DURATION = 200;
			
			@Override
			public boolean onTouch(View mapView, MotionEvent event)
		    {
		        switch(event.getAction())
		        {
		            case MotionEvent.ACTION_DOWN:
		            	
		            	startClickTime = Calendar.getInstance().getTimeInMillis();
		            	
		                downX = event.getX();
		                downY = event.getY();
		                break;
		            case MotionEvent.ACTION_MOVE:
		                float x = event.getX();
		                float y = event.getY();
		                
		                // Each delta is the pointer's movement since the last event, reversed so
		                // the map follows the finger. A step that would pass a limit is trimmed to
		                // land exactly on it. For example, with totalX at -70, minx at -80 and a
		                // 15 px drag right, the delta is -15 and the total becomes -85. The delta
		                // is then trimmed to -80 - (-70) = -10, and totalX is set to -80.
		                scrollByX = (int)(downX - x);
		                scrollByY = (int)(downY - y);
		                
		                //Scroll to the right
		                if(x > downX){
		                	if(totalX == minx){
		                		scrollByX = 0;
		                	}
		                	if(totalX > minx){
		                    	totalX += scrollByX;
		                	}
		                	if(totalX < minx){
		                		//Stop scrolling
		                		scrollByX = minx-(totalX - scrollByX);
		                		totalX = minx;
		                	}
		                }
		                
		                //Scroll to the left
		                if(x < downX){
		                	if(totalX == maxx){
		                		scrollByX = 0;
		                	}		                	
		                	if(totalX < maxx){
		                    	totalX += scrollByX;
		                	}
		                	if(totalX > maxx){
		                		//Stop scrolling
		                		scrollByX = maxx-(totalX - scrollByX);
		                		totalX = maxx;
		                	}
		                }
		                
		                if(y > downY){
		                	
		                	if(totalY == miny){
		                		scrollByY = 0;
		                	}
		                	if(totalY > miny){
		                		totalY += scrollByY;
		                	}
		                	if(totalY < miny){
		                		//Stop scrolling
		                		scrollByY = miny-(totalY - scrollByY);
		                		totalY = miny;
		                	}
		                }
		                
		                if(y < downY){
		                	
		                	if(totalY == offsety){
		                		scrollByY = 0;
		                	}
		                	
		                	if(totalY < offsety){
		                		totalY += scrollByY;
		                	}
		                	
		                	if(totalY > offsety){
		                		//Stop scrolling
		                		scrollByY = offsety-(totalY - scrollByY);
		                		totalY = offsety;
		                	}
		                }
		                
		                // Both images scroll by the same amount, so a tap on the visible map lines
		                // up with the colour map below it.
		                mapImage.scrollBy(scrollByX, scrollByY);
		                colorImage.scrollBy(scrollByX, scrollByY);
		                
		                // The reference point moves with every event, so each delta covers only
		                // the movement since the previous event.
		                downX = x;
		                downY = y;
		                break;
		            case MotionEvent.ACTION_UP:
		            	long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
		                // Any touch shorter than 200 ms counts as a tap, however far it moved. The
		                // tap point is turned into colour-map coordinates by adding the horizontal
		                // limit or the vertical offset and the current scroll. The red, green and
		                // blue of that pixel are mapped to an area number, and the shows for that
		                // area fill the results.
		                if(clickDuration < MAX_CLICK_DURATION) 
		                {
			                //click event has occurred
			                float x1 = event.getX();
			                float y1 = event.getY();
			                Bitmap colourMap = ((BitmapDrawable)colorImage.getDrawable()).getBitmap();
			                int colour = colourMap.getPixel((int)x1+maxx+mapImage.getScrollX(), (int)y1+Math.abs(miny)+mapImage.getScrollY());
			                int red = Color.red(colour);
			                int green = Color.green(colour);
			                int blue = Color.blue(colour);
		                
			                int ciraf = MapUtility.getArea(red, green, blue);
		                
			                resultsForList = RadioShows.getShowsByCiraf(Integer.toString(ciraf)); 
		                
			                setupScreen(RESULTS);
		                }
		                break;
		        }
		        
		        // Returning true consumes every event, so this view keeps receiving the move and
		        // up events of the gesture.
		        return true;
		    }
		});      
    }
    
	@Override
	public void onTimeSet(TimePicker view, int hour, int minute)
    {
		Calendar sTime = Calendar.getInstance(TimeZone.getDefault());
		sTime.get(Calendar.DAY_OF_WEEK);
		sTime.set(Calendar.HOUR_OF_DAY, hour);
		sTime.set(Calendar.MINUTE, minute);
		
		resultsForList = RadioShows.getPlayingAtTime(sTime);
	    setupScreen(RESULTS);
    }
}
