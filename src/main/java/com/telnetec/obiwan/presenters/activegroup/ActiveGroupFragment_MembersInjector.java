/*
 * Dagger injector for ActiveGroupFragment. It keeps the provider it was created with and, on each
 * injectMembers call, assigns the fragment's activeGroupActionHandlers field from provider.get().
 */
package com.telnetec.obiwan.presenters.activegroup;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActiveGroupFragment_MembersInjector implements MembersInjector<ActiveGroupFragment> {
  private final Provider<ActiveGroupActionHandlers> activeGroupActionHandlersProvider;

  public ActiveGroupFragment_MembersInjector(Provider<ActiveGroupActionHandlers> activeGroupActionHandlersProvider) {  
    // Checked only when assertions are enabled.
    assert activeGroupActionHandlersProvider != null;
    this.activeGroupActionHandlersProvider = activeGroupActionHandlersProvider;
  }

  public static MembersInjector<ActiveGroupFragment> create(Provider<ActiveGroupActionHandlers> activeGroupActionHandlersProvider) {    
    return new ActiveGroupFragment_MembersInjector(activeGroupActionHandlersProvider);
  }

  @Override
  public void injectMembers(ActiveGroupFragment instance) {  
    // A null fragment fails at once with a descriptive NullPointerException.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The field must not be private, since it is assigned directly here.
    instance.activeGroupActionHandlers = activeGroupActionHandlersProvider.get();
  }

}
