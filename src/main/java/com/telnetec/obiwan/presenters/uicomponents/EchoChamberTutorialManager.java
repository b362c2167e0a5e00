/*
 * Runs the Echo Chamber tutorial as a step machine held in static state. updateStep dispatches to
 * one show method per step. Each show method records the new step, picks the device image for the
 * accessory chassis color, and hands all the resource ids to updatePanelResources to fill an
 * EchoChamberPanel. Entering STEP_4 starts a one-shot error timer; entering STEP_5 or STEP_ERROR
 * cancels it. Other helpers show or hide the panel and its overlay at once, or schedule a delayed
 * hide that broadcasts an event from a timer thread. Because the step and both timers are static,
 * all panels and callers share one tutorial state.
 */
package com.telnetec.obiwan.presenters.uicomponents;

import android.content.Context;
import android.view.View;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.bluetooth.BluetoothAccessory;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.frameworks.util.VoyagerPairingUiUtil;
import com.telnetec.obiwan.presenters.uicomponents.EchoChamberPanel.CURRENT_STEP;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class manages all of the state changes for the Echo Chamber tutorial.
 */

public class EchoChamberTutorialManager {
    /**
     * Shared by all callers. STEP_0 is the start value and reset restores it, but no show method
     * ever sets it.
     */
    private static CURRENT_STEP sCurrentStep = CURRENT_STEP.STEP_0;
    /**
     * Each reference is replaced on every schedule, and the old timer is cancelled first.
     */
    private static Timer sHidePanelTimer;
    private static Timer sErrorTimer;
    /**
     * Both are delays in milliseconds as taken by Timer.schedule: 8000 is eight seconds and 30000
     * is thirty. They are public and mutable, so changing one affects every later call that reads
     * it.
     */
    public static long STEP_FIVE_WAIT_TIME = 8000;
    public static long ERROR_WAIT_TIME = 30000;


    public static void reset() {
        sCurrentStep = CURRENT_STEP.STEP_0;
    }

    public static CURRENT_STEP getCurrentStep() {
        return sCurrentStep;
    }

    private static void showStepOne(EchoChamberPanel tutorialPanel, Context  ctx,int chassisColor) {
        sCurrentStep = CURRENT_STEP.STEP_1;
        // The step is stored before the lookup because getImageDrawable chooses the image by the
        // current step.
        int imageResourceId = getImageDrawable(chassisColor, sCurrentStep);
        int fingerResourceId = -9991191;
        int buttonResourceId = R.drawable.pairing_btn_red_rust;
        int stepStringResourceId = R.string.ec_instruction_header_1;
        int descriptionStringResourceId = R.string.ec_instruction_temp_1;

        if(tutorialPanel!=null && ctx !=null) {
            // The label is set before updatePanelResources. That method never touches the next
            // button, so the label survives the update.
            tutorialPanel.setNextButtonText(ctx.getString(R.string.exit));
        }
        updatePanelResources(
                tutorialPanel, ctx, imageResourceId, fingerResourceId,
                buttonResourceId, stepStringResourceId, descriptionStringResourceId);
    }

    private static void showStepTwo(EchoChamberPanel tutorialPanel, Context  ctx,int chassisColor) {
        sCurrentStep = CURRENT_STEP.STEP_2;
        int imageResourceId = getImageDrawable(chassisColor, sCurrentStep);
        int fingerResourceId = R.drawable.ec_finger_red;
        int buttonResourceId = R.drawable.pairing_btn_red_rust;
        int stepStringResourceId = R.string.ec_instruction_header_2;
        int descriptionStringResourceId = R.string.ec_instruction_temp_2;

        updatePanelResources(
                tutorialPanel, ctx, imageResourceId, fingerResourceId,
                buttonResourceId, stepStringResourceId, descriptionStringResourceId);

        if (tutorialPanel != null) {
            // The next button stays hidden through step three. Only step four and the error step
            // make it visible again.
            tutorialPanel.setNextButtonVisibility(View.INVISIBLE);
        }
    }

    private static void showStepThree(EchoChamberPanel tutorialPanel, Context  ctx,int chassisColor) {
        sCurrentStep = CURRENT_STEP.STEP_3;
        int imageResourceId = getImageDrawable(chassisColor, sCurrentStep);
        int fingerResourceId = R.drawable.ec_finger_red;
        int buttonResourceId = R.drawable.pairing_btn_red_rust;
        int stepStringResourceId = R.string.ec_instruction_header_3;
        int descriptionStringResourceId = R.string.ec_instruction_temp_3;

        updatePanelResources(
                tutorialPanel, ctx, imageResourceId, fingerResourceId,
                buttonResourceId, stepStringResourceId, descriptionStringResourceId);
    }

