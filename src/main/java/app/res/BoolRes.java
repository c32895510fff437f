/*
 * Groups six integer identifiers, which callers read as static fields.
 */
package app.res;

public abstract class BoolRes {

    public static int
        lowA = 2131099742,
        lowB = 2131100536,
        lowC = 2131100561,
        lowD = 2131100588,
        lowE = 2131100589,
        lowF = 2131100592;
}
