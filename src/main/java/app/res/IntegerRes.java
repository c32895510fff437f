/*
 * Groups three integer identifiers, exposed as static fields with no logic.
 */
package app.res;

public abstract class IntegerRes {

    public static int
        lowA = 2131361794,
        lowB = 2131361836,
        lowC = 2131361848;
}
