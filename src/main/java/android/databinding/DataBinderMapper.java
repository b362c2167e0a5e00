/*
 * Maps layout resource ids, layout tag strings and binding ids to the app's data-binding objects
 * and property names. getLayoutId turns a root view tag such as "layout/activity_main_0" into a
 * layout id. getDataBinder turns a layout id plus an inflated root view into the matching binding
 * by calling that binding class's static bind method. convertBrIdToString turns an integer binding
 * id into its property name through a static table. The same sixteen layouts appear in getLayoutId
 * and in the single-view getDataBinder, so every nonzero id the first returns has a case in the
 * second.
 */
package android.databinding;

import android.view.View;

import com.telnetec.obiwan.databinding.AccessorySetupBinding;
import com.telnetec.obiwan.databinding.ActivityMainBinding;
import com.telnetec.obiwan.databinding.ActivitySetupBinding;
import com.telnetec.obiwan.databinding.BottomSheetHelpBinding;
import com.telnetec.obiwan.databinding.FragmentActiveGroupBinding;
import com.telnetec.obiwan.databinding.FragmentSetupCreateAccountPartOnePageBinding;
import com.telnetec.obiwan.databinding.FragmentSetupCreateAccountPartTwoPageBinding;
import com.telnetec.obiwan.databinding.FragmentSetupImportContactsPageBinding;
import com.telnetec.obiwan.databinding.GroupLeadersLiveListBinding;
import com.telnetec.obiwan.databinding.LayoutLeaderListLeaderPrivNotificationBinding;
import com.telnetec.obiwan.databinding.LayoutLeaderListLeadersTitleBinding;
import com.telnetec.obiwan.databinding.LayoutLeaderListUserItemBinding;
import com.telnetec.obiwan.databinding.LayoutListItemAvatarBinding;
import com.telnetec.obiwan.databinding.LayoutPowerOnFragmentBinding;
import com.telnetec.obiwan.databinding.PermissionAlertDialogListViewBinding;
import com.telnetec.obiwan.databinding.UserPanelBinding;

class DataBinderMapper {
  final static int TARGET_MIN_SDK = 21;
  public DataBinderMapper() {
  }

