/*
 * Groups ten integer identifiers as static fields, with values ascending from lowA to lowJ.
 */
package app.res;

public abstract class DimenRes {

    public static int
        lowA = 2131230882,
        lowB = 2131230930,
        lowC = 2131230932,
        lowD = 2131230940,
        lowE = 2131230941,
        lowF = 2131230942,
        lowG = 2131230951,
        lowH = 2131230954,
        lowI = 2131230960,
        lowJ = 2131230976;
}
