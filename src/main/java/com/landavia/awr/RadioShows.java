package com.landavia.awr;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Static schedule store shared by all screens. It is filled from the cache file and from the
 * downloaded schedule.
 */
public class RadioShows {

	// Init
	public static List<RadioShow> radioShows = new ArrayList<RadioShow>();
	private static String radioShowsURL = "https://podcasts.broadcaster.example/schedule/latest.csv";
	private static String seasonInfo = "";
	private static  String oldSeasonInfo = "";
	private static  String SEASONINFOFILE = "seasoninfo_file";
	private static String CACHEFILE = "cache_file";
	private static Context context = null;
	public static ArrayList<String> languages = new ArrayList<String>();
	private static char splitter = (char)197;


	
	/**
	 * Cache is read only when the list is empty, and only if the season file exists. Read order
	 * (shows, then languages) must match cacheRadioshows.
	 */
	public static void initialise(Context acontext){
		context = acontext;
		try {
			// Read season info
			FileInputStream	sifis = context.openFileInput(SEASONINFOFILE);
			// Only the first three bytes of the season file are kept.
			byte[] readbuffer = new byte[3];
			try {
				sifis.read(readbuffer);
			} catch (IOException e){
				e.printStackTrace();
			} finally {
				try {
					sifis.close(); 
				} catch (IOException e){
					e.printStackTrace();
				}
			}
			seasonInfo = new String (readbuffer); 
			
			if (radioShows.size() == 0){
				FileInputStream fis;
				try{
					fis = context.openFileInput(CACHEFILE);
					ObjectInputStream in;	
					try {
						in = new ObjectInputStream(fis);
						radioShows = (List<RadioShow>)in.readObject();
						languages = (ArrayList<String>)in.readObject();
					} catch (StreamCorruptedException e) {
						e.printStackTrace();					
					} catch (IOException e){
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} finally {
						try {
							fis.close();
						} catch (IOException e){
							e.printStackTrace();
						}
					}
				}catch (FileNotFoundException exp){
				}
			}
		} catch (FileNotFoundException e1) {
			// Nothing stored yet
			
		}
	}
	/**
	 * Write order must stay shows first, then languages, to match initialise.
	 */
	public static void cacheRadioshows(){
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(CACHEFILE, Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(radioShows);
			out.writeObject(languages);
		} catch (FileNotFoundException e){
		}catch (IOException e){
			e.printStackTrace();
		} finally {
			try{
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Returns the entire list
	public static List<RadioShow> getRadioShows(){
		// Returns null before initialise has run. The placeholder is added to the shared list
		// itself, so later size checks and filters see it.
		if (context == null)
			return null;
			
		if (radioShows.isEmpty()){
			RadioShow dummy = new RadioShow();
			dummy.setLanguage(context.getString(R.string.no_results));
			radioShows.add(dummy);
		}
		return radioShows; 
	}
	/**
	 * The placeholder has only a language set; its start time is "", which getTimeAdjustedShows
	 * skips.
	 */
	private static List<RadioShow> checkEmpty(List<RadioShow> theList){
		if (theList.isEmpty()){
			RadioShow dummy = new RadioShow();
			dummy.setLanguage(context.getString(R.string.no_results));
			theList.add(dummy);
		}
		return theList;
	}
	// Set a ciraf as parameter and a list of radioshows will be returned
	// if ciraf zone is listed as a reception area for that radioshow
	public static List<RadioShow> getShowsByCiraf(String ciraf){
		List<RadioShow> result = new ArrayList<RadioShow>();
		for (RadioShow x:radioShows){
			for (String zone:x.getCiraf_zones()){
				// This is a substring match, so ciraf "2" also matches zone "27".
				if (zone.contains(ciraf)){
					result.add(x);
					break;
				}
			}
		}
		return checkEmpty(result);
	}

	
	// Fetches all radioshows of that language and return a list of those
	public static List<RadioShow> getShowsByLanguage(String language){
		List<RadioShow> result = new ArrayList<RadioShow>();
		for (RadioShow x:radioShows){
			if (x.getLanguage().contains(language))
				result.add(x);
		}
		return checkEmpty(result);
	}
	
	// Return a list of radioshows that is currently playing
	public static List<RadioShow> getNowPlaying(){
		Calendar currentTime = Calendar.getInstance();
		return getPlayingAtTime(currentTime, true);
	}
	
	// Steps ahead in 30 minute intervals until shows not playing now are found
	public static List<RadioShow> getComingSoon(){
		List <RadioShow> result;
		List <RadioShow> nowListening = getNowPlaying();
		Calendar startTime = Calendar.getInstance();
		while (true){
			startTime.add(Calendar.MINUTE, 30);
			result = getPlayingAtTime(startTime, true);
			result.removeAll(nowListening);
			if (!result.isEmpty())
				return result; 
		} 
	}
	
	
	// Return a list of radioshows playing at a specific time no matter what day 
	public static List<RadioShow> getPlayingAtTime(Calendar playTime){
		return getPlayingAtTime(playTime, false);
	}

	
	// If checkDay is set to FALSE all shows of that time are returned
	public static List<RadioShow> getPlayingAtTime(Calendar playTime, boolean checkDay){
		List<RadioShow> result = new ArrayList<RadioShow>(); 
		
		// Correct for local time -> utc
		playTime.add(Calendar.MILLISECOND, -playTime.get(Calendar.ZONE_OFFSET));

		// DAY_OF_WEEK gives 1..7 with Sunday = 1, matching the week_days digits.
		String wd = Integer.toString(playTime.get(Calendar.DAY_OF_WEEK));
		String hours = Integer.toString(playTime.get(Calendar.HOUR_OF_DAY));
		String minutes = Integer.toString(playTime.get(Calendar.MINUTE));
		if (hours.length() == 1)
			hours = "0"+hours;
		if (minutes.length() == 1)
			minutes = "0"+minutes;

		// Time becomes HHMM as an int, e.g. 9:05 gives "0905" and then 905. A show matches only
		// when start <= time <= end.
		String timeString = hours + minutes;
		int time = Integer.parseInt(timeString);

		for (RadioShow radioShow:radioShows){

			if(radioShow.getWeek_days_Pure().contains(wd) || !checkDay){
				
				// Start and end times must be numeric HHMM strings, or parseInt throws.
				int startTime = Integer.parseInt(radioShow.getStart_time());

				if (startTime <= time){
							
					if (Integer.parseInt(radioShow.getEnd_time()) >= time){

						result.add(radioShow);
							}
				}
			}
		}
		return checkEmpty(result);
	}
	
	/**
	 * Rows are appended to the existing list, not replacing it. The first line is a header.
	 * Languages are merged and sorted, and then the cache is written.
	 */
	public static void downloadRadioShowsFile() throws IOException, RuntimeException{	
		URL url;
		URLConnection urlConn = null;
		BufferedReader bufferedReader;
		String nextLine;

		try
		{
			url = new URL(radioShowsURL);
			urlConn = url.openConnection();
		} catch (IOException e){
			e.printStackTrace();
		}

		try{
			bufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));	   
			
			// Skip first line
			bufferedReader.readLine();
			// An empty body, or a season already held, returns before languages or the cache are
			// touched. A new season is stored in the season file by newFile.
			nextLine = bufferedReader.readLine();
			if (nextLine != null && newFile(nextLine)){
				addRadioShowToList(nextLine);
				nextLine = bufferedReader.readLine();
			} else
				return;
			
			while (nextLine != null){
				addRadioShowToList(nextLine);
				nextLine = bufferedReader.readLine();
			}	

			// Duplicates are removed by exact string, then sorted in natural String order.
			for (RadioShow x:RadioShows.radioShows){
				if (!languages.contains(x.getLanguage()))
					languages.add(x.getLanguage());
			} 
			Collections.sort(languages);
			RadioShows.cacheRadioshows();

		}	catch (Exception e)	{
			if (e.getLocalizedMessage().equals("What is this"))
				new Exception();
		} finally {
			urlConn.getInputStream().close();
		}	
	}

	private static boolean newFile(String s)throws RuntimeException{
		String[] data = s.split(",");
		if (data.length > 0 && (!data[0].equals(seasonInfo))){
			// New file
			oldSeasonInfo = seasonInfo; 
			seasonInfo = data[0];
			FileOutputStream fos;
			try {
				fos = context.openFileOutput(SEASONINFOFILE, Context.MODE_PRIVATE);
				fos.write(seasonInfo.getBytes());
				fos.close();
			} catch (Exception e){
				throw new RuntimeException (e);
			}
			return true;
		}
		return false;
	}

	/**
	 * The scan runs only when the first entry has already ended; that entry acts as the marker for
	 * the whole list.
	 */
	public static void prepareRadioShowsList(){
		Date currentDate = new Date();
		List<RadioShow> toRemove = new ArrayList<RadioShow>();
		
		// Remove ended shows from list
		if (radioShows.size() > 0 && radioShows.get(0).getEnd_date().before(currentDate)){
			for(RadioShow x:radioShows)
				if (x.getEnd_date().before(currentDate))
					toRemove.add(x);
		}
		radioShows.removeAll(toRemove);
	}
	
	// In: string with CSV data
	// Task: Creates a radioshow and adds it to the list of radioshows
	private static void addRadioShowToList(String radioshow){
		// Must run before split so quoted commas survive.
		radioshow = changeMultipleSign(radioshow);
		String[] data = radioshow.split(",");
		if (data.length < 19)
			return;
		
		RadioShow tmpRadioShow = new RadioShow();

		tmpRadioShow.setStart_time(data[4]);
		tmpRadioShow.setEnd_time(data[5]);
		tmpRadioShow.setFilename(data[7]);
		tmpRadioShow.setLanguage(data[9]);
		
		// Set service area, replace substitute splitter with ',' if necessary
		data[10] = data[10].replace(splitter, ',');
		if (data[10].startsWith("\""))
			data[10] = data[10].substring(1);
		if (data[10].endsWith("\""))
			data[10] = data[10].substring(0, data[10].length()-1);
		tmpRadioShow.setService_area(data[10]);
		
		
		// Set CIRAF zones, replace substitute splitter with ',' if necessary
		data[11] = data[11].replace(splitter, ',');
		if (data[11].startsWith("\""))
			data[11] = data[11].substring(1);
		if (data[11].endsWith("\""))
			data[11] = data[11].substring(0, data[11].length()-1);
		String[] zones = data[11].split(",");
		for (String s:zones)
			tmpRadioShow.addCiraf_zone(s);
		
		// setPodcast must come before setFreq and setMeterband, since those setters read the flag.
		if (data[2].equals("POD")){ // POD = Podcast
			tmpRadioShow.setPodcast(true);
			tmpRadioShow.setFreq(Splashscreen.podcastString);
			tmpRadioShow.setMeterband("");
		} else {
			tmpRadioShow.setFreq(data[12]);
			tmpRadioShow.setMeterband(data[13]);
		}
		tmpRadioShow.setWeek_days(data[16]);
		tmpRadioShow.setStart_date(data[17]);
		tmpRadioShow.setEnd_date(data[18]);
		radioShows.add(tmpRadioShow);
	}
	
	// Replaces "," inside quotes with the splitter character
	private static String changeMultipleSign(String s){
		StringBuilder sb = new StringBuilder(s);
		boolean quoteFlag = false;
		for (int i = 0; i < sb.length(); i++){
			if (sb.charAt(i) == '"')
				quoteFlag = !quoteFlag;
			if (sb.charAt(i) == ',' && quoteFlag == true){
				sb.setCharAt(i, splitter);
			}
		}
		return sb.toString();
	}
	
	// This method returns a copy of radioShowList where all calendar events
	// that fit in the time zone has got the local time 
	public static List<RadioShow> getTimeAdjustedShows(List<RadioShow> listOfShows){
		List<RadioShow> radioShowListAdjusted = new ArrayList<RadioShow>();
		for (RadioShow x:listOfShows)
			radioShowListAdjusted.add(x.clone());
		
		Calendar calendar = Calendar.getInstance();
		for (RadioShow x:radioShowListAdjusted){			
			String st = x.getStart_time();
			if (st.equals(""))
				continue;
			while (st.length() < 4){
				st = "0"+st;
			}
			int hh = Integer.parseInt(st.substring(0, 2));
			int mm = Integer.parseInt(st.substring(2, 4));
			Calendar c2 = Calendar.getInstance();
			c2.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hh, mm);
			c2.add(Calendar.MILLISECOND, calendar.get(Calendar.ZONE_OFFSET));
			
			// Check if start time day should change
			if (c2.get(Calendar.HOUR_OF_DAY) < 1 && !(calendar.get(Calendar.ZONE_OFFSET) == 0)){
				String daysPure = x.getWeek_days_Pure();            // Get weekdays 2 = monday etc
				String d = "";                                      // Resulting weekdays are returned here
				int i = 0;
				while (daysPure.length() > i){
					int j = Integer.parseInt(daysPure.substring(i, ++i)) +1; // Move all weekdays 1 step
					d = d + Integer.toString(j);
				}
				
				// Replace 8 with a 1 if there is one in the string(move one week forward)
				if (d.lastIndexOf("8") != -1)  
					d = "1"+d.substring(0, d.length()-1);
				x.setWeek_days(d);
			}
			
			String m = Integer.toString(c2.getTime().getMinutes());
			String h;
			while (m.length() < 2)
				m = "0"+m; 
			
			h = Integer.toString(c2.getTime().getHours());
			h = h + m;
					
			while (h.length() < 4)
				h = "0"+h;
			
			x.setStart_time(h);
		}
		return radioShowListAdjusted;
	}
}
