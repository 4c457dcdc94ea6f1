/*
 * Holds one broadcast schedule entry, filled field by field from parsed schedule rows and copied
 * with clone so a copy can be changed without touching the original. Several setters reformat
 * their input rather than store it as given. setFreq and setMeterband add units unless the podcast
 * flag is already set, so setPodcast must come before them. Dates are parsed from, and formatted
 * back to, the "dd.MM.yyyy HH:mm:ss" pattern. Being Serializable lets whole lists of entries be
 * written to and read from object streams.
 */
package com.landavia.awr;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RadioShow implements Serializable, Cloneable{
	private static final long serialVersionUID = -1173946995537651897L;

	// Used internally
	private String start_time = "";
	private String end_time = "";
	private String filename = "";
	private String language = "";
	private String service_area = "";
	private String freq = "";
	private String meterband = "";
	private String week_days = "";
	/**
	 * Both dates default to the moment of construction, so an entry whose dates are never set
	 * counts as starting and ending now.
	 */
	private Date start_date = new Date();
	private Date end_date = new Date();
	private boolean isPodcast = false;
	
	// To be available outside
	private List<String> ciraf_zones = new ArrayList<String>();

	
	RadioShow(){
		
	}
	public void setPodcast(boolean isit){
		isPodcast  = isit;
	}
	
	public String getStart_time() {
		return start_time;
	}


	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}


	public String getEnd_time() {
		return end_time;
	}


	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}


	public String getFilenameLocation() {
		return filename;
	}


	public void setFilename(String filename) {
		// The last character is dropped and ".xml" appended, e.g. "news_a" becomes "news_.xml"; an
		// empty string throws StringIndexOutOfBoundsException.
		this.filename = filename.substring(0, filename.length() -1) +".xml";
	}


	public String getLanguage() {
		return language;
	}


	public void setLanguage(String language) {
		this.language = language;
	}


	public String getService_area() {
		return service_area;
	}


	public void setService_area(String service_area) {
		this.service_area = service_area;
	}


	/**
	 * Returns the live list, so callers adding to it change this entry; setCiraf_zones likewise
	 * keeps the list it is given.
	 */
	public List<String> getCiraf_zones() {
		return ciraf_zones;
	}


	public void setCiraf_zones(List<String> ciraf_zones) {
		this.ciraf_zones = ciraf_zones;
	}
	
	public void addCiraf_zone(String zone) {
		ciraf_zones.add(zone);
	}


	public String getFreq() {
		return freq;
	}


	public void setFreq(String freq) {
		// The podcast flag is read only here, at set time; e.g. "9800" becomes "9800 KHz" unless
		// setPodcast(true) ran first.
		if (isPodcast){
			this.freq = freq;
		}
		else
			this.freq = freq+" KHz";
	}


	public String getMeterband() {
		return meterband;
	}


	public void setMeterband(String meterband) {
		if (isPodcast){
			this.meterband = meterband;
		} else
			this.meterband = meterband+" MB";
	}


	public String getWeek_days() {
		// Digits follow Calendar.DAY_OF_WEEK, so "1" is Sunday. Only the exact string "1234567"
		// gives "daily"; otherwise the output is always in Sunday-first order whatever the input
		// order, e.g. "642" gives "MWF".
		if (week_days.equals("1234567"))
			return "daily"; 
		StringBuilder sb = new StringBuilder();
		if (week_days.contains("1"))
			sb.append("Su");
		if (week_days.contains("2"))
			sb.append("M");
		if (week_days.contains("3"))
			sb.append("Tu");
		if (week_days.contains("4"))
			sb.append("W");
		if (week_days.contains("5"))
			sb.append("Th");
		if (week_days.contains("6"))
			sb.append("F");
		if (week_days.contains("7"))
			sb.append("Sa");		
		return sb.toString();
	}


	public String getWeek_days_Pure() {
		return week_days;
	}
	public void setWeek_days(String week_days) {
		this.week_days = week_days;
	}

	public String getStart_date_String() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return sdf.format(start_date);
	}
	
	public Date getStart_date() {
		return start_date;
	}


	public void setStart_date(String start_date) {
		try {
			// A string that fails to parse throws an unchecked exception and leaves the previous
			// date in place.
			this.start_date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(start_date.trim());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}


	public String getEnd_date_String() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return sdf.format(end_date);
	}

	public Date getEnd_date() {
		return end_date;
	}


	public void setEnd_date(String end_date) {
		try {
			this.end_date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(end_date.trim());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public RadioShow clone(){
		RadioShow clone = new RadioShow();
		clone.start_time = this.start_time;
		clone.end_time = this.end_time;
		clone.filename = this.filename;
		clone.language = this.language;
		clone.service_area = this.service_area;

		clone.ciraf_zones = new ArrayList<String>();
		for (String s:this.ciraf_zones)
			clone.ciraf_zones.add(s);
		
		clone.freq = this.freq;
		clone.meterband = this.meterband;
		clone.week_days = this.week_days;
		clone.start_date = (Date)this.start_date.clone();
		clone.end_date = (Date)this.end_date.clone();
		clone.isPodcast = isPodcast;
		return clone;
	}
}
