// Stand-in for the engine runtime: the run loop handle (an extension's "rh"). Nothing is read from it.
package RunLoop;

public class CRun
{
}
