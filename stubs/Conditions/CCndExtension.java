// Stand-in for the engine runtime: a condition call. Nothing is read from it.
package Conditions;

public class CCndExtension
{
}
