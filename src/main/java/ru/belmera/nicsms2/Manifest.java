/*
 * Holds the name of a custom permission as a string constant.
 */
package ru.belmera.nicsms2;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="ru.belmera.nicsms2.permission.C2D_MESSAGE";
  }
}