    private static void showStepFour(EchoChamberPanel tutorialPanel, Context  ctx,int chassisColor) {
        sCurrentStep = CURRENT_STEP.STEP_4;
        int imageResourceId = getImageDrawable(chassisColor, sCurrentStep);
        int fingerResourceId = -9991191;
        int buttonResourceId = R.drawable.pairing_btn_red_rust;
        int stepStringResourceId = R.string.ec_instruction_header_4;
        int descriptionStringResourceId = R.string.ec_instruction_temp_4;

        updatePanelResources(
                tutorialPanel, ctx, imageResourceId, fingerResourceId,
                buttonResourceId, stepStringResourceId, descriptionStringResourceId);

        if (tutorialPanel != null) {
            // This must come after updatePanelResources, because setting the device image there
            // stops and hides the waves. Step four is the only step that restarts them; every
            // other step leaves them stopped.
            tutorialPanel.setImageAnimation(R.drawable.ec_anim_soundwave_black);
            tutorialPanel.setNextButtonVisibility(View.VISIBLE);
        }
    }

    private static void showStepFive(EchoChamberPanel tutorialPanel, Context  ctx,int chassisColor) {
        sCurrentStep = CURRENT_STEP.STEP_5;
        int imageResourceId = getImageDrawable(chassisColor, sCurrentStep);
        int fingerResourceId = -9991191;
        int buttonResourceId = R.drawable.pairing_btn_red_rust;
        int stepStringResourceId = R.string.ec_instruction_header_5;
        int descriptionStringResourceId = R.string.ec_instruction_temp_5;

        if(tutorialPanel!=null && ctx !=null) {
            tutorialPanel.setNextButtonText(ctx.getString(R.string.ok));
        }
        updatePanelResources(
                tutorialPanel, ctx, imageResourceId, fingerResourceId,
                buttonResourceId, stepStringResourceId, descriptionStringResourceId);
    }

