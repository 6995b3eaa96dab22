package com.ixlador.kari_acceptance;

/**
 * ATTENTION! This class is auto-generated
 * DO NOT MODIFY.
 */
public final class Manifest {

  public static final class permission {
    /**
     * Generated value, prefixed with this app's package name.
     */
    public static final String C2D_MESSAGE = "com.ixlador.kari_acceptance.permission.C2D_MESSAGE";
  }
}
