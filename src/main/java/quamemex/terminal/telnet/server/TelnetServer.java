/*
 * Defines a Java class whose behavior comes from functions in a Clojure namespace. The static
 * initializer loads that namespace, and each override looks up its Var on every call. If the Var
 * holds a function, the override calls it with this and any arguments; otherwise it falls back to
 * Object's behavior. Only main has no fallback: it passes the command-line arguments on, or
 * throws.
 */
package quamemex.terminal.telnet.server;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

public class TelnetServer
{
    /**
     * Each Var is interned as private under a dash-prefixed name and read anew on every call, so
     * rebinding it changes behavior at runtime.
     */
    private static final Var mainVar = Var.internPrivate("quamemex.terminal.telnet.server", "-main");
    private static final Var equalsVar = Var.internPrivate("quamemex.terminal.telnet.server", "-equals");
    private static final Var toStringVar = Var.internPrivate("quamemex.terminal.telnet.server", "-toString");
    private static final Var hashCodeVar = Var.internPrivate("quamemex.terminal.telnet.server", "-hashCode");
    private static final Var cloneVar = Var.internPrivate("quamemex.terminal.telnet.server", "-clone");

    static
    {
        // Loads the Clojure namespace when the class initializes, so the Vars above are bound
        // before any method reads them.
        try
        {
            Util.loadWithClass("/quamemex/terminal/telnet/server", TelnetServer.class);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    public boolean equals(Object o)
    {{
        Var v = equalsVar;
        IFn f = null;
        // The assignment inside the condition keeps the function, so the next line can tell
        // whether it ran; an unbound Var or a nil value both lead to super.equals.
        Object rv = v.isBound() && (f = (IFn) v.get()) != null ? f.invoke(this, o) : null;
        return f != null ? ((Boolean) rv).booleanValue() : super.equals(o);
    }}

    public String toString()
    {{
        Var v = toStringVar;
        IFn f = null;
        Object rv = v.isBound() && (f = (IFn) v.get()) != null ? f.invoke(this) : null;
        return f != null ? (String) rv : super.toString();
    }}

    public int hashCode()
    {{
        Var v = hashCodeVar;
        IFn f = null;
        Object rv = v.isBound() && (f = (IFn) v.get()) != null ? f.invoke(this) : null;
        return f != null ? ((Number) rv).intValue() : super.hashCode();
    }}

    public Object clone()
    {{
        try
        {{
            Var v = cloneVar;
            IFn f = null;
            Object rv = v.isBound() && (f = (IFn) v.get()) != null ? f.invoke(this) : null;
            // The checked CloneNotSupportedException that Object.clone can throw reaches the
            // caller undeclared, through rethrow.
            return f != null ? rv : super.clone();
        }}
        catch (Throwable t)
        {{
            throw rethrow(t);
        }}
    }}

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
    {
        // Returning RuntimeException lets callers write throw rethrow(t), so the compiler sees
        // that branch end.
        throw (T) throwable;
    }

    public static void main(String[] args)
    {{
        Var v = mainVar;
        IFn f = null;
        if (v.isBound() && (f = (IFn) v.get()) != null)
        {
            // An empty args array gives a null seq, so the function is applied with no arguments.
            f.applyTo(RT.seq(args));
            return;
        }
        throw new UnsupportedOperationException("quamemex.terminal.telnet.server/-main not defined");
    }}
}
