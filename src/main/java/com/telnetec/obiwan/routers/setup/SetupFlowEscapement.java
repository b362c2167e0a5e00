package com.telnetec.obiwan.routers.setup;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.views.setup.PowerOnFragment;
import com.telnetec.obiwan.views.setup.UserCreateAccountPasswordFragment;
import com.telnetec.obiwan.views.setup.UserCreateAccountUserInfoFragment;
import com.telnetec.obiwan.views.setup.UserImportContactsFragment;
import com.telnetec.obiwan.views.setup.VoyagerSetupFragment;

import timber.log.Timber;

public class SetupFlowEscapement {


  /**
   * Set up flow for Voyager devices. The fragments will be shown one after the other using the
   * next/previous methods.
   */
  public enum VOYAGER_SETUP_PAGE implements SetupPageEnum {
    /**
     * Declaration order is the flow order. getNext, getPrevious and the ordinals stored in intents
     * all rely on it, so reordering or inserting pages changes which page a stored ordinal
     * restores.
     */
    PAGE_USER_CREATE_ACCOUNT_PART_1(R.string.setup_title_create_account, true) {
      @Override
      public Fragment getFragment() {
        return new UserCreateAccountUserInfoFragment();
      }

    },
    PAGE_USER_CREATE_ACCOUNT_PART_2(R.string.setup_title_create_account, true) {
      @Override
      public Fragment getFragment() {
        return new UserCreateAccountPasswordFragment();
      }
    },
    PAGE_USER_IMPORT_CONTACTS(R.string.setup_title_import_contacts, false) {
      @Override
      public Fragment getFragment() {
        return new UserImportContactsFragment();
      }

      // Stops backward navigation from contacts import into account creation. Ordinal stepping
      // would otherwise return PAGE_USER_CREATE_ACCOUNT_PART_2.
      @Override
      public SetupPageEnum getPrevious() {
        return null;
      }
    },
    PAGE_USER_SELECT_DEVICE(R.string.setup_title_select_device, true) {
      @Override
      public Fragment getFragment() {
        return new PowerOnFragment();
      }
    },
    PAGE_VOYAGER_ONYX_DEVICE_TURN_ON(R.string.setup_title_turn_on_device, true) {
      @Override
      public Fragment getFragment() {
        return new VoyagerSetupFragment();
      }
    }
    ;

    /**
     * Cached because every values() call allocates a fresh array.
     */
    private static final VOYAGER_SETUP_PAGE[] values = VOYAGER_SETUP_PAGE.values();
    private final int titleResId;
    private final boolean enableHome;

    VOYAGER_SETUP_PAGE(int titleResId, boolean enableHome) {

      this.titleResId = titleResId;
      this.enableHome = enableHome;
    }

    @Override
    public String getTitle(Context context) {
      return context.getString(titleResId);
    }

    @Override
    public boolean getHomeEnabled() {
      return enableHome;
    }

    @Override
    public VOYAGER_SETUP_PAGE getNext() {
      int nextOrdinal = ordinal() + 1;
      // The last page (ordinal 4) has no successor, so this returns null.
      return (nextOrdinal >= values().length) ? null : values[nextOrdinal];
    }

    @Override
    public SetupPageEnum getPrevious() {
      int previousOrdinal = ordinal() - 1;
      return (previousOrdinal < 0) ? null : values[previousOrdinal];
    }

    public Intent attachToIntent(Intent intent) {
      intent.putExtra(SetupPageEnum.class.getName(), ordinal());
      // The 99 only shows in the log if the extra is missing.
      Timber.d("intent shows extra : " + intent.getIntExtra(SetupPageEnum.class.getName(), 99));
      return intent;
    }

    public static SetupPageEnum getFromIntent(Intent intent) {
      int possibleOrdinal;
      String name = SetupPageEnum.class.getName();
      if (!intent.hasExtra(name)) {
        // -2 marks a missing extra. getIntExtra returns -1 when the key exists but holds no int.
        // Both are negative and fall back to PAGE_USER_SELECT_DEVICE, so the difference is visible
        // only in the log.
        possibleOrdinal = -2;
      } else {
        possibleOrdinal = intent.getIntExtra(name, -1);
      }
      Timber.d("was ordinal: " + possibleOrdinal);
      return possibleOrdinal >= 0 && possibleOrdinal < values.length ? values[possibleOrdinal] : PAGE_USER_SELECT_DEVICE;
    }

    /**
     *
     * @param ordinal The ordinal-th fragment in the segmented set-up view.
     * @return  Will return the correct object based on what order they appear
     * in the flow.  If it can't return the selected one, it returns Power On view.
     */
    public static SetupPageEnum getFromOrdinal(int ordinal) {
      // Negative ordinals and ordinals of 5 or more fall back to the device-selection page instead
      // of throwing.
      return ordinal < values.length && ordinal >= 0 ? values[ordinal] : VOYAGER_SETUP_PAGE.PAGE_USER_SELECT_DEVICE;
    }
  }

  /**
   * Used to navigate through the fragments in the set-up flow.
   */
  public interface SetupPageEnum {

    Fragment getFragment();

    /**
     * The fragment page that comes after the current.
     *
     * @return null if this is the last page
     */
    SetupPageEnum getNext();

    /**
     * Get the fragment that comes before the current.
     *
     * @return null if this is the first page of the flow
     */
    SetupPageEnum getPrevious();

    /**
     *
     * @return The title (String) of this fragment with the Android resources passed
     * to us in the constructor.
     */
    String getTitle(Context context);

    boolean getHomeEnabled();

    int ordinal();
  }
}
