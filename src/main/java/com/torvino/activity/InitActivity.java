/*
 * Splash screen that runs InitChecker on a worker thread, then either forwards the launching
 * Intent to another activity or shows an error with a close button. The thread sends its int
 * result to InitHandler. The handler holds the activity only through a weak reference, so a
 * pending message does not keep a destroyed activity alive. The launching Intent must carry
 * package and className extras, which name the activity started on success.
 */
package com.torvino.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvino.init.R;
import com.torvino.utils.InitChecker;

import java.lang.ref.WeakReference;

public class InitActivity extends FragmentActivity {
	private InitHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init_activity);
		// Keeps the screen awake while this screen waits for the check.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Created on the main thread, so its messages are handled there even though the result is
		// sent from the worker thread.
		handler = new InitHandler(this);

		// Zero, the default when the extra is absent, keeps the layout's own image.
		int iconResId = getIntent().getIntExtra("iconResource", 0);

		if (iconResId != 0) {
			ImageView imageView = (ImageView) findViewById(R.id.imageView);
			imageView.setImageResource(iconResId);
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Result codes: 0 forwards, 1 shows the codec error, 2 shows the app_pirated text.
				// Any other value leaves the progress screen as it is.
				int result = InitChecker.check(InitActivity.this);
				handler.sendEmptyMessage(result);
			}
		}).start();
	}

	/**
	 * Back is ignored, so the user cannot leave during the check; after a failure, the close
	 * button is the way out.
	 */
	@Override
	public void onBackPressed() {
	}

	private static class InitHandler extends Handler {
		private WeakReference<Context> contextRef;

		public InitHandler(Context context) {
			contextRef = new WeakReference<Context>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			final InitActivity activity = (InitActivity) contextRef.get();
			if (activity != null) {
				switch (msg.what) {
					case 0:
						Intent src = activity.getIntent();
						// Copies the action, data, type and every extra, and adds the
						// fromTorvinoInitActivity flag. Because this activity finishes right away,
						// FLAG_ACTIVITY_FORWARD_RESULT passes any result from the target to
						// whoever started this one for a result.
						Intent intent = new Intent();
						intent.setClassName(src.getStringExtra("package"),
								src.getStringExtra("className"));
						intent.setAction(src.getAction());
						intent.setDataAndType(src.getData(), src.getType());

						intent.putExtras(src);

						intent.putExtra("fromTorvinoInitActivity", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						activity.startActivity(intent);
						activity.finish();

						break;
					case 1:
						((TextView) activity
								.findViewById(R.id.textView))
								.setText(R
										.string.error_installing_codecs_description);

						// The progress bar is hidden and the close button revealed; a click on it
						// only finishes the activity.
						activity.findViewById(R.id.progressBar)
								.setVisibility(View.GONE);

						final Button closeButton = (Button) activity
								.findViewById(R.id.closeButton);
						closeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.finish();
							}
						});
						closeButton.setVisibility(View.VISIBLE);
						break;
					case 2:
						((TextView) activity
								.findViewById(R.id.textView))
								.setText(R
										.string.app_pirated_description);

						activity.findViewById(R.id.progressBar)
								.setVisibility(View.GONE);

						final Button button = (Button) activity
								.findViewById(R.id.closeButton);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.finish();
							}
						});
						button.setVisibility(View.VISIBLE);
						break;
				}
			}
		}
	}
}
