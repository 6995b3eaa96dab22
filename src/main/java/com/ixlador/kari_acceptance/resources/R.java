package com.ixlador.kari_acceptance.resources;

/**
 * ATTENTION! This class is auto-generated
 * DO NOT MODIFY.
 */
public final class R {

  private R() {}

  public static final class xml {
    public static final int update_apk_paths = 0x7f0c0000;

    private xml() {}
  }
}
