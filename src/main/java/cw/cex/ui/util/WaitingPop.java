/*
 * A full-width popup showing a title, a spinner, a horizontal progress bar and one button. Callers
 * set the title and progress and may swap the button's text and action. The spinner starts hidden
 * and the horizontal bar shown. Until setButton replaces its listener, the button only dismisses
 * the popup.
 */
package cw.cex.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelberix.cex.module.R;

/** 等待/提示弹出框：标题、圆形进度、水平进度和一个按钮 */
public class WaitingPop extends PopupWindow {

	private TextView mTitle;
	private ProgressBar mProgressBar;
	private ProgressBar mProgressBarHorizontal;
	private Button mButton;

	public WaitingPop(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.waiting_pop, null),
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		View view = getContentView();
		mTitle = (TextView) view.findViewById(R.id.tvlove);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mProgressBarHorizontal = (ProgressBar) view.findViewById(R.id.progressBarHorizontal);
		mButton = (Button) view.findViewById(R.id.btn_share);
		mProgressBar.setVisibility(View.GONE);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	public void cancel() {
		dismiss();
	}

	/** Shows the spinner instead of the horizontal bar. */
	public void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBarHorizontal.setVisibility(View.GONE);
	}

	public void hiddenProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}

	public void hiddenProgressBarHorizontal() {
		mProgressBarHorizontal.setVisibility(View.GONE);
	}

	public void hiddenBtnCancel() {
		mButton.setVisibility(View.GONE);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * Replaces the default dismiss listener, so the caller's listener must dismiss the popup
	 * itself if it should close. It also shows the button again after hiddenBtnCancel.
	 */
	public void setButton(String text, View.OnClickListener listener) {
		mButton.setText(text);
		mButton.setOnClickListener(listener);
		mButton.setVisibility(View.VISIBLE);
	}

	/**
	 * setMax and setProgress act only on the horizontal bar; the spinner takes no value.
	 */
	public void setMax(int max) {
		mProgressBarHorizontal.setMax(max);
	}

	public void setProgress(int progress) {
		mProgressBarHorizontal.setProgress(progress);
	}
}
