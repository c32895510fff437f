/*
 * Holds a single integer identifier in the static field lowA.
 */
package app.res;

public abstract class MipmapRes {

    public static int
        lowA = 2131755008;
}
