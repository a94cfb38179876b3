/*
 * Shows a small, untitled, dialog-themed screen reading the configured title, a colon and the app
 * name when started with the notification extra, and closes on the first click or touch of its
 * layout. The padding and title come from the NotificationSettings singleton. With no extras, or
 * without that key, no content view is set.
 */
package com.g.crash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.notification.settings.NotificationSettings;

public class CrashActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("com.crittercism.notification")) {
				// Theme and window feature are applied before setContentView, since
				// requestWindowFeature must be called before content is added.
				setTheme(android.R.style.Theme_Dialog);
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				String appName = extras.getString("com.crittercism.notification");
				NotificationSettings settings = NotificationSettings.getInstance();

				LinearLayout layout = new LinearLayout(this);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				layout.setOrientation(LinearLayout.HORIZONTAL);
				// The same padding surrounds the layout and also serves as the text's right
				// margin.
				int padding = settings.getPadding();
				layout.setPadding(padding, padding, padding, padding);
				layout.setId(13);
				layout.setOnClickListener(this);
				layout.setOnTouchListener(this);

				TextView textView = new TextView(this);
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textParams.setMargins(0, 0, settings.getPadding(), 0);
				textView.setLayoutParams(textParams);
				textView.setTextSize(16.0F);
				textView.setTextColor(Color.WHITE);
				textView.setId(51);
				textView.setText(NotificationSettings.getTitle() + ": " + appName);
				layout.addView(textView);

				this.setContentView(layout);
			}
		}
	}

	@Override
	public void onClick(final View v) {
		finish();
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// Finishes on the first touch event of any kind and returns true to consume it.
		finish();
		return true;
	}

}
