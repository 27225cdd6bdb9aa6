package engine;

/** Test helper: the calls the engine stand-in (stubs/c/engine.c) received. */
public final class EngineCalls
{
    static
    {
        System.loadLibrary("engine");
    }

    private static final StringBuilder s_calls = new StringBuilder();

    private static native String drain();

    public static synchronized void clear()
    {
        drain();
        s_calls.setLength(0);
    }

    /** The calls since the last clear, once one containing {@code text} arrived (five seconds at most). */
    public static synchronized String await(String text) throws InterruptedException
    {
        for (int i = 0; i < 500; i++)
        {
            s_calls.append(drain());
            if (s_calls.indexOf(text) >= 0) return s_calls.toString();
            Thread.sleep(10);
        }
        throw new AssertionError("the engine never got " + text + "; it got:\n" + s_calls);
    }

    /** How many calls since the last clear contain {@code text}. */
    public static synchronized int count(String text)
    {
        s_calls.append(drain());
        return s_calls.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
