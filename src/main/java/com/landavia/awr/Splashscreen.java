/*
 * Splash activity that loads news and schedule data on a background thread and opens AWRscreen
 * once both are ready. The worker records first launch with a marker file, fetches the news feed,
 * then loads cached shows, drops ended ones and downloads a fresh schedule when too few remain.
 * Two flags carry completion to the main thread, where startAWR polls them every 100 ms. Returning
 * to this activity asks the user whether to exit.
 */
package com.landavia.awr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.AndroidSaxFeedParser;
import org.developerworks.android.Message;

public class Splashscreen extends Activity {

  private String NEWSFEED = "http://www.broadcaster.example/en/news/feed";
  public static boolean firstTime;
  private static String FIRSTTIMEFILE = "firsttime_file";
  public static List<Message> newsMessages;
  private Boolean newsfeedloaded = false;
  private Boolean radioShowsLoaded = false;
  /**
   * Set before the worker starts, because podcast rows read it as their frequency text during the
   * download.
   */
  public static String podcastString = "";

  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    
    podcastString = this.getString(R.string.podcast);
    
    ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
    progressBar.setMax(10);
    new Thread(new Runnable(){

		@Override
		public void run() {
			FileInputStream fis = null;
			try {
				try{
					fis = openFileInput(FIRSTTIMEFILE);
					// Only whether the marker file exists matters; its content is never read.
					firstTime = false; 
				} catch (FileNotFoundException e){
					firstTime = true; 
				} finally {
					if (fis != null){
						fis.close();
					}
				}
			
			
				if (firstTime){
					// Create new file
					FileOutputStream fos = openFileOutput(FIRSTTIMEFILE, Context.MODE_PRIVATE);
					fos.write(FIRSTTIMEFILE.getBytes());
					fos.close();
				}
				if (newsMessages == null)
					newsMessages = new ArrayList<Message>();
				
				// Only fetch the feed if nothing is loaded yet
				if (newsMessages.size() == 0){
					AndroidSaxFeedParser parser = new AndroidSaxFeedParser(NEWSFEED);
					newsMessages = parser.parse();
				}
				newsfeedloaded = true;
			}catch (Exception e){
				// Any failure in the marker or feed step still marks news as loaded, so the splash
				// does not wait on it forever.
				newsMessages = null;
				newsfeedloaded = true;
			}
			
			// initialise must come first: it stores the context that pruning's empty checks and
			// the download's file writes rely on.
			RadioShows.initialise(getApplicationContext());
			RadioShows.prepareRadioShowsList();
			// e.g. a fresh install has no cache, so the count is 0 and the schedule is downloaded.
			if (RadioShows.radioShows.size() < 30){
				
				try {
					RadioShows.downloadRadioShowsFile();
				} catch (RuntimeException e) {
					e.printStackTrace();
				} catch (IOException e){
					// Download failed
				} 
			}
			// Reached whether or not the download succeeded, so the splash proceeds with whatever
			// shows are held.
			radioShowsLoaded = true;
		}
    }).start(); 
 
    startAWR();
  }
  
  

  
  private void startAWR(){

	  // The method re-posts itself through a Handler until both worker flags are set, then starts
	  // AWRscreen.
	  if (newsfeedloaded && radioShowsLoaded)
		  startActivity(new Intent(Splashscreen.this, AWRscreen.class));
	  else {
		  Handler handler = new Handler();
		  int delay = 100;
		  
		  handler.postDelayed(new Runnable(){
			  public void run(){
				  startAWR();
			  }
		  }, delay);
	  }
  }
  
  @Override
  public void onPause(){
    super.onPause();
    
  }
  
  @Override
  public void onRestart()
  {
      super.onRestart();
      // Yes closes the splash; No restores the progress bar and opens AWRscreen again.
      ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
      progressBar.setVisibility(View.INVISIBLE);
      this.setTitle(R.string.stoptext);
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Are you sure you want to exit?")
             .setCancelable(false)
             .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      Splashscreen.this.finish();
                  }
             })
             .setNegativeButton("No", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                       ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
                       progressBar.setVisibility(View.VISIBLE);
					   Intent intent = new Intent(Splashscreen.this, AWRscreen.class);
			    	   startActivity(intent);
                  }
             });
      final AlertDialog alert = builder.create();
      alert.show();
  }
}
