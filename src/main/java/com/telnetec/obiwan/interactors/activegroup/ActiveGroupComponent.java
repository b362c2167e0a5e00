/*
 * Component contract that fills an ActiveGroupFragment's injected fields.
 */
package com.telnetec.obiwan.interactors.activegroup;

import com.telnetec.obiwan.presenters.activegroup.ActiveGroupFragment;

public interface ActiveGroupComponent {

    void inject(ActiveGroupFragment activeGroupFragment);

}