    /**
     * Public so callers can jump straight to the error state. Called this way, rather than through
     * updateStep, it does not cancel the error timer.
     */
    public static void showStepError(EchoChamberPanel tutorialPanel, Context  ctx,
                                     int chassisColor) {
        sCurrentStep = CURRENT_STEP.STEP_ERROR;
        int imageResourceId = getImageDrawable(chassisColor, sCurrentStep);
        int fingerResourceId = -9991191;
        int buttonResourceId = R.drawable.pairing_btn_red_rust;
        int stepStringResourceId = R.string.ec_instruction_header_error;
        int descriptionStringResourceId = R.string.ec_instruction_temp_error;

        updatePanelResources(
                tutorialPanel, ctx, imageResourceId, fingerResourceId,
                buttonResourceId, stepStringResourceId, descriptionStringResourceId);

        if (tutorialPanel != null && ctx != null) {
            tutorialPanel.setNextButtonText(ctx.getString(R.string.retry));
            // Shown again because step two may have hidden the button.
            tutorialPanel.setNextButtonVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the panel in a fixed order: the device image first, which also stops the wave
     * animation, then the close button, then the finger image or a hidden finger. A null panel is
     * logged and nothing changes. A null context still updates the images but leaves the previous
     * step's texts on screen.
     */
    private static void updatePanelResources(EchoChamberPanel tutorialPanel, Context  ctx,
                                             int imageBackgroundResourceId,
                                             int fingerBackgroundResourceId,
                                             int buttonBackgroundResourceId,
                                             int stepStringResourceId,
                                             int descriptionStringResourceId) {

        if (tutorialPanel == null) {
            OBLog.e(EchoChamberTutorialManager.class, "\tEchoChamberTutorialPanel == null");
            return;
        }

        tutorialPanel.setImageBackgroundResourceId(imageBackgroundResourceId);
        tutorialPanel.setCloseButtonBackgroundResourceId(buttonBackgroundResourceId);

        // -9991191 marks a step without a finger image
        if (fingerBackgroundResourceId != -9991191) {
            tutorialPanel.setFingerImageView(fingerBackgroundResourceId);
        } else {
            tutorialPanel.hideFingerImageView();
        }

        if (ctx == null) {
            OBLog.e(EchoChamberTutorialManager.class, "\tContext null, can't set strings");
            return;
        }

        // getText keeps any styling in the string resources, which getString would drop.
        tutorialPanel.setStepHeaderString(ctx.getText(stepStringResourceId));
        tutorialPanel.setStepInstructionString(ctx.getText(descriptionStringResourceId));
    }

    /**
     * Transitions to the specified step in the Echo Chamber tutorial. Must be on the UI thread.
     *
     * @param step new step.
     */
    public static void updateStep(EchoChamberPanel tutorialPanel, CURRENT_STEP step, Context  ctx,
                                  int voyagerChassisColor) {
        // STEP_0 has no case, so passing it changes nothing, not even the stored step. Timer
        // changes below happen only after the panel is updated.
        switch (step) {
            case STEP_1:
                showStepOne(tutorialPanel, ctx, voyagerChassisColor);
                break;
            case STEP_2:
                showStepTwo(tutorialPanel, ctx, voyagerChassisColor);
                break;
            case STEP_3:
                showStepThree(tutorialPanel, ctx, voyagerChassisColor);
                break;
            case STEP_4:
                showStepFour(tutorialPanel, ctx, voyagerChassisColor);
                // The error timer is pending only between entering step four and reaching step
                // five or the error step through this method.
                setErrorTimer(ctx, ERROR_WAIT_TIME);
                break;
            case STEP_5:
                showStepFive(tutorialPanel, ctx, voyagerChassisColor);
                cancelErrorTimer();
                break;
            case STEP_ERROR:
                showStepError(tutorialPanel, ctx, voyagerChassisColor);
                cancelErrorTimer();
                break;
        }
    }

    /**
     * Cancels only the delayed hide scheduled by hidePanel(Context, long); the error timer is
     * separate.
     */
    public static void cancelTutorialTimer() {
        if (sHidePanelTimer != null) {
            sHidePanelTimer.cancel();
        }
    }

    /**
     * When the delay expires, the task only cancels its own timer, which ends that timer's
     * background thread. It does not change the step or touch the panel.
     */
    public static void setErrorTimer(final Context ctx, long howManySecondsFromNow) {
        TimerTask hidePanelTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (sErrorTimer != null) {
                    sErrorTimer.cancel();
                }
            }
        };

        // An earlier error timer is cancelled before the reference is replaced, so re-entering
        // step four restarts the countdown instead of stacking timers. For example, two entries 10
        // s apart leave one timer, due 30000 ms after the second entry.
        if (sErrorTimer != null) {
            sErrorTimer.cancel();
        }

        // A new Timer is needed each time, because a cancelled Timer cannot schedule again.
        sErrorTimer = new Timer();
        sErrorTimer.schedule(hidePanelTimerTask, howManySecondsFromNow);
        OBLog.d(EchoChamberTutorialManager.class, "Error Timer started");
    }

    public static void cancelErrorTimer() {
        if (sErrorTimer != null) {
            sErrorTimer.cancel();
        }
    }

