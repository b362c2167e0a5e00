package com.telnetec.obiwan.frameworks.util;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.bluetooth.BluetoothAccessory;

import java.util.Map;

/**
 * Images for the accessory pairing screens: the LED dots that show a pairing sequence, and the
 * accessory pictures.
 */
public class VoyagerPairingUiUtil {

    /**
     * The LED dot drawables that VoyagerSetupFragment.getNextColor cycles through.
     */
    private static final int LED_WHITE = R.drawable.led_white;
    private static final int LED_RED = R.drawable.led_red;
    private static final int LED_BLUE = R.drawable.led_green;

    public enum VOYAGER_ACCESSORY_IMAGE_TYPE {
        LIGHTS_OUT,
        LIGHTS_GREEN,
        LIGHTS_OUT_FADE
    }

    /**
     * One LED dot drawable per letter of a sequence made of W, R and B. A null sequence gives an
     * empty array.
     */
    public static int[] getIntLedDrawableArrayFromSequenceString(String sequence) {
        if (sequence == null) {
            return new int[0];
        }
        int[] drawables = new int[sequence.length()];
        for (int i = 0; i < drawables.length; i++) {
            switch (sequence.charAt(i)) {
                case 'R':
                    drawables[i] = LED_RED;
                    break;
                case 'B':
                    drawables[i] = LED_BLUE;
                    break;
                default:
                    drawables[i] = LED_WHITE;
                    break;
            }
        }
        return drawables;
    }

    /**
     * The reverse of getIntLedDrawableArrayFromSequenceString: LED view id to dot drawable, read
     * in LED order (led_one to led_five; their ids sort by name, not by position). LEDs missing
     * from the map, or not LED dots, are skipped. A null map gives "".
     */
    public static String getLedParingSequenceStringFromLedIntMap(Map<Integer, Integer> ledStateMap) {
        StringBuilder sequence = new StringBuilder();
        if (ledStateMap == null) {
            return "";
        }
        for (int ledId : new int[]{R.id.led_one, R.id.led_two, R.id.led_three, R.id.led_four, R.id.led_five}) {
            Integer led = ledStateMap.get(ledId);
            if (led == null) {
                continue;
            }
            switch (led) {
                case LED_WHITE:
                    sequence.append('W');
                    break;
                case LED_RED:
                    sequence.append('R');
                    break;
                case LED_BLUE:
                    sequence.append('B');
                    break;
                default:
                    break;
            }
        }
        return sequence.toString();
    }

    /**
     * The accessory picture for the given look. With its lights out the accessory is drawn in its
     * chassis colour (black for an unknown colour); the other looks are the same for every colour.
     */
    public static int getChassisDeviceImageDrawbleId(int chassisColorId, VOYAGER_ACCESSORY_IMAGE_TYPE imageType) {
        switch (imageType) {
            case LIGHTS_GREEN:
                return R.drawable.power_on_img_onyx;
            case LIGHTS_OUT_FADE:
                return R.drawable.picfolio_onyx_3;
            case LIGHTS_OUT:
            default:
                return getChassisColorDrawableId(chassisColorId);
        }
    }

    private static int getChassisColorDrawableId(int chassisColorId) {
        BluetoothAccessory.ChassisColor color = BluetoothAccessory.getChassisColorEnumFromChassisId(chassisColorId);
        if (color == null) {
            return R.drawable.ec_lightsout_black;
        }
        switch (color) {
            case IRIDESCENT_COBALT:
                return R.drawable.accessory_chassis_cobalt;
            case IRIDESCENT_ROSE:
                return R.drawable.accessory_chassis_rose;
            case SILVER_GRADIENT:
                return R.drawable.accessory_chassis_silver;
            case CLEAR:
                return R.drawable.accessory_chassis_clear;
            case BLACK_GRADIENT:
            case UNDEF:
            default:
                return R.drawable.ec_lightsout_black;
        }
    }

    /**
     * The picture shown over the pairing screen once the accessory reports its chassis colour.
     */
    public static int getChassisOverlayDrawableId(int chassisColorId) {
        return getChassisDeviceImageDrawbleId(chassisColorId, VOYAGER_ACCESSORY_IMAGE_TYPE.LIGHTS_OUT);
    }
}
