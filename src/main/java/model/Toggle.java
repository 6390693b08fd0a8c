/*
 * Holds one enabled flag, readable through its getter, which starts false.
 */
package model;

public class Toggle
{
    private boolean enabled;

    public boolean getEnabled()
    {
        return enabled;
    }
}
