/*
 * An immutable pair of a numeric id and its text kod. Reports send both values, and toString makes
 * any adapter display kod.
 */
package tr.gov.norvimex.haydi.entity;

import java.io.Serializable;

/**
 * Serializable because it travels as an intent extra. toString gives kod, which the spinner and
 * its search list show.
 */
public class IdKod implements Serializable
{
    private int id;
    private String kod;

    public IdKod(int id, String kod)
    {
        this.id = id;
        this.kod = kod;
    }

    public int getId()
    {
        return id;
    }

    public String getKod()
    {
        return kod;
    }

    @Override
    public String toString()
    {
        return kod;
    }
}
