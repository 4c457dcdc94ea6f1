package com.landavia.awr;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Time picker for searching by time. The given AWRscreen receives the chosen time as the dialog
 * listener.
 */
public class TimePickerFragment extends DialogFragment {
	AWRscreen awrScreen;
	
	public void setAWRscreen(AWRscreen a){
		awrScreen = a;
	}
	
    /**
     * setAWRscreen must be called before showing, otherwise no dialog is created.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
    	if (awrScreen == null)
    		return null;
        // Defaults to the current local time. 12- or 24-hour display follows the device setting.
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog td = new TimePickerDialog(getActivity(), awrScreen, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
        td.setTitle(R.string.searchtimecolon);
        return td;
      
    }
}
