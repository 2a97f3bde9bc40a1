/*
 * Pairs an action bar activity with a linked list that starts empty when the object is
 * constructed.
 */
package com.prilalio.audionote;

import android.support.v7.app.ActionBarActivity;

import java.util.LinkedList;

public class ActivityQueue {
	LinkedList queue = new LinkedList();
	ActionBarActivity activity;
	
	public ActivityQueue(ActionBarActivity activity) {
		this.activity = activity;
	}
}
