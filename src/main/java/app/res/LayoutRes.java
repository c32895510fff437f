/*
 * Groups twenty-two integer identifiers as static fields, with values rising in the order of the
 * letter in each name.
 */
package app.res;

public abstract class LayoutRes {

    /**
     * The fields are not final, so each read sees the current value and any code may reassign one
     * at runtime.
     */
    public static int
        lowA = 2131492902,
        lowB = 2131492903,
        lowC = 2131492914,
        lowD = 2131492915,
        lowE = 2131492916,
        lowF = 2131492926,
        lowG = 2131492927,
        lowH = 2131492934,
        lowI = 2131492935,
        lowJ = 2131492936,
        lowK = 2131492938,
        lowL = 2131492939,
        lowM = 2131492940,
        lowN = 2131492949,
        lowO = 2131492950,
        lowP = 2131492951,
        lowQ = 2131492953,
        lowR = 2131492955,
        lowS = 2131492958,
        lowT = 2131492959,
        lowU = 2131492964,
        lowV = 2131492965;
}
