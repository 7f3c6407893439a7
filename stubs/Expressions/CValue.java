// Stand-in for the engine runtime: a value that an expression gives, a text or a number.
package Expressions;

public class CValue
{
    private final String stringValue;
    private final long numberValue;

    public CValue(String parValue)
    {
        stringValue = parValue;
        numberValue = 0;
    }

    public CValue(long parValue)
    {
        stringValue = null;
        numberValue = parValue;
    }

    public int getInt()
    {
        return (int) numberValue;
    }

    public long getLong()
    {
        return numberValue;
    }

    public String getString()
    {
        return stringValue;
    }
}
