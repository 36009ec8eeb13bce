/*
 * Runs a five-second countdown before a panic is launched, showing the remaining seconds and a
 * shrinking ring, while a sliding switch lets the user cancel. The timer starts in onViewCreated;
 * finishing sets panicTriggered and dismisses. onDestroy reports the outcome to the Callback, so
 * each destroyed dialog produces one call: launched when the countdown ran out, canceled for any
 * other end, including the slide.
 */
package com.privonix.touch.android.dialogs;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.R;
import com.privonix.touch.android.customViews.BrokenOvalView;
import com.privonix.touch.android.customViews.SlidingSwitch;

import java.util.Locale;

public class PanicCountDownDialogFragment extends BaseDialogFragment {

	/**
	 * Countdown length in seconds; the timer gets it in milliseconds and onTick divides by it for
	 * the ring fill.
	 */
	private static final int TIME_OUT = 5;

	private BrokenOvalView brokenCircleView;
	private TextView txvSeconds;
	private SlidingSwitch slidingSwitch;
	private TextView txvLaunchingPanic;

	private CountDownHandler countDownHandler;
	private String panicName;
	private boolean panicTriggered;
	private Callback clientCallback;


	public static void show(String panicName, Callback clientCallback, FragmentManager fragmentManager) {

		DialogParams params = new DialogParams();
		params.width = 1;
		params.height = 1;
		params.viewIdForBlurring = R.id.container;
		params.dim = 0.9f;

		PanicCountDownDialogFragment dialog = new PanicCountDownDialogFragment();
		dialog.setDialogParams(params);
		dialog.set(panicName, clientCallback);
		dialog.show(fragmentManager, null);
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		countDownHandler = new CountDownHandler();
	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.dialog_panic_count_down, container, false);

		txvLaunchingPanic = rootView.findViewById(R.id.txv_launchingPanic);
		txvSeconds = rootView.findViewById(R.id.txv_seconds);
		brokenCircleView = rootView.findViewById(R.id.brokenCircle);
		slidingSwitch = rootView.findViewById(R.id.slidingSwitch);
		slidingSwitch.setCallback(new CancelListener());

		return rootView;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String titleFormat = getString(R.string.launching_panic_format);
		String panicTitle = String.format(Locale.US, titleFormat, panicName);
		txvLaunchingPanic.setText(panicTitle);
		countDownHandler.start();
	}


	/**
	 * The timer is cancelled first so it cannot tick into a torn-down view; the callback runs
	 * after super and depends only on panicTriggered.
	 */
	@Override
	public void onDestroy() {
		countDownHandler.cancel();
		super.onDestroy();

		if (panicTriggered) {
			clientCallback.onPanicLaunched();
		} else {
			clientCallback.onPanicCanceled();
		}
	}


	public void set(String panicName, Callback clientCallback) {
		this.panicName = panicName;
		this.clientCallback = clientCallback;
	}


	private class CountDownHandler extends CountDownTimer {

		public CountDownHandler() {
			// 5000 ms in total, with a tick every 10 ms.
			super(TIME_OUT * 1000, 10);
		}


		@Override
		public void onTick(long millisUntilFinished) {

			// Rounds up so the label never reads 0 during ticks: 4999 ms shows 5, 1000 ms shows 2,
			// 999 ms shows 1.
			int seconds = (int) (millisUntilFinished / 1000 + 1);
			txvSeconds.setText("" + seconds);

			// Fraction of time left, running from 1 toward 0; at 2500 ms it is 0.5.
			float fillPercent = millisUntilFinished / ((float) TIME_OUT * 1000);
			brokenCircleView.setFill(fillPercent);
			brokenCircleView.invalidate();
		}


		@Override
		public void onFinish() {
			txvSeconds.setText("0");
			brokenCircleView.setFill(0);
			brokenCircleView.invalidate();
			panicTriggered = true;
			dismiss();
		}
	}


	private class CancelListener implements SlidingSwitch.Callback {

		@Override
		public void onSlide(float progress) {

		}

		@Override
		public void onSlideComplete() {
			// Stopping the timer before dismissing keeps onFinish from setting panicTriggered
			// while the dismissal is pending, so the outcome stays canceled.
			countDownHandler.cancel();
			dismiss();
		}
	}


	public interface Callback {
		void onPanicCanceled();
		void onPanicLaunched();
	}
}
