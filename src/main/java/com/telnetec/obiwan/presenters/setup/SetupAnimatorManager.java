/*
 * Builds the setup screen's entrance animations and lets the back button undo them one group at a
 * time. Each AnimationType's composeAnimation reads view sizes from a data binding and returns an
 * AnimatorSet for the caller to start. As a side effect it records that set's reversible
 * ObjectAnimators, newest first, in a static insertion-ordered map. handleBackPress takes the last
 * entry of that map, removes it and reverses each animator it holds, so a group can only be undone
 * after composeAnimation has registered it. The map is static, so every SetupAnimatorManager
 * instance reads and changes the same groups.
 */
package com.telnetec.obiwan.presenters.setup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnetec.obiwan.databinding.AccessorySetupBinding;
import com.telnetec.obiwan.databinding.ActivitySetupBinding;
import com.telnetec.obiwan.databinding.LayoutPowerOnFragmentBinding;
import com.telnetec.obiwan.views.AnimatedTextView;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;

/**
 *
 * Handles animation sequencing.
 */
public class SetupAnimatorManager {

	/**
	 * Reverses the most recently registered group of reversible animations and removes it.
	 *
	 * @return emits whether the reversed group was ALTERNATE_INSTRUCTIONS_ENTER, or false if there was nothing to reverse
	 */
	public Observable<Boolean> handleBackPress() {
		// Emits at most one value. The entry set is reduced to its final entry, which is removed
		// from the map, grouped under its key so the key stays known downstream, and flattened
		// into its animators, each reversed at once.
		return Observable.from(reversibleAnimationDeques.entrySet())
				.lastOrDefault(null)
				.filter(filterForNonNull())
				.doOnNext(removeEntryFromSetOfDeques())
				.groupBy(getEntryKeyAsKeySelector(), getEntryValueAsElementSelector())
				.subscribeOn(AndroidSchedulers.mainThread()) // the map is read and changed on the main thread only
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(new Func1<GroupedObservable<AnimationType, Deque<ObjectAnimator>>, Observable<Boolean>>() {
					@Override
					public Observable<Boolean> call(GroupedObservable<AnimationType, Deque<ObjectAnimator>> animationTypeDequeGroupedObservable) {
						// Every animator in the group emits the same flag when its reversal ends
						// or is cancelled, so the flag is true only for the group registered under
						// ALTERNATE_INSTRUCTIONS_ENTER.
						return animationTypeDequeGroupedObservable.flatMap(flatMapFromDeque())
								.flatMap(reverseAnimationOnFinishReturnBoolean(AnimationType.ALTERNATE_INSTRUCTIONS_ENTER == animationTypeDequeGroupedObservable.getKey()));
					}
				})
				.lastOrDefault(false);
	}

