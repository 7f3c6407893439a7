// Stand-in for the engine runtime: the running app. The host sets inst when it starts.
package Runtime;

public class MMFRuntime
{
    public static MMFRuntime inst;
}
