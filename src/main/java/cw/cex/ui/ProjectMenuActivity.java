/*
 * Shows the preferences from R.xml.projectmenu under a custom title bar with a back button.
 * Tapping the preference keyed "server_choice" opens ServerChoiceActivity.
 */
package cw.cex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelberix.cex.module.R;

public class ProjectMenuActivity extends PreferenceActivity {

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Any other preference key only falls through to the default handling in super, which runs
		// for every click.
		if (preference.getKey().equals("server_choice")) {
			Intent i = new Intent();
			i.setClass(this, ServerChoiceActivity.class);
			startActivity(i);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title has to be requested before super.onCreate; setFeatureInt then installs
		// the title layout that holds the back button and the title text.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.projectmenu);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_settings);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ProjectMenuActivity.this.finish();

			}
		});
		TextView title = (TextView) findViewById(R.id.TextTitle);
		title.setText(this.getResources().getString(R.string.projectmenu));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