  /**
   * Selects the binding class by layout id and calls its static bind(view, component), passing the
   * component through unchanged. The layout ids can serve as switch labels only because they are
   * compile-time constants. An id with no case falls out of the switch and yields null; this
   * includes the 0 that getLayoutId returns for an unknown tag. Callers must check the result
   * before using it.
   */
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    switch (layoutId) {
        case com.telnetec.obiwan.R.layout.accessory_setup:
            return AccessorySetupBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.activity_main:
            return ActivityMainBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.activity_setup:
            return ActivitySetupBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.bottom_sheet_help:
            return BottomSheetHelpBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.fragment_active_group:
            return FragmentActiveGroupBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.fragment_setup_create_account_part_one_page:
            return FragmentSetupCreateAccountPartOnePageBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.fragment_setup_create_account_part_two_page:
            return FragmentSetupCreateAccountPartTwoPageBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.fragment_setup_import_contacts_page:
            return FragmentSetupImportContactsPageBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.group_leaders_live_list:
            return GroupLeadersLiveListBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.layout_leader_list_leader_priv_notification:
            return LayoutLeaderListLeaderPrivNotificationBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.layout_leader_list_leaders_title:
            return LayoutLeaderListLeadersTitleBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.layout_leader_list_user_item:
            return LayoutLeaderListUserItemBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.layout_list_item_avatar:
            return LayoutListItemAvatarBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.layout_power_on_fragment:
            return LayoutPowerOnFragmentBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.permission_alert_dialog_list_view:
            return PermissionAlertDialogListViewBinding.bind(view, bindingComponent);
        case com.telnetec.obiwan.R.layout.user_panel:
            return UserPanelBinding.bind(view, bindingComponent);
      }
    return null;
  }

  ViewDataBinding getDataBinder(DataBindingComponent component, View[] view, int layoutId) {
    return null;
  }

  /**
   * Resolves a root view tag to its layout id. Both null and an unrecognized tag give 0, which
   * getDataBinder has no case for.
   */
  int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    final int code = tag.hashCode();
    // The switch on the hash picks at most one candidate in a single jump. Each case then compares
    // the full text with equals, because two different strings can share a hash code. For example,
    // "layout/activity_main_0" returns the activity_main layout id, while "layout/activity_main_1"
    // matches no case text and ends with 0.
    switch(code) {
      case -1930205434: {
        if(tag.equals("layout/user_panel_0")) {
          return com.telnetec.obiwan.R.layout.user_panel;
        }
        break;
      }
      case -1886599471: {
        if(tag.equals("layout/layout_leader_list_leader_priv_notification_0")) {
          return com.telnetec.obiwan.R.layout.layout_leader_list_leader_priv_notification;
        }
        break;
      }
      case -466481218: {
        if(tag.equals("layout/fragment_setup_import_contacts_page_0")) {
          return com.telnetec.obiwan.R.layout.fragment_setup_import_contacts_page;
        }
        break;
      }
      case -259416899: {
        if(tag.equals("layout/layout_leader_list_user_item_0")) {
          return com.telnetec.obiwan.R.layout.layout_leader_list_user_item;
        }
        break;
      }
      case -221496297: {
        if(tag.equals("layout/layout_power_on_fragment_0")) {
          return com.telnetec.obiwan.R.layout.layout_power_on_fragment;
        }
        break;
      }
      case 217596197: {
        if(tag.equals("layout/layout_list_item_avatar_0")) {
          return com.telnetec.obiwan.R.layout.layout_list_item_avatar;
        }
        break;
      }
      case 333098649: {
        if(tag.equals("layout/layout_leader_list_leaders_title_0")) {
          return com.telnetec.obiwan.R.layout.layout_leader_list_leaders_title;
        }
        break;
      }
      case 423753077: {
        if(tag.equals("layout/activity_main_0")) {
          return com.telnetec.obiwan.R.layout.activity_main;
        }
        break;
      }
      case 742829660: {
        if(tag.equals("layout/fragment_setup_create_account_part_one_page_0")) {
          return com.telnetec.obiwan.R.layout.fragment_setup_create_account_part_one_page;
        }
        break;
      }
      case 921275318: {
        if(tag.equals("layout/fragment_setup_create_account_part_two_page_0")) {
          return com.telnetec.obiwan.R.layout.fragment_setup_create_account_part_two_page;
        }
        break;
      }
      case 1045331688: {
        if(tag.equals("layout/group_leaders_live_list_0")) {
          return com.telnetec.obiwan.R.layout.group_leaders_live_list;
        }
        break;
      }
      case 1323181852: {
        if(tag.equals("layout/accessory_setup_0")) {
          return com.telnetec.obiwan.R.layout.accessory_setup;
        }
        break;
      }
      case 1406400003: {
        if(tag.equals("layout/activity_setup_0")) {
          return com.telnetec.obiwan.R.layout.activity_setup;
        }
        break;
      }
      case 1658467118: {
        if(tag.equals("layout/permission_alert_dialog_list_view_0")) {
          return com.telnetec.obiwan.R.layout.permission_alert_dialog_list_view;
        }
        break;
      }
      case 2004664513: {
        if(tag.equals("layout/bottom_sheet_help_0")) {
          return com.telnetec.obiwan.R.layout.bottom_sheet_help;
        }
        break;
      }
      case 2088146977: {
        if(tag.equals("layout/fragment_active_group_0")) {
          return com.telnetec.obiwan.R.layout.fragment_active_group;
        }
        break;
      }
    }
    // Reached when the hash matches no label, or when a label matched but its equals check failed.
    return 0;
  }

  /**
   * Returns the name of a binding id from BR, or null for an id with no name.
   */
  String convertBrIdToString(int id) {
    // Guards the array index. A negative id, or one at or past the table length (28 entries, so 28
    // and above), returns null instead of throwing ArrayIndexOutOfBoundsException. Within range,
    // id 0 gives "_all" and id 27 gives "viewModel". Id 25 gives null because that slot itself
    // holds null.
    if (id < 0 || id >= InnerBrLookup.sKeys.length) {
      return null;
    }
    return InnerBrLookup.sKeys[id];
  }

  /**
   * Java initializes a nested static class on first use, so the table is built on the first call
   * to convertBrIdToString; even the bounds check reads its length.
   */
  private static class InnerBrLookup {
    /**
     * The position in this array is the binding id. Removing or reordering an entry shifts the
     * name returned for every later id, and the null at index 25 keeps the ids after it aligned.
     */
    static String[] sKeys = new String[]{
      "_all"
      ,"actionHandlers"
      ,"activeGroupViewModel"
      ,"animateRing"
      ,"contactsImageUrl"
      ,"currentGroupAvatartX120Uri"
      ,"currentGroupId"
      ,"currentGroupName"
      ,"currentSetupPage"
      ,"firstOfGroup"
      ,"inManagedGroup"
      ,"initializeAdapter"
      ,"initializeRightDrawerListAdapter"
      ,"invitable"
      ,"isScanning"
      ,"lastSelectedPosition"
      ,"leaderOfCurrentGroup"
      ,"ledClicked"
      ,"ledStateMap"
      ,"localUserId"
      ,"localUserLatLng"
      ,"model"
      ,"mostRecentSelection"
      ,"scanFoundDevices"
      ,"setupActivityModel"
      ,null
      ,"usersInManagedGroup"
      ,"viewModel"};
  }
}