    /**
     * Visibility is written only when it differs, so repeated calls change nothing. Either view
     * may be null and is then skipped.
     */
    public static void showPanel(EchoChamberPanel tutorialPanel, View blackOverlay) {
        if (tutorialPanel != null && tutorialPanel.getVisibility() != View.VISIBLE) {
            tutorialPanel.setVisibility(View.VISIBLE);
        }

        if (blackOverlay != null && blackOverlay.getVisibility() != View.VISIBLE) {
            blackOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE takes both views out of the layout, not just out of sight.
     */
    public static void hidePanel(EchoChamberPanel tutorialPanel, View blackOverlay) {
        if (tutorialPanel != null && tutorialPanel.getVisibility() != View.GONE) {
            tutorialPanel.setVisibility(View.GONE);
        }

        if (blackOverlay != null && blackOverlay.getVisibility() != View.GONE) {
            blackOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * The task runs on the Timer's background thread. It touches no views, which Android allows
     * only on the UI thread, and broadcasts the hide event instead. For example, hidePanel(ctx,
     * STEP_FIVE_WAIT_TIME) sends the event after 8000 ms.
     */
    public static void hidePanel(final Context ctx, long howManySecondsFromNow) {
        TimerTask hidePanelTimerTask = new TimerTask() {
            @Override
            public void run() {
                Util.broadcastMessage(ctx, "evt-echo-chamber-hide-tutorial-panel");
                // After the broadcast the task cancels its own timer so the background thread
                // ends.
                if (sHidePanelTimer != null) {
                    sHidePanelTimer.cancel();
                }
            }
        };

        if (sHidePanelTimer != null) {
            sHidePanelTimer.cancel();
        }

        sHidePanelTimer = new Timer();
        sHidePanelTimer.schedule(hidePanelTimerTask, howManySecondsFromNow);
    }

    /**
     * Compares the color by ordinal. UNDEF falls back to the BLACK_GRADIENT images, and any other
     * ordinal is passed through unchanged.
     */
    private static int getImageDrawable(int voyagerChassisColor, CURRENT_STEP step) {
        int backgroundId;
        if (voyagerChassisColor == BluetoothAccessory.ChassisColor.UNDEF.ordinal()) {
            backgroundId = getVoyagerDefaultImageDrawable(step);
        } else {
            backgroundId = getVoyagerImageDrawable(step, voyagerChassisColor);
        }

        return backgroundId;
    }

    private static int getVoyagerDefaultImageDrawable(CURRENT_STEP step) {
        int backgroundId;
        // Uses the same step-to-image table as getVoyagerImageDrawable, with the color fixed to
        // BLACK_GRADIENT.
        int chassisColor = BluetoothAccessory.ChassisColor.BLACK_GRADIENT.ordinal();

        switch (step) {
            case STEP_1:
                backgroundId = VoyagerPairingUiUtil.getChassisDeviceImageDrawbleId(chassisColor,
                        VoyagerPairingUiUtil.VOYAGER_ACCESSORY_IMAGE_TYPE.LIGHTS_OUT);
                break;

            case STEP_2:
            case STEP_3:
                backgroundId = VoyagerPairingUiUtil.getChassisDeviceImageDrawbleId(chassisColor,
                        VoyagerPairingUiUtil.VOYAGER_ACCESSORY_IMAGE_TYPE.LIGHTS_GREEN);
                break;

            case STEP_4:
            case STEP_5:
                backgroundId = VoyagerPairingUiUtil.getChassisDeviceImageDrawbleId(chassisColor,
                        VoyagerPairingUiUtil.VOYAGER_ACCESSORY_IMAGE_TYPE.LIGHTS_OUT);
                break;

            case STEP_0:
            case STEP_ERROR:
            default:
                backgroundId = VoyagerPairingUiUtil.getChassisDeviceImageDrawbleId(chassisColor,
                        VoyagerPairingUiUtil.VOYAGER_ACCESSORY_IMAGE_TYPE.LIGHTS_OUT_FADE);
                break;
        }

        return backgroundId;
    }

    /**
     * The arguments are step first, then color, the reverse of getImageDrawable.
     */
    private static int getVoyagerImageDrawable(CURRENT_STEP currentStep, int chassisColor) {
        int backgroundId;

        // Steps one, four and five show lights out, and steps two and three show lights green.
        // STEP_0, STEP_ERROR and any other value get the fading lights-out image.
        switch (currentStep) {
            case STEP_1:
                backgroundId = VoyagerPairingUiUtil.getChassisDeviceImageDrawbleId(chassisColor,
                        VoyagerPairingUiUtil.VOYAGER_ACCESSORY_IMAGE_TYPE.LIGHTS_OUT);
                break;

            case STEP_2:
            case STEP_3:
                backgroundId = VoyagerPairingUiUtil.getChassisDeviceImageDrawbleId(chassisColor,
                        VoyagerPairingUiUtil.VOYAGER_ACCESSORY_IMAGE_TYPE.LIGHTS_GREEN);
                break;

            case STEP_4:
            case STEP_5:
                backgroundId = VoyagerPairingUiUtil.getChassisDeviceImageDrawbleId(chassisColor,
                        VoyagerPairingUiUtil.VOYAGER_ACCESSORY_IMAGE_TYPE.LIGHTS_OUT);
                break;

            case STEP_0:
            case STEP_ERROR:
            default:
                backgroundId = VoyagerPairingUiUtil.getChassisDeviceImageDrawbleId(chassisColor,
                        VoyagerPairingUiUtil.VOYAGER_ACCESSORY_IMAGE_TYPE.LIGHTS_OUT_FADE);
                break;
        }

        return backgroundId;
    }
}
