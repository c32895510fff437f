/*
 * Groups thirty-two integer identifiers as static fields, named lowA to lowZ and then capA to
 * capF.
 */
package app.res;

/**
 * The class is abstract, so it cannot be instantiated itself, and callers use only its static
 * fields.
 */
public abstract class StringRes {

    /**
     * The values are distinct and rise in name order; for example, lowC at 2131886118 sits below
     * lowD at 2131886164.
     */
    public static int
        lowA = 2131886116,
        lowB = 2131886117,
        lowC = 2131886118,
        lowD = 2131886164,
        lowE = 2131886165,
        lowF = 2131886166,
        lowG = 2131886167,
        lowH = 2131886197,
        lowI = 2131886200,
        lowJ = 2131886234,
        lowK = 2131886236,
        lowL = 2131886349,
        lowM = 2131886360,
        lowN = 2131886361,
        lowO = 2131886362,
        lowP = 2131886363,
        lowQ = 2131886364,
        lowR = 2131886365,
        lowS = 2131886376,
        lowT = 2131886377,
        lowU = 2131886382,
        lowV = 2131886383,
        lowW = 2131886391,
        lowX = 2131886398,
        lowY = 2131886399,
        lowZ = 2131886400,
        capA = 2131886401,
        capB = 2131886402,
        capC = 2131886403,
        capD = 2131886404,
        capE = 2131886419,
        capF = 2131886440;
}
