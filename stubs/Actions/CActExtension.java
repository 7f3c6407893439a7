// Stand-in for the engine runtime: an action call, holding the parameters it was handed.
package Actions;

import RunLoop.CRun;

public class CActExtension
{
    private final String[] params;

    public CActExtension(String... parParams)
    {
        params = parParams;
    }

    public String getParamExpString(CRun parRh, int parIndex)
    {
        return params[parIndex];
    }
}
