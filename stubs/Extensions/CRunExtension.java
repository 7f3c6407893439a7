// Stand-in for the engine runtime: the base class of a run-time extension, with the handles that the
// engine hands it (ho, its object; rh, the run loop).
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Services.CBinaryFile;

public abstract class CRunExtension
{
    public final CExtension ho = new CExtension(this);
    public final CRun rh = new CRun();

    public abstract boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version);

    public abstract void destroyRunObject(boolean fast);

    /** Called by the host once a frame. */
    public abstract int handleRunObject();

    public abstract void action(int num, CActExtension act);

    public abstract boolean condition(int num, CCndExtension cnd);

    public abstract int getNumberOfConditions();

    public abstract CValue expression(int num);
}
