// Stand-in for the engine runtime: the object's stored data. Nothing is read from it.
package Services;

public class CBinaryFile
{
}
