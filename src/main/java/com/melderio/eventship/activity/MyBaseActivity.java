package com.melderio.eventship.activity;

import android.app.Activity;
import android.view.View;

/**
 * The Activity base of every screen.
 */
public class MyBaseActivity extends Activity {

	/** The title bar that the day and week pages anchor their view-switch popup to. */
	protected View titleLayout;
}
