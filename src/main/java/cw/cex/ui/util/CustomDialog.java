package cw.cex.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelberix.cex.module.R;

/**
 * 自定义 Dialog
 */
public class CustomDialog extends Dialog {
	/**
	 * Uses the default dialog theme; Builder.create() uses R.style.Builder_Dialog instead.
	 */
	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {

		/**
		 * Every field is optional. Unset text fields stay null and leave the layout's own content
		 * in place.
		 */
		private Context context;
		private String positiveButtonText;
		private String title;
		private String message;
		private View contentView;
		private int icon = 0;
		private int scrollHeight = 0;

		DialogInterface.OnClickListener positiveButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * 设置对话框图标
		 * @param icon
		 * @return
		 */
		public Builder setIcon(int icon) {
			this.icon = icon;
			return this;
		}
		/**
		 * Set the Dialog message from String
		 * @param message
		 * @return
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * @param title
		 * @return
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set a custom content view for the Dialog.
		 * @param v
		 * @return
		 */
		public Builder setContentView(View v) {
			contentView = v;
			return this;
		}

		/**
		 * Set the positive button text and it's listener
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * 当AddView过长造成不可见时使用此方法<br/>
		 * 此方法参数为scrollView的高度 dp为单位
		 *
		 * @param scrollHeight
		 */
		public void setAddViewHeight(int scrollHeight){
			// The height is in dp and takes effect only when a content view is set; 0 keeps the
			// layout's own height. Unlike the other setters, this one cannot be chained.
			this.scrollHeight = scrollHeight;
		}

		/**
		 * Create the custom dialog
		 */
		public CustomDialog create() {
			// Each call inflates a new layout and a new dialog, so one Builder can create several
			// dialogs.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final CustomDialog dialog = new CustomDialog(context, R.style.Builder_Dialog);
			View layout = inflater.inflate(R.layout.custom_builder, null);

			/** 设置标题*/
			if(title != null)
				((TextView) layout.findViewById(R.id.customTitle)).setText(title);

			/** 设置对话框图标*/
			if(icon != 0)
				((ImageView) layout.findViewById(R.id.customIcon)).setImageResource(icon);

			/** set the confirm button*/
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R.id.customOK))
						.setText(positiveButtonText);
				// The click only forwards to the listener, which must dismiss the dialog itself.
				// With text but no listener, the button shows but does nothing.
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(R.id.customOK))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									positiveButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.customOK).setVisibility(View.GONE);
			}
			/** Text 形式对话框内容 */
			if (message != null) {
				((TextView) layout.findViewById(R.id.customMessage)).setText(message);
			}
			if (contentView != null) {
				// add the contentView to the dialog body
				LinearLayout ll = (LinearLayout) layout
						.findViewById(R.id.customView);
				// Clears whatever custom_builder placed in customView before adding the content
				// view.
				ll.removeAllViews();
				// A view has one parent: a second create() takes the content view from the earlier dialog.
				if (contentView.getParent() != null) {
					((ViewGroup) contentView.getParent()).removeView(contentView);
				}

				if(scrollHeight != 0){
					ScrollView sv = (ScrollView) layout.findViewById(R.id.scrollViewCustom);
					// RelativeLayout.LayoutParams are used here, so the scroll view's parent in
					// custom_builder must be a RelativeLayout.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(context,scrollHeight));
					sv.setLayoutParams(params);
				}

				ll.addView(contentView, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			}else {
				// Without a content view the custom area is hidden, so it takes no space.
				layout.findViewById(R.id.customView).setVisibility(View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
