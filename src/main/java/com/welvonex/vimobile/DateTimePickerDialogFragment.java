package com.welvonex.vimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Dialog to choose a date and a time of day. OK hands the chosen time to the host activity,
 * Cancel tells it the choice was dropped; the host dismisses the dialog in both cases.
 */
public class DateTimePickerDialogFragment extends DialogFragment
{
	public interface DateTimePickerDialogListener
	{
		public void onDialogDateTimeSelected(DialogFragment dialog, Calendar selectedTime);
		public void onDialogCancelClick(DialogFragment dialog);
	}

	private DateTimePickerDialogListener mListener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (DateTimePickerDialogListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement DateTimePickerDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final DatePicker datePicker = new DatePicker(getActivity());
		final TimePicker timePicker = new TimePicker(getActivity());
		timePicker.setIs24HourView(true);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);

		return new AlertDialog.Builder(getActivity())
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar selected = Calendar.getInstance();
						selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
						selected.set(Calendar.MILLISECOND, 0);
						mListener.onDialogDateTimeSelected(DateTimePickerDialogFragment.this, selected);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onDialogCancelClick(DateTimePickerDialogFragment.this);
					}
				})
				.create();
	}
}
