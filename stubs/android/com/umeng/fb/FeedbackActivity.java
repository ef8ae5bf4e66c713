// Stand-in for the Umeng feedback SDK (com.umeng.fb): the feedback screen; it keeps the feedback in SharedPreferences.
package com.umeng.fb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelberix.cex.module.R;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends Activity implements View.OnClickListener {

	static final String FEEDBACK = "umeng_feedback", CONTACT = "umeng_feedback_contact";
	private EditText content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		if (UMFeedbackService.goBackVisible)
			root.addView(button(R.id.umeng_feedback_goback_btn, "Back"));
		content = new EditText(this);
		content.setId(R.id.umeng_feedback_content);
		content.setHint("Feedback");
		content.setMinLines(4);
		root.addView(content);
		EditText email = new EditText(this);
		email.setId(R.id.umeng_feedback_email);
		email.setHint("Email");
		root.addView(email);
		root.addView(button(R.id.umeng_feedback_submit, "Submit"));
		setContentView(root);
		if (UMFeedbackService.listener != null) {
			Map<String, String> contact = new HashMap<String, String>();
			for (Map.Entry<String, ?> e : getSharedPreferences(CONTACT, MODE_PRIVATE).getAll().entrySet())
				contact.put(e.getKey(), String.valueOf(e.getValue()));
			UMFeedbackService.listener.onResetFB(this, contact, new HashMap<String, String>());
		}
	}

	private Button button(int id, String text) {
		Button b = new Button(this);
		b.setId(id);
		b.setText(text);
		b.setOnClickListener(this);
		return b;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.umeng_feedback_submit) {
			if (UMFeedbackService.listener != null)
				UMFeedbackService.listener.onSubmitFB(this);
			// Kept only on the device, keyed by the current time in milliseconds; the Umeng SDK
			// sends the feedback to its servers instead.
			getSharedPreferences(FEEDBACK, MODE_PRIVATE).edit()
					.putString(String.valueOf(System.currentTimeMillis()), content.getText().toString()).commit();
			if (UMFeedbackService.contactMap != null) {
				SharedPreferences.Editor editor = getSharedPreferences(CONTACT, MODE_PRIVATE).edit();
				for (Map.Entry<String, String> e : UMFeedbackService.contactMap.entrySet())
					editor.putString(e.getKey(), e.getValue());
				editor.commit();
			}
		}
		finish();
	}
}
