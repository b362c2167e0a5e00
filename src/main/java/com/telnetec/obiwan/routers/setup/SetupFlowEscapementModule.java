package com.telnetec.obiwan.routers.setup;

/**
 * Each call builds a new SetupFlowEscapement, and no instance is shared.
 */
public class SetupFlowEscapementModule {

  /**
   * @return a new SetupFlowEscapement for injection
   */
  public static SetupFlowEscapement getSetupFlowRegister() {
    return new SetupFlowEscapement();
  }
}
