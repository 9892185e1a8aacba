/*
 * Exposes the C2D_MESSAGE permission name as a constant nested in Manifest.permission.
 */
package com.lorbebex.totem;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.lorbebex.totem.permission.C2D_MESSAGE";
  }
}
