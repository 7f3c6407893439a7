// Stand-in for the engine runtime: the engine's object for one extension instance (its "ho").
// An event is raised as the engine does it: the extension's condition is asked, and where it holds
// the event counts as fired. An expression is evaluated with the parameters its caller hands in.
package Extensions;

import Conditions.CCndExtension;
import Expressions.CValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class CExtension
{
    /** Condition codes of the events that fired, oldest first. The host reads and clears it. */
    public final List<Integer> firedEvents = new ArrayList<Integer>();

    private final CRunExtension ext;
    private final ArrayDeque<CValue> expParams = new ArrayDeque<CValue>();

    public CExtension(CRunExtension parExt)
    {
        ext = parExt;
    }

    public void generateEvent(int parCode, int parParam)
    {
        if (ext.condition(parCode, new CCndExtension()))
            firedEvents.add(parCode);
    }

    /** The next parameter of the expression being evaluated. */
    public CValue getExpParam()
    {
        return expParams.poll();
    }

    public CValue evaluate(int parNum, int... parParams)
    {
        expParams.clear();
        for (int p : parParams)
            expParams.add(new CValue(p));
        return ext.expression(parNum);
    }
}
