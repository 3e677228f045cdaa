/*
 * Holds the custom permission name C2D_MESSAGE as a string constant.
 */
package ru.cyvavo.together;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ru.cyvavo.together.permission.C2D_MESSAGE";
  }
}
