/*
 * Groups thirty-four integer identifiers as static fields, named lowA to lowZ and then capA to
 * capH.
 */
package app.res;

/**
 * The class is abstract and declares no constructor, so it cannot be created with new and only
 * carries the fields below.
 */
public abstract class StyleRes {

    /**
     * The fields are not final, so their values are not compile-time constants and cannot serve as
     * switch case labels.
     */
    public static int
        lowA = 2131951950,
        lowB = 2131952030,
        lowC = 2131952131,
        lowD = 2131952202,
        lowE = 2131952208,
        lowF = 2131952259,
        lowG = 2131952266,
        lowH = 2131952272,
        lowI = 2131952280,
        lowJ = 2131952282,
        lowK = 2131952286,
        lowL = 2131952288,
        lowM = 2131952294,
        lowN = 2131952550,
        lowO = 2131952551,
        lowP = 2131952552,
        lowQ = 2131952553,
        lowR = 2131952559,
        lowS = 2131952560,
        lowT = 2131952577,
        lowU = 2131952674,
        lowV = 2131952727,
        lowW = 2131952773,
        lowX = 2131952774,
        lowY = 2131952782,
        lowZ = 2131952796,
        capA = 2131952806,
        capB = 2131952807,
        capC = 2131952810,
        capD = 2131952814,
        capE = 2131952815,
        capF = 2131952839,
        capG = 2131952874,
        capH = 2131952882;
}
