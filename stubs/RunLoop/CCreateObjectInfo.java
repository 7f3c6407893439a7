// Stand-in for the engine runtime: creation info of an object. Nothing is read from it.
package RunLoop;

public class CCreateObjectInfo
{
}
