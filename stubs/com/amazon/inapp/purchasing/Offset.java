// Stand-in for the in-app purchasing SDK (a sandbox store on this machine): where a page of the
// user's receipts starts.
package com.amazon.inapp.purchasing;

public class Offset
{
    public static final Offset BEGINNING = new Offset(0);

    final int position;

    Offset(int parPosition)
    {
        position = parPosition;
    }
}
