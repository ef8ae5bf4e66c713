/*
 * Shows the static help screen with its title set to the help text, the home button hidden and the
 * back button closing the activity.
 */
package cw.cex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelberix.cex.module.R;

public class HelpActivity extends Activity {
	
	ImageButton btnBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be turned off before setContentView, or Android throws.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.help);
		
		init();
	}
	
	public void init() {
		TextView title = (TextView) this.findViewById(R.id.TextTitle);
		title.setText(getResources().getString(R.string.cex_help));  // 設置標題
		ImageButton home = (ImageButton) this.findViewById(R.id.btnHome);
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		home.setVisibility(View.INVISIBLE);
		btnBack = (ImageButton) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
}