	/**
	 * Map an ObjectAnimator to an Observable which reverses it and emits a value upon end of the reversal.
	 *
	 * @param future    The value to emit when the reversed animation ends or is cancelled.
	 * @return  The result of the end of the animation.
	 */
	private static Func1<ObjectAnimator,Observable<Boolean>> reverseAnimationOnFinishReturnBoolean(final boolean future) {
		return new Func1<ObjectAnimator,Observable<Boolean>>() {

			@Override
			public Observable<Boolean> call(final ObjectAnimator objectAnimator) {
				// The listener is attached before reverse() starts the animator so the end or
				// cancel event is not missed, and the emitter completes on the first such event.
				return Observable.fromEmitter(new Action1<Emitter<Boolean>>() {
					@Override
					public void call(final Emitter<Boolean> emitter) {
						objectAnimator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationCancel(Animator animation) {
								super.onAnimationCancel(animation);
								emitter.onNext(future);
								emitter.onCompleted();
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								emitter.onNext(future);
								emitter.onCompleted();
							}
						});
						objectAnimator.reverse();
					}
				},Emitter.BackpressureMode.BUFFER);
			}
		};
	}

	/**
	 * returned anonymous Func1 will emit all the elements of the parameter Deque into an Observable sequence.
	 */
	private static Func1<Deque<ObjectAnimator>, Observable<ObjectAnimator>> flatMapFromDeque() {
		return new Func1<Deque<ObjectAnimator>, Observable<ObjectAnimator>>() {
			@Override
			public Observable<ObjectAnimator> call(Deque<ObjectAnimator> objectAnimators) {
				return Observable.from(objectAnimators);
			}
		};
	}

	private static Func1<Map.Entry<AnimationType,Deque<ObjectAnimator>>,Deque<ObjectAnimator>> getEntryValueAsElementSelector() {
		return new Func1<Map.Entry<AnimationType,Deque<ObjectAnimator>>,Deque<ObjectAnimator>>() {

			@Override
			public Deque<ObjectAnimator> call(final Map.Entry<AnimationType,Deque<ObjectAnimator>> entry) {
				return entry.getValue();
			}
		};
	}

	private static Func1<Map.Entry<AnimationType,Deque<ObjectAnimator>>,AnimationType> getEntryKeyAsKeySelector() {
		return new Func1<Map.Entry<AnimationType,Deque<ObjectAnimator>>,AnimationType>() {

			@Override
			public AnimationType call(final Map.Entry<AnimationType,Deque<ObjectAnimator>> entry) {
				return entry.getKey();
			}
		};
	}

	private Func1<Map.Entry<AnimationType,Deque<ObjectAnimator>>,Boolean> filterForNonNull() {
		return new Func1<Map.Entry<AnimationType,Deque<ObjectAnimator>>,Boolean>() {

			@Override
			public Boolean call(Map.Entry<AnimationType,Deque<ObjectAnimator>> entry) {
				return entry != null;
			}
		};
	}

	private static Action1<Map.Entry<AnimationType,Deque<ObjectAnimator>>> removeEntryFromSetOfDeques() {
		return new Action1<Map.Entry<AnimationType,Deque<ObjectAnimator>>>() {
			@Override
			public void call(Map.Entry<AnimationType,Deque<ObjectAnimator>> entry) {
				// Removes the whole group, so a second back press reverses the group registered
				// before it rather than this one again.
				reversibleAnimationDeques.remove(entry.getKey());
			}
		};
	}

	/**
	 * LinkedHashMap iteration follows first insertion, and putting an existing key again replaces
	 * its deque without moving it, so the group handleBackPress picks is the one whose key was
	 * first inserted latest among the keys still present.
	 */
	private final static LinkedHashMap<AnimationType,Deque<ObjectAnimator>> reversibleAnimationDeques = new LinkedHashMap<>();

	/**
	 * Each constant casts the binding to one specific layout binding type, so passing a binding of
	 * another type throws ClassCastException.
	 */
	public enum AnimationType {

		/**
		 * Returns an AnimatorSet with no child animations and registers nothing for reversal.
		 */
		DEVICE_LEDS_POWER_ON {
			@Override
			public AnimatorSet composeAnimation(ViewDataBinding binding) {

				AnimatorSet set = new AnimatorSet();
				AccessorySetupBinding sBinding = (AccessorySetupBinding) binding;

				final Rect startingRect = new Rect();
				sBinding.deviceImage.getHitRect(startingRect);

				return set;
			}
		},

		DEVICE_VERIFY_IN {
			@Override
			public AnimatorSet composeAnimation(ViewDataBinding binding) {

				AnimatorSet set = new AnimatorSet();
				final AccessorySetupBinding sBinding = (AccessorySetupBinding) binding;

				final Rect startingRect = new Rect();

				final Deque<ObjectAnimator> reversibleAnims = new LinkedList<>();

				sBinding.deviceImage.getHitRect(startingRect);

				// The LED container and device image are made visible when the LED animations
				// start, not when the set is built.
				AnimatorSet ledAnimators = getLedAnimators(sBinding.ledContainer, startingRect, reversibleAnims);
				ledAnimators.addListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
						super.onAnimationStart(animation);
						sBinding.ledContainer.setVisibility(View.VISIBLE);
						sBinding.deviceImage.setVisibility(View.VISIBLE);
					}
				});

				// The LED group and the device group start together.
				set.play(ledAnimators)
						.with(getDeviceAnimators(sBinding.deviceImage,reversibleAnims));

				// The deque is stored under the DEVICE_LEDS_POWER_ON key, so handleBackPress emits
				// false when it reverses this group.
				reversibleAnimationDeques.put(DEVICE_LEDS_POWER_ON,reversibleAnims);
				return set;
			}
		},

		ALTERNATE_INSTRUCTIONS_ENTER {

			@Override
			public AnimatorSet composeAnimation(ViewDataBinding binding) {

				AnimatorSet set = new AnimatorSet();

				final LayoutPowerOnFragmentBinding sBinding = (LayoutPowerOnFragmentBinding) binding;

				// the activity layout holding the toolbar sits two levels above the fragment root
				ViewParent parent = sBinding.getRoot().getParent().getParent();

				ActivitySetupBinding parentDataBinding =
						(ActivitySetupBinding) DataBindingUtil.findBinding((View)parent);

				final LinkedList<ObjectAnimator> reversibleAnims = new LinkedList<>();

				final Rect targetSizeRect = new Rect();

				// The primary layout's visible height sets how far above its resting place the
				// secondary layout starts.
				sBinding.layoutPowerOnPrimary.getLocalVisibleRect(targetSizeRect);

				AnimatorSet expandingAlternateInstructions =
						getExpandingEntranceAnimationForAlternateInstructionsWithTranslation(
								sBinding.layoutPowerOnSecondary, targetSizeRect, reversibleAnims);

				set.play(expandingAlternateInstructions)
										.with(getDimmingOfPrimaryLayout(
												sBinding.layoutPowerOnPrimary, reversibleAnims, parentDataBinding.toolbarSetupTitle));

				expandingAlternateInstructions.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						sBinding.layoutPowerOnSecondary.setVisibility(View.VISIBLE);
					}
				});

				// Stored under its own key, which makes handleBackPress emit true when this group
				// is the one reversed.
				reversibleAnimationDeques.put(ALTERNATE_INSTRUCTIONS_ENTER,reversibleAnims);
				return set;
			}
		};

		public abstract AnimatorSet composeAnimation(ViewDataBinding binding);
	}

	/**
	 * Slides the secondary layout down from above by the height of the given rect.
	 */
	private static AnimatorSet getExpandingEntranceAnimationForAlternateInstructionsWithTranslation
	(final ViewGroup layoutPowerOnSecondary, final Rect targetSizeRect, LinkedList<ObjectAnimator> reversibleAnims) {
		AnimatorSet retAnimators = new AnimatorSet();
		// The secondary layout starts shifted up by the rect's height and settles at zero offset;
		// for a 600 px tall rect it moves from -600 to 0.
		final ObjectAnimator secondaryAlphaFadeIn =
				ObjectAnimator.ofFloat(layoutPowerOnSecondary, View.TRANSLATION_Y,	-targetSizeRect.height(),0);

		reversibleAnims.addFirst(secondaryAlphaFadeIn);

		// The duration and interpolator set on the AnimatorSet apply to its child, giving a 1222
		// ms slide that slows toward the end.
		retAnimators.setDuration(1222);
		retAnimators.setInterpolator(new DecelerateInterpolator(2.f));

		retAnimators.play(secondaryAlphaFadeIn);
		return retAnimators;

	}

	private static AnimatorSet getDimmingOfPrimaryLayout(final View deviceInstructionsPrimary
			, final LinkedList<ObjectAnimator> reversibleAnims
			, final TextView toolbarSetupTitle) {

		AnimatorSet primaryFadeOut = new AnimatorSet();

		// With a single value, ObjectAnimator takes the start text from the wrapper's getter and
		// animates toward an empty title.
		final ObjectAnimator titleAnimation = ObjectAnimator.ofObject(new AnimatedTextView(toolbarSetupTitle),
				"Text", new TypeEvaluator<String>() {
					@Override
					public String evaluate(float fraction, String startValue, String endValue) {
						// Step evaluator: the title keeps its old text until 90% of the
						// interpolated progress, then switches to the empty string; when reversed
						// it switches back once progress drops below that point.
						if (fraction < 0.9) {
							return startValue;
						} else {
							return endValue;
						}
					}
				}, "");

		final ObjectAnimator primaryAlphaFadeOut = ObjectAnimator.ofFloat(
				deviceInstructionsPrimary, View.ALPHA, 1.f, 0.1f);

		primaryFadeOut.play(primaryAlphaFadeOut).with(titleAnimation);

		// These are added after the slide animator, so the deque holds the title change, then the
		// dimming, then the slide.
		reversibleAnims.addFirst(primaryAlphaFadeOut);
		reversibleAnims.addFirst(titleAnimation);

		// The dimming and the title change last 152 ms, far shorter than the 1222 ms slide they
		// play with.
		primaryFadeOut.setDuration(152);

		return primaryFadeOut;
	}

	private static AnimatorSet getLedAnimators(ViewGroup ledContainer, Rect startingRect, Deque<ObjectAnimator> reversableAnims)
	{
		final int containerHeight = startingRect.height();
		// Scales the device's hit height against a 490 px reference; a 980 px tall device gives
		// 2.0.
		final float targetHeight = containerHeight / 490f;
		// LED views sit at the odd child indices: a container with 10 children yields 5 LEDs at
		// indices 1, 3, 5, 7 and 9.
		final int ledEffectCount = ledContainer.getChildCount() / 2;
		AnimatorSet ledAnimators = new AnimatorSet();
		ArrayList<Animator> ledAnimation = new ArrayList<>();
		for(int i=0;i<ledEffectCount;i++)
		{
			ImageView ledView = (ImageView) ledContainer.getChildAt(i * 2 + 1);
			ledAnimation.add(getLedAnimation(i,ledView, targetHeight, reversableAnims));
		}

		// Every LED animation starts at the same moment; they differ only in duration.
		ledAnimators.playTogether(ledAnimation);
		return ledAnimators;
	}

	private static AnimatorSet getDeviceAnimators(final ImageView deviceImage, Deque<ObjectAnimator> reversableAnims)
	{
		final float deviceExitDuration = 240;

		AnimatorSet deviceAnimators = new AnimatorSet();
		Rect targetRect = new Rect();
		deviceImage.getHitRect(targetRect);

		// All four device animations run 240 ms linearly. They fade from opaque to invisible,
		// widen from 1 to 1.5, grow in height from 0.666 to 1.5, and drop to zero offset from
		// 16.65% of the device height above; for a 300 px tall device the start offset is about
		// -50 px.
		final ObjectAnimator scaleDeviceY = ObjectAnimator.ofFloat(deviceImage,View.SCALE_Y,.666f,1.5f);
		final ObjectAnimator scaleDeviceX = ObjectAnimator.ofFloat(deviceImage,View.SCALE_X,1f,1.5f);

		final ObjectAnimator fadeOutDevice = ObjectAnimator.ofFloat(deviceImage, View.ALPHA, 1f, 0f);
		final ObjectAnimator transDevice = ObjectAnimator.ofFloat(deviceImage, View.TRANSLATION_Y,
				- (targetRect.height() * .1665f),0);

		scaleDeviceX.setDuration((long)deviceExitDuration);
		scaleDeviceY.setDuration((long)deviceExitDuration);
		fadeOutDevice.setDuration((long)deviceExitDuration);
		transDevice.setDuration((long)deviceExitDuration);

		scaleDeviceX.setInterpolator(new LinearInterpolator());
		scaleDeviceY.setInterpolator(new LinearInterpolator());
		fadeOutDevice.setInterpolator(new LinearInterpolator());
		transDevice.setInterpolator(new LinearInterpolator());

		reversableAnims.addFirst(scaleDeviceX);
		reversableAnims.addFirst(scaleDeviceY);
		reversableAnims.addFirst(fadeOutDevice);
		reversableAnims.addFirst(transDevice);

		deviceAnimators.play(fadeOutDevice)
				.with(scaleDeviceX).with(scaleDeviceY)
				.with(transDevice);

		deviceAnimators.setDuration((long) deviceExitDuration);

		return deviceAnimators;
	}

	// positions and timings are derived from fixed reference sizes
	private static AnimatorSet getLedAnimation(int elementNum, ImageView ledView, float targetHeight, Deque<ObjectAnimator> reversableAnims)
	{
		final Rect ledRect = new Rect();
		ledView.getHitRect(ledRect);

		final float ledCenterY = ledRect.exactCenterY();
		final int ledStartTime = 840;
		// Integer division shortens the extra time for later LEDs: for elements 0 to 4, msPerLed
		// is 120, 60, 40, 30 and 24, giving scale durations of 960, 900, 880, 870 and 864 ms.
		final int msPerLed = 960 / ((elementNum+1) * 8);
		final int ledAnimationStartupTime = ledStartTime + msPerLed;

		AnimatorSet retSet = new AnimatorSet();

		final ObjectAnimator scaleX = ObjectAnimator.ofFloat(ledView, View.SCALE_X, .2f, 1f);
		final ObjectAnimator scaleY = ObjectAnimator.ofFloat(ledView, View.SCALE_Y, 0.2f, 1f);

		// Only the 340 * ledCenterY term is divided by 1470. With targetHeight 2.0 and a center at
		// 500 px, the offset is 200 + 115.6 = 315.6, so the LED starts 184.4 px higher and falls
		// to zero.
		final float offsetHardCoded = ((100 * targetHeight) + (340 * ledCenterY) / 1470);

		final ObjectAnimator transY = ObjectAnimator.ofFloat(ledView, View.TRANSLATION_Y,
										offsetHardCoded - ledCenterY,0);

		scaleX.setDuration(ledAnimationStartupTime);
		scaleY.setDuration(ledAnimationStartupTime);
		// The translation finishes at five sixths of the scale time, for example 800 ms of 960, so
		// each LED reaches its place before it reaches full size.
		transY.setDuration((ledAnimationStartupTime * 5) / 6);

		scaleX.setInterpolator(new AccelerateInterpolator());
		scaleY.setInterpolator(new AccelerateInterpolator());
		transY.setInterpolator(new AccelerateInterpolator());

		// basic reversal scheme: add to front (makes for a Stack, pop() method)
		reversableAnims.addFirst(scaleX);
		reversableAnims.addFirst(scaleY);
		reversableAnims.addFirst(transY);

		retSet.play(scaleX).with(scaleY).with(transY);

		return retSet;
	}

}
