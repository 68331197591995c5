/*
 * Lists CallHist items in the single-choice row layout. ArrayAdapter fills each row's text from
 * the item's toString and shows the list that was passed in.
 */
package com.lorvinor;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Adapter of the block list and the history: one row a CallHist, shown by its toString.
 */
public class MyBlockAdap extends ArrayAdapter<CallHist> {

	public MyBlockAdap(Context context, ArrayList<CallHist> items) {
		super(context, R.layout.select_list_single_choice, items);
	}
}
